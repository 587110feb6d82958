/*
 * Generic group for a list layout, holding a kind, a title, its items, and flags for collapsed,
 * selected and header display; all fields are public and left at Java defaults until assigned.
 */
package com.welrerio.wifi.Model;

import java.util.List;

public class GroupLayoutItem<T> {

    public static enum GroupLayoutType {
        GroupLayoutType_Scenes,
        GroupLayoutType_Devices,
        GroupLayoutType_Group
    }

    public GroupLayoutType type;
    public boolean collapsed;
    public boolean selected;
    public boolean showHeader;

    public String title;
    public List<T> items;
}
