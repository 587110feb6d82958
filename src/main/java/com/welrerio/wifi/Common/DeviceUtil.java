/*
 * Stateless helpers for device display and network checks: byte interpolation, a seconds-to-text
 * formatter using string templates, default device names chosen by type byte, VPN and hotspot
 * detection, and model-name tests. isTargetWifi combines the connection data in AccountPrefs with
 * the ModuleAddress setting from SettingsStore and the SSID test in matchesSsidPrefix, so
 * SettingsStore must be initialized before it is called. getDeviceTypeCode decides whether
 * DeviceStateQuery builds a state payload.
 */
package com.welrerio.wifi.Common;

import android.content.Context;
import android.util.Log;

import com.all.wifi.AccountPrefs;
import com.all.util.IpAddressUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class DeviceUtil {

    /**
     * Goes from end at t = 0 to start at t = 1. For example, t 0.25, start 0, end 200 gives 200 *
     * 0.75 = 150, which the byte cast stores as -106.
     */
    public static byte interpolateByte(float t, int start, int end) {
        return (byte) (((float) end - (float) start) * (1.0f - t) + (float) start);
    }

    /**
     * Takes seconds and fills the {Second}, {Minute} and {Hour} placeholders: 45 uses the seconds
     * form, 125 gives 2 minutes 5 seconds, and 3725 gives 1 hour 2 minutes, because seconds are
     * dropped once the value reaches an hour. Negative input takes the seconds branch.
     */
    public static String formatDuration(Context context, int duration) {
        String r = "";
        if (duration < 60) {
            r = context.getString(R.string.TIME_short_second).replace("{Second}", String.valueOf(duration));
        } else {
            if (duration == 60) {
                r = context.getString(R.string.TIME_short_minute).replace("{Minute}", String.valueOf(1));
            } else {
                if (duration < 3600) {
                    int minute = duration / 60;
                    duration -= (minute * 60);
                    if (duration > 0) {
                        r = context.getString(R.string.TIME_short_minute_second).replace("{Minute}", String.valueOf(minute)).replace("{Second}", String.valueOf(duration));
                    } else {
                        r = context.getString(R.string.TIME_short_minute).replace("{Minute}", String.valueOf(minute));
                    }
                } else {
                    int hour = duration / 3600;
                    duration -= (hour * 3600);
                    int minute = duration / 60;
                    r = context.getString(R.string.TIME_short_hours_minute).replace("{Hour}", String.valueOf(hour)).replace("{Minute}", String.valueOf(minute));
                }
            }
        }
        return r;
    }

    public static String getDeviceName(LedDeviceInfo d, Context context) {
        String name;
        if (d.getDeviceName() == null || d.getDeviceName().trim().equals("")) {
            // The suffix is characters 6 to 11 of the unique id, so an id shorter than 12
            // characters throws here.
            String suffix = d.getUniqueId().substring(6, 12);
            // Type bytes map to bulb, controller (two separate groups), time lamp, or, for any
            // other value, lamp.
            if (d.getDeviceType() == 0x44 || d.getDeviceType() == 0x35 || d.getDeviceType() == 0x21 || d.getDeviceType() == 0x52) {
                name = context.getString(R.string.default_device_name_bulb) + " " + suffix;
            } else if (d.getDeviceType() == 0x04 || d.getDeviceType() == 0x33 || d.getDeviceType() == 0x25) {
                name = context.getString(R.string.default_device_name_Controller) + " " + suffix;
            } else if (d.getDeviceType() == 0xd1) {
                name = context.getString(R.string.default_device_name_TimeLamp) + " " + suffix;
            } else if (d.getDeviceType() == 0xa1) {
                name = context.getString(R.string.default_device_name_Controller) + " " + suffix;
            } else {
                name = context.getString(R.string.default_device_name_lamp) + " " + suffix;
            }
        } else {
            name = d.getDeviceName();
        }
        return name;
    }

    /**
     * Only interfaces that are up and have an address are checked. A tun0 or ppp0 among them
     * counts as a VPN, and any error makes the answer false.
     */
    public static boolean isVpnActive() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface i : Collections.list(interfaces)) {
                    if (!i.isUp() || i.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    Log.d("SMB", "isVpnUsed() NetworkInterface Name: " + i.getName());
                    if ("tun0".equals(i.getName()) || "ppp0".equals(i.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isTargetWifi(AccountPrefs prefs) {
        if (!prefs.isConnected()) {
            return false;
        }
        String ssid = prefs.getSsid();
        // The BSSID is dereferenced before the empty checks below, so a null BSSID throws instead
        // of returning false.
        String bssid = prefs.getBssid().toUpperCase();
        String ipAddress = IpAddressUtil.intToIp(prefs.getIpAddress());

        if (ssid == null || ssid.isEmpty() ||
                bssid.isEmpty() ||
                ipAddress.isEmpty() ||
                ipAddress.equalsIgnoreCase("0.0.0.0")
                ) {
            return false;
        }

        // The phone is on the module's hotspot when its address shares the module address's subnet.
        String moduleAddress = SettingsStore.getInstance().getString("ModuleAddress", "10.10.123.3");
        if (matchesSsidPrefix(ssid, bssid)
                && ipAddress.startsWith(moduleAddress.substring(0, moduleAddress.lastIndexOf('.') + 1))
                ) {
            return true;
        }

        return false;
    }

    /**
     * These are prefix tests, so anything starting with HF-LPB100-ZJ or HF-A11-ZJ passes whatever
     * follows, and the empty string passes too; a null model throws.
     */
    public static boolean isSupportedModelName(String model) {
        if (model.startsWith("HF-LPB100-ZJ")
                || model.startsWith("HF-LPB100-ZJ002")
                || model.startsWith("HF-LPB100-ZJ001")
                || model.startsWith("HF-LPB100-ZJ011")
                || model.startsWith("HF-A11-ZJ00")
                || model.startsWith("HF-A11-ZJ")
                || model.isEmpty()
                || model.startsWith("AK001-ZJ")) {
            return true;
        }
        return false;
    }

    public static boolean matchesSsidPrefix(String ssid, String bssid) {
        // Double quotes are removed first so that a quoted SSID still matches the prefixes.
        ssid = ssid.replace("\"", "");
        if (ssid.startsWith("Armacost") || ssid.startsWith("LEDnet")
                || (true && ssid.startsWith("FluxNet"))
                ) {
            return true;
        }
        return false;
    }

    /**
     * Null, empty and four exact names (case-insensitive) give 0; every other model, for example
     * HF-LPB100-ZJ200, gives 3, which is the code DeviceStateQuery needs before it sets up a state
     * query.
     */
    public static int getDeviceTypeCode(String model) {
        int code = 0;
        if (model == null || model.isEmpty()
                || model.equalsIgnoreCase("HF-LPB100-ZJ002")
                || model.equalsIgnoreCase("HF-LPB100-ZJ001")
                || model.equalsIgnoreCase("HF-LPB100-ZJ011")
                || model.equalsIgnoreCase("HF-A11-ZJ002")
                ) {
            code = 0;
        } else {
            code = 3;
        }
        return code;
    }
}
