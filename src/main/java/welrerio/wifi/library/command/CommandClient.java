/*
 * Sends a request over TCP and blocks the caller until the reply arrives or a timeout passes.
 * connect replaces any earlier TcpConnection with one whose onReceived appends chunks to
 * receivedBytes and notifies responseLock once expectedLength is met. sendRequest sets
 * expectedLength, writes, and waits on responseLock, so connect must have succeeded first. Both
 * hold the static connectLock, so connects and requests are serialized across every CommandClient
 * instance.
 */
package welrerio.wifi.library.command;

import java.util.ArrayList;

import welrerio.wifi.library.Logger;
import welrerio.wifi.library.net.TcpConnection;

public class CommandClient {
    String host;
    TcpConnection connection;
    ArrayList<Byte> receivedBytes;
    int expectedLength = -1;
    /**
     * Static, so a request on one client waits for a connect or request on any other client.
     */
    static Object connectLock = new Object();

    public CommandClient(String host){
        this.host = host;
    }

    Object responseLock = new Object();

    public synchronized void close(){
        if (connection != null){
            Logger.log("-------------Close Connect");
            connection.disconnect();
            connection = null;
        }
    }

    boolean connected;

    public boolean connect(int port){
        return connect(port, 5000);
    }

    public boolean connect(int port, int timeout){
        Logger.log("-------------Connect");
        synchronized (connectLock) {
            if (connection != null) {
                connection.disconnect();
            }
            connection = new TcpConnection(host, port) {
                @Override
                public void onStateChanged(int connectState) {
                    switch (connectState) {
                        // connection could not be created
                        case 2:
                            // On a failed connection, a waiting request is woken early only if
                            // some bytes were already buffered.
                            synchronized (responseLock) {
                                if (receivedBytes != null) {
                                    responseLock.notify();
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onReceived(byte[] buffer, int count) {
                    Logger.log("LEDCommandRequest onReceived:" + count);
                    // -1 means no request is waiting, so stray data is discarded.
                    if (expectedLength == -1) {
                        Logger.log("update skip");
                        return;
                    }
                    synchronized (responseLock) {
                        if (receivedBytes == null) {
                            receivedBytes = new ArrayList<>();
                        }
                        for(int i = 0; i < count; i++){
                            receivedBytes.add(buffer[i]);
                        }

                        // With expectedLength 0 the first chunk completes the reply; otherwise
                        // chunks accumulate until the count is reached, e.g. expecting 10, chunks
                        // of 6 and 6 wake the caller with 12 bytes.
                        if ((receivedBytes != null && (expectedLength == 0)) || (receivedBytes != null && receivedBytes.size() >= expectedLength)) {
                            expectedLength = -1;
                            responseLock.notify();
                            Logger.log("update notify");
                        }
                    }
                }
            };
            connected = connection.connect();
            return connected;
        }
    }

    public byte[] sendRequest(byte[] request) throws Exception {
        return sendRequest(request, 5000, 0);
    }

    public byte[] sendRequest(byte[] request, int stopWhenCountReach) throws Exception {
        return sendRequest(request, 5000, stopWhenCountReach);
    }

    public byte[] sendRequest(byte[] request, int timeout, int stopWhenCountReach) throws Exception {
        synchronized (connectLock) {

            synchronized (responseLock) {
                receivedBytes = null;
                // stopWhenCountReach 0 accepts whatever the first chunk holds.
                expectedLength = stopWhenCountReach;
                connection.send(request);
                Logger.log("---------wait lock:"+request);
                // wait releases responseLock, which lets the reader thread's onReceived append
                // bytes and call notify.
                responseLock.wait(timeout);

                // This is null only if nothing arrived; if some bytes arrived but fewer than
                // expected before the timeout, those partial bytes are returned without an error.
                if (receivedBytes == null) {
                    expectedLength = -1;
                    throw new Exception("request time out:"+request+"!");
                }
                byte[] result = new byte[receivedBytes.size()];
                for(int i = 0;i<receivedBytes.size();i++){
                    result[i] = receivedBytes.get(i);
                }
                receivedBytes = null;
                expectedLength = -1;
                return result;
            }
        }
    }
}
