// Stand-in for the driver PC's server, which can't be had here; not the real driver.
// Run: java stubs/VisualizerDriver.java IMAGE
// Listens on port 1900, sends IMAGE (any format javax.imageio reads) to the program the way
// iPaqVisualizer.listenToSocket reads it, then passes each line typed on standard input to the
// program and prints each line the program sends back, until the program disconnects.
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class VisualizerDriver {

  public static void main(String[] args) throws IOException {
    BufferedImage image = ImageIO.read(new File(args[0]));
    try (ServerSocket server = new ServerSocket(1900); Socket program = server.accept()) {
      PrintWriter out = new PrintWriter(program.getOutputStream());
      out.println("startSending");
      out.println(image.getWidth());
      out.println(); // the line the program skips
      out.println(image.getHeight());
      for (int y = 0; y < image.getHeight(); y++)
        for (int x = 0; x < image.getWidth(); x++)
          out.println(image.getRGB(x, y));
      out.flush();

      Thread keyboard = new Thread(() -> {
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        try {
          for (String line; (line = typed.readLine()) != null; ) {
            out.println(line);
            out.flush();
          }
        } catch (IOException e) {
          System.err.println("Couldn't read standard input: " + e);
        }
      });
      keyboard.setDaemon(true);
      keyboard.start();

      BufferedReader in = new BufferedReader(new InputStreamReader(program.getInputStream()));
      for (String line; (line = in.readLine()) != null; )
        System.out.println(line);
    }
  }
}
