/*
 * Drives the timer list and its editors against a LedControllerStandIn controller at 127.0.6.11.
 * openTimerList starts a CloudStandIn and points the app at it, then follows the main screen's
 * device row to the tab screen, taps its Timer menu entry, and keeps the list's intent in
 * listIntent. From that intent readList rebuilds the list, which reads the timers from the
 * controller again. Editors are built from the list's startActivityForResult intents, and save
 * passes their result back with receiveResult. stored() reads the timers straight from the
 * controller, so assertions check what was written, not what the screen shows.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.all.view.SwitchButton;
import com.flux.wifi.R;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Model.TimerDetailItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import standin.CloudStandIn;
import standin.LedControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    /**
     * Set either by openTimerList or directly by a test; Phone.stopControllers skips it when null.
     */
    private LedControllerStandIn device;
    private CloudStandIn cloud;
    private Intent listIntent;

    @After
    public void tearDown() throws Exception {
        Phone.stopControllers(device);
        // Null when a test fails before openTimerList starts the cloud.
        if (cloud != null) {
            cloud.stop();
        }
    }

    static View popup(int id) {
        // Looks only in the most recent popup window; views of earlier popups are unreachable
        // through it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Picks row position of the action sheet that is showing. */
    static void choose(int position) {
        ListView sheet = (ListView) popup(R.id.uc_pop_action_sheet_lstView);
        // Passes no row view, so the sheet's item listener must work from the position alone.
        sheet.performItemClick(null, position, position);
    }

    /** Main list → the device's row → its tab screen → the timer menu entry: the timer list. */
    ActivityCMDTimerList openTimerList(int type) throws Exception {
        return openTimerList(new LedControllerStandIn("127.0.6.11", type).start());
    }

    ActivityCMDTimerList openTimerList(LedControllerStandIn device) throws Exception {
        this.device = device;
        cloud = new CloudStandIn(0);
        cloud.start();
        SettingsStore.getInstance().saveString("CloudServerUrl", cloud.getBaseUrl());
        // Returns once the controller is known with a state and a device row is shown, so the row
        // click below has a target.
        Activity main = Phone.startMain("127.0.6.100", device).get();
        main.findViewById(R.id.list_item_main_devices_itemLayout).performClick();
        Activity tab = Robolectric.buildActivity(ActivityTabForRGB.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(tab).clickMenuItem(R.id.menu_command_base_Timer);
        // The Timer entry started the list; its intent is kept so readList can rebuild the list
        // later.
        listIntent = shadowOf(tab).getNextStartedActivity();
        return readList();
    }

    /** Opens the timer list again, which reads the timers from the controller. */
    ActivityCMDTimerList readList() throws Exception {
        ActivityCMDTimerList list = Robolectric.buildActivity(ActivityCMDTimerList.class, listIntent).setup().get();
        // The result is ignored: if the dialog is still up after 8 s, the test goes on and the
        // later assertions fail instead.
        Phone.runUntil(8000, () -> !ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
        return list;
    }

    static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.a_timer_list_ListView);
    }

    /** The editor the list started, built from its intent. */
    static <T extends Activity> T editor(Activity list, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Consumes the list's next started-for-result intent and fails if it targets another
        // editor.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Saves with the editor's save button and hands its result back to the list. */
    static void save(Activity list, Activity editor, int button) throws Exception {
        editor.findViewById(button).performClick();
        // The wait result is ignored; the RESULT_OK check below fails if the editor never
        // finished.
        Phone.runUntil(8000, editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Stands in for onActivityResult: the list gets the editor's result intent as if the
        // editor had returned normally.
        shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivity(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    static void setTime(Activity editor, int hour, int minute) {
        editor.findViewById(R.id.a_timer_editor_tvTime).performClick();
        // The time picker opens as a popup window, so its views are found through popup().
        TimePicker picker = (TimePicker) popup(R.id.pop_picker_time_TimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        popup(R.id.pop_picker_time_btnConfirm).performClick();
    }

    ArrayList<TimerDetailItem> stored() {
        // Queries the controller at its current IP; it does not depend on what the list screen
        // holds.
        return DeviceQueryHelper.queryTimerSettings(device.getIp()).getValue().items;
    }

    /** Adds a timer at hour:minute; days null leaves Repeat off, else Repeat on and these days tapped. */
    static void addTimer(ActivityCMDTimerList list, int hour, int minute, int... days) throws Exception {
        list.findViewById(R.id.a_timer_list_btnAdd).performClick();
        ActivityCMDTimerEditor editor = editor(list, ActivityCMDTimerEditor.class);
        setTime(editor, hour, minute);
        // Passing null as the varargs gives a null array; calling with no days gives an empty
        // array and takes the Repeat branch with no day tapped.
        if (days == null) {
            editor.findViewById(R.id.a_timer_editor_layoutAction).performClick();
            choose(1); // On
        } else {
            editor.findViewById(R.id.a_timer_editor_checkBoxRepeated).performClick();
            for (int day : days) {
                // Each tap toggles one day. The first test expects tapping Sunday and Saturday to
                // leave Monday to Friday, so the days start all set.
                editor.findViewById(day).performClick();
            }
        }
        save(list, editor, R.id.a_timer_editor_Confirm);
    }

    static void assertOneTime(TimerDetailItem timer, int hour, int minute) {
        Calendar next = Calendar.getInstance();
        // Works out the expected date: today if the timer time is still ahead, otherwise tomorrow.
        // At 14:05 a 16:30 timer gives 845 < 990, so today; a 14:05 timer gives equal minutes, so
        // tomorrow.
        if (next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE) >= hour * 60 + minute) {
            next.add(Calendar.DATE, 1);
        }
        assertEquals(0, timer.weekMask);
        assertEquals(next.get(Calendar.DATE), timer.day);
        // Calendar months start at 0, the timer's month at 1.
        assertEquals(next.get(Calendar.MONTH) + 1, timer.month);
        assertEquals(hour, timer.hour);
        assertEquals(minute, timer.minute);
        assertTrue(timer.enabled);
    }

    @Test
    public void oneTimeWeeklyAndNoWeekdayTimersAreSavedAndReadBack() throws Exception {
        ActivityCMDTimerList list = openTimerList(0x33);
        assertEquals(0, rows(list).getAdapter().getCount());

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Wraps at midnight: at 23:xx, (23 + 2) % 24 = 1, and assertOneTime then expects 01:30
        // tomorrow.
        addTimer(list, (hour + 2) % 24, 30, null);
        addTimer(list, 22, 15, R.id.v_week_pick_tvSunday, R.id.v_week_pick_tvSaturday);
        // Repeat on but every day tapped off: the code makes it a one-time timer.
        addTimer(list, (hour + 3) % 24, 45, R.id.v_week_pick_tvSunday, R.id.v_week_pick_tvMonday, R.id.v_week_pick_tvTuesday,
                R.id.v_week_pick_tvWednesday, R.id.v_week_pick_tvThursday, R.id.v_week_pick_tvFriday, R.id.v_week_pick_tvSaturday);

        ArrayList<TimerDetailItem> timers = stored();
        assertOneTime(timers.get(0), (hour + 2) % 24, 30);
        assertTrue(timers.get(0).active);
        TimerDetailItem weekly = timers.get(1);
        assertEquals(0x3E, weekly.weekMask & 0xFF); // Monday to Friday
        assertEquals(22, weekly.hour);
        assertEquals(15, weekly.minute);
        assertFalse(weekly.active);
        assertOneTime(timers.get(2), (hour + 3) % 24, 45);
        // The controller returns a fourth, unused slot after the three saved timers, and it is not
        // enabled.
        assertFalse(timers.get(3).enabled);

        ListView rows = rows(readList());
        // Three rows, not four: the unused slot is not listed, and rows keep the stored order.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(22, ((TimerDetailItem) rows.getAdapter().getItem(1)).hour);
    }

    @Test
    public void sunriseTimerKeepsItsBrightnessAndDuration() throws Exception {
        ActivityCMDTimerList list = openTimerList(0x52);
        list.findViewById(R.id.a_timer_list_btnAdd).performClick();
        // For this type the add button first shows a timer-kind sheet; with 0x33, addTimer goes
        // straight to the editor.
        choose(1); // Sunrise / Sunset
        ActivityCMDTimerEditorSun editor = editor(list, ActivityCMDTimerEditorSun.class);
        int[] bars = {R.id.a_timer_editor_seekBarBeginning, R.id.a_timer_editor_seekBarEnding, R.id.a_timer_editor_seekBarDuration};
        int[] values = {51, 204, 45};
        for (int i = 0; i < 3; i++) {
            SeekBar bar = (SeekBar) editor.findViewById(bars[i]);
            bar.setProgress(values[i]);
            // setProgress does not call onStopTrackingTouch, so the listener is called by hand to
            // make the editor take each value as when the finger lifts.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        save(list, editor, R.id.a_timer_editor_btnSave);

        TimerDetailItem sun = stored().get(0);
        assertEquals(0xA1, sun.value);
        // Duration goes to param1, beginning brightness to param2 and ending brightness to param3.
        assertEquals(45, sun.param1);
        // The mask compares the low eight bits, so a value kept as a signed byte, where 204 reads
        // as -52, still matches.
        assertEquals(51, sun.param2 & 0xFF);
        assertEquals(204, sun.param3 & 0xFF);

        list = readList();
        rows(list).performItemClick(null, 0, 0);
        choose(0); // Edit
        editor = editor(list, ActivityCMDTimerEditorSun.class);
        for (int i = 0; i < 3; i++) {
            // Opening the saved timer for editing must restore all three bars from the
            // controller's data.
            assertEquals(values[i], ((SeekBar) editor.findViewById(bars[i])).getProgress());
        }
    }

    @Test
    public void switchedOffTimerStaysListedAndTimersAreEditedAndDeleted() throws Exception {
        ArrayList<TimerDetailItem> timers = new ArrayList<>();
        for (int hour : new int[]{6, 18}) {
            TimerDetailItem timer = new TimerDetailItem();
            timer.setSchedule(hour, 0, new boolean[]{true, true, true, true, true, true, true});
            timers.add(timer);
        }
        device = new LedControllerStandIn("127.0.6.11", 0x33).start();
        // Writes two every-day timers, 06:00 and 18:00, straight to the controller before the app
        // starts, so the list must show timers it did not create.
        DeviceQueryHelper.sendCommand(device.getIp(), CommandBuilder.buildTimerCommand(timers, false));
        ActivityCMDTimerList list = openTimerList(device);
        assertEquals(2, rows(list).getAdapter().getCount());

        ((SwitchButton) rows(list).getChildAt(0).findViewById(R.id.list_item_timer_list_SwitchButton)).performClick();
        // Waits for the switch's change to reach the controller; if it never does, the checks
        // below fail.
        Phone.runUntil(5000, () -> !stored().get(0).enabled);
        list = readList();
        assertEquals(2, rows(list).getAdapter().getCount());
        // A switched-off timer stays listed, unlike the unused slot in the first test, and shows
        // as unchecked.
        assertFalse(((SwitchButton) rows(list).getChildAt(0).findViewById(R.id.list_item_timer_list_SwitchButton)).isChecked());

        rows(list).performItemClick(null, 1, 1);
        choose(1); // Delete
        // After deleting the second timer, slot 1 is no longer upcoming, while slot 0 still holds
        // the 06:00 timer, as the next line checks.
        Phone.runUntil(5000, () -> !stored().get(1).isUpcoming());
        assertEquals(6, stored().get(0).hour);
        list = readList();
        assertEquals(1, rows(list).getAdapter().getCount());

        rows(list).performItemClick(null, 0, 0);
        choose(0); // Edit: the timer is changed in place and switched on again
        ActivityCMDTimerEditor editor = editor(list, ActivityCMDTimerEditor.class);
        setTime(editor, 9, 10);
        save(list, editor, R.id.a_timer_editor_Confirm);
        assertEquals(9, stored().get(0).hour);
        assertTrue(stored().get(0).enabled);
        // Editing rewrote slot 0 in place: 09:10 and enabled again. The deleted slot 1 stays
        // unused.
        assertFalse(stored().get(1).isUpcoming());
    }
}
