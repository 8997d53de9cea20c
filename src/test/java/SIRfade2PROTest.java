/*
 * These tests play the applet host themselves and check SIRfade2PRO from outside: parameters, the
 * Evaluation notice, the cross-fade frames, link handling and parameter limits. Host answers
 * parameter lookups from key/value pairs, uses a temporary folder as codebase, and records every
 * document it is asked to open and every status text. Each test writes solid-colour PNGs into that
 * folder, starts the applet in a shown Frame and polls its public fields with waitFor. After each
 * test every window is disposed, so one test's windows cannot satisfy another's checks.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Plays the host's part (as javaws does) and drives SIRfade2PRO through it.
public class SIRfade2PROTest {
  /**
   * One size for the generated images, the applet's preferred size and the buffer that rgb
   * samples, so the centre pixel always falls inside the picture.
   */
  static final int W = 40, H = 30;
  @Rule public TemporaryFolder codebase = new TemporaryFolder();

  /**
   * Acts as both stub and context (getAppletContext returns this), so everything the applet asks
   * of its host lands in one object the test can inspect.
   */
  class Host implements AppletStub, AppletContext {
    Map<String, String> params = new HashMap<>();
    /**
     * Synchronized because the test thread reads these lists while the event thread, or other
     * threads, add to them.
     */
    List<URL> opened = Collections.synchronizedList(new ArrayList<>());
    List<String> status = Collections.synchronizedList(new ArrayList<>());
    Host(String... keyValues) {
      // Arguments come in name/value pairs; an odd count would throw
      // ArrayIndexOutOfBoundsException on the last name.
      for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
      }
    public boolean isActive() { return true; }
    /**
     * Document base equals codebase, so a relative link such as "./page.html" resolves to
     * page.html in the temporary folder, as the link test expects.
     */
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
      try { return codebase.getRoot().toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); }
      }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) { opened.add(url); }
    public void showDocument(URL url, String target) { opened.add(url); }
    public void showStatus(String text) { status.add(text); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
    }

  void image(String name, int rgb) throws Exception {
    // TYPE_INT_RGB has no alpha, so the PNG is one fully opaque colour.
    BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    Graphics g = b.getGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, W, H);
    ImageIO.write(b, "png", new File(codebase.getRoot(), name));
    }

  static int rgb(Image img) {
    BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    // The image is drawn over an opaque buffer, so a partly transparent fade frame shows up as its
    // blended colour. The null observer means only pixels already loaded are drawn.
    b.getGraphics().drawImage(img, 0, 0, null);
    // Masking with 0xffffff drops alpha, leaving 0xRRGGBB for direct comparison.
    return b.getRGB(W / 2, H / 2) & 0xffffff;
    }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Gives any condition 15 seconds; the assertion fails the test on the first check after that
    // deadline instead of hanging.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      }
    }

  static Evaluation notice() {
    // Only a showing Evaluation counts, so disposed notices from earlier steps are skipped.
    for (Window w : Window.getWindows()) if (w instanceof Evaluation && w.isShowing()) return (Evaluation) w;
    return null;
    }

  // init(), start() and the first paint(), as the host does, with the applet in a shown Frame
  SIRfade2PRO start(Host host) throws Exception {
    SIRfade2PRO applet = new SIRfade2PRO();
    // The host's order (stub, layout, init, start, show, paint) runs in one event-thread task, so
    // no other AWT event falls between the steps.
    EventQueue.invokeAndWait(() -> {
      applet.setStub(host);
      applet.setPreferredSize(new Dimension(W, H));
      Frame frame = new Frame();
      frame.add(applet);
      frame.pack();
      applet.init();
      applet.start();
      frame.setVisible(true);
      applet.paint(applet.getGraphics());
      });
    return applet;
    }

  void mouse(SIRfade2PRO applet, int id) throws Exception {
    EventQueue.invokeAndWait(() -> applet.dispatchEvent(new MouseEvent(applet, id, 0, InputEvent.BUTTON1_MASK, W / 2, H / 2, 1, false, MouseEvent.BUTTON1)));
    }

  @After public void close() {
    // Without this a notice or Frame left from one test could be found by notice() in the next.
    for (Window w : Window.getWindows()) w.dispose();
    }

  @Test public void initShowsNoticeAndStartupColour_buttonOpensVendorAndClosing() throws Exception {
    Host host = new Host("startupcolor", "10,20,30");
    SIRfade2PRO applet = new SIRfade2PRO();
    applet.setStub(host);
    applet.init();
    assertEquals(new Color(10, 20, 30), applet.getBackground());
    Evaluation notice = notice();
    assertNotNull("the Evaluation notice shows at init()", notice);
    // Relies on the notice's third component being its button.
    Button button = (Button) notice.getComponent(2);
    EventQueue.invokeAndWait(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
    assertEquals(Arrays.asList(new URL("http://www.vendor.example")), host.opened);
    assertFalse(notice.isDisplayable());

    // A second applet on the same host brings up a fresh notice; closing that window must dispose
    // it without opening another page, so the count stays 1.
    new SIRfade2PRO() {{ setStub(host); init(); }};
    Evaluation second = notice();
    EventQueue.invokeAndWait(() -> second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING)));
    assertFalse(second.isDisplayable());
    assertEquals(1, host.opened.size());
    }

  @Test public void slideshowCrossFadesAndLoops() throws Exception {
    image("red.png", 0xff0000);
    image("blue.png", 0x0000ff);
    SIRfade2PRO applet = start(new Host("image1", "red.png", "image2", "blue.png", "time1", "1000", "time2", "300",
        "fps", "10", "timefading", "500"));
    // Waits until all six frames exist: frame[5] must be pure blue, and frame[2] must have both
    // red and blue above 0x40.
    waitFor(() -> applet.frame != null && applet.frame.length == 6 && applet.frame[5] != null);
    int mid = rgb(applet.frame[2]);
    assertTrue("mid-fade blends red and blue: " + Integer.toHexString(mid), (mid >> 16) > 0x40 && (mid & 0xff) > 0x40);
    assertEquals(0x0000ff, rgb(applet.frame[5]));
    waitFor(() -> applet.currentImage == 2);
    waitFor(() -> applet.currentImage == 1);
    }

  @Test public void linksOpenOnClickAndShowOnHover() throws Exception {
    image("a.png", 0xff0000);
    image("b.png", 0x00ff00);
    image("c.png", 0x0000ff);
    Host host = new Host("image1", "a.png", "image2", "b.png", "image3", "c.png", "loadall", "yes",
        "link1", "./page.html", "link2", "http://www.example.org/x.html",
        "time1", "1000", "time2", "1000", "time3", "1000", "fps", "10", "timefading", "200");
    SIRfade2PRO applet = start(host);
    mouse(applet, MouseEvent.MOUSE_ENTERED);
    // Hovering over a linked image shows a hand cursor and puts the raw link text in the status
    // line.
    assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
    assertEquals("./page.html", host.status.get(host.status.size() - 1));
    mouse(applet, MouseEvent.MOUSE_CLICKED);
    assertEquals(new URL(host.getCodeBase(), "page.html"), host.opened.get(0));
    waitFor(() -> applet.currentImage == 2);
    mouse(applet, MouseEvent.MOUSE_CLICKED);
    assertEquals(new URL("http://www.example.org/x.html"), host.opened.get(1));
    waitFor(() -> applet.currentImage == 3);
    // image3 has no link, so once it shows the cursor returns to default and a click opens
    // nothing.
    waitFor(() -> applet.getCursor().getType() == Cursor.DEFAULT_CURSOR);
    mouse(applet, MouseEvent.MOUSE_CLICKED);
    assertEquals(2, host.opened.size());
    }

  @Test public void missingImageAndOutOfRangeParameters() throws Exception {
    image("red.png", 0xff0000);
    Host host = new Host("image1", "red.png", "image2", "missing.png", "time1", "300", "time2", "300",
        "fps", "5000", "timefading", "1");
    SIRfade2PRO applet = start(host);
    // A missing file is only reported in the status line; the slideshow still cycles between both
    // slots.
    waitFor(() -> host.status.contains("Image loading error"));
    // The out-of-range values come back limited: fps 5000 as 1000, timefading 1 as 100.
    assertEquals(1000, applet.framesPerSecond);
    assertEquals(100, applet.timeFading);
    waitFor(() -> applet.currentImage == 2);
    waitFor(() -> applet.currentImage == 1);
    }
  }
