/*
 * Encodes a custom mode of up to 32 items into a fixed 291-byte frame and gives every device the
 * same layout. buildPayload ignores the device type and hands off to buildFrame, which is public
 * and can be called on its own. The frame is one header byte, 32 slots of 9 bytes, a 0x0F
 * terminator and a checksum byte, so its length never depends on the item count.
 */
package com.welrerio.wifi.COMM.payload;

import android.graphics.Color;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Data.CustomSymphonyMode;
import com.welrerio.wifi.Data.CustomSymphonyModeItem;

import java.util.ArrayList;
import java.util.Iterator;

public class TimerFramePayloadList extends PayloadList {
    public TimerFramePayloadList(ArrayList<LedDeviceInfo> devices, CustomSymphonyMode customSymphonyMode) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(customSymphonyMode, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(CustomSymphonyMode customSymphonyMode, LedDeviceInfo ledDeviceInfo) {
        ledDeviceInfo.getDeviceType();
        return buildFrame(customSymphonyMode);
    }

    public byte[] buildFrame(CustomSymphonyMode customSymphonyMode) {
        // The length is 1 + 32 × 9 + 1 + 1 = 291 bytes.
        byte[] frame = new byte[291];
        int offset = 0 + 1;
        frame[0] = 81;
        int slot = 0;
        // 32 slots of 9 bytes; used slots start with 0xF0, empty ones with 0x0F
        while (slot < 32) {
            // Items past the 32nd are never written, and with fewer items the remaining slots
            // become zero-filled empty slots.
            if (slot < customSymphonyMode.getItems().size()) {
                CustomSymphonyModeItem customSymphonyModeItem = customSymphonyMode.getItems().get(slot);
                // A used slot holds, in order, the marker, run mode type, speed, foreground red,
                // green and blue, then background red, green and blue. Each value is cast to a
                // byte, which keeps only its low 8 bits.
                int color = customSymphonyModeItem.getColor();
                int colorBackground = customSymphonyModeItem.getColorBackground();
                int runModeIndex = offset + 1;
                frame[offset] = -16;
                int speedIndex = runModeIndex + 1;
                frame[runModeIndex] = (byte) customSymphonyModeItem.getRunModeType();
                int redIndex = speedIndex + 1;
                frame[speedIndex] = (byte) customSymphonyModeItem.getSpeed();
                int greenIndex = redIndex + 1;
                frame[redIndex] = (byte) Color.red(color);
                int blueIndex = greenIndex + 1;
                frame[greenIndex] = (byte) Color.green(color);
                int backgroundRedIndex = blueIndex + 1;
                frame[blueIndex] = (byte) Color.blue(color);
                int backgroundGreenIndex = backgroundRedIndex + 1;
                frame[backgroundRedIndex] = (byte) Color.red(colorBackground);
                int backgroundBlueIndex = backgroundGreenIndex + 1;
                frame[backgroundGreenIndex] = (byte) Color.green(colorBackground);
                offset = backgroundBlueIndex + 1;
                frame[backgroundBlueIndex] = (byte) Color.blue(colorBackground);
            } else {
                int runModeIndex = offset + 1;
                frame[offset] = 15;
                int speedIndex = runModeIndex + 1;
                frame[runModeIndex] = 0;
                int redIndex = speedIndex + 1;
                frame[speedIndex] = 0;
                int greenIndex = redIndex + 1;
                frame[redIndex] = 0;
                int blueIndex = greenIndex + 1;
                frame[greenIndex] = 0;
                int backgroundRedIndex = blueIndex + 1;
                frame[blueIndex] = 0;
                int backgroundGreenIndex = backgroundRedIndex + 1;
                frame[backgroundRedIndex] = 0;
                int backgroundBlueIndex = backgroundGreenIndex + 1;
                frame[backgroundGreenIndex] = 0;
                offset = backgroundBlueIndex + 1;
                frame[backgroundBlueIndex] = 0;
            }
            slot++;
        }
        // After 32 slots the offset is 1 + 288 = 289, so the terminator lands at index 289 and the
        // checksum at index 290, the last byte.
        int checksumIndex = offset + 1;
        frame[offset] = 15;
        int endIndex = checksumIndex + 1;
        // The checksum receives the frame and 290, the count of bytes before its own slot. It is
        // written last because every byte it covers must already be in place.
        frame[checksumIndex] = CommandBuilder.checksum(frame, frame.length - 1);
        return frame;
    }
}
