/*
 * Base type for the per-device command lists. Each subclass fills entries in its constructor with
 * one device and payload pair per device, and getEntries returns that same list rather than a
 * copy.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

public abstract class PayloadList {
    ArrayList<Entry> entries;

    public class Entry {
        public LedDeviceInfo device;
        public byte[] payload;
    }

    public ArrayList<Entry> getEntries() {
        return this.entries;
    }
}
