/*
 * Runs one background network action for a Messenger, chosen by a code set in the constructor or
 * by prepareRegistration before the thread starts. run first claims the shared static running
 * flag; if another thread already holds it, run returns and does nothing. Exceptions from the
 * action are swallowed so the flag is still cleared afterwards. The token import retries
 * incomplete responses and reports progress to the messenger's listener, while login polls for a
 * server address, then loads optional extras and connects, updating status text and the
 * pendingTasks counter at each step.
 */
package renralia.storage;

import app.ui.MainCanvas;
import renralia.StartupThread;
import renralia.net.GaduConnection;

/**
 * Runs one action chosen by its code: 0 logs in, 1 fetches the auth token and imports tracked
 * users, 3 registers an account, 4 fetches a captcha. The static running flag lets only one of these
 * threads work at a time.
 */
public final class ActionThread extends Thread
{
  private byte action = 2;
  /**
   * Shared by all instances; set only through claim and cleared when an action finishes.
   */
  public static volatile boolean running = false;
  private String password = null;
  private String email = null;
  private String captcha = null;

  private GaduConnection connection = null;
  /**
   * Lock object used only for the timed waits between retries; login drops it once the address
   * search ends.
   */
  private Object cl = null;
  private Messenger client = null;

  ActionThread(Messenger messenger, byte actionType)
  {
    this.connection = messenger.connection;
    this.client = messenger;
    this.cl = new Object();
    this.action = actionType;
  }

  public final void run()
  {
    if (claim())
    {
      try
      {
        if (this.action == 1)
        {
          if (this.connection.isRunning())
          {
            this.client.notifyListener(9, StartupThread.gettingBlipContacts);
            // Held false while contacts are imported and set true only after a complete response
            // has been processed.
            this.connection.connected = false;
            int i = 0;
            // Up to five attempts; every outcome except an incomplete response sets i to 5 and
            // ends the loop, so a null response also stops at once.
            while (i < 5)
            {
              String response;
              if ((response = this.connection.fetchAuthToken()) != null)
              {
                this.client.notifyListener(11, new Integer(25));
                // A rejected password ends the loop without importing anything.
                if (response.compareTo("unauthorized") == 0)
                {
                  this.client.showError(StartupThread.wrongBlipPassword);
                  i = 5;
                  continue;
                }
                // incomplete response: retry after a short pause
                if (!response.endsWith("]"))
                {
                  Messenger.setStatusText(StartupThread.connectionFailed);
                  i++;
                  try
                  {
                    synchronized (this.cl)
                    {
                      this.cl.wait(1000L);
                    }
                  }
                  catch (Exception e)
                  {
                  }
                  continue;
                }
                this.client.refreshStatus();
                this.client.notifyListener(11, new Integer(50));
                this.client.importTrackedUsers(response);
                this.client.notifyListener(11, new Integer(75));
                this.connection.connected = true;
                this.client.flushIncoming();
                this.client.notifyListener(11, new Integer(100));
                Messenger.clearStatusText();
              }
              i = 5;
            }
            // Code 10 is sent after the loop whatever its outcome, following the 11 progress
            // values 25, 50, 75 and 100 sent on success.
            this.client.notifyListener(10, null);
            Messenger.clearStatusText();
          }
        }
        else if (this.action == 0)
        {
          login();
        }
        else if (this.action == 4)
        {
          this.connection.fetchCaptcha();
        }
        else if (this.action == 3)
        {
          int result = this.connection.registerAccount(this.password, this.email, this.captcha);
          // Cleared before the callback so that code run from completeRegistration can start
          // another action thread.
          running = false;
          this.client.completeRegistration(this.password, result);
        }
      }
      catch (Exception e)
      {
      }
      running = false;
    }
  }

  /**
   * Sets running when it is clear, as one step, so two threads started together cannot both work.
   */
  private static synchronized boolean claim()
  {
    if (running) return false;
    running = true;
    return true;
  }

