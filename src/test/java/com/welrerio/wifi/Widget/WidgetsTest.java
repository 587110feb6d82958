package com.welrerio.wifi.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.NetworkModuleItemDao;
import com.welrerio.wifi.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;


import standin.CloudStandIn;
import standin.LedControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final LedControllerStandIn rgb = new LedControllerStandIn("127.0.10.21", 0x33);
    private final LedControllerStandIn bulb = new LedControllerStandIn("127.0.10.22", 0x44);
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() throws Exception {
        rgb.start();
        bulb.start();
        cloud = new CloudStandIn(0);
        cloud.start();
        SettingsStore.getInstance().saveString("CloudServerUrl", cloud.getBaseUrl());
        Phone.joinWifi("Home", "127.0.10.100");
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() throws Exception {
        Phone.stopControllers(rgb, bulb);
        cloud.stop();
    }

    private static boolean isOn(LedControllerStandIn controller) {
        DeviceStateInfoBase state = DeviceQueryHelper.queryDeviceState(controller.getIp(), 2500).getValue();
        return state != null && state.isPowerOn();
    }

    /** Checks every listed device, confirms, and expects the screen to hand the widget back to the host. */
    private static ListView checkAllAndConfirm(Activity screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.activity_widget_update_listView1);
        assertTrue(Phone.runUntil(15000, () -> list.getChildCount() == count));
        for (int i = 0; i < count; i++) {
            View box = list.getChildAt(i).findViewById(R.id.uc_cell_valueitem_multi_chkSelect);
            Phone.touch(box, box.getWidth() / 2f, box.getHeight() / 2f);
        }
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return list;
    }

    /** Taps a widget button and runs the service the button's PendingIntent starts. */
    private void tap(int widgetId, int button) {
        shadowOf(app).clearStartedServices();
        host.getViewFor(widgetId).findViewById(button).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MagicHomeService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void widgetConfiguredWithTwoControllersSwitchesBothOn() throws Exception {
        Phone.logIn(cloud, rgb, bulb);
        for (LedControllerStandIn controller : new LedControllerStandIn[]{rgb, bulb}) {
            DeviceQueryHelper.sendCommand(controller.getIp(), CommandBuilder.buildPowerCommand(false, false));
        }
        int widgetId = host.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<WidgetManagerActivity> screen = Robolectric.buildActivity(WidgetManagerActivity.class, configure).setup();
        ((TextView) screen.get().findViewById(R.id.activity_widget_update_tv_Rename)).setText("Hall");
        checkAllAndConfirm(screen.get(), 2);
        assertEquals("Hall", ((TextView) host.getViewFor(widgetId).findViewById(R.id.widget_layout_main_tvMagicColor)).getText().toString());
        assertTrue(!isOn(rgb) && !isOn(bulb));

        tap(widgetId, R.id.widget_layout_main_btnOpen);
        assertTrue(Phone.runUntil(5000, () -> isOn(rgb) && isOn(bulb)));
    }

    @Test
    public void smallWidgetCloseSwitchesOffEveryControllerFoundOnThisWifi() throws Exception {
        int widgetId = host.createWidget(AppWidgetSmall.class, R.layout.widget_layout_small);
        // Placing the widget asked the service to look for controllers.
        Robolectric.buildService(MagicHomeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(Phone.runUntil(15000, () -> new NetworkModuleItemDao(app).listBySsid("Home").size() == 2));

        tap(widgetId, R.id.widget_layout_small_btnClose);
        assertTrue(Phone.runUntil(5000, () -> !isOn(rgb) && !isOn(bulb)));
    }

    @Test
    public void widgetSetUpFromTheAccountSwitchesARemoteControllerOff() throws Exception {
        Phone.logIn(cloud, rgb);
        int widgetId = host.createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);
        host.getViewFor(widgetId).findViewById(R.id.widget_layout_main_btnSet).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        ActivityController<WidgetManagerActivity2> screen = Robolectric.buildActivity(WidgetManagerActivity2.class, settings).setup();
        ListView list = checkAllAndConfirm(screen.get(), 1);
        TextView row = list.getChildAt(0).findViewById(R.id.uc_cell_valueitem_multi_tvName);
        assertEquals("Lamp 127.0.10.21", row.getText().toString());

        tap(widgetId, R.id.widget_layout_main_btnClose);
        assertTrue(Phone.runUntil(5000, () -> !isOn(rgb)));
        assertTrue(isOn(bulb));
    }
}
