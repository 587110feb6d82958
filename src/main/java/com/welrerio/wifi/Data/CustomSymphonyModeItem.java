/*
 * Holds one entry of a custom mode: its index, run-mode type, speed, foreground and background
 * colors, and the master id that groups it with its siblings. CustomSymphonyModeItemDao stores
 * every field and looks items up by master id.
 */
package com.welrerio.wifi.Data;

import java.util.Date;
import java.util.UUID;

public class CustomSymphonyModeItem {
    String uniId;
    String masterUniId;
    int itemIndex;
    Date recDate;
    int speed;
    int runModeType;
    int color;
    int colorBackground;

    public CustomSymphonyModeItem() {
        // A new item gets a random UUID and the current time, so it can be saved without setting
        // either. The DAO replaces both with stored values when loading a row.
        uniId = UUID.randomUUID().toString();
        recDate = new Date();
    }

    public String getUniId() {
        return uniId;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setRecDate(Date recDate) {
        this.recDate = recDate;
    }

    public String getMasterUniId() {
        return masterUniId;
    }

    public void setRunModeType(int runModeType) {
        this.runModeType = runModeType;
    }

    public void setMasterUniId(String masterUniId) {
        this.masterUniId = masterUniId;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public Date getRecDate() {
        return recDate;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getRunModeType() {
        return runModeType;
    }

    public void setColorBackground(int colorBackground) {
        this.colorBackground = colorBackground;
    }

    public int getSpeed() {
        return speed;
    }

    public int getColor() {
        return color;
    }

    public int getColorBackground() {
        return colorBackground;
    }
}
