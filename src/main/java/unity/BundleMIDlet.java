/*
 * Shows a menu of bundled games and, once one is chosen, loads its class by name on a background
 * thread and passes the MIDlet lifecycle calls on to it. Menu names come from the BUNDLET-NAMES
 * property or a built-in list. Icons and class names come from built-in comma lists and are
 * matched to the menu by position. If loading or starting fails, the game state is cleared and the
 * menu is shown again.
 */
package unity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BundleMIDlet extends MIDlet implements Runnable, CommandListener {
	//
	// Public Methods
	//
	public void startApp() throws MIDletStateChangeException {
      // A started game takes the lifecycle over; the menu shows only while no game is loaded or
      // loading.
      if (activeMidlet != null) {
			activeMidlet.startBundlet();
      } else if (activeMidletClass == null) {
			displaySuiteMenu();
      }
	}
	public void pauseApp() {
		if (activeMidlet != null) {
			activeMidlet.pauseBundlet();
		}
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (activeMidlet != null) {
			activeMidlet.destroyBundlet(unconditional);
		}
	}
	//
	// Private Constants
	//
	private static final String OK_CMD =
	  "Ok";
	private static final String EXIT_CMD =
	  "Exit";
	private static final String BUNDLET_NAMES =
	  "BUNDLET-NAMES";
	private static final String MIDLET_NAMES =
	  "JQ Solitaire, Super Mah Jong Quest";
	private static final String MIDLET_CLASSES =
	"com.iplay.jewelquestsolitaire.M, com.iplay.supermahjongq.SupermahjongQ";
   private static final String MIDLET_ICONS =
      "/i.png, /icon15x15.png";
	//
	// Private Helpers
	//

	private String[] getMidletNames() {
		// A missing property returns null, so the built-in names are used instead.
		String names = this.getAppProperty(BUNDLET_NAMES);
		if (names == null) {
			names = MIDLET_NAMES;
		}
		// split drops blank tokens, so "A,,B" yields two names, not three.
		Vector namesVector = split(names, ',');
		String result[] = new String[namesVector.size()];
		Enumeration enumVec = namesVector.elements();
		int count = 0;
		while (enumVec.hasMoreElements()) {
			result[count++] = (String) enumVec.nextElement();
		}
		return result;
	}

	private Image[] getMidletIcons() {
      // An empty built-in list gives the List no icons at all.
      if (MIDLET_ICONS.length() == 0) {
         return null;
      }
		Vector iconVector = split(MIDLET_ICONS, ',');
		// List needs one icon per name, so the array follows the names.
		Image result[] = new Image[getMidletNames().length];
		Enumeration enumVec = iconVector.elements();
		int count = 0;
      // Extra icon paths past the name count are ignored. Missing or unreadable icons leave null
      // slots.
      while (enumVec.hasMoreElements() && count < result.length) {
         try {
            result[count] = Image.createImage(
                                (String) enumVec.nextElement());
         } catch (IOException e) {
            result[count] = null;
         }
         ++count;
      }
		return result;
	}

	/**
	 * idx is the menu position, so the class list must follow the same order as the names. An
	 * index past the list throws, and runMidlet catches that.
	 */
	private String getMidletClass(int idx) {
		return (String) split(MIDLET_CLASSES, ',').elementAt(idx);
	}
   private Vector split(String str, char delim) {
      Vector v = new Vector();
      int pos = 0;
      // pos marks where the next token starts. For "a, b" the delimiter is found at 1, giving "a",
      // and pos moves to 2. No further delimiter is found, so the loop ends.
      for (int dpos = str.indexOf(delim);
		     dpos != -1;
		     pos = dpos+1, dpos = str.indexOf(delim,pos)) {
    	  String tok = str.substring(pos, dpos).trim();
    	  if (tok.length() > 0) {
	      v.addElement(tok);
        }
      }
      // The tail after the last delimiter, or the whole string if there is none; " b" trims to
      // "b".
      String tok = str.substring(pos).trim();
	  if (tok.length() > 0) {
	     v.addElement(tok);
	  }
	  return v;
   }
	//
	// User Interaction Methods
	//
	private void displaySuiteMenu() {
	    // The menu is built once and reused until runMidlet drops it.
	    if (midletSuiteMenu == null) {
	   	    midletSuiteMenu = new List(getAppProperty("MIDlet-Name"), 
	  		                           Choice.IMPLICIT,
	  								   getMidletNames(),
	  								   getMidletIcons());
	        midletSuiteMenu.addCommand(new Command(OK_CMD, Command.OK, 1));
            midletSuiteMenu.addCommand(new Command(EXIT_CMD, Command.BACK, 2));
			midletSuiteMenu.setCommandListener(this);
	    }
		Display.getDisplay(this).setCurrent(midletSuiteMenu);
	}
	public void commandAction(Command c, Displayable d) {
		// Detaching the listener stops a second press from starting another load while one is
		// running.
		midletSuiteMenu.setCommandListener(null);
		if (c.getCommandType() == Command.BACK) {
			notifyDestroyed();
		} else {
         // Kept in a field because run() takes no arguments.
         selectedIndex = midletSuiteMenu.getSelectedIndex();
         Thread t = new Thread(this);
         t.start();
		}
	}
	public void run() {
		runMidlet(selectedIndex);
	}
	private void runMidlet(int idx) {
		try {
	      // Dropping the menu lets it be collected before the game class loads; a later failure
	      // rebuilds it.
	      midletSuiteMenu = null;  // discard the menu
	      System.gc();              // garbage collect
		  // Set before loading, so a startApp call during the load does not bring the menu back.
		  activeMidletClass = getMidletClass(idx);
		  Class cls = Class.forName(activeMidletClass);
		  // Set before the instance exists, so even the game's constructor can reach the host.
		  Bundlet.setMidlet(this);
	      activeMidlet = (Bundlet) cls.newInstance();
	      activeMidlet.startBundlet();
	    } catch (Exception e) {
	    	activeMidlet = null;
	    	activeMidletClass = null;
			displaySuiteMenu();         
	    }
	}
		  
	//
	// Private data
	//
	private List midletSuiteMenu;
	/**
	 * Written on the event thread and read by the loader thread.
	 */
	int selectedIndex;
	String activeMidletClass;
	Bundlet activeMidlet;
	public void pausApp() {
		if (activeMidlet != null) {
			activeMidlet.pauseBundlet();
		}
	}
}
