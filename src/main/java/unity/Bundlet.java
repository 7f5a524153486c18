/*
 * Abstract base for bundled games. Subclasses implement startApp, pauseApp and destroyApp as a
 * MIDlet would, and the host calls them through the startBundlet, pauseBundlet and destroyBundlet
 * wrappers. Display, properties, notifications, platform requests and permission checks are
 * forwarded to one static host MIDlet. setMidlet must be called before any of these is used.
 */
package unity;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class Bundlet  {
  /**
   * Static, so every instance shares one host, and the last setMidlet call wins.
   */
  private static MIDlet midlet = null;

  /**
   * Package-private, so only classes in this package can install the host.
   */
  static void setMidlet(MIDlet midlet) {
     Bundlet.midlet = midlet;
  }
  
  public MIDlet getMidlet() {
     return midlet;
  }

  public static Display getDisplay(Bundlet bundlet) {
    return Display.getDisplay(bundlet.getMidlet());
  }

  public void startBundlet() throws MIDletStateChangeException {
     startApp();
  }
  protected abstract void startApp() throws MIDletStateChangeException;
  public void pauseBundlet() {
     pauseApp();
  }
  protected abstract void pauseApp();
  public void destroyBundlet(boolean unconditional) throws MIDletStateChangeException {
     destroyApp(unconditional);
  }
  protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;
  /**
   * Ends the whole host MIDlet, not just this game.
   */
  public final void notifyDestroyed() {
     midlet.notifyDestroyed();
  }
  public final void notifyPaused() {
     midlet.notifyPaused();
  }
  public final String getAppProperty(String key) {
     return midlet.getAppProperty(key);
  }
  public final void resumeRequest() {
     midlet.resumeRequest();
  }
  public final boolean platformRequest(String URL) throws IOException {
     return midlet.platformRequest(URL);
  }
  public final int checkPermission(String permission) {
    return midlet.checkPermission(permission);
  }
}
