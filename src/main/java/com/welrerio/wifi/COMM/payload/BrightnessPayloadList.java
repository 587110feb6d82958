/*
 * Builds one brightness command per device, picking the builder from the device type and, for type
 * 37, from its wiring type. The constructor walks the devices in order and pairs each one with the
 * bytes from buildPayload, so the entries keep the input order and count. Most branches express
 * brightness by writing the same level into several channels of a colour or warm/cold command.
 * Types 82 and 33 get a fade command with a 0.3 duration instead.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class BrightnessPayloadList extends PayloadList {
    /**
     * An empty device list gives an empty entry list, and no device is skipped, even when its
     * payload is null.
     */
    public BrightnessPayloadList(ArrayList<LedDeviceInfo> devices, int brightness) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(brightness, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(int brightness, LedDeviceInfo ledDeviceInfo) {
        int deviceType = ledDeviceInfo.getDeviceType();
        // Types 68 and 84 share their own RGBW builder in the else branch, and every other type is
        // tested in turn below.
        if (deviceType != 68 && deviceType != 84) {
            if (LedDeviceInfo.isBublRgbcwType(deviceType)) {
                return CommandBuilder.buildWarmColdCommand(0, brightness, false);
            }
            if (deviceType == 51) {
                return CommandBuilder.buildRgbwCommand(brightness, brightness, brightness, 0, false);
            }
            if (deviceType == 37) {
                // For type 37, wiring types 2 and 5 and any unlisted value all get the same
                // warm/cold command, with the level on the second channel and zero on the first.
                if (ledDeviceInfo.getWiringType() == 1) {
                    return CommandBuilder.buildRgbwcCommand(brightness, brightness, brightness, brightness, brightness, false);
                }
                if (ledDeviceInfo.getWiringType() == 2) {
                    return CommandBuilder.buildWarmColdCommand(0, brightness, false);
                }
                if (ledDeviceInfo.getWiringType() == 3 || ledDeviceInfo.getWiringType() == 4) {
                    return CommandBuilder.buildRgbCommand(brightness, brightness, brightness, false);
                }
                if (ledDeviceInfo.getWiringType() == 5) {
                    return CommandBuilder.buildWarmColdCommand(0, brightness, false);
                }
                return CommandBuilder.buildWarmColdCommand(0, brightness, false);
            } else if (deviceType == 4) {
                return CommandBuilder.buildRgbwCommand(brightness, brightness, brightness, 0, false);
            } else {
                if (deviceType == 82) {
                    return CommandBuilder.buildWarmColdFadeCommand(0, brightness, true, 0.3f, false);
                }
                if (deviceType == 33) {
                    // Scales the 0..255 level to a 0..1 fraction, so 128 becomes about 0.502.
                    return CommandBuilder.buildBrightnessFadeCommand(((float) brightness) / 255.0f, true, 0.3f, false);
                }
                if (deviceType == 161) {
                    return CommandBuilder.buildRgbwCommand(brightness, brightness, brightness, 0, false);
                }
                // Unlisted types get a null payload, and the entry still carries it.
                return null;
            }
        } else {
            return CommandBuilder.buildRgbwCommandForType68(brightness, brightness, brightness, 0, false);
        }
    }
}
