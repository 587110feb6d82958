/*
 * Holds one row of the DeviceInfo table as plain fields with getters and setters. DeviceInfoDao
 * writes each field to a column of the same name when saving and fills the fields back from a
 * cursor in findDeviceInfo, keyed by uniID.
 */
package com.welrerio.wifi.Data;

public class DeviceInfo {
    /**
     * uniID is the row key that DeviceInfoDao uses for lookups.
     */
    String uniID;
    String deviceName;
    int deviceType;
    int ledVersionNum;
    String moduleID;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUniID() {
        return uniID;
    }

    public void setLedVersionNum(int ledVersionNum) {
        this.ledVersionNum = ledVersionNum;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setModuleID(String moduleID) {
        this.moduleID = moduleID;
    }

    public String getModuleID() {
        return moduleID;
    }

    public int getLedVersionNum() {
        return ledVersionNum;
    }
}
