/*
 * Configuration screen for one main-widget instance. It lists LED devices found on the local
 * network with checkboxes and lets the user rename the widget. On confirm it binds the checked
 * devices to the widget id and redraws the widget. Devices come from the shared ConnectionManager:
 * an existing instance's list is reused, otherwise this activity creates and starts one and
 * observes it for device-list changes.
 */
package com.welrerio.wifi.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.WidgetConfigHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class WidgetManagerActivity extends AppCompatActivity implements View.OnClickListener, Observer {
    /**
     * Reference to this activity, used as click listener and context, including inside switch
     * cases.
     */
    WidgetManagerActivity activity = this;
    /**
     * True when this activity created the connection manager and so must reset it in onDestroy. It
     * is set false when an existing manager is reused.
     */
    boolean ownsConnection = true;
    private EditText renameEditText;
    private ArrayList<LedDeviceInfo> deviceList = new ArrayList<>();
    private ListView deviceListView;
    private View loadingView;
    /**
     * Read from the "appWidgetId" extra in onCreate. It stays 0 when the intent has no extras and
     * becomes -1 when the extras lack that key.
     */
    private int widgetId;
    private TextView emptyTextView;
    private DeviceCheckAdapter deviceAdapter;

    /**
     * Must run after setContentView and after widgetId is read, because it looks up views and
     * loads the title stored for that id into the rename field.
     */
    private void initViews() {
        deviceAdapter = new DeviceCheckAdapter(WidgetManagerActivity.this, deviceList);
        renameEditText = (EditText) findViewById(R.id.activity_widget_update_tv_Rename);
        emptyTextView = (TextView) findViewById(R.id.activity_widget_update_tvNoDev);
        deviceListView = (ListView) findViewById(R.id.activity_widget_update_listView1);
        loadingView = findViewById(R.id.activity_widget_update_Layoutloadding);

        deviceListView.setAdapter(deviceAdapter);
        findViewById(R.id.activity_widget_update_btnCancel).setOnClickListener(activity);
        findViewById(R.id.activity_widget_update_btnConfirm).setOnClickListener(activity);
        renameEditText.setText(SettingsStore.getInstance().getString("WidgetName_" + widgetId, ""));
        deviceListView.setEmptyView(emptyTextView);
    }

    public void onClick(View v) {
        RemoteViews remoteViews;
        switch (v.getId()) {
            case R.id.activity_widget_update_btnCancel:
                finish();
                break;
            // Existing bindings are deleted before the checked devices' unique ids are bound, so
            // unchecked devices drop out. Confirming with nothing checked leaves the widget with
            // no devices.
            case R.id.activity_widget_update_btnConfirm:
                ArrayList<LedDeviceInfo> checkedItems = deviceAdapter.getCheckedDevices();
                WidgetConfigHelper.deleteWidget(widgetId, activity);
                ArrayList<String> deviceIds = new ArrayList<>();
                for (LedDeviceInfo device : checkedItems) {
                    deviceIds.add(device.getUniqueId());
                }
                WidgetConfigHelper.bindMacs(widgetId, deviceIds, activity);
                // The whole layout is rebuilt with all three button intents, because
                // updateAppWidget replaces the widget's previous views entirely.
                remoteViews = new RemoteViews(activity.getPackageName(), R.layout.widget_layout_main);
                remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnClose, ExampleAppWidgetProvider.buildCloseIntent(activity, widgetId));
                remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOpen, ExampleAppWidgetProvider.buildOpenIntent(activity, widgetId));
                remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnSet, ExampleAppWidgetProvider.buildSettingsIntent(activity, widgetId));
                String widgetname = renameEditText.getText().toString();
                // An empty name neither saves nor clears the stored one, and this redraw then
                // shows the layout's default title. A non-empty name is shown at once and kept for
                // later updates.
                if (!widgetname.equals("")) {
                    remoteViews.setTextViewText(R.id.widget_layout_main_tvMagicColor, widgetname);
                    SettingsStore.getInstance().saveString("WidgetName_" + widgetId, widgetname);
                }
                AppWidgetManager.getInstance(activity).updateAppWidget(widgetId, remoteViews);
                // Returning RESULT_OK with the widget id confirms the new widget to the host.
                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
                break;
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt("appWidgetId", -1);
        }
        // Leaving without confirming reports cancellation to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_update);
        initViews();
        // Asks the service to run discovery alongside the manager's scan started below.
        Intent intent = new Intent(WidgetManagerActivity.this, MagicHomeService.class);
        intent.setAction("LEDWifiMagicHome.AppWidgetMain.Discover");
        startService(intent);

        // If the existing manager already has devices, they show at once and nothing is observed.
        // If it has none, this activity observes it and starts a scan on the current SSID while
        // the loading view shows. WifiManager's getSSID usually returns the name in quotes, and
        // start receives it as is.
        if (ConnectionManager.getInstance() != null) {
            deviceList.addAll(ConnectionManager.getInstance().getDeviceList());
            ownsConnection = false;
            if (deviceList.size() > 0) {
                deviceAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
                deviceListView.setVisibility(View.VISIBLE);
            } else {
                ConnectionManager.getInstance().addObserver(WidgetManagerActivity.this);
                loadingView.setVisibility(View.VISIBLE);
                deviceListView.setVisibility(View.GONE);
                WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                if (wifiInfo != null) {
                    ConnectionManager.getInstance().start(wifiInfo.getSSID());
                }
            }
        } else {
            // With no manager and no Wi-Fi info, nothing is created or started, and the empty-list
            // view is what the user sees.
            ownsConnection = true;
            WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (wifiInfo != null) {
                ConnectionManager.create(WidgetManagerActivity.this);
                ConnectionManager.getInstance().addObserver(WidgetManagerActivity.this);
                loadingView.setVisibility(View.VISIBLE);
                deviceListView.setVisibility(View.GONE);
                ConnectionManager.getInstance().start(wifiInfo.getSSID());
            }
        }
    }

    /**
     * The observer is removed whenever a manager exists. The manager is reset only when this
     * activity created it, so one shared with other screens keeps its device list.
     */
    protected void onDestroy() {
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().deleteObserver(WidgetManagerActivity.this);
        }
        if (ownsConnection && ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().reset();
        }
        super.onDestroy();
    }

    /**
     * Adds only devices not already listed, relying on LedDeviceInfo equality, so repeated
     * notifications do not duplicate rows. Other notification types are ignored, and the loading
     * view stays up until at least one device exists.
     */
    public void update(Observable observable, Object o) {
        if (o.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged)) {
            for (LedDeviceInfo device : ConnectionManager.getInstance().getDeviceList()) {
                if (!deviceList.contains(device)) {
                    deviceList.add(device);
                }
            }
            // 显示设备列表
            if (deviceList.size() > 0) {
                deviceAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
                deviceListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
