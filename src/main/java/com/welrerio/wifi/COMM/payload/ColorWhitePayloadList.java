/*
 * Builds one colour command per device, where the colour's brightness also sets the white channel
 * for type 4 devices. The brightness from ColorUtils is kept both as a fraction and as a 0..255
 * level. The level fills the white channel of the type 4 RGBW command, and the fraction drives the
 * fade commands for types 82 and 33, which use a 0.1 duration here. Other RGB types get the colour
 * with white set to zero, and unlisted types yield null.
 */
package com.welrerio.wifi.COMM.payload;

import android.graphics.Color;

import com.all.util.ColorUtils;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class ColorWhitePayloadList extends PayloadList {
    public ColorWhitePayloadList(ArrayList<LedDeviceInfo> devices, int color) {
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
        float brightness = ColorUtils.getBrightness(color);
        // Rounds the brightness to a 0..255 level, so 0.5 gives 127.5, which rounds to 128.
        int brightnessLevel = Math.round(255.0f * brightness);
        if (deviceType != 68 && deviceType != 84) {
            if (deviceType == 4) {
                // Both version branches build the same RGBW command, so the version does not
                // change the result.
                if (ledDeviceInfo.getVersion() >= 5) {
                    payload2 = CommandBuilder.buildRgbwCommand(red, green, blue, brightnessLevel, false);
                } else {
                    payload2 = CommandBuilder.buildRgbwCommand(red, green, blue, brightnessLevel, false);
                }
            } else if (LedDeviceInfo.isBublRgbcwType(deviceType) || deviceType == 37) {
                payload2 = CommandBuilder.buildRgbCommand(red, green, blue, false);
            } else if (deviceType == 51) {
                payload2 = CommandBuilder.buildRgbwCommand(red, green, blue, 0, false);
            } else if (deviceType == 82) {
                return CommandBuilder.buildWarmColdFadeCommand(Math.round(128.0f * brightness), Math.round(127.0f * brightness), true, 0.1f, false);
            } else {
                if (deviceType == 161) {
                    payload = CommandBuilder.buildRgbwCommand(red, green, blue, 0, false);
                    payload2 = payload;
                } else if (deviceType == 33) {
                    payload = CommandBuilder.buildBrightnessFadeCommand(brightness, true, 0.1f, false);
                    payload2 = payload;
                } else {
                    payload = null;
                    payload2 = payload;
                }
            }
        } else {
            payload2 = CommandBuilder.buildRgbwCommandForType68(red, green, blue, 0, false);
        }
        return payload2;
    }
}
