package com.welrerio.wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.all.util.PasswordHasher;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SOModuleItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.CloudStandIn;
import standin.LedControllerStandIn;

/**
 * The phone, for tests: its Wi-Fi connection (through Robolectric's shadows), the app started
 * from the launcher, and waits that keep the main looper running while the app's background
 * threads work.
 */
public final class Phone {
    public static final String USER = "me@example.com";

    private Phone() {
    }

    /** Joins the Wi-Fi network ssid with the given IPv4 address (a loopback address here). */
    public static void joinWifi(String ssid, String ip) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo.getSSID adds the quotes Android gives a readable name.
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Runs the main looper until done says true or timeoutMs has passed; returns done's last answer. */
    public static boolean runUntil(long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** A finger's tap on the view at (x, y) in its own coordinates. */
    public static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * On Wi-Fi "Home" at ip, starts the launcher screen as the launcher does and waits until its
     * list shows a device row and knows each of these controllers with its state.
     */
    public static ActivityController<ActivityMain> startMain(String ip, LedControllerStandIn... controllers) throws Exception {
        joinWifi("Home", ip);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(runUntil(20000, () -> {
            for (LedControllerStandIn controller : controllers) {
                LedDeviceInfo device = ConnectionManager.getInstance().getDevice(controller.getMac());
                if (device == null || device.getState() == null) {
                    return false;
                }
            }
            return main.get().findViewById(R.id.list_item_main_devices_itemLayout) != null;
        }));
        return main;
    }

    /**
     * The account USER exists on the cloud and the app is logged in to it, its user and password
     * saved; each controller given is bound to the account as a 0x33 named "Lamp <ip>".
     */
    public static void logIn(CloudStandIn cloud, LedControllerStandIn... bound) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pwd = PasswordHasher.hash("secret1");
        assertTrue(Phone.<Boolean>await(cb -> FluxApi.registerUser(context, USER, pwd, cb)).getData());
        assertTrue(Phone.<Boolean>await(cb -> FluxApi.login(context, USER, pwd, cb)).getData());
        SettingsStore.getInstance().saveString("AccountUserID", USER);
        SettingsStore.getInstance().saveString("AccountUserPwd", pwd);
        for (LedControllerStandIn controller : bound) {
            cloud.addModule(controller.getMac(), controller.getIp());
            SOModuleItem module = new SOModuleItem();
            module.MacAddress = controller.getMac();
            module.DeviceName = "Lamp " + controller.getIp();
            module.ModuleID = LedControllerStandIn.MODEL;
            module.DeviceType = 0x33;
            module.LedVersionNum = 5;
            module.TimeZoneID = "UTC";
            assertTrue(Phone.<Boolean>await(cb -> FluxApi.bindModule(context, module, "token", cb)).getData());
        }
    }

    /** Makes the cloud call and runs the main looper, where its answer comes, until the answer is in. */
    public static <T> ApiResponse<T> await(Consumer<FluxApi.ResultCallback<T>> call) throws Exception {
        AtomicReference<ApiResponse<T>> result = new AtomicReference<>();
        call.accept(result::set);
        assertTrue("no reply", runUntil(10000, () -> result.get() != null));
        return result.get();
    }

    /**
     * Ends a test: the app's connection manager, which outlives the test, lets go of its
     * controllers; the app's background tasks end (the main looper runs, where the cloud answers
     * they wait for arrive: a task left waiting would hold up the tasks of every later test); and
     * these stand-ins stop.
     */
    public static void stopControllers(LedControllerStandIn... controllers) throws Exception {
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().reset();
        }
        AtomicBoolean tasksEnded = new AtomicBoolean();
        AsyncTask.execute(() -> tasksEnded.set(true));
        assertTrue("the app's background tasks did not end", runUntil(20000, tasksEnded::get));
        for (LedControllerStandIn controller : controllers) {
            if (controller != null) {
                controller.stop();
            }
        }
    }
}
