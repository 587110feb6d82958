/*
 * Finds supported devices on the local subnet by sending UDP probes to port 48899 and collecting
 * the replies. startFastScan or startDeepScan calls discover, which aborts any earlier run, opens
 * a fresh UdpServer with a reply listener, and starts an AsyncTask. onPreExecute clears the
 * results and builds a timer; the background thread then sends probes and waits on lock until the
 * timer reports the timeout. onPostExecute then hands a copy of the results to onFinished. Replies
 * arrive on the UDP listener's thread and reach onDeviceFound through handler.
 */
package com.welrerio.wifi.COMM;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.all.util.IpAddressUtil;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import welrerio.wifi.library.model.DeviceModel;
import welrerio.wifi.library.command.UdpServer;

public class DeviceDiscoverer {
    /**
     * Local IPv4 address held as an int; IpAddressUtil turns it into the dotted local IP and the
     * subnet prefix used for probing.
     */
    private int netIndex;
    private UdpServer udpClient;



    public interface DiscoverListener {
        void onProgress(DeviceDiscoverer sender, int progress);
        void onFinished(DeviceDiscoverer sender, HashMap<String, DeviceModel> devices);

        void onDeviceFound(DeviceDiscoverer sender, DeviceModel device);
    }
    /**
     * Overwritten by each discover call, then read by both the progress timer task and the final
     * wait in the background thread.
     */
    int timeoutMs = 3000;
    private AsyncTask<Void, Integer, Boolean> discoverTask = null;
    private Timer timeoutTimer;
    private TimerTask timeoutTask;

    private DiscoverListener listener;

    /**
     * Monitor the background thread waits on after probing; the timer task notifies it once the
     * timeout passes, and onCancelled notifies it on abort.
     */
    private Object lock = new Object();
    /**
     * Keyed by MAC address and guarded by synchronizing on the map itself, because the UDP
     * listener writes to it while onPostExecute copies it.
     */
    private HashMap<String, DeviceModel> devices = new HashMap<String, DeviceModel>();

    /**
     * Checked only by the deep-scan loop, between addresses; abort sets it and discover clears it.
     */
    private boolean aborted = false;
    public DeviceDiscoverer(int _netIndex) {
        netIndex = _netIndex;
    }

