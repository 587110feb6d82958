/*
 * Builds one colour command per device from a packed colour int, with one entry per input device
 * in order. The colour is split into red, green and blue, and RGB-capable types get an RGB or RGBW
 * command with the white channel set to zero. Types 82 and 33 take no colour here; they get a fade
 * command driven by the colour's brightness from ColorUtils. Unlisted types other than 68 and 84
 * yield null.
 */
package com.welrerio.wifi.COMM.payload;

import android.graphics.Color;

import com.all.util.ColorUtils;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class ColorPayloadList extends PayloadList {
    public ColorPayloadList(ArrayList<LedDeviceInfo> devices, int color) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(color, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(int color, LedDeviceInfo ledDeviceInfo) {
        byte[] payload;
        byte[] payload2;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int deviceType = ledDeviceInfo.getDeviceType();
        if (deviceType != 68 && deviceType != 84) {
            if (LedDeviceInfo.isBublRgbcwType(deviceType) || deviceType == 37) {
                payload2 = CommandBuilder.buildRgbCommand(red, green, blue, false);
            } else if (deviceType == 51) {
                payload2 = CommandBuilder.buildRgbwCommand(red, green, blue, 0, false);
            } else if (deviceType == 4) {
                payload2 = CommandBuilder.buildRgbwCommand(red, green, blue, 0, false);
            } else if (deviceType == 82) {
                float brightness = ColorUtils.getBrightness(color);
                // Scales the brightness fraction to 128 for the first warm/cold value and to 127
                // for the second, rounding each, so a brightness of 0.5 gives 64 and 64 (63.5
                // rounds up).
                return CommandBuilder.buildWarmColdFadeCommand(Math.round(128.0f * brightness), Math.round(brightness * 127.0f), true, 0.3f, false);
            } else if (deviceType == 33) {
                return CommandBuilder.buildBrightnessFadeCommand(ColorUtils.getBrightness(color), true, 0.3f, false);
            } else {
                if (deviceType == 161) {
                    payload = CommandBuilder.buildRgbwCommand(red, green, blue, 0, false);
                    payload2 = payload;
                } else {
                    payload = null;
                    payload2 = payload;
                }
            }
        } else {
            payload = CommandBuilder.buildRgbwCommandForType68(red, green, blue, 0, false);
            payload2 = payload;
        }
        // Every path that does not return early assigns payload2, the null case included, so this
        // one return covers them all.
        return payload2;
    }
}
