/*
 * Drains the owner's outgoing queue on its own thread. Each pass takes the oldest packet under the
 * queue's lock, or waits on that lock while the queue is empty, then writes the packet outside the
 * lock. The loop ends only when the owner reports it has stopped.
 */
package renralia.net;

final class SendWorker implements Runnable {
    private GaduConnection owner;

    private SendWorker(GaduConnection owner, byte unused) {
        super();
        this.owner = owner;
    }

    public final void run() {
        while (true) {
            if (GaduConnection.isStopped(this.owner)) {
                return;
            }

            byte[] packet = null;
            synchronized (GaduConnection.getQueue(this.owner)) {
                if (GaduConnection.getQueue(this.owner).size() > 0) {
                    packet = ((byte[]) GaduConnection.getQueue(this.owner).elementAt(0));
                    GaduConnection.getQueue(this.owner).removeElementAt(0);
                } else {
                    try {
                        GaduConnection.getQueue(this.owner).wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // A pass that waited comes back with no packet and loops to check the stop flag before
            // taking again.
            if (packet == null) {
                continue;
            }

            try {
                GaduConnection.writeQueued(this.owner, packet, packet.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    SendWorker(GaduConnection owner) {
        this(owner, (byte) 0);
    }
}
