/*
 * Lists nearby WiFi networks whose SSID starts with one of three fixed prefixes, joins the one the
 * user taps, then queries the device on that network and opens ActivitySetupConnectRouter with
 * what it learned. Startup runs requestLocationPermission, then checkLocationThenScan, then
 * refreshWifiList. A tap runs connectToWifi; on success discoverDevice reads the module info, then
 * either loadSecurityId and loadDeviceInfo, or loadDeviceInfo alone. Each network step runs in an
 * AsyncTask and handles its result on the main thread, where a failure shows a retry dialog that
 * re-enters the same step. wifiList, retryCount and macId are shared across these steps.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.all.wifi.AccountPrefs;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.adapter.WifiInfoAdapter;

import java.util.ArrayList;
import java.util.List;

import welrerio.wifi.library.discovery.WifiModuleCommands;
import welrerio.wifi.library.model.DeviceModel;
import welrerio.wifi.library.net.WifiConnectUtils;
import welrerio.wifi.library.command.Result;

public class ActivitySetupAdd extends ActivityBase {
    /**
     * Gives the anonymous AsyncTask and listener bodies a direct reference to this activity.
     */
    private ActivitySetupAdd activity = this;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WifiInfoAdapter adapter;
    /**
     * Backs the adapter and is changed in place, then the adapter is notified; item clicks index
     * it by position, so it must match what the adapter shows.
     */
    private ArrayList<WifiInfo> wifiList = new ArrayList<WifiInfo>();
    private TextView contentText, helperText;
    private ProgressBar progressBar;

    /**
     * 连接到某个设备
     */
    private void connectToWifi(final WifiInfo wifiInfo) {
        // A new helper is made on every attempt, and its listener captures wifiInfo so a retry can
        // reconnect to the same network.
        final WifiConnectUtils connectUtils = new WifiConnectUtils(this);

        connectUtils.setListener(new WifiConnectUtils.ConnectListener() {
            @Override
            public void onConnected(String validSSID) {
                // Resetting here means a later timeout, on this network or another, is again
                // offered the single retry.
                retryCount = 0;
                dismissLoading();
                discoverDevice(validSSID);
            }

            @Override
            public void onTimeout(final String fromSSID) {
                // Drops the network entry for the SSID that timed out before any dialog is shown.
                if (connectUtils != null)
                    connectUtils.removeNetwork(fromSSID);
                dismissLoading();

                // Below Android 6.0 offer one retry, otherwise send the user to the WiFi settings
                if (Build.VERSION.SDK_INT < 23 && retryCount < 1) {
                    String title = getString(R.string.setup_add_connect_failed);
                    String msg = getString(R.string.setup_add_connect_failed_content);
                    String strOK = getString(R.string.remote_ReTry);
                    String strCancel = getString(R.string.str_cancel);

                    showCustomConfirmDialog(title, msg, strOK, strCancel, new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean isOkClicked) {
                            if (isOkClicked) {
                                retryCount++;
                                connectToWifi(wifiInfo);
                            }
                        }
                    });
                } else {
                    // 弹出连接新WiFi提示
                    String strMsg = getString(R.string.setup_add_connect_failed_content2);
                    if(fromSSID != null)
                        strMsg = strMsg.replaceAll("[{]SSID[}]", fromSSID.replaceAll("\"", ""));
                    String strOk = getString(R.string.setup_add_connect_failed_ToWiFi);
                    String strCancel = getString(R.string.str_cancel);
                    showCustomConfirmDialog("", strMsg, strOk, strCancel, new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean isOkClicked) {
                            if (isOkClicked) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                // Request code 13 makes onActivityResult check whether the phone
                                // is now on a target network and, if so, resume at discoverDevice.
                                startActivityForResult(intent, 13);
                            }
                        }
                    });
                }
            }
        });

        // 无密码连接
        if (wifiInfo.getAlgorithm().equalsIgnoreCase("NONE")) {
            String connectingText = getString(R.string.setup_connecting);
            showLoading(connectingText + wifiInfo.getSsid());
            connectUtils.connect(wifiInfo.getScanResult(), "");
            return;
        }

        // 输入密码进行连接
        showInputDialog(wifiInfo.getSsid(), getString(R.string.setup_input_password), "", new InputListener() {
            @Override
            public void onInput(String password) {
                String connectingText = getString(R.string.setup_connecting);
                showLoading(connectingText + wifiInfo.getSsid());
                connectUtils.connect(wifiInfo.getScanResult(), password);
            }
        });
    }

    /**
     * 加载设备state, 并保存设备
     */
    private void loadDeviceInfo(final DeviceModel model, final String fromSsid) {
        // The device IP is handed in through execute() and read back as params[0].
        new AsyncTask<String, Integer, Result<DeviceStateInfoBase>>(){
            @Override
            protected Result<DeviceStateInfoBase> doInBackground(String... params) {
                return queryState(params);
            }

            @Override
            protected void onPostExecute(Result<DeviceStateInfoBase> result) {
                onStateLoaded(result);
            }

            /**
             * 获取设备state
             */
            protected Result<DeviceStateInfoBase> queryState(String[] params) {
                return DeviceQueryHelper.queryDeviceState(params[0], 2500);
            }

            protected void onStateLoaded(Result<DeviceStateInfoBase> result) {
                // Loading is dismissed before branching, so every outcome starts with no spinner;
                // the retry paths show it again themselves.
                activity.dismissLoading();

                // An error code of 0 means success; any other code goes to a retry dialog.
                if (result.getErrorCode() == 0) {
                    // 配置设备命名
                    final LedDeviceInfo deviceInfo = new LedDeviceInfo();
                    deviceInfo.setIpAddress(model.getIp());
                    deviceInfo.setUniqueId(model.getMacAddress());
                    // The mode and scene come from the queried state, and the model name comes
                    // from the module info read in discoverDevice.
                    deviceInfo.initialize(result.getValue().getMode(), result.getValue().getScene(), model.getModel());
                    deviceInfo.setState(result.getValue());

                    // 打开连接路由器界面
                    Intent intent = new Intent(activity, ActivitySetupConnectRouter.class);
                    intent.putExtra("LedDeviceInfo", deviceInfo);
                    intent.putExtra("FromSSID", fromSsid);
                    // macId starts empty and is set only by loadSecurityId, which runs first for
                    // special model names.
                    intent.putExtra("MAC_ID", macId);
                    startActivity(intent);
                    super.onPostExecute(result);
                } else {
                    // VPN连接状态下, 非法灯wifi
                    if (DeviceUtil.isVpnActive()) {
                        String message = getString(R.string.setup_load_info_fail_VPN);
                        String postiveStr = getString(R.string.remote_ReTry);
                        String negativeStr = getString(R.string.str_cancel);

                        showCustomConfirmDialog("", message, postiveStr, negativeStr, new ConfirmListener() {
                            @Override
                            public void onConfirm(boolean isOkClicked) {
                                if(isOkClicked) {
                                    showLoading(getString(R.string.txt_Loading));
                                    loadDeviceInfo(model, fromSsid);
                                }
                            }
                        });
                    } else {
                        String message = getString(R.string.setup_load_info_fail);
                        String postiveStr = getString(R.string.remote_ReTry);
                        String negativeStr = getString(R.string.str_cancel);

                        showCustomConfirmDialog("", message, postiveStr, negativeStr, new ConfirmListener() {
                            @Override
                            public void onConfirm(boolean isOkClicked) {
                                if(isOkClicked) {
                                    showLoading(getString(R.string.txt_Loading));
                                    loadDeviceInfo(model, fromSsid);
                                }
                            }
                        });
                    }
                }
            }
        }.execute(model.getIp());
    }

    /**
     * 加载mac地址, 设备model, 保存设备
     */
    private void loadSecurityId(final DeviceModel model, final String address, final String ssid) {
        // The address passed to execute() becomes params[0] for the MAC query.
        new AsyncTask<String, Integer, Result<String>>(){
            @Override
            protected Result<String> doInBackground(String... params) {
                return fetchMacId(params);
            }

            @Override
            protected void onPostExecute(Result<String> result) {
                onMacIdLoaded(result);
            }

            protected Result<String> fetchMacId(String[] params) {
                return WifiModuleCommands.getMacId(params[0]);
            }

            protected void onMacIdLoaded(Result<String> result) {
                // On success the spinner is left showing, because loadDeviceInfo continues the
                // chain and dismisses it when its own query ends.
                if (result.getErrorCode() == 0) {
                    macId = result.getValue();
                    loadDeviceInfo(model, ssid);
                } else {
                    dismissLoading();

                    String message = getString(R.string.setup_load_info_fail_SecurityID);
                    // The SSID goes into the message the same way as in connectToWifi: quotes are
                    // stripped and the {SSID} placeholder is replaced.
                    message = message.replaceAll("[{]SSID[}]", ssid.replaceAll("\"", ""));
                    String postiveStr = getString(R.string.remote_ReTry);
                    String negativeStr = getString(R.string.str_cancel);

                    showCustomConfirmDialog("", message, postiveStr, negativeStr, new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean isOkClicked) {
                            if(isOkClicked) {
                                showLoading(getString(R.string.txt_Loading));
                                loadSecurityId(model, address, ssid);
                            }
                        }
                    });
                }
            }
        }.execute(address);
    }

    /**
     * Counts retries offered after a timeout; it is only checked below API 23 and is reset on each
     * successful connection.
     */
    int retryCount = 0;
    private String macId = "";

    /**
     * 获取设备前缀
     * 再执行下一步
     */
    private void discoverDevice(final String ssid) {
        // This spinner stays up across the chained steps until one of them dismisses it.
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<Void, Integer, Result<DeviceModel>>(){
            @Override
            protected Result<DeviceModel> doInBackground(Void... params) {
                return fetchModuleInfo(params);
            }

            @Override
            protected void onPostExecute(Result<DeviceModel> result) {
                onModelLoaded(result);
            }

            protected Result<DeviceModel> fetchModuleInfo(Void[] params) {
                // Takes no address, so it queries the device over the network the phone has just
                // joined.
                return WifiModuleCommands.getModuleInfo();
            }

            protected void onModelLoaded(Result<DeviceModel> result) {
                if (result.getErrorCode() == 0) {
                    final DeviceModel model = result.getValue();

                    // The first matching check wins: a model accepted by isSupportedHfModel stops
                    // here with a snackbar, a special model name gets the MAC step first, and any
                    // other model goes straight to the state query.
                    if(LedDeviceInfo.isSupportedHfModel(model)) {
                        dismissLoading();
                        showSnackbar(swipeRefreshLayout, R.string.unknown_device_370);
                    }
                    else if(LedDeviceInfo.isSpecialModelName(model.getModel())) {
                        // 执行下一步(获取mac地址)
                        loadSecurityId(model, model.getIp(), ssid);
                    } else {
                        // 执行下一步
                        loadDeviceInfo(model, ssid);
                    }

                    super.onPostExecute(result);
                } else {
                    dismissLoading();

                    // A discovery failure offers the WiFi settings under request code 13, so
                    // returning while on a target network retries discovery.
                    String strMsg = getString(R.string.setup_load_info_fail_APDiscorver);
                    strMsg = strMsg.replaceAll("[{]SSID[}]", ssid.replaceAll("\"", ""));
                    String strOk = getString(R.string.str_OK);
                    String strCancel = getString(R.string.str_cancel);
                    showCustomConfirmDialog("", strMsg, strOk, strCancel, new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean isOkClicked) {
                            if (isOkClicked) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivityForResult(intent, 13);
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    private void initViews() {
        contentText = (TextView) findViewById(R.id.a_setup_add_tvContent2);
        helperText = (TextView) findViewById(R.id.a_setup_add_tvHelper);
        ListView listView = (ListView) findViewById(R.id.a_setup_add_listView);
        progressBar = (ProgressBar) findViewById(R.id.a_setup_add_progressBar);
        // Kept hidden until a menu refresh shows it for a short time.
        progressBar.setVisibility(View.INVISIBLE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.a_setup_add_SwipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        TextView tvNeedPermission = (TextView) findViewById(R.id.a_setup_add_tvNeedPermission);
        tvNeedPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Explains why location is needed; true is passed as the last argument.
                showCancelableAlert("", getString(R.string.why_need_location_message), true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps directly into wifiList because the adapter was built over the same
                // list.
                WifiInfo wifiInfo = wifiList.get(position);
                connectToWifi(wifiInfo);
            }
        });
        adapter = new WifiInfoAdapter(this, wifiList);
        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner is stopped at once, since refreshWifiList runs synchronously
                // and updates the list itself.
                swipeRefreshLayout.setRefreshing(false);
                refreshWifiList();
            }
        });
        // help page
        helperText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.actionBar_title_help);
                String url = "https://helpdesk.example/support/solutions/9000107600";
                openWebPage(title, url);
            }
        });

        // The permission hint is shown only on API 23 and above, where the runtime location
        // permission applies.
        if(Build.VERSION.SDK_INT >= 23) {
            tvNeedPermission.setVisibility(View.VISIBLE);
        } else {
            tvNeedPermission.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新设备wifi列表
     */
    private void refreshWifiList() {
        AccountPrefs prefs = new AccountPrefs(activityContext);
        prefs.startScan();
        // The list is rebuilt from whatever scan results the prefs object returns, parsed into
        // WifiInfo entries.
        List<WifiInfo> list = WifiInfo.parseScanResults(prefs.getScanResults());

        wifiList.clear();
        for (WifiInfo info : list) {
            // Only SSIDs that start with one of the three prefixes are kept; startsWith is
            // case-sensitive, so a different capitalisation is dropped.
            if (info.getSsid().startsWith("LEDnet") || info.getSsid().startsWith("Armacost") || info.getSsid().startsWith("FluxNet"))
                wifiList.add(info);
        }
        adapter.notifyDataSetChanged();

        // The explanatory text is set only when nothing matched and isLocationPermissionMissing
        // reports a missing permission or location turned off.
        if (wifiList.size() <= 0 && isLocationPermissionMissing()) {
            contentText.setText(getString(R.string.setup_add_text3));
        }
    }

    private boolean isLocationEnabled() {
        // Defaults to true below API 23; on newer versions either the network or the GPS provider
        // being on counts as enabled.
        boolean isEnabled = true;
        if (Build.VERSION.SDK_INT >= 23) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return isEnabled;
    }

    private void checkLocationThenScan() {
        if (isLocationEnabled()) {
            refreshWifiList();
        } else {
            String context = getString(R.string.open_location);
            // OK opens location settings with request code 12, which onActivityResult sends to
            // refreshWifiList; cancel scans anyway.
            showConfirmDialog("", context, new ConfirmListener() {
                @Override
                public void onConfirm(boolean isOkClicked) {
                    if (isOkClicked) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 12);
                    } else {
                        refreshWifiList();
                    }
                }
            });
        }
    }

    private boolean isLocationPermissionMissing() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Returns true for a missing coarse-location permission or for location turned off, so
            // both cases lead to the same hint in refreshWifiList.
            if (((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (!isLocationEnabled()))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * TargetApi only silences the API-level lint check; the SDK check inside keeps older devices
     * off checkSelfPermission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        if(Build.VERSION.SDK_INT >= 23) {
            String[] perms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 10 is matched in onRequestPermissionsResult; returning here makes
                // the scan wait for the user's answer.
                requestPermissions(perms, 10);
                return;
            }
        }

        // Permission already granted or not required
        checkLocationThenScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 10) {
            // An empty grantResults array is treated as a denial, just like an explicit refusal.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String msg = getString(R.string.permission_apply);
                String content = getString(R.string.permission_location);
                showConfirmDialog(msg, content, new ConfirmListener() {
                    @Override
                    public void onConfirm(boolean isOkClicked) {
                        if (isOkClicked) {
                            //跳转应用设置
                            Uri uri = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            startActivity(intent);
                            finish();
                        } else {
                            checkLocationThenScan();
                        }
                    }
                });
            } else {
                checkLocationThenScan();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13) { // Back from the WiFi settings
            // If connected to the target WiFi, continue with device discovery
            AccountPrefs prefs = new AccountPrefs(activityContext);
            if(DeviceUtil.isTargetWifi(prefs)) {
                // The SSID read from prefs is passed down the chain and ends up as the FromSSID
                // extra.
                discoverDevice(prefs.getSsid());
            }
        } else {
            // Every other request code, including 12 from location settings, triggers a rescan.
            refreshWifiList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionBar_title_Setup);
        setSupportActionBar(toolbar);

        // Must run before the permission request, because the scan path uses adapter, contentText
        // and the list view created here.
        initViews();

        // Resets the shared connection manager before setup; the null check skips the reset when
        // no instance is returned.
        if(ConnectionManager.getInstance() != null)
            ConnectionManager.getInstance().reset();

        // Check location permission for ListView
        requestLocationPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // The toolbar home button closes this screen.
        if (id == android.R.id.home) {
            finish();
        } else {
            if (id == R.id.menu_refresh_item) {
                // The scan itself is synchronous; the progress bar is only shown for 2000 ms as
                // feedback, hidden again by a Handler on the main thread.
                refreshWifiList();
                progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }, 2000);
            } else {
                // Any other item is left to the base class, and its return value is passed back.
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }
}
