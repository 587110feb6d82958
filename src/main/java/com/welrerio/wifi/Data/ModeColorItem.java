/*
 * One color entry in a list of colors: masterUniID ties it to its owning record, itemNo gives its
 * position, colorInt holds the color as an int, and uniID keys the row in ModeColorItemDao.
 */
package com.welrerio.wifi.Data;

public class ModeColorItem {
    String uniID;
    String masterUniID;
    int colorInt;
    int itemNo;

    public String getUniID() {
        return uniID;
    }

    public void setColorInt(int colorInt) {
        this.colorInt = colorInt;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public String getMasterUniID() {
        return masterUniID;
    }

    public void setItemNo(int itemNo) {
        this.itemNo = itemNo;
    }

    public void setMasterUniID(String masterUniID) {
        this.masterUniID = masterUniID;
    }

    public int getColorInt() {
        return colorInt;
    }

    public int getItemNo() {
        return itemNo;
    }
}
