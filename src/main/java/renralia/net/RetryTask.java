package renralia.net;

import renralia.StartupThread;
import renralia.storage.Messenger;

final class RetryTask implements Runnable {
    private GaduConnection owner;

    public RetryTask(GaduConnection ownerRef) {
        this.owner = ownerRef;

        if (owner.retryThread != null) {
            owner.retryThread = null;
        }

        owner.retryThread = new Thread(this);
        owner.retryThread.start();
    }

    public final void run() {
        while (owner.retryCount > 0) {
            try {
                Thread.sleep((long) (owner.retryDelay * 1000));

                if (owner.retryCount > 0) {
                    if (owner.pendingHeader != null) {
                        owner.pendingHeader = PacketCodec.getHeader();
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
