/*
 * Mutable bean holding a device's settings: name, mode, visibility, Wi-Fi SSID and password,
 * creation and update times, a remark, a note and a selection flag. The constructor sets the five
 * string fields to empty strings and the numbers to zero, so nothing here is null unless a setter
 * stores null.
 */
package com.welrerio.wifi.Model;

public class DeviceSettings {

    private String name;

    private int mode;

    private boolean visible;

    private String ssid;

    private String password;

    private long createTime;

    private long updateTime;

    private String remark;

    private String note;

    private boolean selected;

    public DeviceSettings() {
        name = "";
        mode = 0;
        // Visibility is the only flag that starts true; selected starts false.
        visible = true;
        ssid = "";
        password = "";
        // Both times start at zero, which readers of getUpdateTime see until a setter runs.
        createTime = 0;
        updateTime = 0;
        remark = "";
        note = "";
        selected = false;
    }

    public void setCreateTime(long time) {
        this.createTime = time;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPassword() {
        return password;
    }

    public void setUpdateTime(long time) {
        this.updateTime = time;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNote() {
        return this.note;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getSsid() {
        return ssid;
    }

}
