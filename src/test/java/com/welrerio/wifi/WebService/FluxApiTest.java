package com.welrerio.wifi.WebService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.WaitUploadDevNameDao;
import com.welrerio.wifi.Phone;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class FluxApiTest {

    private static final String PWD = "5f4dcc3b5aa765d61d8327deb882cf99";
    private static final String MAC = "B4E842123250";
    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn(0);
        cloud.start();
        context = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance().saveString("CloudServerUrl", cloud.getBaseUrl());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void registerAndLogIn() throws Exception {
        assertTrue(Phone.<Boolean>await(cb -> FluxApi.registerUser(context, "me@example.com", PWD, cb)).getData());
        assertTrue(Phone.<Boolean>await(cb -> FluxApi.login(context, "me@example.com", PWD, cb)).getData());
    }

    @Test
    public void registerThenLogInWithTheRightPasswordOnly() throws Exception {
        FluxApi.saveLoginTime(false);
        assertTrue(Phone.<Boolean>await(cb -> FluxApi.registerUser(context, "me@example.com", PWD, cb)).getData());
        assertEquals(100, Phone.<Boolean>await(cb -> FluxApi.registerUser(context, "me@example.com", PWD, cb)).getErrorCode());

        assertEquals(100, Phone.<Boolean>await(cb -> FluxApi.login(context, "me@example.com", "0badc0de", cb)).getErrorCode());
        assertFalse(FluxApi.isLoginValid());

        ApiResponse<Boolean> ok = Phone.await(cb -> FluxApi.login(context, "me@example.com", PWD, cb));
        assertEquals(0, ok.getErrorCode());
        assertTrue(ok.getData());
        assertTrue(FluxApi.isLoginValid());
        FluxApi.saveLoginTime(false);
        assertFalse(FluxApi.isLoginValid());
    }

    @Test
    public void boundModuleComesBackWithItsSyncedName() throws Exception {
        registerAndLogIn();
        SOModuleItem item = new SOModuleItem();
        item.DeviceType = 0x33;
        item.LedVersionNum = 5;
        item.ModuleID = "HF-LPB100-ZJ200";
        item.MacAddress = MAC;
        item.TimeZoneID = "UTC";
        item.DeviceName = "Kitchen";
        assertEquals(101, Phone.<Boolean>await(cb -> FluxApi.bindModule(context, item, "token", cb)).getErrorCode());
        cloud.addModule(MAC, "127.0.2.1");
        assertTrue(Phone.<Boolean>await(cb -> FluxApi.bindModule(context, item, "token", cb)).getData());

        List<SOModuleItem> modules = Phone.<List<SOModuleItem>>await(cb -> FluxApi.getBoundModules(context, cb)).getData();
        assertEquals(1, modules.size());
        assertEquals(MAC, modules.get(0).MacAddress);
        assertEquals(0x33, modules.get(0).DeviceType);
        assertEquals("Kitchen", modules.get(0).DeviceName);
        assertTrue(modules.get(0).IsOnline);

        SODeviceNameInfo name = new SODeviceNameInfo();
        name.macAddress = MAC;
        name.deviceName = "Porch";
        new WaitUploadDevNameDao(context).save(name);
        FluxApi.syncDeviceNames(context);
        assertTrue(Phone.runUntil(10000, () -> new WaitUploadDevNameDao(context).getAll().isEmpty()));
        modules = Phone.<List<SOModuleItem>>await(cb -> FluxApi.getBoundModules(context, cb)).getData();
        assertEquals("Porch", modules.get(0).DeviceName);
    }

    @Test
    public void commandReachesTheControllerAndItsReplyComesBack() throws Exception {
        final byte[] query = {(byte) 0x81, (byte) 0x8A, (byte) 0x8B, (byte) 0x96};
        final byte[] state = {(byte) 0x81, 0x33, 0x23, 0x61, 0x21, 0x10, (byte) 0xFF, 0, 0, 0, 5, 0, 0, 0x1F};
        final AtomicReference<byte[]> received = new AtomicReference<>();
        try (ServerSocket controller = new ServerSocket(5577, 1, InetAddress.getByName("127.0.2.2"))) {
            Thread thread = new Thread(() -> {
                try (Socket s = controller.accept()) {
                    byte[] got = new byte[query.length];
                    new DataInputStream(s.getInputStream()).readFully(got);
                    received.set(got);
                    s.getOutputStream().write(state);
                } catch (Exception ignored) {
                }
            });
            thread.start();
            registerAndLogIn();
            SOModuleItem item = new SOModuleItem();
            item.MacAddress = MAC;
            cloud.addModule(MAC, "127.0.2.2");
            assertTrue(Phone.<Boolean>await(cb -> FluxApi.bindModule(context, item, "token", cb)).getData());

            ApiResponse<String> reply = Phone.await(cb -> FluxApi.sendCommand(context, MAC, query, state.length, cb));
            assertEquals(0, reply.getErrorCode());
            assertArrayEquals(query, received.get());
            assertEquals("813323612110FF0000000500001F", reply.getData());
        }
    }
}
