/*
 * Holds a custom mode header (name, unique id and record date) and a list of
 * CustomSymphonyModeItem entries. recDate has no default, so it must be set before
 * CustomSymphonyModeDao saves the object, since saving calls getTime on it.
 */
package com.welrerio.wifi.Data;

import java.util.ArrayList;
import java.util.Date;

public class CustomSymphonyMode {
    Date recDate;
    String itemName;
    String uniId;
    public ArrayList<CustomSymphonyModeItem> items;

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setItems(ArrayList<CustomSymphonyModeItem> items) {
        this.items = items;
    }

    public void setRecDate(Date recDate) {
        this.recDate = recDate;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Date getRecDate() {
        return recDate;
    }

    public ArrayList<CustomSymphonyModeItem> getItems() {
        return items;
    }
}
