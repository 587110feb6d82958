package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.DeviceInfo;
import com.welrerio.wifi.Data.DeviceInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartSetsUpSettingsAndDatabase() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertEquals("com.welrerio.wifi", app.packageName);

        SettingsStore.getInstance().saveString("AccountUserID", "me@example.com");
        assertEquals("me@example.com", SettingsStore.getInstance().getString("AccountUserID", ""));

        DeviceInfo info = new DeviceInfo();
        info.setUniID("B4E842123250");
        info.setDeviceName("Kitchen");
        info.setDeviceType(0x33);
        new DeviceInfoDao(app).save(info);
        DeviceInfo read = new DeviceInfoDao(app).findDeviceInfo("B4E842123250");
        assertNotNull(read);
        assertEquals("Kitchen", read.getDeviceName());
        assertEquals(0x33, read.getDeviceType());
    }
}
