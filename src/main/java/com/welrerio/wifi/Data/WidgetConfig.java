/*
 * Holds one binding of a widget id to a device MAC address, with uuId serving as the row key that
 * WidgetConfigDao writes to the uniID column.
 */
package com.welrerio.wifi.Data;

public class WidgetConfig {
    /**
     * These fields are package-private, so other classes in this package can reach them without
     * the accessors.
     */
    String uuId;
    int widgetId;
    String mac;

    public String getUuId() {
        return uuId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public void setUuId(String uuId) {
        this.uuId = uuId;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public String toString() {
        // Produces text such as [uuId=..., widgetId=3, mac=...]; null fields print as null.
        StringBuilder sb=new StringBuilder();
        sb.append('[');
        sb.append("uuId=");
        sb.append(uuId);
        sb.append(", widgetId=");
        sb.append(widgetId);
        sb.append(", mac=");
        sb.append(mac);
        sb.append(']');
        return sb.toString();
    }
}
