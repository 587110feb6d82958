/*
 * Drives the account and device-settings jobs end to end under Robolectric, against a CloudStandIn
 * server and LedControllerStandIn controllers started for each test. setUp points the
 * CloudServerUrl setting at this test's server and clears the saved login, because SettingsStore
 * keeps values from one test to the next. Screens are never chained by Robolectric itself: each
 * step takes the intent the current screen started, builds it with open, and hands results back
 * with receiveResult. tearDown undoes everything that open and controller recorded, and then stops
 * the cloud. The dialog and popup helpers read the most recently shown window, so each one must
 * act on the window its own action just caused.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.WaitUploadDevNameDao;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SOModuleItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;
import welrerio.wifi.library.discovery.WifiModuleCommands;
import standin.LedControllerStandIn;

/** Account, device settings, remote access and control through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Taken from Phone, so the account these tests type, compare and read back matches the one the
     * Phone helpers log in with.
     */
    private static final String USER = Phone.USER;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both lists record what a test starts, so tearDown can still stop it when an assertion fails
     * part way through.
     */
    private final List<LedControllerStandIn> controllers = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn(0);
        cloud.start();
        // Must run before any activity is built, so that every screen reads this test's server
        // address from the setting.
        SettingsStore.getInstance().saveString("CloudServerUrl", cloud.getBaseUrl());
        // SettingsStore outlives a test: start logged out.
        FluxApi.saveLoginTime(false);
        // Blank saved credentials, so no screen can fill in or reuse the account from an earlier
        // test.
        SettingsStore.getInstance().saveString("AccountUserID", "");
        SettingsStore.getInstance().saveString("AccountUserPwd", "");
    }

    @After
    public void tearDown() throws Exception {
        // Each opened screen is taken through pause, stop and destroy, so its callbacks run while
        // the controllers and the cloud are still up.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Controllers are stopped before the cloud, the reverse of the order in which a test
        // starts them.
        Phone.stopControllers(controllers.toArray(new LedControllerStandIn[0]));
        cloud.stop();
    }

    /**
     * setup() creates, starts, resumes and shows the activity, and the controller is kept for
     * tearDown; callers pass the intent the previous screen started, so its extras arrive as the
     * app set them.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Registers the controller's MAC and address with the cloud, so the account's module list can
     * include it as well as local discovery.
     */
    private LedControllerStandIn controller(String ip, int type) throws Exception {
        LedControllerStandIn controller = new LedControllerStandIn(ip, type).start();
        controllers.add(controller);
        cloud.addModule(controller.getMac(), ip);
        return controller;
    }

    private ActivityMain startMain() {
        return open(ActivityMain.class, new Intent(Intent.ACTION_MAIN));
    }

    /** The drawer's device management entry opens the device settings screen. */
    private ActivitySettingRouter openDeviceSettings(ActivityMain main) {
        NavigationView nav = main.findViewById(R.id.a_main_nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_nav_main_device));
        // The drawer starts settings for a result; the intent is taken from the shadow and built
        // here, because Robolectric does not start it.
        return open(ActivitySettingRouter.class, shadowOf(main).getNextStartedActivityForResult().intent);
    }

    /** Taps the action sheet's entry with this label. */
    private void choose(int label) throws Exception {
        // Reads the latest popup window, so choose must directly follow the long press or click
        // that opened the sheet.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.uc_pop_action_sheet_lstView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their ListValueItem label against the resolved string, so
            // choose(R.string.txt_Rename) taps the Rename row wherever it sits in the list.
            if (((ListValueItem) list.getAdapter().getItem(i)).label.equals(context.getString(label))) {
                list.performItemClick(null, i, i);
                // Idling the main looper lets the click's posted work finish before the caller
                // looks at the next dialog or popup.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A label that is missing fails the test instead of returning quietly.
        throw new AssertionError("no entry " + context.getString(label));
    }

    /**
     * Null until an AlertDialog has been shown; tests keep a reference and compare by identity to
     * tell when a new dialog has appeared.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a button of the latest dialog, then drains the main looper, so the button's handlers
     * have run by the time press returns.
     */
    private static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * A depth-first search that returns the first TextView whose whole text equals the string, or
     * null; it finds a device row by its shown name.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void registerLogInResetPasswordAndLogOutFromTheDrawerHeader() throws Exception {
        Phone.joinWifi("Home", "127.0.8.100");
        ActivityMain main = startMain();
        TextView header = main.findViewById(R.id.nav_header_main_tvTitle);
        // While logged out, a tap on the drawer header starts the login screen for a result.
        main.findViewById(R.id.nav_header_main_rootView).performClick();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityUserLogin login = open(ActivityUserLogin.class, loginIntent);

        login.findViewById(R.id.a_user_login_btnRegister).performClick();
        Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityUserRegister register = open(ActivityUserRegister.class, registerIntent);
        // A malformed email is refused with a toast, and no dialog appears, so nothing was sent.
        type(register, R.id.a_user_register_etEmail, "me@example");
        type(register, R.id.a_user_register_etPwd1, "secret1");
        type(register, R.id.a_user_register_etPwd2, "secret1");
        register.findViewById(R.id.a_user_register_btnCommit).performClick();
        assertEquals(context.getString(R.string.oginAccount_formatemail), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        type(register, R.id.a_user_register_etEmail, USER);
        register.findViewById(R.id.a_user_register_btnCommit).performClick();
        // Waits up to 5000 ms for the dialog that reports the registration; its negative button
        // then closes the register screen.
        Phone.runUntil(5000, () -> dialog() != null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(register.isFinishing());

        // The register screen's result is passed to login by hand, just as the activity result
        // would arrive.
        shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        type(login, R.id.a_user_login_etPwd, "secret2");
        login.findViewById(R.id.a_user_login_btnLogin).performClick();
        // The dialog present before the click is kept, so the wait ends only when a new dialog,
        // the refusal of the wrong password, replaces it.
        AlertDialog registered = dialog();
        Phone.runUntil(5000, () -> dialog() != registered);
        assertEquals(context.getString(R.string.oginAccount_censorPWorEmail), shadowOf(dialog()).getMessage());
        assertFalse(FluxApi.isLoginValid());

        type(login, R.id.a_user_login_etPwd, "secret1");
        login.findViewById(R.id.a_user_login_btnLogin).performClick();
        // The right password finishes login; its result, handed to main, turns the header title
        // into the account email.
        Phone.runUntil(5000, login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(USER, header.getText().toString());
        assertTrue(FluxApi.isLoginValid());

        // While logged in, a header tap asks whether to log out, and the positive button confirms
        // it.
        main.findViewById(R.id.nav_header_main_rootView).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.login_status_unlogin), header.getText().toString());
        assertFalse(FluxApi.isLoginValid());

        main.findViewById(R.id.nav_header_main_rootView).performClick();
        login = open(ActivityUserLogin.class, shadowOf(main).getNextStartedActivityForResult().intent);
        // A malformed email is refused, and the remembered account stays.
        type(login, R.id.a_user_login_etEmail, "me@example");
        login.findViewById(R.id.a_user_login_btnLogin).performClick();
        assertEquals(USER, SettingsStore.getInstance().getString("AccountUserID", ""));
        type(login, R.id.a_user_login_etEmail, USER);
        // Forgot password uses the email now in the field; the dialog that follows shows the
        // instruction string with its %@ placeholder replaced by that email.
        login.findViewById(R.id.a_user_login_btnForget).performClick();
        AlertDialog before = dialog();
        Phone.runUntil(5000, () -> dialog() != before);
        assertEquals(context.getString(R.string.oginAccount_instructionEmail).replace("%@", USER), shadowOf(dialog()).getMessage());
    }
    @Test
    public void remoteOnlyDeviceIsListedSwitchedAndRenamedThroughTheCloud() throws Exception {
        LedControllerStandIn porch = controller("127.0.8.31", 0x33);
        Phone.logIn(cloud, porch);
        // The phone is away from home: no Wi-Fi, so the controller is reached through the cloud only.
        ActivityMain main = startMain();
        // First waits for the device to be listed, then advances the main looper one second so
        // that its posted updates run before the state is read.
        Phone.runUntil(5000, () -> ConnectionManager.getInstance().getDevice(porch.getMac()) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LedDeviceInfo device = ConnectionManager.getInstance().getDevice(porch.getMac());
        Phone.runUntil(5000, () -> device.getState() != null);
        assertEquals(LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly, device.getConnectionStatus());
        assertEquals(USER, ((TextView) main.findViewById(R.id.nav_header_main_tvTitle)).getText().toString());
        // The row is the name text's grandparent; the name shown is "Lamp" followed by the
        // controller's address.
        View row = (View) findText(main.findViewById(R.id.a_main_fragmentLayout), "Lamp 127.0.8.31").getParent().getParent();
        // The detail line is the on text, then ", ", then the state's own status text.
        assertEquals(context.getString(R.string.main_list_light_on) + ", " + device.getState().getStatusText(context),
                ((TextView) row.findViewById(R.id.list_item_main_devices_tvDetailed)).getText().toString());

        row.findViewById(R.id.list_item_main_devices_power).performClick();
        // The tap can only reach the controller through the cloud; the check reads its state
        // directly by address, polling until the power is off.
        assertTrue(Phone.runUntil(5000, () -> !DeviceQueryHelper.queryDeviceState(porch.getIp(), 2500).getValue().isPowerOn()));

        ActivitySettingRouter settings = openDeviceSettings(main);
        ((ListView) settings.findViewById(R.id.a_setting_router_listView)).performItemClick(null, 0, 0);
        choose(R.string.txt_Rename);
        ((EditText) shadowOf(dialog()).getView()).setText("Garden");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename sends its upload; a name queued before the answer is in stays for the next one.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A name for another MAC; afterwards the upload queue must hold exactly this one entry,
        // which shows that the rename's own entry was removed.
        ModeUtils.saveDeviceName(context, "AABBCCDDEEFF", "Hall");
        assertTrue(Phone.runUntil(5000, () -> new WaitUploadDevNameDao(context).getAll().size() == 1));
        assertEquals("Hall", new WaitUploadDevNameDao(context).getAll().get(0).deviceName);
        // A fresh start reads the name from the cloud, not from this phone.
        DataManager.deleteDeviceData(porch.getMac(), context);
        // Restarting with an empty string after the local data is deleted means that the name can
        // only come back from the cloud.
        ConnectionManager.getInstance().start("");
        assertTrue(Phone.runUntil(5000, () -> ConnectionManager.getInstance().getDevice(porch.getMac()) != null));
        assertEquals("Garden", ConnectionManager.getInstance().getDevice(porch.getMac()).getDeviceName());
    }

    @Test
    public void wiringTypeAndDeleteReachTheControllerFromDeviceSettings() throws Exception {
        LedControllerStandIn strip = controller("127.0.8.41", 0x25);
        Phone.logIn(cloud);
        Phone.joinWifi("Home", "127.0.8.100");
        ActivityMain main = startMain();
        // Settings are opened only after the device and its first state have been read, within 10
        // s.
        Phone.runUntil(10000, () -> ConnectionManager.getInstance().getDevice(strip.getMac()) != null
                && ConnectionManager.getInstance().getDevice(strip.getMac()).getState() != null);
        ActivitySettingRouter settings = openDeviceSettings(main);
        ListView list = settings.findViewById(R.id.a_setting_router_listView);

        list.performItemClick(null, 0, 0);
        choose(R.string.select_wiring_type);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The fourth wiring item is picked, and confirm sends it; the read-back below expects the
        // value 4.
        popup.findViewById(R.id.pop_wiring_type_itemView4).performClick();
        popup.findViewById(R.id.pop_wiring_type__btnConfirm).performClick();
        // A 0x25 controller reports its wiring type in the state's speed byte.
        assertTrue(Phone.runUntil(3000, () -> DeviceQueryHelper.queryDeviceState(strip.getIp(), 2500).getValue().speed == 4));

        list.performItemClick(null, 0, 0);
        choose(R.string.TIMER_Item_Delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // The delete is confirmed in a dialog, and the list may take up to 8 s to empty.
        assertTrue(Phone.runUntil(8000, () -> list.getAdapter().getCount() == 0));
        assertEquals(context.getString(R.string.delete_successful), ShadowToast.getTextOfLatestToast());
        assertNull(DataManager.findDeviceData(strip.getMac(), context));
        // Deleting also resets the module: its WMODE setting reads back as AP, and the local
        // device data is gone.
        assertEquals("AP", strip.getSetting("WMODE"));
    }

    @Test
    public void remoteAccessBoundAndSwitchedOffIsReadBackFromTheModule() throws Exception {
        LedControllerStandIn bulb = controller("127.0.8.51", 0x44);
        Phone.logIn(cloud);
        // Remote access is on in the module; the account has not bound it yet.
        assertTrue(WifiModuleCommands.setSocket(bulb.getIp(), "TCP,8805,main.server.example").getValue());
        Phone.joinWifi("Home", "127.0.8.100");
        ActivityMain main = startMain();
        Phone.runUntil(10000, () -> ConnectionManager.getInstance().getDevice(bulb.getMac()) != null
                && ConnectionManager.getInstance().getDevice(bulb.getMac()).getState() != null);
        ActivitySettingRouter settings = openDeviceSettings(main);
        ((ListView) settings.findViewById(R.id.a_setting_router_listView)).performItemClick(null, 0, 0);
        choose(R.string.Setting_RemoteSetting);
        Intent remoteIntent = shadowOf(settings).getNextStartedActivity();
        ActivitySettingRemote remote = open(ActivitySettingRemote.class, remoteIntent);
        CheckBox remoteOn = remote.findViewById(R.id.a_setting_remote_chkOpenRemote);
        View author = remote.findViewById(R.id.a_setting_remote_btnAuthor);
        // The remote screen reads the module's socket setting, so the box turns checked; the
        // authorize button shows because the account has not bound the module.
        assertTrue(Phone.runUntil(10000, remoteOn::isChecked));
        assertEquals(View.VISIBLE, author.getVisibility());

        // Authorizing binds the module to the account: the list gains one account, and the button
        // hides.
        author.performClick();
        ListView accounts = remote.findViewById(R.id.a_setting_remote_listView);
        assertTrue(Phone.runUntil(5000, () -> accounts.getAdapter().getCount() == 1));
        assertEquals(View.GONE, author.getVisibility());

        // Unchecking starts switching remote access off; the wait ends once a progress dialog has
        // been shown.
        remoteOn.performClick();
        assertTrue(Phone.runUntil(10000, () -> ShadowProgressDialog.getLatestDialog() instanceof ProgressDialog));
        // A new screen from the same intent reads the module again, so the off status and the
        // unchecked box prove that the module itself changed.
        ActivitySettingRemote reopened = open(ActivitySettingRemote.class, remoteIntent);
        TextView status = reopened.findViewById(R.id.a_setting_remote_tvRemoteStatus);
        assertTrue(Phone.runUntil(10000, () -> status.getText().toString().equals(context.getString(R.string.remote_remotestatus_off))));
        assertFalse(((CheckBox) reopened.findViewById(R.id.a_setting_remote_chkOpenRemote)).isChecked());
        // Phone.await turns the callback call into a value; switching remote access off also left
        // the account with no bound modules.
        assertTrue(Phone.<List<SOModuleItem>>await(cb -> FluxApi.getBoundModules(context, cb)).getData().isEmpty());
    }
}
