/*
 * Sends data to one peer over an L2CAP link, which the constructor opens from a service record or
 * the server supplies later. After connecting, it registers the link under the peer's instance
 * name, starts a listener for it and sends this device's own instance name. Each send queues the
 * data and starts a thread that drains the queue under the object's lock. A failed send drops the
 * connection, after which isConnected reports false and BluetoothManager.getSender replaces the
 * client.
 */
package renralia.bluetooth;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

public final class ServiceClient
    implements Runnable {

    private BluetoothConnection connection;
    private String url;
    private Vector pendingData = new Vector();

    public ServiceClient(ServiceRecord serviceRecord, String s, boolean flag)
    {
        if (flag) {
            try {
                // Requests security level 0 and no master role.
                url = serviceRecord.getConnectionURL(0, false);
                connection = new BluetoothConnection();
                L2CAPConnection l2capconnection = (L2CAPConnection) Connector.open(url);
                connection.setConnection(l2capconnection);
                // The peer's instance name is read from attribute 4 the same way DeviceDiscoverer
                // reads it, with "Testowy" used when the element is not a string.
                DataElement dataelement = serviceRecord.getAttributeValue(4);
                Vector vector = new Vector();
                String peerName;
                Enumeration enumeration = (Enumeration) dataelement.getValue();
                while (enumeration.hasMoreElements()) {
                    vector.addElement((DataElement) enumeration.nextElement());
                }
                dataelement = (DataElement) vector.elementAt(1);
                vector = new Vector();
                peerName = "Testowy";
                enumeration = (Enumeration) dataelement.getValue();
                while (enumeration.hasMoreElements()) {
                    vector.addElement(enumeration.nextElement());
                }
                dataelement = (DataElement) vector.elementAt(0);
                if (dataelement != null && dataelement.getDataType() == DataElement.STRING) {
                    peerName = (String) dataelement.getValue();
                    peerName = peerName.trim();
                }
                BluetoothManager.getServer();
                // Registration must come before startListener, whose handler looks the link up by
                // this name.
                BluetoothServer.registerConnection(peerName, connection);
                BluetoothManager.getServer().startListener(peerName);
                // The remote acceptLoop reads this as the first packet and keys its tables on it.
                connection.send(BluetoothServer.instanceName.getBytes());
            } catch (Exception _ex) {
                connection.close();
                // a client that could not connect is not kept: BluetoothManager.getSender makes a new one
                connection = null;
            }
        }
    }

    /**
     * Returns at once; queued data goes out in the order it was queued.
     */
    public final void send(byte[] data) {
        pendingData.addElement(data);
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        sendPending();
    }

    // every thread sends all that is queued, in order, so a later thread may find nothing left
    private synchronized void sendPending() {
        while (pendingData.size() > 0) {
            byte[] data = (byte[]) pendingData.elementAt(0);
            pendingData.removeElementAt(0);
            // With no connection, queued data is discarded as it is taken.
            if (connection != null) {
                try {
                    connection.send(data);
                } catch (Exception _ex) {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                }
            }
        }
    }

    final boolean isConnected() {
        return connection != null;
    }

    /**
     * Used by the server for accepted links; afterwards isConnected reports true.
     */
    public final void setConnection(L2CAPConnection l2capconnection) {
        connection = new BluetoothConnection();
        connection.setConnection(l2capconnection);
    }
}
