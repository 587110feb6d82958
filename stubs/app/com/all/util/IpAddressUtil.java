// Replacement for a helper library no registry serves, written from its callers: IPv4 text from
// the int WifiInfo gives (first octet in the low byte), and dp to pixels.
package com.all.util;

import android.content.Context;

public class IpAddressUtil {

    public static String intToIp(int ip) {
        return getSubnetPrefix(ip) + ((ip >>> 24) & 0xFF);
    }

    /** The first three octets with a trailing dot, e.g. "192.168.1.". */
    public static String getSubnetPrefix(int ip) {
        return (ip & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + ".";
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
