package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.welrerio.wifi.COMM.Model.DeviceStateInForBulbRGBW;
import com.welrerio.wifi.COMM.Model.DeviceStateInForRGB;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.ColorPayloadList;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.COMM.payload.PayloadList;
import com.welrerio.wifi.COMM.payload.PowerPayloadList;
import com.welrerio.wifi.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.LedControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private final LedControllerStandIn rgb = new LedControllerStandIn("127.0.1.21", 0x33);
    private final LedControllerStandIn bulb = new LedControllerStandIn("127.0.1.22", 0x44);

    @After
    public void tearDown() throws Exception {
        Phone.stopControllers(rgb, bulb);
    }

    static DeviceStateInfoBase queryState(String ip) {
        return DeviceQueryHelper.queryDeviceState(ip, 2500).getValue();
    }

    @Test
    public void discoversControllersHoldsTheirStateAndSendsCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        rgb.start();
        bulb.start();
        Phone.joinWifi("Home", "127.0.1.100");

        final ConnectionManager manager = ConnectionManager.create(context);
        manager.start("Home");
        Phone.runUntil(15000, () -> manager.getDevice(rgb.getMac()) != null && manager.getDevice(rgb.getMac()).getState() != null
                && manager.getDevice(bulb.getMac()) != null && manager.getDevice(bulb.getMac()).getState() != null);

        LedDeviceInfo rgbDevice = manager.getDevice(rgb.getMac());
        LedDeviceInfo bulbDevice = manager.getDevice(bulb.getMac());
        assertEquals("127.0.1.21", rgbDevice.getName());
        assertEquals(LedDeviceInfo.Connection_status.Connection_status_OnLine_Local, rgbDevice.getConnectionStatus());
        assertEquals(0x33, rgbDevice.getDeviceType());
        assertTrue(rgbDevice.getState() instanceof DeviceStateInForRGB);
        assertEquals(0x44, bulbDevice.getDeviceType());
        assertTrue(bulbDevice.getState() instanceof DeviceStateInForBulbRGBW);
        assertTrue(rgbDevice.getState().isPowerOn());

        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        devices.add(rgbDevice);
        devices.add(bulbDevice);
        for (PayloadList list : new PayloadList[]{new PowerPayloadList(devices, false), new ColorPayloadList(devices, Color.rgb(10, 20, 30))}) {
            for (PayloadList.Entry entry : list.getEntries()) {
                manager.sendCommand(entry.device, entry.payload);
            }
        }

        for (LedControllerStandIn device : new LedControllerStandIn[]{rgb, bulb}) {
            Phone.runUntil(3000, () -> queryState(device.getIp()).getColor() == Color.rgb(10, 20, 30));
            DeviceStateInfoBase state = queryState(device.getIp());
            assertFalse(state.isPowerOn());
            assertEquals(Color.rgb(10, 20, 30), state.getColor());
        }
    }
}
