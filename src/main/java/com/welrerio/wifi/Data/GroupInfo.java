/*
 * Describes one device group: its key, name, image name, creation time, two display flags and an
 * in-memory list of its devices. GroupInfoDao stores only some of the scalar fields.
 */
package com.welrerio.wifi.Data;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

public class GroupInfo {
    String uniID;
    String groupName;
    String imageName;
    /**
     * visible and expanded both start true, so a newly built or reloaded group is shown and opened
     * until a caller changes them.
     */
    boolean visible=true;
    long createDate;
    ArrayList<LedDeviceInfo> devices=new ArrayList<LedDeviceInfo>();
    boolean expanded=true;

    public String getUniID() {
        return uniID;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    /**
     * Copies the entries into the existing list instead of keeping the caller's list, so later
     * changes to the argument do not reach this group. getDevices returns that same internal list.
     */
    public void setDevices(ArrayList<LedDeviceInfo> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public long getCreateDate() {
        return createDate;
    }

    public boolean isVisible() {
        return visible;
    }

    public ArrayList<LedDeviceInfo> getDevices() {
        return devices;
    }
}
