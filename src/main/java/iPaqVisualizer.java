/*
 * Shows an image received as text lines over a TCP socket and lets the user move or resize a
 * rectangle over it, sending the rectangle's bounds back on the same socket. The constructor sets
 * up the mouse listeners and the window, then connects and stays inside the socket read loop until
 * "End" arrives or the stream closes. Mouse moves choose the mode in selectedCorner, drags change
 * the rectangle and redraw it, and a release reports the bounds if a drag changed them. The
 * rectangle fields are read and written by both the socket loop and the mouse handlers.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JFrame;

public class iPaqVisualizer extends JFrame {
	
  Socket driverSocket = null;
  PrintWriter out;
  BufferedReader in;
  int iPAQWidth = 320;
  int iPAQHeight = 240;
  String inputSignalLine;
  boolean timeLineHasBeenInit = false;
  String currentSurfaceTarget = "";
  int targetSurfaceID = 0;
  int topOfTheFrame = 0;
  Image graphImage = null;
  int imageWidth = 100;
  int imageHeight = 100;
  /**
   * Row-major packed 0xRRGGBB values, one per pixel, so its length is imageWidth * imageHeight.
   */
  int[] imagePixels;
  int selectedAreaPosX = 0;
  /**
   * Rectangle coordinates are relative to the image top; screen y adds topOfTheFrame.
   */
  int selectedAreaPosY = topOfTheFrame;
  
  int selectedAreaWidth = 60; // default widths
  int selectedAreaHeight = 40;
  
  int minSelectedAreaWidth = 60;
  int minSelectedAreaHeight = 40;
  
 
  /**
   * These take the screen size when the object is built, so a resize can never exceed the screen.
   */
  int maxSelectedAreaWidth = iPAQWidth;
  int maxSelectedAreaHeight = iPAQHeight;
    
  boolean mousePressedInSelectedArea = false;
      
  BasicStroke wideStroke = new BasicStroke(3.5f);
  Color selectedAreaColor = new Color(0.1f, 0.1f, 0.9f, 0.5f);
     
  Cursor topRightScalingCursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
  Cursor downLeftScalingCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
  Cursor topLeftScalingCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
  Cursor downRightScalingCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
  Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
  
  /**
   * Set by a drag that changed the rectangle and cleared after reporting, so a click without a
   * drag sends nothing.
   */
  boolean selectedAreaUpdated = false;
  int selectedCorner = 0; // 0 = move the area, 3 = resize from the bottom-right corner
    
  public iPaqVisualizer(){
    addMouseListener(new MouseAdapter(){
      public void mousePressed(MouseEvent e){ mouseIsPressed(e.getX(), e.getY()); }
      public void mouseReleased(MouseEvent e){ mouseIsReleased(); }
      public void mouseClicked(MouseEvent e){}
      public void mouseEntered(MouseEvent e){}
    });
     
    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) { mouseIsDragged(e.getX(),e.getY()); }
  	  public void mouseMoved(MouseEvent e) { mouseIsMoving(e.getX(),e.getY()); } 
    });
    
	// The window must be set up before this call, because setServerSocket blocks in the read loop
	// and the constructor returns only when the stream ends.
	initComponents();
	setServerSocket();
  }
  
  public void mouseIsPressed(int x, int y){
    // Inclusive hit test: an area at x 10 with width 60 accepts presses from x 10 through 70.
    if( x >= selectedAreaPosX &&
        x <= selectedAreaPosX + selectedAreaWidth &&
        y >= selectedAreaPosY + topOfTheFrame && 
        y <= selectedAreaPosY + topOfTheFrame + selectedAreaHeight)
    	mousePressedInSelectedArea = true;
  }
  
  public void mouseIsReleased(){
    mousePressedInSelectedArea = false;
    if(selectedAreaUpdated){
    	// Report format: a keyword line, then four decimal lines for x, y, width and height, in
    	// that order.
    	out.println("selectedAreaUpdated");
    	out.println(Integer.toString(selectedAreaPosX));
    	out.println(Integer.toString(selectedAreaPosY));
    	out.println(Integer.toString(selectedAreaWidth));
    	out.println(Integer.toString(selectedAreaHeight));
    	selectedAreaUpdated = false;
    }
  }
  
  public void mouseIsDragged(int x, int y){
    if(mousePressedInSelectedArea){
      int newHeight = 0;
      int newWidth = 0;
      int intermediatePosX = 0;
      int intermediatePosY = 0;
      switch(selectedCorner){
        case 0:
		  // Move mode centres the area on the pointer and clamps it to the screen. With width 60
		  // and screen width 320, x 20 gives 1, x 300 gives 260 and x 100 gives 70.
		  if(x <= selectedAreaWidth/2){
		    selectedAreaPosX = 1;
		  }else if(x >= iPAQWidth - selectedAreaWidth/2){
            selectedAreaPosX = iPAQWidth - selectedAreaWidth;
          }else{
        	selectedAreaPosX = x - selectedAreaWidth/2;
          }
          if(y <= topOfTheFrame + selectedAreaHeight/2){
            selectedAreaPosY = 1;
          }else if(y >= iPAQHeight + topOfTheFrame - selectedAreaHeight/2){
            selectedAreaPosY = iPAQHeight - selectedAreaHeight;
          }else{
        	selectedAreaPosY = y - topOfTheFrame - selectedAreaHeight/2;
          }
          selectedAreaUpdated = true;
          break;
        case 3:
          // Resize mode clamps the pointer to the screen and keeps the left and top edges fixed.
          // For example, left 10 and pointer x 99 give width 90.
          intermediatePosX = x;
          if(intermediatePosX > iPAQWidth) 
            intermediatePosX = iPAQWidth;
          intermediatePosY = y;
          if(intermediatePosY > iPAQHeight + topOfTheFrame) 
            intermediatePosY = iPAQHeight + topOfTheFrame ;
          newWidth = intermediatePosX - selectedAreaPosX + 1;
          newHeight = intermediatePosY - selectedAreaPosY - topOfTheFrame + 1;
          // If any limit fails, the whole step is dropped, so width and height never change
          // separately.
          if( newWidth <= maxSelectedAreaWidth && 
              newWidth >= minSelectedAreaWidth &&
              newHeight <= maxSelectedAreaHeight && 
              newHeight >= minSelectedAreaHeight && 
              selectedAreaPosX + newWidth <= iPAQWidth && 
              selectedAreaPosY + newHeight <= iPAQHeight){
          	selectedAreaWidth = newWidth;    
            selectedAreaHeight = newHeight;
          	selectedAreaUpdated = true;
          }
          break;
        default:
          break;
      }
      // Draws immediately on the calling thread instead of queueing a repaint.
      Graphics graphics = getGraphics();
      paint(graphics);
      graphics.dispose();
    }
  }
  
  public int distance(int x1, int y1, int x2, int y2){
  	int a = Math.abs(x1 - x2);
  	int b = Math.abs(y1 - y2);
  	// Euclidean distance, truncated toward zero.
  	return (int)Math.sqrt(a*a + b*b);
  }
   
  public void mouseIsMoving(int x, int y){
    // A pointer within 5 pixels of the bottom-right corner selects resize mode; anywhere else
    // selects move mode. The mode stays fixed during a drag because drags report no plain moves.
    if(distance(x, y, selectedAreaPosX + selectedAreaWidth, selectedAreaPosY + topOfTheFrame + selectedAreaHeight) <=5){
      selectedCorner = 3;
      setCursor(downRightScalingCursor);
    }else{
      selectedCorner = 0;
      setCursor(defaultCursor);
    }    
  }
   
  public void establishConnection() throws IOException
  {
	try {
	  // The host comes from the visualizer.host system property, with a default, on port 1900; any
	  // connection failure ends the JVM.
	  driverSocket = new Socket(System.getProperty("visualizer.host", "visualizer-pc.example"), 1900);
	  out = new PrintWriter(driverSocket.getOutputStream(), true);
	  in = new BufferedReader(new InputStreamReader(driverSocket.getInputStream()));
	} catch (UnknownHostException e) {
	  System.err.println("Don't know about host: visualizer-pc.");
	  System.exit(1);
	} catch (IOException e) {
	  System.err.println("Couldn't get I/O for the connection to: display-host.example.");
	  System.exit(1);
	}
	
	System.out.println("the time device is listening to messages");
	
    try {
      // Blocks here for the whole session.
      listenToSocket();
	} catch (IOException e) {
	  System.err.println("Could not listen to this port: 1900.");
      System.exit(1);
	} 
  }
  
  public void listenToSocket() throws IOException
  {
	int i = 0;
    if(driverSocket != null && !timeLineHasBeenInit)
    {
      inputSignalLine = in.readLine();
      while(inputSignalLine != null && !inputSignalLine.equals("End")){
        // parse reply
        if(inputSignalLine.equals("startSending")){
        	
          inputSignalLine = in.readLine(); // read image width
          imageWidth = Integer.parseInt(inputSignalLine);
          
          inputSignalLine = in.readLine(); // skipped line
          inputSignalLine = in.readLine(); // read image height
          imageHeight = Integer.parseInt(inputSignalLine);
          
          // The product is computed as a long so it can be checked before the array is allocated;
          // negative sizes are rejected too.
          long pixelCount = (long) imageWidth * imageHeight;
          if(imageWidth < 0 || imageHeight < 0 || pixelCount > Integer.MAX_VALUE){
            throw new IOException("Invalid image size: " + imageWidth + " x " + imageHeight);
          }
          imagePixels = new int[(int) pixelCount];
          i = 0;
        
          // read signal pixels
          while(i < imagePixels.length){
        	// One decimal pixel per line. A malformed line throws NumberFormatException, which no
        	// handler until setServerSocket catches.
        	inputSignalLine = in.readLine();
        	imagePixels[i] = Integer.parseInt(inputSignalLine);
            i++;
          }
          MemoryImageSource input = new MemoryImageSource(imageWidth, imageHeight, 
        		  new DirectColorModel(32, 0xFF0000, 0x00FF00, 0x0000FF), imagePixels, 0, imageWidth);
          graphImage = Toolkit.getDefaultToolkit().createImage(input);
          graphImage.flush();
        }else{
          // A line other than "startSending" is followed by a command line, which is read here.
          inputSignalLine = in.readLine();
          if("selectedAreaRotated".equals(inputSignalLine)){
            // Rotation swaps width and height but keeps the top-left position.
            int rotatedWidth = selectedAreaHeight;
            selectedAreaHeight = selectedAreaWidth;
            selectedAreaWidth = rotatedWidth;
          }else if("selectedAreaSize".equals(inputSignalLine)){  	
       	    inputSignalLine = in.readLine();
            selectedAreaWidth = Integer.parseInt(inputSignalLine);
            inputSignalLine = in.readLine();
            selectedAreaHeight = Integer.parseInt(inputSignalLine);
          }
        }
        // Redraws after each message so the new image or rectangle appears at once.
        Graphics graphics = getGraphics();
        paint(graphics);
        graphics.dispose();
      }
    }
  }
    
  public void setServerConnection(){
    try{
      establishConnection();
    }catch(IOException e){
      System.err.println("Couldn't establish the connection to the server.");
      System.exit(1);
    } 
  }
  
  /**
   * Catches whatever escapes the read loop, such as parse errors, prints the stack trace and lets
   * the constructor return.
   */
  public void setServerSocket(){
	try{  	
 	  setServerConnection();
    }catch(Exception e){
      e.printStackTrace();
    }	
  }
  
  public void initComponents(){
    // Absolute layout; the height includes the topOfTheFrame offset above the image.
    getContentPane().setLayout(null);
    setLocation(0, 0);
    setTitle("This is the graphDisplayer");
    setVisible(true);
    setSize(iPAQWidth, iPAQHeight + topOfTheFrame);
  }
  
  public void paint(Graphics g){
	// Draws nothing until the first image arrives, then the image with the rectangle outlined in
	// semi-transparent blue.
	if(graphImage != null){ 	
      Graphics2D g2D = (Graphics2D)g;
      g2D.drawImage(graphImage, 0, topOfTheFrame, null);
      g2D.setStroke(wideStroke);
      g2D.setColor(selectedAreaColor);

      g2D.drawRect(selectedAreaPosX, topOfTheFrame + selectedAreaPosY, selectedAreaWidth, selectedAreaHeight);
	} 
  }
     
  public static void main (String args[]){
	// All work, including the blocking network loop, runs inside the constructor.
	new iPaqVisualizer();
  }  
}
