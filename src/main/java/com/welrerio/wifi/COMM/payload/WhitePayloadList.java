/*
 * Builds one white-light command per device from a single white level, with one entry per input
 * device in order. Depending on device type, the level goes into the warm channel of a warm/cold
 * command, the white channel of an RGBW command, or a fade command. Type 37 with wiring type 1
 * gets the level on both warm/cold channels. Type 161 ignores the level and always gets the RGB of
 * a 2800 K colour from ColorUtils, and unlisted types yield null.
 */
package com.welrerio.wifi.COMM.payload;

import android.graphics.Color;

import com.all.util.ColorUtils;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class WhitePayloadList extends PayloadList {
    public WhitePayloadList(ArrayList<LedDeviceInfo> devices, int white) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(white, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(int white, LedDeviceInfo ledDeviceInfo) {
        int deviceType = ledDeviceInfo.getDeviceType();
        byte[] payload = null;
        if (deviceType != 68 && deviceType != 84) {
            if (LedDeviceInfo.isBublRgbcwType(deviceType)) {
                return CommandBuilder.buildWarmColdCommand(white, 0, false);
            }
            if (deviceType == 37) {
                if (ledDeviceInfo.getWiringType() == 1) {
                    return CommandBuilder.buildWarmColdCommand(white, white, false);
                }
                return CommandBuilder.buildWarmColdCommand(white, 0, false);
            } else if (deviceType == 4) {
                return CommandBuilder.buildRgbwCommand(0, 0, 0, white, false);
            } else {
                if (deviceType == 82) {
                    return CommandBuilder.buildWarmColdFadeCommand(white, 0, true, 0.3f, false);
                }
                if (deviceType == 33) {
                    // Type 33 falls through to the shared return below instead of returning here,
                    // and its level becomes a 0..1 fraction, so 255 gives 1.0.
                    payload = CommandBuilder.buildBrightnessFadeCommand(((float) white) / 255.0f, true, 0.3f, false);
                } else if (deviceType == 161) {
                    int color = ColorUtils.colorTemperatureToColor(2800);
                    return CommandBuilder.buildRgbwCommand(Color.red(color), Color.green(color), Color.blue(color), 0, false);
                }
                return payload;
            }
        } else {
            return CommandBuilder.buildRgbwCommandForType68(0, 0, 0, white, false);
        }
    }
}
