/*
 * Builds one colour command per device from a packed colour int and a separate white level, with
 * one entry per input device in order. The colour is split into red, green and blue with
 * android.graphics.Color. Types 51 and 4 also carry the white level in an RGBW command, while
 * bulb-type and type 37 devices get an RGB command without it. Any other type except 68 and 84
 * yields null.
 */
package com.welrerio.wifi.COMM.payload;

import android.graphics.Color;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class ColorBrightnessPayloadList extends PayloadList {
    public ColorBrightnessPayloadList(ArrayList<LedDeviceInfo> devices, int color, int white) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(color, white, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(int color, int white, LedDeviceInfo ledDeviceInfo) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int deviceType = ledDeviceInfo.getDeviceType();
        // Types 68 and 84 use their own RGBW builder and keep the white level.
        if (deviceType != 68 && deviceType != 84) {
            byte[] payload = null;
            if (LedDeviceInfo.isBublRgbcwType(deviceType) || deviceType == 37) {
                return CommandBuilder.buildRgbCommand(red, green, blue, false);
            }
            if (deviceType == 51) {
                return CommandBuilder.buildRgbwCommand(red, green, blue, white, false);
            }
            if (deviceType == 4) {
                return CommandBuilder.buildRgbwCommand(red, green, blue, white, false);
            }
            return payload;
        }
        return CommandBuilder.buildRgbwCommandForType68(red, green, blue, white, false);
    }
}
