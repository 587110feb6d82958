/*
 * Drives the launcher screen through Robolectric against two local LED controllers, creating,
 * filling and renaming groups and a photo scene. It checks each outcome by querying the
 * controllers over the network for their real power and colour. Both controllers start before each
 * test and stop after it. startApp keeps the activity controller so restartApp can destroy that
 * instance and open a fresh one, which proves names, members and scenes come back from storage.
 * Small helpers build list children straight from the adapter, pick entries from the newest popup,
 * fill the newest alert dialog and poll controller state with Phone.runUntil.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.ColorPayloadList;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.COMM.payload.PayloadList;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.SceneDeviceDetail;
import com.welrerio.wifi.Data.SceneItemBean;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.view.SceneLampView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LedControllerStandIn;

/** From the launcher screen: groups and photo scenes against two controller stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndScenesJobsTest {
    /**
     * The second constructor argument differs between the two controllers; the scene test expects
     * the first to follow the left half of the picture and the second the right.
     */
    private final LedControllerStandIn rgb = new LedControllerStandIn("127.0.7.21", 0x33);
    private final LedControllerStandIn bulb = new LedControllerStandIn("127.0.7.22", 0x44);
    /**
     * Set by startApp and used by restartApp, so restartApp may only run after startApp in the
     * same test.
     */
    private ActivityController<ActivityMain> main;

    @Before
    public void setUp() throws Exception {
        rgb.start();
        bulb.start();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stopControllers(rgb, bulb);
    }

    private ActivityMain startApp() throws Exception {
        // The phone gets its own loopback address beside the two controllers; the controller is
        // kept so the activity can be torn down later.
        main = Phone.startMain("127.0.7.100", rgb, bulb);
        return main.get();
    }

    private ActivityMain restartApp() throws Exception {
        // The old activity goes through pause, stop and destroy first, so whatever the new screen
        // shows must come from what the app stored, not from the old activity's fields.
        main.pause().stop().destroy();
        return startApp();
    }

    private static View child(ActivityMain activity, int section, int position) {
        // Builds a fresh child view from the adapter instead of reading a shown row, so it works
        // for rows not laid out. The tests use section 0 with device row ids, 1 with group ids and
        // 2 with scene ids, and position 1 of section 1 for the group they create.
        ExpandableListView list = activity.findViewById(R.id.f_main_expandableListView);
        return list.getExpandableListAdapter().getChildView(section, position, false, null, list);
    }

    private static int count(ActivityMain activity, int section) {
        ExpandableListView list = activity.findViewById(R.id.f_main_expandableListView);
        return list.getExpandableListAdapter().getChildrenCount(section);
    }

    /** The view of the popup window shown last. */
    private static View popup(Activity activity) throws Exception {
        // Idles the main looper first, so a popup opened by the preceding click is attached before
        // the window manager's views are listed; the last view is the newest window.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }

    /**
     * Clicks the entry at position in the newest popup's action sheet; position is also passed as
     * the id, so a handler reading either gets the same index.
     */
    private static void choose(Activity activity, int position) throws Exception {
        ((ListView) popup(activity).findViewById(R.id.uc_pop_action_sheet_lstView)).performItemClick(null, position, position);
    }

    private static void tickAll(ListView list, int checkBoxId) {
        // Each row view is built from the adapter, so every item gets its checkbox clicked,
        // including rows the list has not laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list).findViewById(checkBoxId).performClick();
        }
    }

    private static AlertDialog type(String text) throws Exception {
        // Types into the first child of the dialog's custom area, presses the positive button and
        // idles, so any toast or follow-up dialog exists before the caller checks. Returning the
        // typed-into dialog lets a caller tell whether a new one replaced it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static boolean on(LedControllerStandIn controller) {
        // Asks the controller itself with a 2500 ms timeout, so the answer shows what actually
        // reached it rather than the app's cached state.
        return DeviceQueryHelper.queryDeviceState(controller.getIp(), 2500).getValue().isPowerOn();
    }

    private static int color(LedControllerStandIn controller) {
        return DeviceQueryHelper.queryDeviceState(controller.getIp(), 2500).getValue().getColor();
    }

    @Test
    public void groupOfTwoControllersSwitchesBoth() throws Exception {
        ActivityMain activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_main_addGroup);
        type("Living");
        // Long-pressing the new group's row opens an action sheet whose third entry opens the
        // device assignment popup; both devices are ticked and confirmed.
        child(activity, 1, 1).findViewById(R.id.list_item_main_groups_itemLayout).performLongClick();
        choose(activity, 2);
        View assign = popup(activity);
        tickAll(assign.findViewById(R.id.uc_pop_group_device_assign_listView), R.id.list_item_group_dev_assign_checkBox);
        assign.findViewById(R.id.uc_pop_group_device_assign_btnConfirm).performClick();

        // The group's power switch should turn both controllers off, which assumes both are on
        // before the click.
        child(activity, 1, 1).findViewById(R.id.list_item_main_groups_power).performClick();
        assertTrue(Phone.runUntil(10000, () -> !on(rgb) && !on(bulb)));
    }

    @Test
    public void renamedGroupKeepsItsDevices() throws Exception {
        ActivityMain activity = startApp();
        // The first device moved to a group asks for a new group; the second picks that group.
        child(activity, 0, 0).findViewById(R.id.list_item_main_devices_itemLayout).performLongClick();
        choose(activity, 1);
        type("Hall");
        // The second device's move shows the existing groups, and Hall is entry 0.
        child(activity, 0, 1).findViewById(R.id.list_item_main_devices_itemLayout).performLongClick();
        choose(activity, 1);
        choose(activity, 0);
        // Entry 1 of the group's sheet asks for a new name.
        child(activity, 1, 1).findViewById(R.id.list_item_main_groups_itemLayout).performLongClick();
        choose(activity, 1);
        type("Lounge");

        activity = restartApp();
        // After a restart a tap on the group starts the control screen with the new name as title
        // and the member MACs in join order, rgb then bulb.
        child(activity, 1, 1).findViewById(R.id.list_item_main_groups_itemLayout).performClick();
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals("Lounge", control.getStringExtra("DEVICE_TITLE"));
        assertEquals(Arrays.asList(rgb.getMac(), bulb.getMac()), control.getStringArrayListExtra("GROUP_DEVICE_MAC"));

        // The test expects entry 0 of the group's sheet to delete it, leaving one row in the
        // groups section.
        child(activity, 1, 1).findViewById(R.id.list_item_main_groups_itemLayout).performLongClick();
        choose(activity, 0);
        assertEquals(1, count(activity, 1));
    }

    @Test
    public void emptyGroupNameIsRefused() throws Exception {
        ActivityMain activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_main_addGroup);
        // A name of only spaces counts as empty. The test expects a toast and a new dialog shown
        // in place of the refused one, so the user can type again.
        AlertDialog blank = type("   ");
        assertEquals(activity.getString(R.string.input_group_name_null), ShadowToast.getTextOfLatestToast());
        assertNotSame(blank, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // DataManager.getAllScenes, the store the group entries are read from, must still be
        // empty.
        assertTrue(DataManager.getAllScenes(activity).isEmpty());
    }

    /**
     * Native graphics mode gives the bitmap real pixels and a real PNG for the app to decode.
     * Storage access is granted before the app starts.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sceneSavedWithTwoLampsAppliesBothColoursFromTheList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_main_addScene);
        // Naming the scene opens a multiple-item picker of devices; ticking all and confirming
        // records the start of the scene editor, whose intent is then built by hand.
        type("Evening");
        Dialog picker = ShadowDialog.getLatestDialog();
        tickAll(picker.findViewById(R.id.d_multiple_item_picker_ListView), R.id.list_item_multiple_item_picker_CheckBox);
        picker.findViewById(R.id.d_multiple_item_picker_btnConfirm).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();

        // No picture yet: the editor asks for one, and the gallery hands back green left, blue right.
        ActivityController<ActivityScene> sceneController = Robolectric.buildActivity(ActivityScene.class, editor).setup();
        ActivityScene scene = sceneController.get();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ((AlertDialog) shown.get(shown.size() - 1)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        choose(scene, 0);
        Intent gallery = shadowOf(scene).getNextStartedActivity();
        // 100×100 pixels, blue everywhere, then columns 0 to 49 painted green: the left half is
        // green and the right half blue.
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 100; y++) {
                picture.setPixel(x, y, Color.GREEN);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The resolver returns this PNG for the output URI the editor put into its own request,
        // then an OK result arrives as if the gallery had written there.
        shadowOf(scene.getContentResolver()).registerInputStream((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(png.toByteArray()));
        shadowOf(scene).receiveResult(gallery, Activity.RESULT_OK, null);

        View sceneView = scene.findViewById(R.id.a_scene_SceneView);
        ViewGroup content = scene.findViewById(R.id.a_scene_layout_Content);
        List<View> lamps = new ArrayList<>();
        // Lamps are the SceneLampView children of the content layout in child order; dragging the
        // first one to the left changes rgb.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SceneLampView) {
                lamps.add(content.getChildAt(i));
            }
        }
        // One lamp after the other, as a finger does: the editor keeps only the newest sends of a burst.
        drag(lamps.get(0), sceneView, sceneView.getWidth() / 4, sceneView.getHeight() / 2);
        assertTrue(Phone.runUntil(10000, () -> color(rgb) == Color.GREEN));
        drag(lamps.get(1), sceneView, sceneView.getWidth() * 3 / 4, sceneView.getHeight() / 2);
        assertTrue(Phone.runUntil(10000, () -> color(rgb) == Color.GREEN && color(bulb) == Color.BLUE));
        sceneController.pause().stop().destroy();

        // The lights are set to red elsewhere; the scene saved in the app brings back its colours.
        ArrayList<LedDeviceInfo> devices = new ArrayList<>(ConnectionManager.getInstance().getDeviceList());
        for (PayloadList.Entry entry : new ColorPayloadList(devices, Color.RED).getEntries()) {
            ConnectionManager.getInstance().sendCommand(entry.device, entry.payload);
        }
        assertTrue(Phone.runUntil(10000, () -> color(rgb) == Color.RED && color(bulb) == Color.RED));
        activity = restartApp();
        child(activity, 2, 0).findViewById(R.id.list_item_main_scenes_itemLayout1).performClick();
        assertTrue(Phone.runUntil(10000, () -> color(rgb) == Color.GREEN && color(bulb) == Color.BLUE));
        // With the bulb's lamp on all cool white, the app keeps the colour the bulb was sent.
        SceneDeviceDetail cool = ModeUtils.findDeviceScene(activity, ModeUtils.getAllSceneItems(activity).get(0).getUniId(), bulb.getMac());
        cool.setColorType(4);
        cool.setWarmBrightness(0);
        cool.setCoolBrightness(255);
        ModeUtils.saveDeviceScene(activity, cool);
        child(activity, 2, 0).findViewById(R.id.list_item_main_scenes_itemLayout1).performClick();
        int sent = ColorUtils.colorTemperatureToColor(9000);
        assertTrue(Phone.runUntil(10000, () -> color(bulb) == sent));
        // The app's cached state for the bulb must equal the colour it sent.
        assertEquals(sent, ConnectionManager.getInstance().getDevice(bulb.getMac()).getState().getColor());

        // Renamed, the scene's row shows its new name at once.
        child(activity, 2, 0).findViewById(R.id.list_item_main_scenes_itemLayout1).performLongClick();
        choose(activity, 1);
        type("Night");
        ExpandableListView list = activity.findViewById(R.id.f_main_expandableListView);
        // Only rows on screen are searched, because a row built by child() would not prove the
        // shown list was refreshed.
        assertTrue(Phone.runUntil(2000, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.list_item_main_scenes_textView1);
                if (name != null && name.getText().toString().equals("Night")) {
                    return true;
                }
            }
            return false;
        }));

        // A lamp taken off the scene in its editor keeps its pin in another scene.
        SceneItemBean night = ModeUtils.getAllSceneItems(activity).get(0);
        SceneItemBean morning = new SceneItemBean("Morning");
        ModeUtils.saveSceneItem(activity, morning);
        SceneDeviceDetail pin = new SceneDeviceDetail();
        pin.setUniId("morning-pin");
        pin.setSceneUniId(morning.getUniId());
        pin.setDeviceUniId(rgb.getMac());
        ModeUtils.saveDeviceScene(activity, pin);
        child(activity, 2, 0).findViewById(R.id.list_item_main_scenes_itemLayout1).performLongClick();
        choose(activity, 2);
        // Entry 2 of the scene's sheet opens the editor. Clicking rgb's checkbox in the Device
        // picker toggles it off, because rgb is already in Night.
        scene = Robolectric.buildActivity(ActivityScene.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(scene).clickMenuItem(R.id.menu_scene_Device);
        picker = ShadowDialog.getLatestDialog();
        ListView choices = picker.findViewById(R.id.d_multiple_item_picker_ListView);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (((LedDeviceInfo) ((ListValueItem) choices.getAdapter().getItem(i)).extra).getUniqueId().equals(rgb.getMac())) {
                choices.getAdapter().getView(i, null, choices).findViewById(R.id.list_item_multiple_item_picker_CheckBox).performClick();
            }
        }
        picker.findViewById(R.id.d_multiple_item_picker_btnConfirm).performClick();
        assertEquals(null, ModeUtils.findDeviceScene(activity, night.getUniId(), rgb.getMac()));
        assertTrue(ModeUtils.findDeviceScene(activity, night.getUniId(), bulb.getMac()) != null);
        assertTrue(ModeUtils.findDeviceScene(activity, morning.getUniId(), rgb.getMac()) != null);
    }

    /** Drags a lamp pin by its tip to (x, y) on the scene view, as a finger does. */
    private static void drag(View lamp, View sceneView, int x, int y) {
        int[] origin = new int[2];
        sceneView.getLocationOnScreen(origin);
        int[] at = new int[2];
        lamp.getLocationOnScreen(at);
        // The pin's tip is the bottom centre of the lamp view, in screen coordinates.
        float fromX = at[0] + lamp.getWidth() / 2f;
        float fromY = at[1] + lamp.getHeight();
        long down = SystemClock.uptimeMillis();
        // Seven events: a down at the tip, five moves reaching the target in equal fifths, and an
        // up at the target because the step is capped at 5. From x 100 to 300 the moves go 140,
        // 180, 220, 260, 300.
        for (int step = 0; step <= 6; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float rawX = fromX + (origin[0] + x - fromX) * Math.min(step, 5) / 5;
            float rawY = fromY + (origin[1] + y - fromY) * Math.min(step, 5) / 5;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
            // The lamp's position is read again each step, so a lamp that moves with the drag
            // still gets the event relative to where it now is.
            lamp.getLocationOnScreen(at);
            event.offsetLocation(-at[0], -at[1]);
            lamp.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
