// Replacement for a helper library no registry serves, written from its callers: the phone's
// current Wi-Fi state, read from WifiManager and ConnectivityManager.
package com.all.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.all.util.IpAddressUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountPrefs {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public AccountPrefs(Context context) {
        Context app = context.getApplicationContext();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /** True while the phone is connected to a Wi-Fi network. */
    public boolean isConnected() {
        if (connectivityManager == null) return false;
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** The SSID without the quotes Android adds, or "" when none is known. */
    public String getSsid() {
        WifiInfo info = connectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) return "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The access point's MAC address, or "" when none is known. */
    public String getBssid() {
        WifiInfo info = connectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null ? "" : bssid;
    }

    /** The phone's IPv4 address as WifiInfo gives it: the first octet in the low byte. */
    public int getIpAddress() {
        WifiInfo info = connectionInfo();
        return info == null ? 0 : info.getIpAddress();
    }

    public String getLocalIpAddress() {
        return IpAddressUtil.intToIp(getIpAddress());
    }

    public void startScan() {
        if (wifiManager != null) wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    private WifiInfo connectionInfo() {
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
