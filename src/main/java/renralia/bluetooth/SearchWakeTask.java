/*
 * A timer task that starts the discoverer on its first run when firstRun is set, and on every
 * later run wakes it for another discovery round.
 */
package renralia.bluetooth;

import java.util.TimerTask;

public final class SearchWakeTask extends TimerTask
{
  private boolean firstRun;

  public SearchWakeTask(boolean firstRun)
  {
    this.firstRun = firstRun;
  }

  public final void run()
  {
    if (!this.firstRun)
    {
      System.out.println("budze szukaczke");

      BluetoothManager.getDiscoverer().notifyUpdate();
      return;
    }
    BluetoothManager.startDiscoverer();
    this.firstRun = false;
  }
}
