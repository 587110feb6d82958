/*
 * Plain data record for one device's settings inside one scene: its own id, the owning scene's id,
 * the device's id, a color value, warm and cool brightness, a color type, a position and an
 * enabled flag. SceneDeviceDetailDao writes each field to a column of SceneDeviceDetailsInfo and
 * rebuilds instances from query rows through the setters.
 */
package com.welrerio.wifi.Data;

public class SceneDeviceDetail {
    private String uniId;//自身ID
    private String sceneUniId;//场景ID
    private String deviceUniId;//设备ID
    private int color=0;
    private int warmBrightness=0;//暖光
    private int coolBrightness=0;//冷光
    /**
     * Starts at 1 while every other numeric field starts at 0; the DAO queries overwrite it with
     * the stored column value.
     */
    private int colorType=1;
    /**
     * Stored in the table and read back as a double, then narrowed to float by the DAO, so the
     * value passes through double precision on each round trip.
     */
    private float pointX=0;//X坐标
    private float pointY=0;//Y坐标
    /**
     * Defaults to true, so a new detail counts as enabled until a setter or a stored 0 says
     * otherwise.
     */
    private boolean enable=true;//是否启用

    public String getUniId() {
        return uniId;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getSceneUniId() {
        return sceneUniId;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public void setWarmBrightness(int warmBrightness) {
        this.warmBrightness = warmBrightness;
    }

    public void setSceneUniId(String sceneUniId) {
        this.sceneUniId = sceneUniId;
    }

    public String getDeviceUniId() {
        return deviceUniId;
    }

    public void setCoolBrightness(int coolBrightness) {
        this.coolBrightness = coolBrightness;
    }

    public void setDeviceUniId(String deviceUniId) {
        this.deviceUniId = deviceUniId;
    }

    public int getColor() {
        return color;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public int getWarmBrightness() {
        return warmBrightness;
    }

    public int getCoolBrightness() {
        return coolBrightness;
    }

    public int getColorType() {
        return colorType;
    }

    public float getPointX() {
        return pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        // Leaves out uniId, sceneUniId, coolBrightness and the enabled flag, so two details that
        // differ only in those print the same text.
        return "DeviceId=" + deviceUniId + ", color=" + color + ", warm=" + warmBrightness + ", colorType=" + colorType + ", pX=" + pointX + ", pY=" + pointY;
    }

}
