/*
 * Builds a power on/off fade command with the given duration for every device, with one entry per
 * input device in order. buildPayload never reads the device, so all entries carry equivalent
 * commands built by separate calls.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class PowerFadePayloadList extends PayloadList {
    public PowerFadePayloadList(ArrayList<LedDeviceInfo> devices, boolean on, float duration) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(on, duration, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(boolean on, float duration, LedDeviceInfo ledDeviceInfo) {
        return CommandBuilder.buildPowerFadeCommand(on, duration, false);
    }
}
