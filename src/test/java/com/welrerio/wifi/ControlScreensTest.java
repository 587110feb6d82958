package com.welrerio.wifi;

import static com.welrerio.wifi.Phone.touch;
import static org.junit.Assert.assertArrayEquals;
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
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInForRGBSymphony;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.COMM.payload.TimerFramePayloadList;
import com.welrerio.wifi.Data.CustomMode;
import com.welrerio.wifi.Data.CustomSymphonyMode;
import com.welrerio.wifi.Data.CustomSymphonyModeItem;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.view.Color16View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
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
    public void tearDown() throws Exception {
        Phone.stopControllers(controller);
    }

    /** Starts a controller of this type and the app, and waits for the main list to show it. */
    private ActivityMain showMain(int type) throws Exception {
        controller = new LedControllerStandIn(IP, type).start();
        return Phone.startMain("127.0.4.100", controller).get();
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
        // The CCT page, opened again, shows the all-cold light the app last set.
        selectTab(tab, 0);
        assertEquals("6500k", ((TextView) tab.findViewById(R.id.f_cct_temp_tvTemperatureValue)).getText().toString());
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
        // A second mode with its four colours cleared: once the first is deleted, its row shows none.
        tab.findViewById(R.id.f_dynamic__btnAddCustom).performClick();
        editMode(tab, editor -> {
            for (int i = 0; i < 4; i++) {
                ((ViewGroup) editor.findViewById(R.id.a_custom_mode_layoutColors1)).getChildAt(i).performLongClick();
            }
        });
        rowMenu(custom, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, custom.getCount());
        assertEquals(1, ModeUtils.getAllCustomModes(tab).size());
        assertArrayEquals(new int[16], ((Color16View) custom.getChildAt(0).findViewById(R.id.list_item_custom_mode_colorView1)).getColors());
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
        EditText count = settings.findViewById(R.id.pop_symphony_settings_txtLightNumber);
        // A cleared count is refused, and the setting stays open.
        count.setText("");
        settings.findViewById(R.id.pop_wiring_type__btnConfirm).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        count.setText("120");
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

    /** Adds a step through the step popup: the effect at this place in the picker, then confirm. */
    private static View addStep(ActivityCustomSymphonyEdit editor, int effect) {
        editor.findViewById(R.id.a_custom_symphony_mode_btnAddNewItem).performClick();
        View step = popup();
        step.findViewById(R.id.pop_symphony_item_edit_layoutBtnEffect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView effects = ShadowDialog.getLatestDialog().findViewById(R.id.d_single_item_picker_ListView);
        effects.getChildAt(effect).findViewById(R.id.list_item_single_item_picker_radioButton).performClick();
        return step;
    }

    private static View row(RecyclerView steps, int position, int id) {
        return steps.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void customSymphonyProgramIsBuiltSavedAndRun() throws Exception {
        ActivityTabForRGB tab = open(0xA1);
        selectTab(tab, 1);
        tab.findViewById(R.id.f_dynamic_radioCustomer).performClick();
        tab.findViewById(R.id.f_dynamic__btnAddCustom).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivityForResult().intent;
        ActivityCustomSymphonyEdit editor = Robolectric.buildActivity(ActivityCustomSymphonyEdit.class, intent).setup().get();

        // Step 1: the second effect, its colour from the wheel (top: hue 90), fastest, previewed.
        View step = addStep(editor, 1);
        step.findViewById(R.id.pop_symphony_item_edit_layoutForegroundAction).performClick();
        View picker = popup();
        View wheel = picker.findViewById(R.id.pop_mode_seletor_rgb_hSVColorWheel1);
        touch(wheel, wheel.getWidth() / 2f, 0);
        picker.findViewById(R.id.pop_mode_seletor_rgb_btnConfirm).performClick();
        slide((SeekBar) step.findViewById(R.id.pop_symphony_item_edit_seekBarSpeed), 1);
        step.findViewById(R.id.pop_symphony_item_edit_btnPreview).performClick();
        await(() -> new DeviceStateInForRGBSymphony(state()).getStatusFlag() == 0x60);
        step.findViewById(R.id.pop_symphony_item_edit_btnConfirm).performClick();
        // Steps 2 and 3: the fifth and the first effect.
        addStep(editor, 4).findViewById(R.id.pop_symphony_item_edit_btnConfirm).performClick();
        addStep(editor, 0).findViewById(R.id.pop_symphony_item_edit_btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The name typed now outlasts the drag and delete below. Drag step 1 by its handle below
        // step 2, then delete the new first step.
        ((EditText) editor.findViewById(R.id.a_custom_symphony_mode_txtName)).setText("Wave");
        RecyclerView steps = editor.findViewById(R.id.a_custom_symphony_mode_recyclerView);
        View handle = row(steps, 0, R.id.list_item_custom_symphony_mode_relativeReorder);
        int[] at = new int[2];
        int[] list = new int[2];
        handle.getLocationInWindow(at);
        steps.getLocationInWindow(list);
        float x = at[0] - list[0] + handle.getWidth() / 2f;
        float y = at[1] - list[1] + handle.getHeight() / 2f;
        float down = 1.6f * row(steps, 0, R.id.container).getHeight();
        long t = SystemClock.uptimeMillis();
        steps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The list takes the gesture over at the first move; the next one moves the step.
        steps.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + down / 2, 0));
        steps.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + down, 0));
        steps.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + down, 0));
        shadowOf(Looper.getMainLooper()).idle();
        row(steps, 0, R.id.list_item_custom_symphony_mode_btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last step (the first effect) edited to the slowest speed.
        row(steps, 1, R.id.list_item_custom_symphony_mode_btnEdit).performClick();
        step = popup();
        slide((SeekBar) step.findViewById(R.id.pop_symphony_item_edit_seekBarSpeed), 0);
        step.findViewById(R.id.pop_symphony_item_edit_btnConfirm).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_symphoy_edit_Save);
        shadowOf(tab).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // A built-in effect, then the program from the custom list.
        clickRow((ListView) tab.findViewById(R.id.f_dynamic_listViewFunction), 0);
        await(() -> new DeviceStateInForRGBSymphony(state()).getStatusFlag() == 100);
        shadowOf(Looper.getMainLooper()).idle();
        clickRow((ListView) tab.findViewById(R.id.f_dynamic_listViewCustom), 0);
        await(() -> new DeviceStateInForRGBSymphony(state()).getStatusFlag() == 0x60);

        // A new start of the screen lists the program with its steps in the dragged order.
        tab = Robolectric.buildActivity(ActivityTabForRGB.class, tabIntent).setup().get();
        selectTab(tab, 1);
        CustomSymphonyMode saved = (CustomSymphonyMode) ((ListView) tab.findViewById(R.id.f_dynamic_listViewCustom)).getItemAtPosition(0);
        assertEquals("Wave", saved.getItemName());
        assertEquals(2, saved.getItems().size());
        CustomSymphonyModeItem first = (CustomSymphonyModeItem) saved.getItems().get(0);
        CustomSymphonyModeItem second = (CustomSymphonyModeItem) saved.getItems().get(1);
        assertEquals(2, first.getRunModeType());
        assertEquals(100, first.getSpeed());
        assertEquals(Color.HSVToColor(new float[]{90, 0.99f, 1}), first.getColor());
        assertEquals(1, second.getRunModeType());
        assertEquals(1, second.getSpeed());
    }

    @Test
    public void symphonyFrameHoldsThirtyTwoStepSlots() {
        CustomSymphonyModeItem step = new CustomSymphonyModeItem();
        step.setRunModeType(5);
        step.setSpeed(80);
        step.setColor(Color.rgb(1, 2, 3));
        step.setColorBackground(Color.rgb(4, 5, 6));
        ArrayList<CustomSymphonyModeItem> steps = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            steps.add(step);
        }
        CustomSymphonyMode program = new CustomSymphonyMode();
        program.setItems(new ArrayList<>(steps.subList(0, 2)));
        ArrayList<LedDeviceInfo> strip = new ArrayList<>();
        strip.add(new LedDeviceInfo());
        byte[] frame = new TimerFramePayloadList(strip, program).getEntries().get(0).payload;

        // 0x51, 32 slots of 9 bytes (used: 0xF0, effect, speed, colour, background; free: 0x0F and
        // zeros), 0x0F, checksum.
        assertEquals(291, frame.length);
        assertEquals(0x51, frame[0]);
        byte[] used = {(byte) 0xF0, 5, 80, 1, 2, 3, 4, 5, 6};
        assertArrayEquals(used, Arrays.copyOfRange(frame, 10, 19));
        assertArrayEquals(new byte[]{0x0F, 0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(frame, 280, 289));
        assertEquals(0x0F, frame[289]);
        assertEquals(CommandBuilder.checksum(frame, 290), frame[290]);
        // Steps past the 32nd are left out.
        program.setItems(steps);
        frame = new TimerFramePayloadList(strip, program).getEntries().get(0).payload;
        assertEquals(291, frame.length);
        assertArrayEquals(used, Arrays.copyOfRange(frame, 280, 289));
    }
}
