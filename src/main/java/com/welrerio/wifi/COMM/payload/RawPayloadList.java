/*
 * Pairs every device with the same caller-supplied byte array, with one entry per input device in
 * order. All entries point to that one array, so changing its contents later changes what every
 * entry holds.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class RawPayloadList extends PayloadList {
    public RawPayloadList(ArrayList<LedDeviceInfo> devices, byte[] payload) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = payload;
            this.entries.add(entry);
        }
    }
}
