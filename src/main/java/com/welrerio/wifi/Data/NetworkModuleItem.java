/*
 * Records one network module on a Wi-Fi network: its module id, the SSID, and its MAC and IP
 * address, with uniID as its row key in NetworkModuleItemDao.
 */
package com.welrerio.wifi.Data;

public class NetworkModuleItem {
    /**
     * moduleID and ssid start as empty strings, so their getters return "" rather than null until
     * a caller sets them. uniID, mac and ipAddress start as null.
     */
    private String moduleID="";
    String ssid="";
    String uniID;
    private String mac;
    private String ipAddress;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getUniID() {
        return uniID;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public String getModuleID() {
        return this.moduleID;
    }

    public void setModuleID(String moduleID) {
        this.moduleID = moduleID;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
