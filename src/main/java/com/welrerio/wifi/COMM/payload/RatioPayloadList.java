/*
 * Builds a mode command for each device from a mode number and a speed fraction, with one entry
 * per input device in order. Type 161 gets its own mode builder, which takes the speed as a single
 * byte. All other types share the general builder.
 */
package com.welrerio.wifi.COMM.payload;

import com.all.util.ColorUtils;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class RatioPayloadList extends PayloadList {
    public RatioPayloadList(ArrayList<LedDeviceInfo> devices, int mode, float speed) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(mode, speed, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(int mode, float speed, LedDeviceInfo ledDeviceInfo) {
        if (ledDeviceInfo.getDeviceType() == 161) {
            // type 161 takes the speed as 1..100
            return CommandBuilder.buildModeCommandForType161(mode, (byte) Math.round(ColorUtils.mapRange(0.0f, 1.0f, 1.0f, 100.0f, speed)), false);
        }
        // Passes the speed fraction through DeviceUtil.interpolateByte with bounds 1 and 31 before
        // it reaches the general builder.
        return CommandBuilder.buildModeCommand(mode, DeviceUtil.interpolateByte(speed, 1, 31), false);
    }
}
