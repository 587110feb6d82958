/*
 * One link row between a group and a device: groupUuid names the group, devUuid names the device,
 * and uniID is the row's own key in GroupDeviceDao.
 */
package com.welrerio.wifi.Data;

public class GroupDevice {
    String uniID;
    String groupUuid;
    String devUuid;

    public String getUniID() {
        return uniID;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public String getGroupUuid() {
        return groupUuid;
    }

    public void setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
    }

    public String getDevUuid() {
        return devUuid;
    }

    public void setDevUuid(String devUuid) {
        this.devUuid = devUuid;
    }
}
