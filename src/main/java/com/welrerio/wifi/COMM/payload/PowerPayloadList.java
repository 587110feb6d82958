/*
 * Builds a power on/off command for each device, with one entry per input device in order. Every
 * branch of buildPayload calls the same builder with the same arguments, so the device type never
 * changes the bytes and no type yields null.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class PowerPayloadList extends PayloadList {
    public PowerPayloadList(ArrayList<LedDeviceInfo> devices, boolean on) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(on, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(boolean on, LedDeviceInfo ledDeviceInfo) {
        int deviceType = ledDeviceInfo.getDeviceType();
        // Each type test below returns the same command as the fall-through and the 68/84 branch,
        // so a type that needs different bytes must get its own branch.
        if (deviceType != 68 && deviceType != 84) {
            if (LedDeviceInfo.isBublRgbcwType(deviceType)) {
                return CommandBuilder.buildPowerCommand(on, false);
            }
            if (deviceType == 37) {
                return CommandBuilder.buildPowerCommand(on, false);
            }
            if (deviceType == 51) {
                return CommandBuilder.buildPowerCommand(on, false);
            }
            if (deviceType == 4) {
                return CommandBuilder.buildPowerCommand(on, false);
            }
            return CommandBuilder.buildPowerCommand(on, false);
        }
        return CommandBuilder.buildPowerCommand(on, false);
    }
}
