/*
 * Selectable list entry pairing an integer value with a label and an optional extra object. The
 * constructors differ only in which of selected and extra they set, and selected defaults to
 * false.
 */
package com.welrerio.wifi.Model;

import java.io.Serializable;

public class ListValueItem implements Serializable {
    public int value;
    public String label;
    /**
     * Typed as Object, so callers must cast it back; it is null unless the three-argument
     * constructor with an extra is used.
     */
    public Object extra;
    public boolean selected = false;

    public ListValueItem(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public ListValueItem(byte value, String label) {
        // Masking with 255 reads the byte as unsigned, so (byte) 0xF0 becomes 240 instead of -16.
        this.value = value & 255;
        this.label = label;
    }

    public ListValueItem(int value, String label, boolean selected) {
        this.value = value;
        this.label = label;
        this.selected = selected;
    }

    public ListValueItem(int value, String label, Object extra) {
        this.value = value;
        this.label = label;
        this.extra = extra;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
