/*
 * Builds a zone command from an array of colours, a mode and a speed, with one entry per input
 * device in order. buildPayload reads the device type but does not use it, so every device gets an
 * equivalent command from separate calls to the same builder.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class ZonePayloadList extends PayloadList {
    public ZonePayloadList(ArrayList<LedDeviceInfo> devices, int[] colors, int mode, int speed) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(colors, mode, speed, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(int[] colors, int mode, int speed, LedDeviceInfo ledDeviceInfo) {
        ledDeviceInfo.getDeviceType();
        return CommandBuilder.buildZoneCommand(colors, mode, speed, false);
    }
}
