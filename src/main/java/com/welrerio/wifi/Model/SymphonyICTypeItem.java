package com.welrerio.wifi.Model;

import java.util.List;

import cn.qqtheme.framework.entity.WheelItem;

/**
 * An addressable-strip IC type: its code, the name the wheel shows and five timing values.
 */
public class SymphonyICTypeItem implements WheelItem {
    public int value;
    public String name;
    public int timing1;
    public int timing2;
    public int timing3;
    public int timing4;
    public int timing5;

    public SymphonyICTypeItem(int value, String name, int timing1, int timing2, int timing3,
                              int timing4, int timing5) {
        this.value = value;
        this.name = name;
        this.timing1 = timing1;
        this.timing2 = timing2;
        this.timing3 = timing3;
        this.timing4 = timing4;
        this.timing5 = timing5;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the first item with this value, or null.
     */
    public static SymphonyICTypeItem findByValue(int value, List<SymphonyICTypeItem> items) {
        for (SymphonyICTypeItem item : items) {
            if (item.value == value)
                return item;
        }
        return null;
    }
}
