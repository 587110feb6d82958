/*
 * Joins a Wi-Fi network and tells a ConnectListener whether the device got onto it within about 25
 * seconds. Each connect path stores the target configuration, registers a connectivity receiver,
 * enables the network, and starts a timeout thread. When the receiver sees Wi-Fi active and the
 * current SSID equals configuration.SSID, it marks connected, unregisters, and calls onConnected;
 * otherwise the timeout thread posts a message whose handler calls onTimeout. The attempt counter
 * ties each timeout message to its own connect call, so a late message from an earlier attempt is
 * ignored.
 */
package welrerio.wifi.library.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class WifiConnectUtils {
    private Context context;
    private WifiManager wifiManager;
    private NetworkChangeBroadcastReceiver receiver;
    private String targetSsid = "";
    private ConnectListener listener;
    public WifiConfiguration configuration;
    private boolean connected = false;
    /**
     * Incremented on each attempt; e.g. after two connect calls it is 2, so the first thread's
     * message, carrying arg1 1, is ignored.
     */
    private int attempt = 0;
    public WifiConnectUtils(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    // 19: WPA, 18: WEP, 17: open
    private static int getSecurityType(ScanResult result) {
        String capabilities = result.capabilities;
        // WPA is tested first, so capabilities naming WPA give 19 even if WEP also appears; e.g.
        // "[WEP][ESS]" gives 18 and "[ESS]" gives 17, and matching ignores case.
        return Pattern.matches("(?i).*WPA.*", capabilities) ? 19
                : Pattern.matches("(?i).*WEP.*", capabilities) ? 18 : 17;
    }

    private static int getNetworkType(Context context) {
        // Gives 0 for Wi-Fi, 1 for mobile, and -1 for no active network or any other type.
        int netType = -1;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = 0;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = 1;
            }
        }
        return netType;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeBroadcastReceiver();
        receiver.setCallback(new NetworkCallback() {
            @Override
            public void onWifiConnected() {
                // configuration.SSID is in quoted form, so this matches only if getCurrentSsid
                // also returns the SSID quoted.
                if (isConnectedTo(configuration.SSID)) {
                    // connected is set only when a listener exists; without one, the receiver
                    // stays registered until the timeout handler removes it.
                    if (listener != null) {
                        connected = true;
                        unregisterReceiver();
                        listener.onConnected(targetSsid);
                    }
                }
            }

            @Override
            public void onDisconnected() {}

            @Override
            public void onMobileConnected() {}
        });
        context.registerReceiver(receiver, intentFilter);
    }

    private WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> list = this.wifiManager.getConfiguredNetworks();
        WifiConfiguration configuration = null;
        if (list != null) {
            Iterator<WifiConfiguration> iterator = list.iterator();
            while (iterator.hasNext()) {
                configuration = iterator.next();
                // Saved configurations keep the SSID in double quotes, so the plain name is
                // wrapped before comparing; the first match wins.
                if (configuration.SSID.equals("\"" + ssid + "\"")) {
                    return configuration;
                }
            }
        }
        return null;
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates this
     * object, and onTimeout is called on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Acts only for the latest attempt and only if it has not connected; a success in
            // between cancels the timeout.
            if (msg.what == 0x3 && msg.arg1 == attempt && !connected) {
                unregisterReceiver();
                if (listener != null) {
                    listener.onTimeout(targetSsid);
                }
            }
        }
    };
    private void startTimeoutCheck() {
        connected = false;
        final int current = ++attempt;
        new Thread() {
            @Override
            public void run() {
                //timeout for 25s
                for (int i = 0; i < 25; i++) {
                    if (connected) {
                        return;
                    }
                    SystemClock.sleep(1000);
                }
                handler.sendMessage(handler.obtainMessage(0x3, current, 0));
            }
        }.start();
    }

    public String getCurrentSsid() {
        String result = "";
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            if (ssid != null) {
                result = ssid;
            }
        }
        return result;
    }

    public void connect(ScanResult result, String password) {
        WifiConfiguration config = findConfiguration(result.SSID);
        // From API 23, a network that is already saved is enabled as it is rather than rebuilt,
        // and the password goes unused; otherwise a new configuration is built from the scan
        // result.
        if (config != null && Build.VERSION.SDK_INT >= 23){
            unregisterReceiver();
            // targetSsid takes the quoted form, which is what the listener receives.
            targetSsid = config.SSID;
            configuration = config;
            registerReceiver();
            wifiManager.enableNetwork(config.networkId, true);
            startTimeoutCheck();
        }
        else {
            connect(createConfiguration(result, password));
        }
    }

    public void connect(WifiConfiguration config) {
        // Drops any receiver left from an earlier attempt so that it cannot report for this one.
        unregisterReceiver();
        targetSsid = config.SSID;
        configuration = config;
        int networkId = wifiManager.addNetwork(config);
        // Registered before enableNetwork so the connectivity broadcast caused by the switch is
        // not missed.
        registerReceiver();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.saveConfiguration();
        wifiManager.reconnect();
        startTimeoutCheck();
    }

    public void connect(String ssid, String password,int security){
        // A null or empty SSID, or a null password, returns without any listener call; an empty
        // password is accepted.
        if(ssid == null || password == null || ssid.equals("")){
            return;
        }
        connect(createConfiguration(ssid, password, security));
    }

    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    public boolean isConnectedTo(String ssid) {
        // ssid must be in the form getCurrentSsid returns, and getCurrentSsid gives an empty
        // string when there is no connection info.
        return getNetworkType(context) == 0 && ssid != null && ssid.equals(getCurrentSsid());
    }

    public WifiConfiguration createConfiguration(ScanResult result, String password) {
        String ssid = result.SSID;
        int type = getSecurityType(result);
        return createConfiguration(ssid, password, type);
    }

    public WifiConfiguration createConfiguration(String ssid, String password, int security) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + ssid + "\"";
        WifiConfiguration tempConfig = findConfiguration(ssid);
        // Below API 23, a saved network with the same SSID is removed first, so the configuration
        // added later replaces it.
        if (tempConfig != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }
        // The numbers passed to set are bit positions in the configuration's BitSets; a security
        // value other than 17, 18 or 19 leaves only the SSID set.
        if (security == 17) {
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(0);
        } else if (security == 18) {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(1);
            config.allowedGroupCiphers.set(3);
            config.allowedGroupCiphers.set(2);
            config.allowedGroupCiphers.set(0);
            config.allowedGroupCiphers.set(1);
            config.allowedKeyManagement.set(0);
            config.wepTxKeyIndex = 0;
        } else if (security == 19) {
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(0);
            config.allowedGroupCiphers.set(2);
            config.allowedKeyManagement.set(1);
            config.allowedPairwiseCiphers.set(1);
            config.allowedGroupCiphers.set(3);
            config.allowedPairwiseCiphers.set(2);
            config.status = 2;
        }
        return config;
    }

    public void removeNetwork(String ssid) {
        // All quotes are stripped because findConfiguration adds them back, so "Home" with or
        // without quotes finds the same entry.
        ssid = ssid.replaceAll("\"", "");
        WifiConfiguration config = findConfiguration(ssid);
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
            Log.d("Welrerio", "removeNetwork :" + ssid);
        }
    }

    public interface ConnectListener {
        void onTimeout(String ssid);
        void onConnected(String ssid);
    }

    public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
        private NetworkCallback callback;

        public void setCallback(NetworkCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each connectivity change is routed by the current active network type; callback must
            // be set before the receiver is registered, which registerReceiver does.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                int type = getNetworkType(context);
                switch (type) {
                    case 0:
                        callback.onWifiConnected();
                        break;
                    case 1:
                        callback.onMobileConnected();
                        break;
                    case -1:
                        callback.onDisconnected();
                        break;
                }
            }
        }
    }

    private interface NetworkCallback {
        void onWifiConnected();

        void onDisconnected();

        void onMobileConnected();
    }
}