  private void login()
  {
    this.connection.ready = false;
    // Reset here and raised by one after each login step.
    Messenger.pendingTasks = 0;
    new StringBuffer(String.valueOf(MainCanvas.getScreenWidth())).append("x").append(MainCanvas.getScreenHeight()).toString();
    Messenger.setStatusText(StartupThread.checkingConnection);
    int k = this.connection.loadServerAddress();
    int i = 0;
    Messenger.setStatusText(StartupThread.searchingServer);
    Messenger.pendingTasks += 1;
    boolean bool = false;
    if (!this.connection.hasServerAddress())
    {
      // Retries at most three times, waiting five seconds before each new address load.
      while (!this.connection.hasServerAddress() && i < 3)
      {
        try
        {
          synchronized (this.cl)
          {
            this.cl.wait(5000L);
          }
        }
        catch (Exception e)
        {
        }
        // A code of 200 or more that is not 404 or 400 counts as found and stops the retries; for
        // example 409 stops them, while 400 keeps polling.
        if (((k = this.connection.loadServerAddress()) >= 200) && (k != 404) && (k != 400))
        {
          i = 5;
          continue;
        }
        this.client.state = 0;
        i++;
        String str = StartupThread.searchingServer;
        // One dot per failed attempt, so after the second failure the text is the search message
        // followed by two dots.
        for (int n = 0; n < i; n++)
          str = str + ".";
        Messenger.setStatusText(str);
        Messenger.pendingTasks += 1;
      }
      // These codes are passed on to logout as a flag.
      if ((k == 404) || (k == 400) || (k == 401) || (k == 402) || (k == 406))
        bool = true;
      this.cl = null;
    }

    if (this.client != null)
      this.client.handleStatusCode(k);

    // Only 200 and 409 go on to connect; a code of -1 resets the state but skips logout.
    if ((200 != k) && (409 != k))
    {
      this.client.state = 0;
      if (k != -1)
      {
        this.client.logout(bool);
      }
    }
    else {
      Messenger.setStatusText(StartupThread.serverFound);
      Messenger.pendingTasks += 1;
      Messenger.setStatusText(StartupThread.checkingText + ".");
      Messenger.pendingTasks += 1;
      // The extra downloads and avatar fetches run only when advEnabled is set.
      if (StartupThread.advEnabled)
        this.connection.loadImageLinks(StartupThread.advUrl);
      Messenger.setStatusText(StartupThread.checkingText + "..");
      Messenger.pendingTasks += 1;
      if (StartupThread.advEnabled)
        this.connection.loadCaptchaInfo(StartupThread.bannerUrl);
      Messenger.pendingTasks += 1;
      System.gc();
      Messenger.setStatusText(StartupThread.analyzingText);
      if (StartupThread.advEnabled)
      {
        this.client.fetchAvatar();
        System.gc();
      }
      Messenger.pendingTasks += 1;
      if (StartupThread.advEnabled)
      {
        this.client.fetchSelfAvatar();
        System.gc();
      }
      Messenger.setStatusText(StartupThread.checkingText + "...");
      Messenger.pendingTasks += 1;
      Messenger.setStatusText(StartupThread.connectingText + "...");
      Messenger.pendingTasks += 1;
      // A result of -1 logs out; any other result starts the receiver.
      if (this.connection.connect() == -1)
      {
        this.client.state = 0;
        this.client.logout(bool);
      }
      else
      {
        this.connection.startReceiver();

        Messenger.pendingTasks += 1;
      }
    }
    Messenger.clearStatusText();
    this.client.notifyListener(10, null);
  }

  /**
   * Must be called before start so run sees action 3 and the registration fields.
   */
  public final void prepareRegistration(String password, String email, String captcha) {
    this.action = 3;
    this.password = password;
    this.email = email;
    this.captcha = captcha;
  }
}
