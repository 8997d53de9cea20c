/*
 * Cross-fades through a cycle of images named by the parameters image1, image2 and onward, each
 * with its own display time and optional link. The first paint runs startUp, which reads the
 * timing, loads the images and starts a worker thread. The worker renders the blended frames for
 * one transition, waits out the current image's time, sets okToAnimate, repaints and suspends
 * itself. Paint then plays the frames, moves both indices forward and resumes the worker, so the
 * two sides take turns. Clicking opens the current image's link, and stop and start switch the
 * worker between working and idling.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class SIRfade2PRO extends Applet implements Runnable, MouseListener{

  /**
   * okToAnimate is the handoff between the two sides: the worker sets it once the frames are
   * ready, and animate clears it before playing them.
   */
  boolean thrRun, okToAnimate;
  boolean loadall = false;
  boolean finishedload = false;
  boolean mousein;
  /**
   * Set by stop and cleared by start; while it is true the worker only sleeps in one-second steps.
   */
  boolean veryslow = false;
  boolean started = false;
  int numOfImages, arraySize, framesPerSecond, timeFading, numOfFrame, frameTime;
  int Width, Height;
  int currentImage = 1;
  int nextImage = 2;
  
  int[] imageTime;
  
  String[] imageNames;
  String hyperlink[];
  Graphics pad;
  Image image[];
  Image frame[];

  /**
   * Static so that the Evaluation dialog can open a page without holding a reference to the
   * applet.
   */
  static AppletContext APPLETCONTEXT;
  Thread thread;
  
  public void init() {
    APPLETCONTEXT=getAppletContext();
    new Evaluation();
    setBackground(parmgetcolor("startupcolor","255,255,255"));
    }

  public void startUp(Graphics pad) {
    started = true;
    String startupmessage;
    startupmessage = parmgetstr("loadingmessage"," ");
    FontMetrics fm = getFontMetrics(pad.getFont());
    pad.setColor(parmgetcolor("textcolor","0,0,0"));

    //draw loading msg
    pad.drawString(startupmessage,(size().width-fm.stringWidth(startupmessage))/2,(size().height+fm.getHeight())/2);

    // Example: fps 24 and timefading 500 give 24*500/1000 = 12 frames, each shown for 1000/24 = 41
    // ms.
    framesPerSecond=parmgetint("fps",24,1,1000);
    timeFading=parmgetint("timefading",500,100,10000);
    numOfFrame = framesPerSecond * timeFading/1000;
    frameTime = 1000/framesPerSecond;

    //get the images to display, Set pointers
    getImages(pad);
    Width = size().width;
    Height = size().height;
    thread = new Thread(this);
    thrRun = true;
    thread.start();
    addMouseListener(this);
    }

  public void start() {
    veryslow = false;
    }

  public void run() {
  	while(thrRun) {
	    long start, end;
	    if (!veryslow) {
	      start=System.currentTimeMillis();
        // Without loadall, each image is fetched one step before it is needed, until animate
        // reports a full wrap with finishedload.
        if (!finishedload) {image[nextImage]=downloadImage(imageNames[nextImage]);}
	      
	      frame = new Image[numOfFrame+1];   // Do the frames and save in RAM    
        for (int i=1;i <= numOfFrame;++i) {
          if (thrRun) {
            
	          frame[i]=createImage(Width,Height); //This stuff creates the frames
    	      pad=frame[i].getGraphics();
    
            pad.drawImage(image[nextImage],0,0,Width,Height,this); // next image: bottom layer
	          // The level falls as i rises: with 12 frames, i=1 gives 255-21 = 234 and i=12 gives
	          // 0.
	          FadeFilter filter = new FadeFilter(255-(i*255/numOfFrame));    // fade level
            pad.drawImage(createImage(new FilteredImageSource(image[currentImage].getSource(), filter)),0,0,Width,Height,this); // faded current image: top layer
	          
	          //end frame Creation Drawing stuff
            }
          }

        // This is the display time left after frame building. Example: time 3000 with 1200 ms
        // spent gives 1800, which is one 1000 ms sleep with a repaint, then 800 ms.
        end = imageTime[currentImage]-System.currentTimeMillis()+start; //wait for time
        if (end < 0) {end = 0;}
        for (int i=0;i<end/1000;++i) {
          pause(1000);
          repaint();
          }
        pause(end-(end/1000)*1000);
        
        okToAnimate = true;
  	    repaint();
  	  
  	  // The worker stops here until animate resumes it after playing the frames; a
  	  // SecurityException is swallowed, and the loop then goes on.
  	  try              // JAVA SECURITY PROBLEM
        {thread.suspend();}
      catch(SecurityException e) {;}
      } else {
      pause(1000);
      }
    }
  }    
  
  public void stop() {
  veryslow = true;
	}

    
  public void paint(Graphics g) { //just start and animate
    // startUp runs on the first paint, using that paint's Graphics to show the loading message.
    if (!started) startUp(g);
    if (okToAnimate) animate(g);
    }

  public void animate(Graphics g) {
 	  okToAnimate = false; 
    // The frames are drawn in sequence inside paint, which takes about numOfFrame*frameTime ms.
    for (int i=1; i <= numOfFrame; ++i) {
	    g.drawImage(frame[i], 0,0, this);
      pause(frameTime);
	    }
      currentImage++;
      nextImage++;
      if (currentImage>numOfImages) {currentImage=1;} //back to 1
      // When nextImage wraps to 1, every image has been downloaded once, so later cycles reuse
      // them. Example with 3 images: after image 3, next becomes 1.
      if (nextImage>numOfImages) {nextImage = 1;finishedload = true;}
      pointerUpdate(); //recolor cursor if needed
      try
  		  {thread.resume();}
  	  catch(SecurityException e) {;}
  }

  /**
   * Draws through an offscreen buffer, so the scaled current image appears in one step before
   * paint adds any animation.
   */
  public void update(Graphics g) //draw current image scaled to the panel, then paint
    { 
    Image buffer = createImage(size().width,size().height);
    buffer.getGraphics().drawImage(image[currentImage],0,0,size().width,size().height,this);
    g.drawImage(buffer,0,0,this);
    paint(g);
    }

  public void mouseEntered(MouseEvent me) {
    mousein = true;
    pointerUpdate();
    }
  public void mouseExited(MouseEvent me) {
    mousein = false;
    pointerUpdate();
    }
  public void mouseClicked(MouseEvent event) {
    if ((event.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
      // A link starting with "./" is resolved against the code base with those two characters
      // removed.
      if (hyperlink[currentImage].substring(0,2).equals("./")) { //relative
        try {  getAppletContext().showDocument( new URL( getCodeBase(), hyperlink[currentImage].substring(2)));  } catch( MalformedURLException badURL ) {;}
      } else { //absolute
         // The default "noparam" marks an image that has no link, so the click does nothing.
         try {  if (hyperlink[currentImage] == "noparam") {return;} else getAppletContext().showDocument( new URL(hyperlink[currentImage]));  } catch( MalformedURLException badURL ) {;}
      }
    }
  }
  public void mousePressed(MouseEvent event) {;}
  public void mouseReleased(MouseEvent event) {;}
  public void pointerUpdate()
    {
    // The hand cursor and the link in the status bar show only while the pointer is inside and the
    // current image has a link.
    if ((mousein) && (hyperlink[currentImage] != "noparam")) {
      Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
      setCursor(handCursor);
      showStatus(hyperlink[currentImage]);
      } else {
      Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
      setCursor(defaultCursor);
      }
    }

  public void getImages(Graphics pad) {
      parmList();
      numOfImages = arraySize;
      // The optional startup image is drawn stretched over the panel while the list of images
      // loads.
      if (parmgetstr("startupimage","noimage") != "noimage") { pad.drawImage(downloadImage(parmgetstr("startupimage","noimage")),0,0,size().width,size().height,this);}
      image = new Image[numOfImages+1];
      if (parmgetstr("loadall","no").equalsIgnoreCase("yes")) {loadall=true;}
        // loadall fetches every image now and sets finishedload, so the worker never downloads;
        // otherwise only image 1 is fetched here.
        if (loadall) { for (int i=1;i<=arraySize;++i) {image[i]=downloadImage(imageNames[i]);}
        finishedload = true;
        } else { image[1]=downloadImage(imageNames[1]); }
        pad.drawImage(image[1],0,0,size().width,size().height,this);
        System.gc();
    }

    public void parmList() {
    int i;
    boolean loop=true;

    arraySize = 0;i=1;
    // Counts consecutive imageN parameters from 1 and stops at the first one missing, so a gap
    // ends the list.
    while (loop) {
      if (parmgetstr("image"+Integer.toString(i),"noparam") != "noparam") {
        arraySize+=1;
        } else {loop = false; }
      ++i;
      }
    // Sized arraySize+1 because images are numbered from 1 and index 0 stays unused.
    imageNames = new String[arraySize+1];
    imageTime = new int[arraySize+1];
    hyperlink = new String[arraySize+1];
    
    for (i=1;i<=arraySize;++i) {
      hyperlink[i] = parmgetstr("link"+Integer.toString(i),"noparam");
      imageTime[i] = parmgetint("time"+Integer.toString(i),0,0,300000);
      imageNames[i] = parmgetstr("image"+Integer.toString(i),"noparam");
      }
    }


  public int parmgetint(String name,int defval, int min, int max) {
    int val;
    String parval = getParameter(name);
    if (parval == null) { val = defval; }
    else { val=Integer.parseInt(parval); }
    // The default is clamped too. A non-numeric value makes parseInt throw NumberFormatException.
    // Example: fps=5000 becomes 1000.
    if (val > max)  { val=max; }
    if (val < min) { val=min; }
    return val;
    }

  public String parmgetstr(String name,String defval) {
    String parval = getParameter(name);
    String val;
    if (parval == null) { val=defval; }
    else { val=parval;}
    return val;
    }

  public void pause(long t) {
    try {Thread.sleep(t); } catch (InterruptedException e) {}
    }

  public Color parmgetcolor(String name,String defval) {
    int r,g,b;
    String pcolorv=parmgetstr(name,defval);
    // Expects "r,g,b" text such as "255,255,255" for white; fewer than three tokens makes
    // nextToken throw NoSuchElementException.
    StringTokenizer st = new StringTokenizer(pcolorv, ",");
    r=Integer.parseInt(st.nextToken());
    g=Integer.parseInt(st.nextToken());
    b=Integer.parseInt(st.nextToken());
    Color c = new Color(r,g,b);
    return c;
    }

  public Image downloadImage(String imageName) {
    // Blocks until the image loads, then copies its pixels into a memory-backed image. After
    // loading it puts the current link back in the status bar.
    MediaTracker loader = new MediaTracker(this);
    Image i = getImage(getCodeBase(),imageName);
    loader.addImage(i,0);
    try {showStatus("Loading Image...");
         loader.waitForID(0);
         showStatus("");
         if ((mousein) && (hyperlink[currentImage] != "noparam")) {showStatus(hyperlink[currentImage]);}
    } catch (InterruptedException e) { return createImage(size().width,size().height); } //patch, prevent nullpointer

  // get the pixel data
  int width = i.getWidth(this);
  int height = i.getHeight(this);
  if (width < 0 || height < 0) {
    showStatus("Image loading error");
    return createImage(size().width,size().height);
    }
  int pixels[] = new int[width * height];
  PixelGrabber p = new PixelGrabber(i,0,0,width,height,pixels,0,width);
  try { p.grabPixels(); }
  catch (InterruptedException e) {
    System.err.println("interrupted waiting for pixels!");
    showStatus("Image loading error");
    return createImage(size().width,size().height);
    }
    if ((p.status() & ImageObserver.ABORT) != 0) {
      System.err.println("image fetch aborted or errored");
      showStatus("Image loading error");
      return createImage(size().width,size().height);
      }
    Image i2 = createImage(new MemoryImageSource(width,height,pixels,0,width));
    return i2;
}
}
