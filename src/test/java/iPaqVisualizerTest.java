/*
 * Tests iPaqVisualizer against a fake driver: each test opens a server socket, lets the
 * visualizer's constructor connect and read an image and commands, then checks its fields or feeds
 * it mouse events. The tests read the "selectedAreaUpdated" reports the visualizer sends back.
 * Each report is read in order, so a stray extra report makes the next assertReported fail.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each test plays the driver PC on port 1900 of this machine and runs iPaqVisualizer as main does.
public class iPaqVisualizerTest {

  static final int[] PIXELS = {0x000000, 0x111111, 0x222222, 0x333333, 0x444444, 0x555555,
      0x666666, 0x777777, 0x888888, 0x999999, 0xAAAAAA, 0xBBBBBB}; // a 4 x 3 image, row by row

  ServerSocket server;
  BufferedReader fromProgram;
  iPaqVisualizer frame;

  @Before
  public void listen() throws IOException {
    // Set before any constructor runs, so the visualizer connects to this machine.
    System.setProperty("visualizer.host", "localhost");
    server = new ServerSocket(1900);
  }

  @After
  public void close() throws IOException {
    frame.dispose();
    server.close();
  }

  // sends the image, then lines, then End; returns once the program has read them
  void start(String... lines) throws Exception {
    // The constructor connects and reads until End, so it runs on its own thread while this one
    // accepts and sends.
    FutureTask<iPaqVisualizer> program = new FutureTask<>(iPaqVisualizer::new);
    new Thread(program).start();
    Socket driver = server.accept();
    // A missing report then fails readLine after five seconds instead of hanging the test.
    driver.setSoTimeout(5000);
    fromProgram = new BufferedReader(new InputStreamReader(driver.getInputStream()));
    PrintWriter toProgram = new PrintWriter(driver.getOutputStream(), true);
    toProgram.println("startSending");
    toProgram.println(4);
    // Width, a blank line, then height: the order the visualizer reads the header in.
    toProgram.println();
    toProgram.println(3);
    for (int pixel : PIXELS)
      toProgram.println(pixel);
    for (String line : lines)
      toProgram.println(line);
    toProgram.println("End");
    // Waits for the constructor to return, which happens once End has been read.
    frame = program.get(10, TimeUnit.SECONDS);
  }

  void mouse(int id, int x, int y) {
    frame.dispatchEvent(new MouseEvent(frame, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  void drag(int fromX, int fromY, int toX, int toY) {
    mouse(MouseEvent.MOUSE_PRESSED, fromX, fromY);
    mouse(MouseEvent.MOUSE_DRAGGED, toX, toY);
    mouse(MouseEvent.MOUSE_RELEASED, toX, toY);
  }

  /**
   * Reads one report: the tag line, then x, y, width and height as decimal lines.
   */
  void assertReported(int x, int y, int width, int height) throws IOException {
    assertEquals("selectedAreaUpdated", fromProgram.readLine());
    for (int value : new int[] {x, y, width, height})
      assertEquals(Integer.toString(value), fromProgram.readLine());
  }

  @Test
  public void sentImageArrivesWholeAndIsDrawn() throws Exception {
    start();
    assertEquals(4, frame.imageWidth);
    assertEquals(3, frame.imageHeight);
    assertArrayEquals(PIXELS, frame.imagePixels);
    BufferedImage shown = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    frame.paint(shown.createGraphics());
    // Index 11 is row 2, column 3 (2 * 4 + 3), so the image is drawn row by row from the frame's
    // origin.
    assertEquals(PIXELS[11], shown.getRGB(3, 2) & 0xFFFFFF);
  }

  @Test
  public void selectedAreaSizeSetsTheRectangle() throws Exception {
    start("selectedAreaSize", "120", "80");
    assertEquals(120, frame.selectedAreaWidth);
    assertEquals(80, frame.selectedAreaHeight);
  }

  @Test
  public void selectedAreaRotatedSwapsWidthAndHeight() throws Exception {
    start("selectedAreaSize", "100", "80", "selectedAreaRotated");
    assertEquals(80, frame.selectedAreaWidth);
    assertEquals(100, frame.selectedAreaHeight);
  }

  @Test
  public void dragMovesTheRectangleWithinTheScreenAndReleaseReportsIt() throws Exception {
    start();
    drag(30, 20, 100, 100);
    // A drag centres the 60 by 40 rectangle on the release point: 100 - 30 = 70 and 100 - 20 = 80.
    assertReported(70, 80, 60, 40);
    drag(100, 100, 319, 239);
    // 319 - 30 = 289 is clamped to 320 - 60 = 260, and 219 to 240 - 40 = 200.
    assertReported(260, 200, 60, 40);
    drag(280, 210, 0, 0);
    // -30 and -20 are clamped up to 1.
    assertReported(1, 1, 60, 40);
    drag(200, 200, 250, 150); // pressed outside the rectangle
    mouse(MouseEvent.MOUSE_PRESSED, 30, 20);
    mouse(MouseEvent.MOUSE_RELEASED, 30, 20);
    drag(30, 20, 100, 100); // the first report since is this one
    assertReported(70, 80, 60, 40);
  }

  @Test
  public void dragFromTheBottomRightCornerResizesWithinLimits() throws Exception {
    start();
    mouse(MouseEvent.MOUSE_MOVED, 58, 38);
    drag(58, 38, 119, 79);
    // Releasing at (119, 79) from the corner of a rectangle at (0, 0) gives 120 by 80.
    assertReported(0, 0, 120, 80);
    drag(118, 78, 30, 79); // under 60 wide
    drag(118, 78, 119, 20); // under 40 high
    drag(118, 78, 400, 79); // past the screen
    drag(118, 78, 119, 300);
    // None of the four rejected drags may report, or the next assertReported reads their values.
    assertEquals(120, frame.selectedAreaWidth);
    assertEquals(80, frame.selectedAreaHeight);
    mouse(MouseEvent.MOUSE_MOVED, 10, 10); // away from the corner: a drag moves again
    drag(10, 10, 100, 100);
    // Centred on (100, 100): 100 - 60 = 40 and 100 - 40 = 60.
    assertReported(40, 60, 120, 80);
  }
}
