/*
 * Keeps a TCP connection on port 5577 to one device and turns its replies into state objects,
 * using the subclass hooks buildQuery, expectedLength and parseState. connect starts a 5 s
 * watchdog, creates the connection and opens it on a new thread. When the connection opens, a
 * query is sent; received bytes are buffered until a full frame is present, then parsed. The first
 * successful parse cancels the watchdog, and each one restarts 30 s polling. Polls use
 * queryWithRetry, which reports a disconnect after three unanswered tries. All listener callbacks
 * go through handler to the thread that built the object.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Message;

import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import welrerio.wifi.library.net.TcpConnection;

public abstract class DeviceStateClient {
    /**
     * Supplied by the constructor and only exposed through getDeviceInfo here.
     */
    LedDeviceInfo deviceInfo;

    public LedDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }


    public DeviceStateClient(String ip, LedDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.ip = ip;
    }

    public interface DeviceStateListener {
        void onConnectFailed(DeviceStateClient sender);
        void onStateReceived(DeviceStateClient sender, DeviceStateInfoBase state);

        void onDisconnected(DeviceStateClient sender);
    }



    String ip = "";
    TcpConnection client;

    DeviceStateListener listener;
    /**
     * Set from onStateChanged; it gates send and stops the poll timer once it turns false.
     */
    boolean connected = false;
    Timer connectTimer;

    protected abstract DeviceStateInfoBase parseState(byte[] bytes);

    public void setListener(DeviceStateListener listener) {
        this.listener = listener;
    }

    public void connect() {

        // A 5 s watchdog on a daemon timer. It is cancelled when the first parsed state arrives
        // or on disconnect, so a connection that opens but never answers still ends as a connect
        // failure.
        connectTimer = new Timer(true);
        connectTimer.schedule(new TimerTask() {
            public void run() {
                onConnectTimeout();
            }
        }, 5000);

        client = new TcpConnection(ip, 5577) {

            @Override
            public void onStateChanged(int state) {

                switch (state) {
                    case 3: //连接成功
                    {
                        connected = true;
                        // The reply to this first query is what cancels the watchdog; without it
                        // the 5 s timeout would report a connect failure.
                        sendQuery();
                    }
                    break;
                    case 1: //断开连接
                    {
                        // disconnect cancels the watchdog and the polling before the listener
                        // hears of the drop.
                        connected = false;
                        disconnect();
                        Message message = handler.obtainMessage(DISCONNECT); //断开连接
                        handler.sendMessage(message);
                    }
                    break;
                    case 2: //连接超时
                    {
                        connected = false;
                        onConnectTimeout();
                    }
                    break;
                }

            }

            // Bytes pile up across onReceived calls until at least expectedLength are held. Then
            // the whole buffer, extra bytes included, goes to parseState and is discarded whether
            // or not parsing succeeds. With a length of 14 and chunks of 8 and 10, all 18 bytes
            // are parsed together.
            ArrayList<Byte> buffer;
            @Override
            public void onReceived(byte[] data, int size) {

                Logger.logDebug("LEDControllerClient onReceived:" + size);

                // Any incoming data counts as a response, even a partial frame; queryWithRetry
                // reads this flag after each of its waits.
                responded = true;
                missedCount = 0;
                if (buffer == null) {
                    buffer = new ArrayList<Byte>();
                }
                for (int i = 0; i < size; i++) {
                    buffer.add(data[i]);
                }
                if (buffer != null && buffer.size() >= expectedLength()) {
                    byte[] bytes = new byte[buffer.size()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = buffer.get(i);
                    }
                    DeviceStateInfoBase sInfo = parseState(bytes);
                    if (sInfo != null) {
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                        Message message = handler.obtainMessage(RECEIVESTATEINFO);

                        message.obj = sInfo;

                        handler.sendMessage(message);
                        // Restarted on every parsed state, so the next poll comes 30 s after the
                        // latest state.
                        startPolling();
                    }
                    buffer = null;
                }


            }
        };

        // client.connect runs on its own thread rather than the caller's; state changes come back
        // through onStateChanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                client.connect();
            }
        }).start();

    }
    /**
     * Packets are dropped without notice while not connected.
     */
    public void send(byte[] packet) {
        if (connected) {
            client.sendAsync(packet);

        }

    }

    //查询设备状态
    protected abstract byte[] buildQuery();
    protected abstract int expectedLength();

    public void disconnect() {
        // The field is copied and cleared before cancelling, so later checks, such as the one in
        // onReceived, see no watchdog; client must already exist, so connect must have been called
        // first.
        Timer timer = connectTimer;
        connectTimer = null;
        if (timer != null) {
            timer.cancel();
        }
        stopPolling();
        client.disconnect();
    }
    /**
     * Unlike send, this does not check connected.
     */
    public void sendQuery() {
        byte[] packet = buildQuery();
        client.sendAsync(packet);
    }

    Object lock = new Object();
    boolean responded = false;
    int missedCount = 0;
    /**
     * Public flag that, when set, stops queryWithRetry from reporting a failure.
     */
    public boolean stopped = false;
    /**
     * Called from the poll timer thread. It sends up to three blocking queries, each followed by a
     * wait of up to 2 s on lock, and stops early once responded is set. The worst case is about 6
     * s. With no response at all it disconnects and reports onDisconnected.
     */
    public void queryWithRetry() {

        synchronized (lock) {
            responded = false;
            for (int i = 0; i < 3; i++) {
                byte[] packet = buildQuery();
                client.send(packet);
                try { lock.wait(2000); } catch (InterruptedException e) {
                }
                if (responded) {
                    break;
                }
            }
            if (!responded) {
                if (!stopped) {
                    notifyFailed();
                }

            }
        }
    }

    private static final int DISCONNECT = 3;
    private static final int CONNECTFAILED= 1;
    private static final int RECEIVESTATEINFO= 0;
    /**
     * Moves state, failure and disconnect events onto the thread that created this object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case RECEIVESTATEINFO: { //收到状态信息

                    DeviceStateInfoBase info = (DeviceStateInfoBase) msg.obj;

                    if (listener != null) {

                        listener.onStateReceived(DeviceStateClient.this, info);

                    }

                }
                break;
                case CONNECTFAILED: {

                    if (listener != null) {

                        listener.onConnectFailed(DeviceStateClient.this);

                    }

                }
                break;

                case DISCONNECT: {

                    if (listener != null) {

                        listener.onDisconnected(DeviceStateClient.this);

                    }

                }
                break;

            }
        }
    };
    /**
     * Reached from the watchdog or from connection state 2; disconnect stops the watchdog and
     * polling before onConnectFailed is posted.
     */
    private synchronized void onConnectTimeout() {
        disconnect();
        Message message = handler.obtainMessage(CONNECTFAILED);
        handler.sendMessage(message);

    }


    private synchronized void notifyFailed() {
        disconnect();
        Message message = handler.obtainMessage(DISCONNECT);
        handler.sendMessage(message);
    }

    Timer pollTimer;


    /**
     * Any earlier poll timer is stopped first, so only one runs; the first poll fires 30 s after
     * start and then every 30 s.
     */
    private synchronized void startPolling() {
        stopPolling();
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            public void run() {
                // Once the connection is down, the timer stops itself instead of polling.
                if (!connected) {
                    stopPolling();
                } else {
                    pollDevice();
                }
            }
        }, 30000, 30000);


    }

    private synchronized void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }



    private void pollDevice() {
        queryWithRetry();
    }

}
