/*
 * Holds one custom mode: its name, unique id, run-mode type, speed and its ModeColorItem list.
 * CustomModeDao stores only the scalar fields. The items come from a separate table, and ModeUtils
 * attaches them.
 */
package com.welrerio.wifi.Data;

import java.util.ArrayList;
import java.util.Date;

public class CustomMode {
    Date recDate;
    int runModeType;
    String itemName;
    String uniId;
    int speed;
    public ArrayList<ModeColorItem> items;

    public CustomMode() {
        // Defaults to construction time, because CustomModeDao calls getTime on it when saving.
        recDate = new Date();
    }

    public String getUniId() {
        return uniId;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setItems(ArrayList<ModeColorItem> items) {
        this.items = items;
    }

    public void setRecDate(Date recDate) {
        this.recDate = recDate;
    }

    public String getItemName() {
        return itemName;
    }

    public void setRunModeType(int runModeType) {
        this.runModeType = runModeType;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * Matches on itemNo, not list position, so in a createDefaultMode result 1 returns the red
     * entry. Returns null when nothing matches.
     */
    public ModeColorItem findItemByIndex(int i) {
        for (ModeColorItem item : getItems()) {
            if (item.getItemNo() == i)
                return item;
        }

        return null;
    }

    public Date getRecDate() {
        return recDate;
    }

    public int getSpeed() {
        return speed;
    }

    public int getRunModeType() {
        return runModeType;
    }

    public ArrayList<ModeColorItem> getItems() {
        return items;
    }
}
