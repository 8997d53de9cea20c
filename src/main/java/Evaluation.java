/*
 * Shows a small non-modal dialog with two labels and a button, placed by absolute coordinates, and
 * closes when the window is closed; any action event first asks the applet context shared by the
 * applet to open the vendor page, then closes the dialog.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;

//
// Evaluation window
//

class Evaluation extends Dialog {
  public Evaluation() {
    super(new Frame(), false);
    
    setLayout(null);
    setTitle("Bar Chart");
    
    Label NAME = new Label("Evaluation Version");
    NAME.setAlignment(Label.CENTER);
    add(NAME);
    NAME.reshape(20,30,160,20);
    
    Label ISO = new Label("For Purchase Information");
    ISO.setAlignment(Label.CENTER);
    add(ISO);
    ISO.reshape(20,60,160,20);
    
    Button ADDRESS = new Button("Visit vendor.example");
    add(ADDRESS);
    ADDRESS.reshape(20,90,160,20);
    
    show(true);
    resize(200,170);
    setResizable(false);
    }
       
  public boolean handleEvent(Event e) {
    if (e.id == e.WINDOW_DESTROY) { dispose(); }
    if (e.id == e.ACTION_EVENT) {
      // Depends on SIRfade2PRO.init storing APPLETCONTEXT before it builds this dialog; a
      // malformed URL is ignored and the dialog still closes.
      try {SIRfade2PRO.APPLETCONTEXT.showDocument(new URL("http://www.vendor.example")); }
      catch(MalformedURLException E) {};
      dispose();
      }
    return true;
    }
  }
