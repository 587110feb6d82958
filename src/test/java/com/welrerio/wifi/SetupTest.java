/*
 * Walks the controller-setup screens end to end under Robolectric: adding a controller from its
 * hotspot to the router, a wrong router password ending on the check screen's failure text, and
 * renaming and factory-resetting the module's own hotspot. Before each test, setUp starts a
 * CloudStandIn, stores its URL and the module's unicast and broadcast addresses in SettingsStore,
 * grants coarse location, turns GPS on, and fakes a Wi-Fi scan listing the open hotspot and the
 * WPA2 network "Home". Robolectric only records the activities the app starts, so each test takes
 * the next started intent with waitForScreen and builds that screen from it. tearDown goes through
 * Phone.stopControllers before stopping the cloud.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import standin.CloudStandIn;
import standin.LedControllerStandIn;
import welrerio.wifi.library.discovery.WifiModuleCommands;

/** Adding a controller through its hotspot and its hotspot settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupTest.RealSleep.class)
public class SetupTest {
    /** SystemClock.sleep takes its time, as on a phone (WifiConnectUtils times its 25 s wait with it). */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        /**
         * Overrides the paused clock's sleep, so a SystemClock.sleep call blocks its thread in
         * real time while the module's server threads run.
         */
        @Implementation
        protected static void sleep(long ms) {
            try {
                // An interrupt ends the sleep early and is swallowed, so the caller gets no
                // exception.
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The loopback address the module moves to once it joins "Home"; the first test checks
     * module.getIp() against it and later queries the module there.
     */
    private static final String ROUTER_IP = "127.0.9.50";
    /**
     * Matches the "ModuleAddress" saved in setUp. JUnit builds a new test instance for each test
     * method, so every test gets a fresh module.
     */
    private final LedControllerStandIn module = new LedControllerStandIn("127.0.9.3", 0x33);
    /**
     * The module's hotspot SSID: "FluxNet" plus the MAC from index 6 on. It is the scan entry the
     * app offers, and the name a factory reset must bring back.
     */
    private final String hotspot = "FluxNet" + module.getMac().substring(6);
    private CloudStandIn cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Built with 0, so the port is never fixed in the test; getBaseUrl gives the address
        // actually used.
        cloud = new CloudStandIn(0);
        cloud.start();
        SettingsStore.getInstance().saveString("CloudServerUrl", cloud.getBaseUrl());
        SettingsStore.getInstance().saveString("ModuleAddress", "127.0.9.3");
        SettingsStore.getInstance().saveString("ModuleBroadcastAddress", "127.0.9.255");
        // Permission and GPS are both on by default, so only the second test, which turns GPS off,
        // meets the location prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Order matters: clickRow(..., 1) in the tests picks "Home", the second entry. The
        // hotspot's bare "[ESS]" marks it open, which is why joinWhenAsked is given no key for it.
        ScanResult[] scan = {new ScanResult(), new ScanResult()};
        scan[0].SSID = hotspot;
        scan[0].capabilities = "[ESS]";
        scan[1].SSID = "Home";
        scan[1].capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(scan));
        // The module starts in hotspot mode knowing the router's SSID, key and the IP it gets
        // there. The tests show that the right key moves it to ROUTER_IP and a wrong one leaves
        // getIp() null.
        module.hotspot("Home", "secret123", ROUTER_IP).start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs while the cloud is still up, so app tasks waiting on cloud replies can finish
        // before the server stops.
        Phone.stopControllers(module);
        cloud.stop();
    }

    /** Plays the access point ssid: once the app asks to join it (with key, when given), the phone is on it at ip. */
    private void joinWhenAsked(String ssid, String key, String ip) throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Polls until the app has added a network configuration for this SSID, so the phone only
        // "joins" after the app asked.
        assertTrue(Phone.runUntil(10000, () -> {
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                // Android keeps readable SSIDs and ASCII keys in double quotes, so "Home" with
                // "secret123" matches SSID "\"Home\"" and preSharedKey "\"secret123\"". A null key
                // accepts any configuration with that SSID.
                if (c.SSID.equals("\"" + ssid + "\"") && (key == null || c.preSharedKey.equals("\"" + key + "\""))) {
                    return true;
                }
            }
            return false;
        }));
        Phone.joinWifi(ssid, ip);
        // The shadow setters in joinWifi send no broadcast, so this one lets the app's
        // connectivity receivers see the change.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The phone loses its Wi-Fi, as when the hotspot it is on goes away. */
    private void dropWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
        // A null active network is how ConnectivityManager reports no connection. No broadcast is
        // sent, so the app sees the loss only when it next reads the state.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private static void clickRow(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        // Builds the row with getView and no convertView, so the click has a real row view even if
        // the list never laid out its children. Position and id are both the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Types text into the latest dialog's field and confirms it. */
    private static void enter(String text) {
        // Only works when the latest dialog's custom view is the EditText itself; any other view
        // makes the cast fail.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the app starts the screen, and gives the intent it was started with. */
    private static Intent waitForScreen(Class<?> screen, long ms) throws Exception {
        Intent[] found = new Intent[1];
        assertTrue(Phone.runUntil(ms, () -> {
            // Drains the application's started-activity queue until a match is found or the queue
            // is empty. Intents for other screens are consumed and dropped.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        }));
        // With ms 0, Phone.runUntil idles the looper once and checks once, which is enough when a
        // click has already queued the start.
        return found[0];
    }

    @Test
    public void addsTheControllerFromItsHotspotToTheRouter() throws Exception {
        Phone.joinWifi("Home", "127.0.9.100");
        // Logs in with no controllers bound, so the cloud has the account but not this module yet.
        Phone.logIn(cloud);
        ActivityController<ActivityMain> mainScreen = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(mainScreen.get()).clickMenuItem(R.id.menu_main_addDevice);
        // Mirrors the main screen going to the background when the add screen opens; it is brought
        // back later through newIntent.
        mainScreen.pause().stop();

        ActivitySetupAdd add = Robolectric.buildActivity(ActivitySetupAdd.class, waitForScreen(ActivitySetupAdd.class, 0)).setup().get();
        // Row 0 is the hotspot; joinWhenAsked then requires the app to configure it without a key,
        // then puts the phone on it at .101.
        clickRow(add, R.id.a_setup_add_listView, 0);
        joinWhenAsked(hotspot, null, "127.0.9.101");
        Intent toRouter = waitForScreen(ActivitySetupConnectRouter.class, 10000);

        ActivitySetupConnectRouter connect = Robolectric.buildActivity(ActivitySetupConnectRouter.class, toRouter).setup().get();
        clickRow(connect, R.id.a_setup_connect_listView, 1);
        enter("secret123");
        Intent toCheck = waitForScreen(ActivitySetupRouterCheck.class, 10000);
        // After the key is entered, the module has left its hotspot for the router address.
        assertEquals(ROUTER_IP, module.getIp());
        // The module, now on the router, reaches the cloud; the phone loses the hotspot.
        cloud.addModule(module.getMac(), ROUTER_IP);
        dropWifi();

        Robolectric.buildActivity(ActivitySetupRouterCheck.class, toCheck).setup();
        // Passes only if the check screen configured "Home" with the key entered earlier.
        joinWhenAsked("Home", "secret123", "127.0.9.100");
        Intent ok = waitForScreen(ActivitySetupRouterOK.class, 15000);
        // The device handed to the naming screen must be this module, found by its MAC.
        assertEquals(module.getMac(), ((LedDeviceInfo) ok.getSerializableExtra("LedDeviceInfo")).getUniqueId());
        ActivitySetupRouterOK named = Robolectric.buildActivity(ActivitySetupRouterOK.class, ok).setup().get();
        ((EditText) named.findViewById(R.id.a_setup_ok_etName)).setText("Porch");
        named.findViewById(R.id.a_setup_ok_btnFinish).performClick();
        // Finishing stores the name in the app's local device data.
        assertEquals("Porch", DataManager.findDeviceData(module.getMac(), context).getDeviceName());
        // Back on the main screen, the new controller is listed without a pull to refresh.
        mainScreen.newIntent(waitForScreen(ActivityMain.class, 0)).restart().resume();
        assertTrue(Phone.runUntil(15000, () -> {
            TextView row = mainScreen.get().findViewById(R.id.list_item_main_devices_tvName);
            return row != null && row.getText().toString().equals("Porch");
        }));

        // Asks the module itself, at its router address, which network and key it was given.
        WifiModuleCommands.WifiInfo2 reported = WifiModuleCommands.getStaWifiInfo(ROUTER_IP).getValue();
        assertEquals("Home", reported.ssid);
        assertEquals("secret123", reported.staPassword);
    }

    @Test
    public void aWrongRouterPasswordEndsInTheCheckScreensFailure() throws Exception {
        // Starts on the hotspot and builds the connect screen's intent by hand with the
        // LedDeviceInfo, FromSSID and MAC_ID extras, skipping the add screen.
        Phone.joinWifi(hotspot, "127.0.9.101");
        LedDeviceInfo device = new LedDeviceInfo();
        device.setIpAddress(module.getIp());
        device.setUniqueId(module.getMac());
        device.initialize(0x33, 5, LedControllerStandIn.MODEL);
        Intent found = new Intent(context, ActivitySetupConnectRouter.class).putExtra("LedDeviceInfo", device)
                .putExtra("FromSSID", hotspot).putExtra("MAC_ID", module.getMac());
        // Location is off: the user turns it on in the settings the app opens, and comes back.
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Turned off before setup, so the screen meets the location prompt as soon as it starts.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivitySetupConnectRouter connect = Robolectric.buildActivity(ActivitySetupConnectRouter.class, found).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings intent is only queued once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(connect).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The test returns RESULT_CANCELED, so the screen can only go on here because the provider
        // is now on, not because of the result code.
        shadowOf(connect).receiveResult(settings, Activity.RESULT_CANCELED, null);
        clickRow(connect, R.id.a_setup_connect_listView, 1);
        enter("wrong-key");
        Intent toCheck = waitForScreen(ActivitySetupRouterCheck.class, 10000);
        // The module stored the wrong key in its station setting, did not join the router, and has
        // no IP.
        assertEquals("WPA2PSK,AES,wrong-key", module.getSetting("WSKEY"));
        assertNull(module.getIp());
        // The hotspot is gone and the phone gets back onto its router by itself.
        Phone.joinWifi("Home", "127.0.9.100");

        ActivitySetupRouterCheck check = Robolectric.buildActivity(ActivitySetupRouterCheck.class, toCheck).setup().get();
        // Waits 30 s, longer than the 25 s wait that RealSleep lets run in real time, for the
        // try-again button.
        assertTrue(Phone.runUntil(30000, () -> check.findViewById(R.id.a_setup_router_check_btnTryAgain).getVisibility() == View.VISIBLE));
        // Fills the string resource's {ToSSID} and {PWD} placeholders with "Home" and "wrong-key"
        // to build the failure text the screen should show.
        String expected = context.getString(R.string.setup_router_check_text4).replace("{ToSSID}", "Home").replace("{PWD}", "wrong-key");
        assertEquals(expected, ((TextView) check.findViewById(R.id.a_setup_router_check_tvContent2)).getText().toString());
    }

    @Test
    public void hotspotSettingsShowTheModulesNameAndChangeIt() throws Exception {
        Phone.joinWifi(hotspot, "127.0.9.101");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The device settings entry needs ConnectionManager to know the module, so the test waits
        // for discovery to find it.
        assertTrue(Phone.runUntil(15000, () -> ConnectionManager.getInstance().getDevice(module.getMac()) != null));
        ((NavigationView) main.findViewById(R.id.a_main_nav_view)).getMenu().performIdentifierAction(R.id.menu_nav_main_device, 0);

        ActivitySettingAp settings = Robolectric.buildActivity(ActivitySettingAp.class, waitForScreen(ActivitySettingAp.class, 0)).setup().get();
        TextView ssid = settings.findViewById(R.id.a_setting_ap_tvSSID);
        // The label is filled from the module's own settings, read in the background, hence the
        // wait.
        assertTrue(Phone.runUntil(10000, () -> ssid.getText().toString().equals("SSID: " + hotspot)));

        settings.findViewById(R.id.a_setting_ap_btnAPChange).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.pop_apwifi_info_txtSSID)).setText("Garden");
        // Ticks the password option, so the password field below is used.
        popup.findViewById(R.id.pop_apwifi_info_chkRequestPWD).performClick();
        ((EditText) popup.findViewById(R.id.pop_apwifi_info_txtPassword)).setText("garden123");
        popup.findViewById(R.id.pop_apwifi_info_btnConfirm).performClick();
        // Only "Garden" was typed; the label shows "FluxNetGarden", so the screen adds the
        // "FluxNet" prefix before sending.
        assertTrue(Phone.runUntil(10000, () -> ssid.getText().toString().equals("SSID: FluxNetGarden")));
        // The module keeps the new hotspot as "11BGN,<ssid>,Auto" and its key as
        // "WPA2PSK,AES,<key>".
        assertEquals("11BGN,FluxNetGarden,Auto", module.getSetting("WAP"));
        assertEquals("WPA2PSK,AES,garden123", module.getSetting("WAKEY"));

        // Factory reset brings the module's own hotspot name back.
        settings.findViewById(R.id.a_setting_ap_btnLoadDefault).performClick();
        // Confirms the reset prompt; only then is the reset sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the reset the module's hotspot name is back to the MAC-based name.
        assertTrue(Phone.runUntil(10000, () -> module.getSetting("WAP").equals("11BGN," + hotspot + ",Auto")));
    }
}
