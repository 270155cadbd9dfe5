/*
 * Starts and stops the application. The first startApp builds the canvas and Messenger, attaches
 * the notifier and starts StartupThread. Later startApp calls resume the display, and any
 * exception is shown in an error alert.
 */
package renralia;

import app.ui.MainCanvas;

import renralia.storage.Messenger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet bootstrapper that wires in the ChatScreen UI and Messenger model.
 */
public class MainMidlet extends MIDlet {

  MainCanvas core;
  ChatScreen ui;

  /** Messenger state. */
  public Messenger settings = null;

  /**
   * Set only after setup succeeds, so a later startApp resumes instead of building everything
   * again.
   */
  private boolean started = false;

  /** MIDlet start hook. */
  public void startApp() {

	  try {
		  if (!started) {
			  this.core = new MainCanvas(this);
			  this.settings = new Messenger();

			  settings.attachNotifier();
			  new StartupThread(this).start();
			  this.started = true;
		  } else {
			  MainCanvas.resumeDisplay();
			  MainCanvas.setNoIdleLock(false);
			  MainCanvas.setModal(false);
		  }
	  } catch (Exception ex) {

		  Display.getDisplay(this).setCurrent(new Alert("Błąd: ", ex.toString() + ", " + ex.getMessage(), null, AlertType.ERROR));
	  }
  }

  /** MIDlet pause hook. */
  public void pauseApp() {
    // Pausing only sets the canvas to modal; startApp clears it again on resume.
    MainCanvas.setModal(true);
  }

  /** MIDlet destroy hook. */
  protected void destroyApp(boolean unconditional) {
    // On platform code 7 the disconnect and garbage collection are skipped, and the MIDlet is only
    // marked destroyed.
    if (MainCanvas.platformCode != 7) {
      this.settings.disconnect(false);
      System.gc();
    }

    this.notifyDestroyed();
  }
}
