/*
 * Opens a TCP link to a device and reports the outcome through callbacks instead of blocking the
 * caller. connectAsync stores the StateCallback and runs connect on a new thread, so onConnected
 * or onFailed arrive on that thread once TcpConnection ends its 3000 ms attempt. While a length is
 * expected, received chunks are gathered into receivedBytes under lock, and the joined bytes go to
 * responseCallback; send clears that state before each write. close drops both callbacks first, so
 * later events from the closing connection are not reported.
 */
package welrerio.wifi.library.command;

import java.util.ArrayList;
import java.util.Timer;

import welrerio.wifi.library.Logger;
import welrerio.wifi.library.net.TcpConnection;

public class AsyncCommandClient {
    String host;
    TcpConnection connection;
    ArrayList<Byte> receivedBytes;
    int expectedLength = -1;
    Object lock = new Object();
    /**
     * Outer instance handed to the state callbacks, so a listener can tell which client reported.
     */
    AsyncCommandClient self = this;
    StateCallback stateCallback;
    ResponseCallback responseCallback;

    private Timer timeoutTimer = null;

    private void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public AsyncCommandClient(String host) {
        this.host = host;
    }

    /**
     * Shares the client's monitor with close, so once close has cleared stateCallback this method
     * cannot invoke it afterwards.
     */
    private synchronized void notifyFailed() {
        if (stateCallback != null) {
            stateCallback.onFailed(self);
        }
    }

    private synchronized void notifyConnected() {
        if (stateCallback != null) {
            stateCallback.onConnected(self);
        }
    }

    public synchronized void close(){
        stateCallback = null;
        responseCallback = null;
        cancelTimer();
        if (connection != null){
            Logger.log("-------------LEDCommandRequestAnsy Close Connect");
            connection.disconnect();
            connection = null;
        }
    }

    public void connect(int port) {
        // The anonymous subclass maps TcpConnection states: 3 reports success, 2 reports failure,
        // and 1 (lost) is only logged.
        connection = new TcpConnection(host, port) {
            @Override
            public void onStateChanged(int connectState) {
                switch (connectState) {
                    case 1:
                        Logger.log("LEDCommandRequestAnsy onConnectionChanged CONNECTION_LOST");
                        break;
                    case 3:
                        Logger.log("LEDCommandRequestAnsy onConnectionChanged CONNECTION_CREATE_SUCCESS");
                        notifyConnected();
                        break;
                    case 2:
                        Logger.log("LEDCommandRequestAnsy onConnectionChanged CONNECTION_CREATE_FAIL");
                        notifyFailed();
                        break;
                    default:
                        Logger.log("LEDCommandRequestAnsy onConnectionChanged default");
                        break;
                }
            }

            @Override
            public void onReceived(byte[] buffer, int count) {
                Logger.log("LEDCommandRequestAnsy onReceived:" + count);
                // This check runs outside the lock; when no length is expected the chunk is
                // dropped rather than buffered.
                if (expectedLength == -1) {
                    Logger.log("update skip");
                    return;
                }
                synchronized (lock) {
                    if (receivedBytes == null) {
                        receivedBytes = new ArrayList<>();
                    }
                    for(int i = 0; i < count; i++){
                        receivedBytes.add(buffer[i]);
                    }
                    // A chunk completes the response when expectedLength is 0 (any data) or when
                    // the buffer reaches it; e.g. expecting 6, chunks of 4 then 3 deliver all 7
                    // bytes.
                    if ((receivedBytes != null && (expectedLength == 0)) || (receivedBytes != null && receivedBytes.size() >= expectedLength)) {
                        cancelTimer();
                        // Reset to -1 so that bytes arriving after delivery are skipped instead of
                        // appended.
                        expectedLength = -1;
                        byte[] response = new byte[receivedBytes.size()];
                        for (int i = 0; i < receivedBytes.size(); i++) {
                            response[i] = receivedBytes.get(i);
                        }
                        if (responseCallback != null) {
                            responseCallback.onResponse(response);
                        }
                    }
                }
            }
        };
        // Blocks the calling thread until the socket connects or 3000 ms pass.
        connection.connect(3000);
    }

    public void connectAsync(final int port, StateCallback stateCallback) {
        this.stateCallback = stateCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(port);
            }
        }).start();
    }

    public void send(byte[] request) {
        synchronized (lock) {
            // Clearing under the same lock as onReceived stops a late chunk of the previous reply
            // from mixing into the next one.
            receivedBytes = null;
            expectedLength = -1;
            connection.send(request);
        }
    }

    public interface StateCallback {
        void onFailed(AsyncCommandClient client);

        void onConnected(AsyncCommandClient client);
    }

    public interface ResponseCallback {
        void onResponse(byte[] data);
    }
}
