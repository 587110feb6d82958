package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Model.TimerDetailItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.CloudStandIn;
import standin.GeoNamesStandIn;
import standin.LedControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DigitalLightsTest {
    /**
     * The fake controller that the main list finds and that the screens send commands to,
     * reachable on a loopback address.
     */
    private final LedControllerStandIn device = new LedControllerStandIn("127.0.12.11", 0xD1);
    private CloudStandIn cloud;
    private final GeoNamesStandIn geoNames = new GeoNamesStandIn();
    private Intent tabIntent;
    private ActivityController<ActivityTabForDigitalLights> screen;
    private ActivityTabForDigitalLights tab;

    @Before
    public void setUp() throws Exception {
        device.start();
        cloud = new CloudStandIn(0);
        cloud.start();
        geoNames.start();
        SettingsStore.getInstance().saveString("CloudServerUrl", cloud.getBaseUrl());
        SettingsStore.getInstance().saveString("GeoNamesServer", geoNames.getBaseUrl());
    }

    @After
    public void tearDown() throws Exception {
        // The screen polls its device until it stops.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Phone.stopControllers(device);
        cloud.stop();
        geoNames.stop();
    }

    /** Main list → the digital-lights row → its screen, once the fragment has read the device. */
    void open() throws Exception {
        // Starts the main screen as a phone on the given address with the fake device present;
        // get() waits for that start to finish.
        Activity main = Phone.startMain("127.0.12.100", device).get();
        main.findViewById(R.id.list_item_main_devices_itemLayout).performClick();
        // Kept so that reopen() can rebuild the device screen from the same intent later.
        tabIntent = shadowOf(main).getNextStartedActivity();
        reopen();
    }

    /** Leaves the device's screen, if open, and opens it again, which reads its state and timers. */
    void reopen() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // setup() runs create, start and resume; the wait then holds until the temperature is
        // shown and no loading dialog remains, so no request is still pending when the test acts.
        screen = Robolectric.buildActivity(ActivityTabForDigitalLights.class, tabIntent).setup();
        tab = screen.get();
        Phone.runUntil(10000, () -> text(tab, R.id.a_command_digital_lights_tvTempValue).length() > 0 && loaded());
    }

    /** The loading dialog is gone (a save's cloud request has come back: no task is left waiting on it). */
    static boolean loaded() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    DeviceStateInfoBase state() {
        // Reads the state from the device itself, so the checks show what the device received and
        // not what the screen displays.
        return DeviceQueryHelper.queryDeviceState(device.getIp(), 2500).getValue();
    }

    /** Builds the screen the given one started for a result; returns it with the intent that started it. */
    static <T extends Activity> T started(Activity from, Class<T> type, Intent[] request) {
        // The one-element array is an out-parameter: the caller needs the request intent later to
        // hand the started screen's result back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        request[0] = started.intent;
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    @Test
    public void showsTheDeviceStateAndSendsBrightnessAndVolume() throws Exception {
        open();
        // Values the fake device reports: 23 degrees, 45 humidity and full volume.
        assertEquals("23", text(tab, R.id.a_command_digital_lights_tvTempValue));
        assertEquals("℃", text(tab, R.id.a_command_digital_lights_tvTempFormat));
        assertEquals("45", text(tab, R.id.a_command_digital_lights_tvHumidityValue));
        assertEquals("100%", text(tab, R.id.a_command_digital_lights_tvVolume));

        tab.findViewById(R.id.a_command_digital_lights_btnSetting).performClick();
        SeekBar brightness = (SeekBar) TimersTest.popup(R.id.pop_change_volume_brightness_sekBrightness);
        brightness.setProgress(51);
        // setProgress does not fire the stop-tracking callback, so the test calls it itself; that
        // callback is what sends brightness, which the device stores in its green byte, read with
        // & 0xFF because Java bytes are signed.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertTrue(Phone.runUntil(5000, () -> (state().green & 0xFF) == 51));
        ((SeekBar) TimersTest.popup(R.id.pop_change_volume_brightness_sekVolume)).setProgress(102);
        // Volume is sent only on confirm and ends up in the red byte.
        TimersTest.popup(R.id.pop_change_volume_brightness_btnConfirm).performClick();
        assertTrue(Phone.runUntil(5000, () -> (state().red & 0xFF) == 102));
        // Shown on a 0 to 255 scale: 102 / 255 = 40% and 51 / 255 = 20%.
        assertEquals("40%", text(tab, R.id.a_command_digital_lights_tvVolume));
        assertEquals("20%", text(tab, R.id.a_command_digital_lights_tvBrightness));
        assertEquals(51, state().green & 0xFF);
        // The blue byte still holds 23, the same value the screen shows as temperature, so sending
        // brightness and volume left it unchanged.
        assertEquals(23, (int) state().blue);
    }

    @Test
    public void timerAddedInTheEditorIsReadBackSwitchedOffAndDeleted() throws Exception {
        open();
        tab.findViewById(R.id.a_command_digital_lights_btnAddTimer).performClick();
        Intent[] request = new Intent[1];
        ActivityCMDTimerEditorDigitalLights editor = started(tab, ActivityCMDTimerEditorDigitalLights.class, request);
        // Sets 7:20 and marks the timer as repeating before choosing its action.
        TimersTest.setTime(editor, 7, 20);
        editor.findViewById(R.id.a_timer_editor_checkBoxRepeated).performClick();
        editor.findViewById(R.id.a_timer_editor_layoutAction).performClick();
        TimersTest.choose(1); // On, with the alarm
        editor.findViewById(R.id.a_timer_editor_Confirm).performClick();
        // The editor finishes once it has sent the timer; Robolectric does not pass the result
        // back on its own, so the test hands it to the device screen.
        Phone.runUntil(8000, editor::isFinishing);
        shadowOf(tab).receiveResult(request[0], Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        TimerDetailItem timer = DeviceQueryHelper.queryTimerSummary(device.getIp()).getValue().items.get(0);
        assertEquals(7, timer.hour);
        assertEquals(20, timer.minute);
        // The On-with-alarm choice is stored as value 1 and param1 1.
        assertEquals(1, timer.value);
        assertEquals(1, timer.param1);
        // Reopening reloads the timers from the device, so the list row proves the timer was
        // really stored there.
        reopen();
        ListView rows = (ListView) tab.findViewById(R.id.a_command_digital_lights_ListView);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(7, ((TimerDetailItem) rows.getAdapter().getItem(0)).hour);

        rows.getChildAt(0).findViewById(R.id.list_item_timer_list_SwitchButton).performClick();
        Phone.runUntil(8000, DigitalLightsTest::loaded);
        // The toggle must reach the device and switch the stored timer off.
        assertFalse(DeviceQueryHelper.queryTimerSummary(device.getIp()).getValue().items.get(0).enabled);

        rows.performItemClick(null, 0, 0);
        TimersTest.choose(1); // Delete
        Phone.runUntil(8000, DigitalLightsTest::loaded);
        assertEquals(0, rows.getAdapter().getCount());
        // After deletion the device still lists the slot, but it is no longer upcoming, while the
        // screen's list is empty.
        assertFalse(DeviceQueryHelper.queryTimerSummary(device.getIp()).getValue().items.get(0).isUpcoming());
    }

    @Test
    public void settingsSaveAPlaceFoundByNameAndTheTemperatureUnit() throws Exception {
        DeviceQueryHelper.sendCommand(device.getIp(), CommandBuilder.buildLocationCommand(45.74846, 4.84671));
        open();
        shadowOf(tab).clickMenuItem(R.id.menu_digital_lights_Setting);
        Intent[] settingsRequest = new Intent[1];
        ActivitySettingDigitalLights settings = started(tab, ActivitySettingDigitalLights.class, settingsRequest);
        TextView current = settings.findViewById(R.id.a_setting_digital_lights_tvCurrentLocation);
        Phone.runUntil(10000, () -> current.getText().toString().equals("Lyon(Rhone-Alpes)"));
        assertEquals("Lyon(Rhone-Alpes)", current.getText().toString());

        settings.findViewById(R.id.a_setting_digital_lights_radioButtonFahrenheit).performClick();
        // Picking Fahrenheit is sent at once, without the Save button.
        assertTrue(Phone.runUntil(5000, () -> state().fahrenheit == 1));

        settings.findViewById(R.id.a_setting_digital_lights_tvLoadLocation).performClick();
        Intent[] findRequest = new Intent[1];
        ActivityFindLocation find = started(settings, ActivityFindLocation.class, findRequest);
        ListView cities = find.findViewById(R.id.a_find_location_listView);
        type(find, "   "); // blank: no search
        assertEquals(0, cities.getAdapter().getCount());
        // A blank search sends no request, so the no-results label must stay hidden too.
        assertEquals(View.GONE, find.findViewById(R.id.a_find_location_tvFruitless).getVisibility());
        type(find, "ber");
        assertEquals(2, cities.getAdapter().getCount());
        shadowOf(cities).performItemClick(1);
        shadowOf(settings).receiveResult(findRequest[0], shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        assertEquals("Bern(Bern)", current.getText().toString());
        settings.findViewById(R.id.a_setting_digital_lights_btnSave).performClick();
        // Polls a raw query that expects a 26-byte reply and reads 24 characters from offset 1,
        // which must start with Bern's coordinates as text.
        assertTrue(Phone.runUntil(5000, () -> new String(DeviceQueryHelper.sendCommandExpectLength(device.getIp(),
                new byte[]{(byte) 0x82, (byte) 0xFF, (byte) 0x81}, 26).getValue(), 1, 24).startsWith("46.94809    7.44744")));

        // Returns from settings with no data; the device screen then reads the unit again and
        // shows 23 °C as 23 × 9 / 5 + 32 = 73.4, displayed as 73.
        shadowOf(tab).receiveResult(settingsRequest[0], shadowOf(settings).getResultCode(), null);
        assertTrue(Phone.runUntil(6000, () -> text(tab, R.id.a_command_digital_lights_tvTempFormat).equals("℉")));
        assertEquals("73", text(tab, R.id.a_command_digital_lights_tvTempValue));
    }

    /** Types into the search field, lets the 800 ms pause pass and waits for the search's answer. */
    static void type(ActivityFindLocation find, String text) throws Exception {
        ((TextView) find.findViewById(R.id.a_find_location_etSearch)).setText(text);
        // 900 ms goes just past the search field's 800 ms pause, so the search fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        ListView cities = find.findViewById(R.id.a_find_location_listView);
        // The wait's result is ignored, so a search that yields no rows, such as a blank one, does
        // not fail here.
        Phone.runUntil(3000, () -> cities.getAdapter().getCount() > 0);
    }
}
