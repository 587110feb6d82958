/*
 * Drives a device Wi-Fi setup through four checkers in a fixed order: network change, router
 * connection, device discovery and remote authorization. It reports progress, a found device
 * address and a single FinishedType. start runs a 1 s timer that calls tick; tick finds the first
 * unfinished stage, posts its start to the handler thread once and maps the stage's progress into
 * its band of the total. Each checker's listener marks its stage done; a failing stage, or the end
 * of the remote stage, calls finish, which posts the result once. Listener callbacks run on the
 * thread that built this object.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Message;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SetupConnectToWiFiManager {

    public enum FinishedType {
        FinishedType_NetworkNotChange, //网络未发生变化
        FinishedType_NetworkToRouterFailed, //未连接到路由器
        FinishedType_DiscorveDeviceFailed, //未发现设备
        FinishedType_Success, //设备配置成功
        FinishedType_Success_RemoteOnly, //只有远程控制可用
        FinishedType_Success_LocalOnly, //仅局域网可用
    }


    public interface SetupListener {
        void onProgress(SetupConnectToWiFiManager sender, float progress);
        void onFinished(SetupConnectToWiFiManager sender, FinishedType result);
        void onDevice(SetupConnectToWiFiManager sender, String deviceName);
    }
    /**
     * Used inside the anonymous listeners and runnables to reach this instance.
     */
    private SetupConnectToWiFiManager self = this;


    /**
     * The checked flags are set in checker listeners on the handler thread and read by tick on the
     * timer thread; the posted flags make sure each checker is started only once.
     */
    private boolean networkChecked, routerChecked, discoverChecked, remoteChecked;
    private boolean networkPosted = false, routerPosted = false, discoverPosted = false, remotePosted = false;


    public SetupConnectToWiFiManager(String ssid, String wifiPsw, LedDeviceInfo deviceInfo, int channel, String bssid, String targetId) {
        this.ssid = ssid;
        this.password = wifiPsw;
        this.deviceInfo = deviceInfo;
        this.targetId = targetId;
        // The channel argument is kept as retryCount and passed as the third argument of the
        // router checker.
        this.retryCount = channel;
        this.bssid = bssid;
    }

    Timer timer;
    Boolean finished = false;
    /**
     * Runs only once. Progress 1.0 is posted before FINISH, so listeners see 100% before the
     * result; stop only cancels the tick timer.
     */
    private synchronized void finish(FinishedType result) {
        if (!finished) {
            finished = true;

            reportProgress(1.0f);
            stop();
            Message message = handler.obtainMessage(FINISH);
            message.obj = result;

            handler.sendMessage(message);
        }
    }

    private void reportProgress(Float progress) {
        Message  message = handler.obtainMessage(PROGRESS);
        message.obj = progress;
        handler.sendMessage(message);
    }
    private synchronized void reportDevice(String deviceName) {
        Message message = handler.obtainMessage(DEVICE);

        message.obj = deviceName;
        handler.sendMessage(message);
    }
    private void tick() {
        if (!networkChecked) {
            if (!networkPosted) {
                networkPosted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startNetworkCheck();
                    }
                });
            }
            float progress = getNetworkProgress();
            // Progress is reported only below 1; once a stage reaches 1, ticks post nothing until
            // its listener marks the stage done.
            if (progress < 1) {
                // Network stage fills 0 to 10%, so stage progress 0.5 reports 0.05.
                reportProgress(progress * 0.1f); //10%
            }
        } else if (!routerChecked) {
            if (!routerPosted) {
                routerPosted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startRouterCheck();
                    }
                });
            }
            float progress = getRouterProgress();
            if (progress < 1) {
                // Router stage fills 10 to 40%, so stage progress 0.5 reports 0.25.
                reportProgress(0.10f + progress * 0.3f); //10% - 40%
            }
        } else if (!discoverChecked) {
            if (!discoverPosted) {
                discoverPosted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startDiscoverCheck();
                    }
                });
            }
            float progress = getDiscoverProgress();
            if (progress < 1) {
                // Discovery stage fills 40 to 70%, so stage progress 0.5 reports 0.55.
                reportProgress(progress * 0.3f + 0.10f + 0.3f); //40% - 70%
            }
        } else if (!remoteChecked) {
            if (!remotePosted) {
                remotePosted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startRemoteCheck();
                    }
                });
            }
            float progress = getRemoteProgress();
            if (progress < 1) {
                // Remote stage fills 70 to 100%, so stage progress 0.5 reports 0.85.
                reportProgress(progress * 0.3f + 0.10f + 0.3f + 0.3f); //70% - 100%
            }
        } else {
            // All stages are done here, and the remote stage has already called finish, so only
            // the timer is left to stop.
            stop();
        }
    }

    SetupNetworkChangeChecker networkChecker;
    private void startNetworkCheck() {
        networkChecker = new SetupNetworkChangeChecker(password);
        networkChecker.setListener(new SetupCheckerBase.CheckerListener() {
            @Override
            public void onFinished(SetupCheckerBase sender) {
                networkChecked = true;
                // When the network did change, nothing happens here; the next tick starts the
                // router stage.
                if (!((SetupNetworkChangeChecker)sender).networkChanged) { //网络未发生变化
                    self.finish(FinishedType.FinishedType_NetworkNotChange);
                }
            }
        });
        networkChecker.startChecking();
    }
    private float getNetworkProgress() {
        return networkChecker == null ? 0 : networkChecker.getProgress();
    }


    String ssid = "";
    String password = "";
    String targetId = "";
    int retryCount;
    SetupNetworkToRouterChecker routerChecker;
    private void startRouterCheck() {
        routerChecker = new SetupNetworkToRouterChecker(ssid, bssid, retryCount);
        routerChecker.setListener(new SetupCheckerBase.CheckerListener() {
            @Override
            public void onFinished(SetupCheckerBase sender) {
                routerChecked = true;
                if (!((SetupNetworkToRouterChecker)sender).connected) {
                    self.finish(FinishedType.FinishedType_NetworkToRouterFailed);
                }
            }
        });
        routerChecker.startChecking();
    }
    private float getRouterProgress() {
        return routerChecker == null ? 0 : routerChecker.getProgress();
    }

    SetupDiscoverDeviceChecker discoverChecker;
    LedDeviceInfo deviceInfo = null;
    String bssid = "";
    private void startDiscoverCheck() {
        discoverChecker = new SetupDiscoverDeviceChecker(ssid, password, deviceInfo, targetId);
        discoverChecker.setListener(new SetupCheckerBase.CheckerListener() {
            @Override
            public void onFinished(SetupCheckerBase sender) {
                discoverChecked = true;
                SetupDiscoverDeviceChecker checker = (SetupDiscoverDeviceChecker)sender;
                // Discovery fails only when the device was neither found nor authorized.
                // Authorized alone still lets the remote stage run. An IP address is reported only
                // when it is non-empty.
                if (!checker.deviceFound && !checker.authorized) {
                    self.finish(FinishedType.FinishedType_DiscorveDeviceFailed);
                } else if (checker.deviceFound) {
                    String ipAddress = getIpAddress();
                    if (ipAddress != null && !ipAddress.isEmpty()) {
                        self.reportDevice(ipAddress);
                    }
                }
            }
        });
        discoverChecker.startChecking();
    }
    private float getDiscoverProgress() {
        return discoverChecker == null ? 0 : discoverChecker.getProgress();
    }

    public String getIpAddress() {
        // Returns an empty string until the discovery stage has started.
        if (discoverChecker == null) return "";
        return discoverChecker.getIpAddress();
    }

    SetupRemoteAuthorizeChecker remoteChecker;
    private void startRemoteCheck() {
        if (discoverChecker != null) {
            // Discovery is stopped before the remote check starts.
            discoverChecker.stopChecking();
        }
        remoteChecker = new SetupRemoteAuthorizeChecker(deviceInfo, targetId);
        remoteChecker.setListener(new SetupCheckerBase.CheckerListener() {
            @Override
            public void onFinished(SetupCheckerBase sender) {
                remoteChecked = true;
                // The result depends on both stages. Authorized and found gives Success;
                // authorized but not found gives RemoteOnly; every unauthorized case gives
                // LocalOnly. discoverChecker is set by this point because this stage runs only
                // after discovery.
                if (remoteChecker.authorized && discoverChecker.deviceFound) {
                    self.finish(FinishedType.FinishedType_Success); //完全可用
                } else if (remoteChecker.authorized) {
                    self.finish(FinishedType.FinishedType_Success_RemoteOnly);	//只有远程可用
                } else {
                    self.finish(FinishedType.FinishedType_Success_LocalOnly); //只有局域网可用
                }

            }
        });
        // Discovery's authorized result is passed in, so the remote checker starts from that known
        // answer.
        remoteChecker.startCheckingCached(discoverChecker.authorized);
    }
    private float getRemoteProgress() {
        // Returns 1 once the stage is marked done, even if the checker's own progress is lower.
        if (remoteChecked) {
            return 1;
        } else {
            return remoteChecker == null ? 0 : remoteChecker.getProgress();
        }
    }

    SetupListener listener;

    private static final int PROGRESS = 0;
    private static final int FINISH= 1;
    private static final int DEVICE= 2;
    /**
     * Carries progress, result and device-address events to the listener on the thread that
     * created this object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case PROGRESS: {


                    Float progress = (Float) msg.obj;

                    if (listener != null) {

                        listener.onProgress(self, progress);

                    }

                }

                break;

                case FINISH: {


                    FinishedType result = (FinishedType) msg.obj;

                    if (listener != null) {

                        listener.onFinished(self, result);

                    }

                }

                break;
                case DEVICE: {


                    String device = (String) msg.obj;

                    if (listener != null) {

                        listener.onDevice(self, device);

                    }

                }

                break;


            }

        }

    };
    /**
     * stop runs first, so calling start again does not leave two tick timers; the first tick runs
     * at once, then one every 1000 ms.
     */
    public void start() {
        stop();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                self.tick();
            }
        };
        timer.schedule(task, new Date(), 1000);
    }

    public void setListener(SetupListener listener) {
        this.listener = listener;
    }


    /**
     * Only the tick timer is cancelled; checkers already started are left running.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
