/*
 * Keeps a connection alive by sending a ping packet every getPingInterval seconds from its own
 * thread while the owner's state stays above zero. A missing socket output or an interrupted sleep
 * marks the connection failed and disconnects the owner, which ends the thread.
 */
package renralia.net;

import renralia.StartupThread;
import renralia.storage.Messenger;

final class PingTask implements Runnable {
    private GaduConnection owner;

    public PingTask(GaduConnection ownerRef) {
        this.owner = ownerRef;

        if (GaduConnection.getThread(owner) != null) {
            GaduConnection.setThread(owner, null);
        }

        // Construction starts the thread at once, and the new thread replaces whatever thread the
        // owner held.
        GaduConnection.setThread(owner, new Thread(this));
        GaduConnection.getThread(owner).start();
    }

    public final void run() {
        while (GaduConnection.getState(owner) > 0) {
            try {
                Thread.sleep(GaduConnection.getPingInterval(owner) * 1000);

                // State is checked again after the sleep, so a connection closed meanwhile is not
                // pinged.
                if (GaduConnection.getState(owner) > 0) {
                    if (GaduConnection.getSocketOutput(owner) != null) {
                        GaduConnection.dispatch(owner, PacketCodec.getPingPacket());

                    } else {
                        Messenger.setStatusText(StartupThread.connectionFailed);
                        owner.disconnect(false);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Messenger.setStatusText(StartupThread.connectionFailed);
                owner.disconnect(false);
                return;
            }
        }
    }
}
