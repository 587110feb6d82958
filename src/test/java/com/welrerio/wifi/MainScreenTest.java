/*
 * Checks the launcher screen's list after discovery: the seeded group and scene, two controllers
 * with their state, rediscovery after one controller stops, a row's power switch, a timed fade,
 * and the control screen each row opens. Before each test both controllers start, and a device
 * with rgb's MAC is saved and joined to a new group Kitchen. A scene Evening is also stored before
 * the main screen opens. After each test the activity is destroyed and the controllers stopped.
 * Rows are found among the list's shown children by title prefix, so a row that isn't laid out is
 * not found, which the tall-screen qualifier guards against.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.SceneItemBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LedControllerStandIn;

/** From the launcher screen: the list, discovery and live state, power and fade. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainScreenTest {
    /**
     * The names the list shows for the two controllers; row() matches them as prefixes.
     */
    private static final String RGB = "Controller 000315", CCT = "Bulb 000316";
    private final LedControllerStandIn rgb = new LedControllerStandIn("127.0.3.21", 0x33);
    private final LedControllerStandIn cct = new LedControllerStandIn("127.0.3.22", 0x52);
    private ActivityController<ActivityMain> main;

    @Before
    public void startMainScreen() throws Exception {
        rgb.start();
        cct.start();
        Context app = RuntimeEnvironment.getApplication();
        // Only the unique id is set, so the Kitchen group holds rgb alone and shows a count of 1.
        LedDeviceInfo member = new LedDeviceInfo();
        member.setUniqueId(rgb.getMac());
        DataManager.saveDeviceData(member, app);
        DataManager.addDeviceToScene(app, member, DataManager.createScene("Kitchen", app));
        ModeUtils.saveSceneItem(app, new SceneItemBean("Evening"));
        main = Phone.startMain("127.0.3.100", rgb, cct);
    }

    @After
    public void stop() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        Phone.stopControllers(rgb, cct);
    }

    /**
     * True once the app has read a state for the controller; waits for the list to be refreshed
     * after rediscovery.
     */
    static boolean hasState(LedControllerStandIn controller) {
        return ConnectionManager.getInstance().getDevice(controller.getMac()) != null
                && ConnectionManager.getInstance().getDevice(controller.getMac()).getState() != null;
    }

    static boolean discoveryEnded() {
        return ConnectionManager.getInstance().getLocalLoadingStatus() == ConnectionManager.LocalLoadingStatus.LocalLoadingStatus_Finished;
    }

    static boolean on(LedControllerStandIn controller) {
        return DeviceQueryHelper.queryDeviceState(controller.getIp(), 2500).getValue().isPowerOn();
    }

    /** The shown list row whose name starts with name, or null. */
    private View row(String name) {
        ExpandableListView list = main.get().findViewById(R.id.f_main_expandableListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.list_item_main_devices_tvName);
            // Device, group and scene rows each use their own title id, so the three are tried in
            // turn.
            title = title != null ? title : (TextView) row.findViewById(R.id.list_item_main_groups_tvName);
            title = title != null ? title : (TextView) row.findViewById(R.id.list_item_main_scenes_textView1);
            if (title != null && title.getText().toString().startsWith(name)) {
                return row;
            }
        }
        return null;
    }

    private String detail(String name) {
        return ((TextView) row(name).findViewById(R.id.list_item_main_devices_tvDetailed)).getText().toString();
    }

    @Test
    public void listsTheControllersWithTheirStateAfterDiscovery() throws Exception {
        assertTrue(Phone.runUntil(15000, MainScreenTest::discoveryEnded));
        assertEquals("Home", main.get().getSupportActionBar().getTitle());
        // rgb must read as on at full brightness, while for the bulb only the leading power word
        // is checked.
        assertEquals("On, Brightness: 100%", detail(RGB));
        assertTrue(detail(CCT).startsWith("On"));
        // All devices counts both discovered controllers, and Kitchen counts only its saved
        // member.
        assertEquals("All devices (2)", ((TextView) row("All devices").findViewById(R.id.list_item_main_groups_tvName)).getText());
        assertEquals("Kitchen (1)", ((TextView) row("Kitchen").findViewById(R.id.list_item_main_groups_tvName)).getText());
        assertTrue(row("Evening") != null);
    }

    @Test
    public void secondDiscoveryDropsAStoppedController() throws Exception {
        // The bulb stops before the refresh, so the second discovery finds only rgb.
        cct.stop();
        // The listener a pull on the list ends in (the pull's end animation doesn't run here).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.get().findViewById(R.id.f_main_SwipeRefreshLayout))).onRefresh();
        // Discovery must be running again right after onRefresh, proving the refresh restarted it.
        assertFalse(discoveryEnded());
        assertTrue(Phone.runUntil(15000, () -> discoveryEnded() && hasState(rgb)));
        assertEquals("On, Brightness: 100%", detail(RGB));
        assertNull(row(CCT));
        assertEquals("All devices (1)", ((TextView) row("All devices").findViewById(R.id.list_item_main_groups_tvName)).getText());
    }

    @Test
    public void powerSwitchOfARowTurnsThatControllerOff() throws Exception {
        row(RGB).findViewById(R.id.list_item_main_devices_power).performClick();
        // The wait's result is ignored; the asserts that follow check the same state and fail with
        // a clearer message.
        Phone.runUntil(3000, () -> !on(rgb));
        assertFalse(on(rgb));
        assertTrue(on(cct));
        assertEquals("Off", detail(RGB));
    }

    @Test
    public void fadeSwitchesADeviceOff() throws Exception {
        // A long press on the power switch opens a popup of durations, and the first is chosen.
        assertTrue(row(CCT).findViewById(R.id.list_item_main_devices_power).performLongClick());
        PopupWindow durations = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) durations.getContentView().findViewById(R.id.uc_pop_action_sheet_lstView)).performItemClick(null, 0, 0);
        Phone.runUntil(3000, () -> !on(cct));
        assertFalse(on(cct));
        // The send ends with the loading dialog closing; a test that ends before it leaves the
        // shared background queue waiting for a looper that is gone.
        assertTrue(Phone.runUntil(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void rowOpensTheControlScreenWithTheTabsOfItsType() throws Exception {
        assertEquals(Arrays.asList("Colours", "CCT", "Modes", "Mic", "Music", "Camera"), tabsOpenedFrom(RGB));
        assertEquals(Arrays.asList("CCT", "Warm", "Cool"), tabsOpenedFrom(CCT));
    }

    private List<String> tabsOpenedFrom(String name) {
        row(name).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Both device kinds open the same activity class, and only their tabs and title differ.
        assertEquals(ActivityTabForRGB.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityTabForRGB> screen = Robolectric.buildActivity(ActivityTabForRGB.class, intent).setup();
        TabLayout tabs = screen.get().findViewById(R.id.a_tab_tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(name, screen.get().getSupportActionBar().getTitle());
        // The screen is destroyed here, so the second call leaves no first screen running.
        screen.pause().stop().destroy();
        return titles;
    }
}