    private void discover(int timeout, final ArrayList<String> ipList, final boolean isDeepScan) throws SocketException {
        timeoutMs = timeout;
        // abort closes any earlier socket and cancels the earlier task and timer, so two scans
        // never share udpClient; aborted is cleared afterwards because abort sets it.
        abort();
        aborted = false;
        udpClient = new UdpServer();
        udpClient.open(0);

        udpClient.setListener(new UdpServer.DataListener() {
            @Override
            public void onData(byte[] data) {
                String receiveData = new String(data, 0, data.length);
                Logger.logDebug("discover ReceiveData :" + receiveData);
                // A datagram whose text equals the probe string is dropped before parsing;
                // unparseable or unsupported replies are also dropped.
                if (!receiveData.equals("HF-A11ASSISTHREAD")) {
                    DeviceModel model = DeviceModel.parse(receiveData);
                    if (model == null) return;
                    if (DeviceUtil.isSupportedModelName(model.getModel())) {
                        String deviceId = model.getMacAddress();
                        // Only the first reply per MAC is stored, so the final result has one
                        // entry per device.
                        synchronized (devices) {
                            if (!devices.containsKey(deviceId)) {
                                devices.put(deviceId, model);
                            }
                        }
                        // This message is sent for every supported reply, including repeats from
                        // an already-known MAC, so onDeviceFound can fire more than once per
                        // device.
                        Message message = handler.obtainMessage(REPORTDEVICE);
                        message.obj = model;

                        handler.sendMessage(message);
                    }
                }
            }
        });

        discoverTask = new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                Logger.logDebug("DeviceDiscover doInBackground");

                // Starts the 100 ms progress timer at once; timeoutTimer and timeoutTask were
                // built in onPreExecute, which runs on the main thread before this method.
                timeoutTimer.schedule(timeoutTask, new Date(), 100);

                String localIP = IpAddressUtil.intToIp(netIndex);
                String ipPrefix = IpAddressUtil.getSubnetPrefix(netIndex); //本地IP前缀

                String broadcastAddress = ipPrefix + 255; //广播地址

                String MSG = "HF-A11ASSISTHREAD";

                try {
                    // An IOException is only logged and the scan goes on, but an interrupt, as
                    // sent by cancel(true) in abort, ends the task with null.
                    udpClient.send(MSG, broadcastAddress, 48899); //发送UDP广播包
                    Logger.logDebug("DeviceDiscover SendData ip:" + broadcastAddress);
                    Thread.sleep(1000);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    return null;
                }

                try {
                    udpClient.send(MSG, broadcastAddress, 48899);
                    Logger.logDebug("DeviceDiscover SendData ip:" + broadcastAddress);
                    Thread.sleep(500);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    return null;
                }

                // A fast scan sends a third broadcast and then probes only the supplied IPs,
                // skipping the local one. A deep scan probes every host address from .1 to .254 of
                // the prefix.
                if (!isDeepScan) {
                    Logger.logDebug("DeviceDiscover Fast:" + timeoutMs);
                    try {
                        udpClient.send(MSG, broadcastAddress, 48899); //发送UDP广播包
                        Logger.logDebug("DeviceDiscover SendData ip:" + broadcastAddress);
                        Thread.sleep(500);

                        for (String ip : ipList) {
                            if (!ip.equalsIgnoreCase(localIP)) { //跳过本机IP
                                udpClient.send(MSG, ip, 48899);
                                Thread.sleep(10);
                            }
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        return null;
                    }
                } else {
                    Logger.logDebug("DeviceDiscover InDepth:" + timeoutMs);
                    // Each address costs a 10 ms pause, so about 253 probes add roughly 2.5 s
                    // after the 1.5 s of broadcast pauses; abort or cancel stops the loop early.
                    for (int i = 1; i <= 254; i++) {
                        if (aborted || isCancelled()) {
                            break;
                        }
                        String address = ipPrefix + String.valueOf(i);
                        if (!address.equalsIgnoreCase(localIP)) {
                            try {
                                Thread.sleep(10);
                                udpClient.send(MSG, address, 48899);
                            } catch (InterruptedException e) {
                                return null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The wait lasts at most timeoutMs from this point. The timer task can wake it
                // earlier, once the total time since onPreExecute passes timeoutMs. The wait is
                // skipped if the timer has already expired and nulled timeoutTimer.
                synchronized (lock) {
                    try {
                        if (timeoutTimer != null) {
                            lock.wait(timeoutMs);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an aborted
                // scan never calls onFinished.
                if (isCancelled()) {
                    return null;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                HashMap<String, DeviceModel> found;
                synchronized (devices) {
                    found = new HashMap<String, DeviceModel>(devices);
                }
                // An empty result updates the stored count of recent failed scans.
                if (found.size() == 0) {
                    updateCounter();
                }
                Logger.logDebug("Discover task is completed!:" + String.valueOf(found.size()));
                if (listener != null) {
                    listener.onFinished(DeviceDiscoverer.this, found);
                }
                discoverTask = null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                int percent = values[0];
                if (listener != null) {
                    listener.onProgress(DeviceDiscoverer.this, percent);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Logger.logDebug("DeviceDiscover onPreExecute");
                // Cleared before the background work starts, so the result holds only replies from
                // this run.
                synchronized (devices) {
                    devices.clear();
                }
                final long currentTimeMillis = System.currentTimeMillis();
                timeoutTimer = new Timer();
                timeoutTask = new TimerTask() {
                    long elapsed = 0;

                    @Override
                    public void run() {
                        // Progress is elapsed * 100 / timeoutMs, so 1500 ms into a 3000 ms scan
                        // publishes 50. After the timeout the task cancels its own timer, nulls
                        // the field and wakes the waiting thread.
                        elapsed = System.currentTimeMillis() - currentTimeMillis;
                        if (elapsed <= timeoutMs) {
                            publishProgress(new Integer[]{(int) (elapsed * 100f / timeoutMs)});
                        } else {
                            try {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }
                };
            }
        };
        // Runs on the shared thread pool instead of the default serial executor, so it does not
        // queue behind other AsyncTasks.
        discoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }


    /**
     * Counts empty scans that come close together. If the previous empty scan was under 50000 ms
     * ago, the stored count grows by one; otherwise it restarts at 1. For example, empty scans at
     * 0 s, 30 s and 90 s store 1, 2 and then 1 again. The time of this scan is saved in every
     * case.
     */
    private void updateCounter() {
        SettingsStore store = SettingsStore.getInstance();
        long lastTime = store.getLastNotFoundTime();
        int count = store.getRecentlyNotFound();
        long current = System.currentTimeMillis();

        long diff = current - lastTime;
        if (diff < 50000) {
            count += 1;
            store.saveRecentlyNotFound(count);
        } else {
            store.saveRecentlyNotFound(1);
        }
        store.saveLastNotFoundTime(System.currentTimeMillis());

    }


    /**
     * Deep scans use an 8 s timeout and an empty IP list, since they sweep the whole subnet.
     */
    public void startDeepScan() throws SocketException {
        Logger.logDebug("开始深度扫描");
        discover(8000, new ArrayList<String>(), true);
    }

    public void setListener(DiscoverListener listener) {
        this.listener = listener;
    }

    /**
     * Fast scans use a 3 s timeout and probe only the given IPs besides the broadcasts.
     */
    public void startFastScan(ArrayList<String> ipList) throws SocketException {
        Logger.logDebug("开始快速扫描");
        discover(3000, ipList, false);
    }


    private static final int REPORTDEVICE = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * onDeviceFound runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case REPORTDEVICE: {

                    DeviceModel data = (DeviceModel) msg.obj;
                    if (listener != null) {
                        listener.onDeviceFound(DeviceDiscoverer.this, data);
                    }

                }

                break;


            }

        }

    };
    /**
     * Every step is null-checked, so calling this before any scan only sets the flag. Errors from
     * closing the socket are ignored.
     */
    public void abort() {

        aborted = true;
        Logger.logDebug("DeviceDiscover abort() ");
        try {
            if (udpClient != null) {
                udpClient.close();

            }
        } catch (Exception e) {
        }

        if (discoverTask != null && !discoverTask.isCancelled()) {
            discoverTask.cancel(true);

        }

        if (timeoutTimer != null) {
            try {
                timeoutTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
