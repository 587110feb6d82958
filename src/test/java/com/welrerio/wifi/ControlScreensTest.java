package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.DeviceStateInForRGBSymphony;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Data.CustomMode;
import com.welrerio.wifi.Data.ModeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import standin.LedControllerStandIn;

/**
 * The control screen jobs, each from the main list: a tap on the controller's row opens its
 * control screen, a control there is used as a user does, and the controller stand-in's next
 * state query returns what was set.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
    private static final String IP = "127.0.4.21";
    private LedControllerStandIn controller;
    private Intent tabIntent;

    @After
    public void tearDown() {
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().reset();
        }
        if (controller != null) {
            controller.stop();
        }
    }

    /** Starts a controller of this type and the app, and waits for the main list to show it. */
    private ActivityMain showMain(int type) throws Exception {
        controller = new LedControllerStandIn(IP, type).start();
        Phone.joinWifi("Home", "127.0.4.100");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(Phone.runUntil(15000, () -> ConnectionManager.getInstance().getDevice(controller.getMac()) != null
                && ConnectionManager.getInstance().getDevice(controller.getMac()).getState() != null
                && main.findViewById(R.id.list_item_main_devices_itemLayout) != null));
        return main;
    }

    /** A tap on the controller's row opens its control screen. */
    private ActivityTabForRGB openRow(ActivityMain main) {
        main.findViewById(R.id.list_item_main_devices_itemLayout).performClick();
        tabIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityTabForRGB.class, tabIntent).setup().get();
    }

    private ActivityTabForRGB open(int type) throws Exception {
        return openRow(showMain(type));
    }

    private static DeviceStateInfoBase state() {
        return DeviceQueryHelper.queryDeviceState(IP, 2500).getValue();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        assertTrue(Phone.runUntil(5000, done));
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the bar at this fraction of its track, as a finger sets it. */
    private static void slide(SeekBar bar, float fraction) {
        touch(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), bar.getHeight() / 2f);
    }

    private static void selectTab(ActivityTabForRGB tab, int index) {
        TabLayout tabs = tab.findViewById(R.id.a_tab_tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View popup() {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window.getContentView();
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void colourWheelDialogAndSlotReachTheController() throws Exception {
        ActivityTabForRGB tab = open(0x33);
        View wheel = tab.findViewById(R.id.f_rgbw_hSVColorWheel1);
        // The top of the wheel: hue 90, saturation at the rim, full brightness.
        touch(wheel, wheel.getWidth() / 2f, 0);
        int picked = Color.HSVToColor(new float[]{90, 0.99f, 1});
        await(() -> state().getColor() == picked);

        tab.findViewById(R.id.f_rgbw_layoutfish_cs1).performLongClick();
        tab.findViewById(R.id.f_rgbw_rGBView1).performClick();
        View dialog = popup();
        slide((SeekBar) dialog.findViewById(R.id.pop_trim_brightness_seekBarR), 0);
        await(() -> state().getColor() == Color.rgb(0, Color.green(picked), Color.blue(picked)));
        dialog.findViewById(R.id.pop_trim_brightness_btnAugmentB).performClick();
        dialog.findViewById(R.id.pop_trim_brightness_btnConfirm).performClick();
        await(() -> state().getColor() == Color.rgb(0, Color.green(picked), Color.blue(picked) + 1));

        tab.findViewById(R.id.f_rgbw_layoutfish_cs1).performClick();
        await(() -> state().getColor() == picked);
    }

    @Test
    public void builtInModeRunsAtTheBarsSpeed() throws Exception {
        ActivityTabForRGB tab = open(0x33);
        selectTab(tab, 2);
        ListView modes = tab.findViewById(R.id.f_dynamic_listViewFunction);
        SeekBar speed = tab.findViewById(R.id.f_dynamic_seekBarSpeed);
        clickRow(modes, 3);
        // Speed 0..100 % maps onto the controller's 31 (slowest) .. 1 (fastest).
        await(() -> state().statusFlag == 0x28 && state().delay == 31);
        slide(speed, 1);
        await(() -> state().statusFlag == 0x28 && state().delay == 1);
    }

    @Test
    public void whiteTemperatureAndBrightnessReachTheController() throws Exception {
        // A CCT bulb: the controller reports warm in R and cold in G.
        ActivityTabForRGB tab = open(0x52);
        View cct = tab.findViewById(R.id.f_cct_temp_colorTemperatureView1);
        // Three quarters across: cold share 0.75 at the full brightness the bulb reports.
        touch(cct, cct.getWidth() * 3 / 4, cct.getHeight() / 2f);
        await(() -> (state().red & 0xFF) == 64 && (state().green & 0xFF) == 191);

        selectTab(tab, 1);
        View warm = tab.findViewById(R.id.f_warm_hSVCoolColor);
        // The top of the brightness wheel is half way.
        touch(warm, warm.getWidth() / 2f, 0);
        await(() -> (state().red & 0xFF) == 127 && state().green == 0);

        selectTab(tab, 2);
        tab.findViewById(R.id.f_cool_imgbtnWarm).performClick();
        await(() -> state().red == 0 && (state().green & 0xFF) == 255);
    }

    @Test
    public void warmWhiteAndColourTemperatureReachTheBulb() throws Exception {
        ActivityTabForRGB tab = open(0x44);
        View wheel = tab.findViewById(R.id.f_rgbw_hSVColorWheel1);
        // The warm-white disc in the bottom-left corner, at the warm level the bulb reports (128).
        touch(wheel, wheel.getWidth() / 2f, 0);
        await(() -> state().getColor() != Color.RED);
        touch(wheel, wheel.getWidth() * 0.09f, wheel.getWidth() * 0.91f);
        await(() -> state().getColor() == Color.BLACK && (state().warmWhite & 0xFF) == 128);

        selectTab(tab, 1);
        slide((SeekBar) tab.findViewById(R.id.f_temp_seekBarLight), 1);
        View temperature = tab.findViewById(R.id.f_temp_colorTemperatureView1);
        // A quarter across the 2800..6500 K range.
        touch(temperature, temperature.getWidth() / 4, temperature.getHeight() / 2f);
        int kelvin = 2800 + (6500 - 2800) * (temperature.getWidth() / 4) / temperature.getWidth();
        await(() -> state().getColor() == ColorUtils.colorTemperatureToColor(kelvin));
    }

    /** Opens the custom list of the dynamic page (the third tab of an RGB controller). */
    private static ListView customList(ActivityTabForRGB tab) {
        selectTab(tab, 2);
        tab.findViewById(R.id.f_dynamic_radioCustomer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tab.findViewById(R.id.f_dynamic_listViewCustom);
    }

    /** A long press on the row, then the action sheet's item at this position. */
    private static void rowMenu(ListView list, int position, int item) {
        list.getChildAt(position).performLongClick();
        clickRow((ListView) popup().findViewById(R.id.uc_pop_action_sheet_lstView), item);
    }

    /** Runs the editor that the tab started for a result, through confirm, and returns it to the tab. */
    private static ActivityCustomMode editMode(ActivityTabForRGB tab, Consumer<ActivityCustomMode> edits) {
        Intent intent = shadowOf(tab).getNextStartedActivityForResult().intent;
        ActivityCustomMode editor = Robolectric.buildActivity(ActivityCustomMode.class, intent).setup().get();
        edits.accept(editor);
        editor.findViewById(R.id.a_custom_mode_btnConfirm).performClick();
        shadowOf(tab).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void customModeIsCreatedRunEditedAndDeleted() throws Exception {
        ActivityTabForRGB tab = open(0x33);
        ListView custom = customList(tab);
        tab.findViewById(R.id.f_dynamic__btnAddCustom).performClick();
        editMode(tab, editor -> {
            // A fifth colour from the picker's wheel (its left edge: red at the rim), speed 30, strobe.
            ((ViewGroup) editor.findViewById(R.id.a_custom_mode_layoutColors1)).getChildAt(4).performClick();
            View picker = popup();
            View wheel = picker.findViewById(R.id.pop_mode_seletor_rgb_hSVColorWheel1);
            touch(wheel, 0, wheel.getHeight() / 2f);
            picker.findViewById(R.id.pop_mode_seletor_rgb_btnConfirm).performClick();
            ((EditText) editor.findViewById(R.id.a_custom_mode_txtName)).setText("Party");
            slide((SeekBar) editor.findViewById(R.id.a_custom_mode_seekBarSpeed), 1);
            editor.findViewById(R.id.a_custom_mode_radioStrobe).performClick();
        });
        assertEquals(1, custom.getCount());
        CustomMode saved = (CustomMode) custom.getItemAtPosition(0);
        assertEquals("Party", saved.getItemName());
        assertEquals(30, saved.getSpeed());
        assertEquals(ModeUtils.MODE_SECOND, saved.getRunModeType());
        assertEquals(Color.HSVToColor(new float[]{0, 0.99f, 1}), saved.findItemByIndex(5).getColorInt());

        // A built-in mode first, so that the tap on the row is what runs the custom one.
        clickRow((ListView) tab.findViewById(R.id.f_dynamic_listViewFunction), 0);
        await(() -> state().statusFlag == 0x25);
        clickRow(custom, 0);
        await(() -> state().statusFlag == 0x60 && state().delay == 30);

        // The mode survives a new start of the screen; edit it there, then delete it.
        tab = Robolectric.buildActivity(ActivityTabForRGB.class, tabIntent).setup().get();
        custom = customList(tab);
        assertEquals("Party", ((CustomMode) custom.getItemAtPosition(0)).getItemName());
        rowMenu(custom, 0, 1);
        editMode(tab, editor -> slide((SeekBar) editor.findViewById(R.id.a_custom_mode_seekBarSpeed), 0));
        assertEquals(0, ((CustomMode) custom.getItemAtPosition(0)).getSpeed());
        await(() -> state().delay == 0);
        rowMenu(custom, 0, 0);
        assertEquals(0, custom.getCount());
        assertTrue(ModeUtils.getAllCustomModes(tab).isEmpty());
    }

    @Test
    public void symphonySettingAndEffectsReachTheStrip() throws Exception {
        ActivityMain main = showMain(0xA1);
        // Long press on the row, the last option (symphony setting): 120 pixels of the fourth IC type.
        main.findViewById(R.id.list_item_main_devices_itemLayout).performLongClick();
        ListView options = popup().findViewById(R.id.uc_pop_action_sheet_lstView);
        clickRow(options, options.getCount() - 1);
        // The app waits out its 5 s reply timeout for the 6-byte answer before it shows the setting.
        assertTrue(Phone.runUntil(8000, () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pop_symphony_settings_wheelICType) != null));
        View settings = popup();
        ((EditText) settings.findViewById(R.id.pop_symphony_settings_txtLightNumber)).setText("120");
        View icTypes = settings.findViewById(R.id.pop_symphony_settings_wheelICType);
        // A tap three rows (of twice the 16 sp text) below the selected first type picks the fourth.
        float row = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, icTypes.getResources().getDisplayMetrics());
        touch(icTypes, icTypes.getWidth() / 2f, icTypes.getHeight() / 2f + 3 * row);
        settings.findViewById(R.id.pop_wiring_type__btnConfirm).performClick();
        byte[] icQuery = {0x63, 0x12, 0x21, 0x36};
        await(() -> DeviceQueryHelper.sendCommandWithResponse(IP, icQuery, 2500).getValue()[3] == 4
                && new DeviceStateInForRGBSymphony(state()).getSymphonyValue() == 120);

        // The third effect (value 102) at the slowest speed, then at the fastest.
        ActivityTabForRGB tab = openRow(main);
        selectTab(tab, 1);
        clickRow((ListView) tab.findViewById(R.id.f_dynamic_listViewFunction), 2);
        await(() -> new DeviceStateInForRGBSymphony(state()).getStatusFlag() == 102 && state().delay == 1);
        slide((SeekBar) tab.findViewById(R.id.f_dynamic_seekBarSpeed), 1);
        await(() -> state().delay == 100);
    }
}
