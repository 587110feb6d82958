/*
 * Configures one home-screen widget: the user picks which bound LED modules it controls and may
 * give it a name. onCreate reads the widget id, sets a cancelled result, builds the views and then
 * logs in with stored credentials. A successful login fetches the bound modules, which showModules
 * turns into devices and pre-ticks from the MACs already saved for this widget. Confirm rebinds
 * the ticked MACs, pushes fresh button intents and the name to the widget, and returns RESULT_OK
 * with the widget id; any other exit leaves the cancelled result.
 */
package com.welrerio.wifi.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.DeviceInfo;
import com.welrerio.wifi.Data.WidgetConfigHelper;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SOModuleItem;

import java.util.ArrayList;
import java.util.List;

public class WidgetManagerActivity2 extends AppCompatActivity implements
		View.OnClickListener {

	/**
	 * Stays 0 when the intent has no extras and becomes -1 when the extras lack the id key; it
	 * keys both the saved name and the MAC binding.
	 */
	private int widgetId; // 当前Widget的id

	private EditText nameEdit;
	private ListView deviceListView;
	private TextView emptyView;
	private View loadingView;
	private DeviceCheckAdapter deviceAdapter;

	/**
	 * Shared with the adapter by reference, so rows added by showModules appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<LedDeviceInfo> devices = new ArrayList<LedDeviceInfo>();

	/**
	 * 初始化视图
	 */
	private void initViews() {
		deviceAdapter = new DeviceCheckAdapter(this, devices);
		nameEdit = (EditText) findViewById(R.id.activity_widget_update_tv_Rename);
		emptyView = (TextView) findViewById(R.id.activity_widget_update_tvNoDev);
		deviceListView = (ListView) findViewById(R.id.activity_widget_update_listView1);
		loadingView = findViewById(R.id.activity_widget_update_Layoutloadding);

		deviceListView.setAdapter(deviceAdapter);
		findViewById(R.id.activity_widget_update_btnCancel)
				.setOnClickListener(this);
		findViewById(R.id.activity_widget_update_btnConfirm)
				.setOnClickListener(this);
		nameEdit.setText(SettingsStore.getInstance().getString(
				"WidgetName_" + widgetId, ""));

	}

	private void checkLogin() {
		String account = SettingsStore.getInstance().getString(
				"AccountUserID", "");
		String password = SettingsStore.getInstance().getString(
				"AccountUserPwd", "");

		// Both callback branches change view visibility, so initViews must run before this call,
		// as onCreate does.
		FluxApi.login(App.getInstance(), account, password,
				new FluxApi.ResultCallback<Boolean>() {
					@Override
					public void onResult(ApiResponse<Boolean> response) {
						// Only a zero error code with true data goes on to load modules; otherwise
						// the list is hidden and the empty view asks the user to log in first.
						if (response.getErrorCode() == 0 && response.getData()) {
							loadModules();
						} else { // 登录失败
							loadingView.setVisibility(View.GONE);
							deviceListView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText(getString(R.string.widget_first_login));
						}
					}
				});
	}

	/**
	 * 读取模块列表
	 */
	private void loadModules() {
		FluxApi.getBoundModules(this,
				new FluxApi.ResultCallback<List<SOModuleItem>>() {
					@Override
					public void onResult(
							final ApiResponse<List<SOModuleItem>> response) {

						if (response.getErrorCode() == 0) {
							showModules(response.getData());
						}else {
							loadingView.setVisibility(View.GONE);
							deviceListView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}

					}
				});
	}

	/**
	 * 显示模块列表
	 */
	private void showModules(List<SOModuleItem> modules) {

		ArrayList<String> checkedMacs = WidgetConfigHelper.getMacAddresses(widgetId,
				this);
		ArrayList<LedDeviceInfo> widgetDevices = new ArrayList<LedDeviceInfo>();

		for (SOModuleItem module : modules) {
			LedDeviceInfo deviceInfo = toDeviceInfo(module);
			// Skips devices already listed, so a repeated load adds no duplicate rows; matching
			// relies on LedDeviceInfo equality.
			if (!devices.contains(deviceInfo)) {
				devices.add(deviceInfo);
			}

			// Pre-ticks a device whose unique id, set from its MAC, is among the MACs saved for
			// this widget.
			if (checkedMacs.contains(deviceInfo.getUniqueId())) {
				widgetDevices.add(deviceInfo);
			}
		}
		loadingView.setVisibility(View.GONE);
		// The ticked list is set before notifyDataSetChanged so the redrawn rows show the saved
		// selection.
		deviceAdapter.setCheckedDevices(widgetDevices);
		deviceAdapter.notifyDataSetChanged();

		if (devices.size() > 0) {
			deviceListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			deviceListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	public LedDeviceInfo toDeviceInfo(SOModuleItem item) {
		String mac = item.MacAddress;
		
		LedDeviceInfo device = new LedDeviceInfo();
		device.setUniqueId(mac);
		// Prefers the server name, falls back to locally stored device data for the MAC, and
		// leaves the name unset when neither exists.
		if(item.DeviceName!=null && !item.DeviceName.isEmpty()){
			device.setDeviceName(item.DeviceName);
		}else{
			DeviceInfo deviceInfo = DataManager.findDeviceData(mac, App.getInstance());
			if(deviceInfo!=null){
				device.setDeviceName(deviceInfo.getDeviceName());
			}
		}
		
		device.initialize(item.DeviceType, item.LedVersionNum, item.ModuleID);
		device.setIpAddress("");
		// Only online modules get the online status; the rest keep the LedDeviceInfo default,
		// which the adapter labels as offline.
		if (item.IsOnline) {
			device.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine;
		}

		return device;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.activity_widget_update_btnCancel: { // 取消
			finish();
			break;
		}

		case R.id.activity_widget_update_btnConfirm: { // 确定
			ArrayList<LedDeviceInfo> checkedDevices = deviceAdapter
					.getCheckedDevices();

			WidgetConfigHelper.deleteWidget(widgetId, this);

			ArrayList<String> macs = new ArrayList<String>();
			for (LedDeviceInfo ledDeviceInfo : checkedDevices) {
				macs.add(ledDeviceInfo.getUniqueId());
			}

			WidgetConfigHelper.bindMacs(widgetId, macs,this);

			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.widget_layout_main);
			views.setOnClickPendingIntent(R.id.widget_layout_main_btnClose,
					ExampleAppWidgetProvider.buildCloseIntent(this, widgetId));
			views.setOnClickPendingIntent(R.id.widget_layout_main_btnOpen,
					ExampleAppWidgetProvider.buildOpenIntent(this, widgetId));
			views.setOnClickPendingIntent(R.id.widget_layout_main_btnSet,
					ExampleAppWidgetProvider.buildSettingsIntent(this, widgetId));
			String name = nameEdit.getText().toString();
			// An empty name neither sets the widget text nor overwrites the stored name.
			if (!name.equals("")) {
				views.setTextViewText(R.id.widget_layout_main_tvMagicColor,
						name);
				SettingsStore.getInstance().saveString("WidgetName_" + widgetId, name);
			}
			// The click intents are attached on every confirm because this update replaces the
			// widget's views with the ones built here.
			AppWidgetManager.getInstance(this).updateAppWidget(widgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);

			finish();

			break;
		}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 读取配置的Widget所需的数据（如id）
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					-1);
		}

		// Set first so that leaving by back or cancel reports a cancelled configuration to the
		// widget host.
		setResult(RESULT_CANCELED); // 默认返回结果
		setContentView(R.layout.activity_widget_update);

		initViews();
		checkLogin();
	}

}
