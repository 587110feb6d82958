/*
 * Builds one colour-temperature command per device from a warm and a cold level, with one entry
 * per input device in order. Devices with warm/cold channels receive the two levels directly. RGB
 * and RGBW devices receive the RGB of a colour temperature taken from the cold level alone, mapped
 * from 0..255 onto 2000..9000 K through ColorUtils. Type 37 picks its form by wiring type, and
 * types 82 and 33 get fades with a 0.3 duration. Unlisted types other than 68 and 84 leave the
 * payload null.
 */
package com.welrerio.wifi.COMM.payload;

import android.graphics.Color;

import com.all.util.ColorUtils;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class WhiteTempPayloadList extends PayloadList {
    public WhiteTempPayloadList(ArrayList<LedDeviceInfo> devices, int warm, int cold) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(warm, cold, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(int warm, int cold, LedDeviceInfo ledDeviceInfo) {
        byte[] payload;
        int deviceType = ledDeviceInfo.getDeviceType();
        if (deviceType != 68 && deviceType != 84) {
            if (LedDeviceInfo.isBublRgbcwType(deviceType)) {
                payload = CommandBuilder.buildWarmColdCommand(warm, cold, false);
            } else {
                byte[] typePayload = null;
                if (deviceType == 37) {
                    if (ledDeviceInfo.getWiringType() == 1) {
                        // Wiring type 1 sends the sum of both levels on both channels, so warm 100
                        // and cold 50 give 150 on each. The sum is passed unclamped, so 200 and
                        // 200 give 400.
                        typePayload = CommandBuilder.buildWarmColdCommand(warm + cold, warm + cold, false);
                    } else if (ledDeviceInfo.getWiringType() == 2) {
                        typePayload = CommandBuilder.buildWarmColdCommand(warm, cold, false);
                    } else if (ledDeviceInfo.getWiringType() == 3 || ledDeviceInfo.getWiringType() == 4) {
                        // map the 0..255 slider onto 2000..9000 K
                        int color = ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 255.0f, 2000.0f, 9000.0f, (float) cold));
                        // Only the cold level picks the temperature, and the warm level is unused
                        // on this path.
                        typePayload = CommandBuilder.buildRgbCommand(Color.red(color), Color.green(color), Color.blue(color), false);
                    } else if (ledDeviceInfo.getWiringType() == 5) {
                        typePayload = CommandBuilder.buildWarmColdCommand(warm, cold, false);
                    } else {
                        typePayload = CommandBuilder.buildWarmColdCommand(warm, cold, false);
                    }
                } else {
                    if (deviceType == 51) {
                        // Uses the same cold-level temperature mapping as wiring types 3 and 4,
                        // sent as RGBW with white zero, and types 4 and 161 below do the same.
                        int color = ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 255.0f, 2000.0f, 9000.0f, (float) cold));
                        typePayload = CommandBuilder.buildRgbwCommand(Color.red(color), Color.green(color), Color.blue(color), 0, false);
                    } else {
                        if (deviceType == 4) {
                            int color = ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 255.0f, 2000.0f, 9000.0f, (float) cold));
                            typePayload = CommandBuilder.buildRgbwCommand(Color.red(color), Color.green(color), Color.blue(color), 0, false);
                        } else if (deviceType == 82) {
                            typePayload = CommandBuilder.buildWarmColdFadeCommand(warm, cold, true, 0.3f, false);
                        } else if (deviceType == 33) {
                            // Warm plus cold over 255 gives the brightness fraction, so 100 and 50
                            // give about 0.588.
                            typePayload = CommandBuilder.buildBrightnessFadeCommand((warm + cold) / 255.0f, true, 0.3f, false);
                        } else if (deviceType == 161) {
                            int color = ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 255.0f, 2000.0f, 9000.0f, (float) cold));
                            typePayload = CommandBuilder.buildRgbwCommand(Color.red(color), Color.green(color), Color.blue(color), 0, false);
                        }
                    }
                }
                // typePayload stays null when no branch matches, which leaves unlisted types with
                // a null payload.
                payload = typePayload;
            }
        } else {
            // Types 68 and 84 also take the colour from the cold level only.
            int color = ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 255.0f, 2000.0f, 9000.0f, (float) cold));
            payload = CommandBuilder.buildRgbwCommandForType68(Color.red(color), Color.green(color), Color.blue(color), 0, false);
        }
        return payload;
    }
}
