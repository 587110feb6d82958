/*
 * Builds a timer schedule command for each device from one shared timer list, with one entry per
 * input device in order. Bulb-type and type 37 devices use the bulb timer builder, and types 209
 * and 161 each have their own builder. Every other type uses the general timer builder, so no type
 * yields null here.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;
import java.util.Iterator;

public class TimerPayloadList extends PayloadList {
    public TimerPayloadList(ArrayList<LedDeviceInfo> devices, ArrayList<TimerDetailItem> timers) {
        this.entries = new ArrayList<>();
        Iterator<LedDeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            LedDeviceInfo device = it.next();
            Entry entry = new Entry();
            entry.device = device;
            entry.payload = buildPayload(timers, device);
            this.entries.add(entry);
        }
    }

    private byte[] buildPayload(ArrayList<TimerDetailItem> timers, LedDeviceInfo ledDeviceInfo) {
        int deviceType = ledDeviceInfo.getDeviceType();
        if (LedDeviceInfo.isBublRgbcwType(deviceType) || deviceType == 37) {
            return CommandBuilder.buildBulbTimerCommand(timers, false);
        }
        if (deviceType == 209) {
            return CommandBuilder.buildTimerCommandForType209(timers, false);
        }
        if (deviceType == 161) {
            return CommandBuilder.buildTimerCommandForType161(timers, false);
        }
        return CommandBuilder.buildTimerCommand(timers, false);
    }
}
