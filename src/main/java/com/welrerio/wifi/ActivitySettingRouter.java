/*
 * Shows the devices held by ConnectionManager in a list and lets the user act on one device
 * through an action sheet: rename it, open its remote settings, choose a wiring type, or delete
 * it. The activity observes ConnectionManager and reloads the list whenever the device list or a
 * device state changes. A device that is offline or reachable only remotely is deleted by
 * unbinding it from the account. A locally connected device may first be unbound, and is then
 * restored to defaults over the network before its stored data is removed. Remote settings need a
 * valid login; without one, the login screen is started and the chosen device is resumed
 * afterwards.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.UserControl.WiringTypePopup;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.adapter.RouterDeviceAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import welrerio.wifi.library.discovery.WifiModuleCommands;
import welrerio.wifi.library.command.Result;

public class ActivitySettingRouter extends ActivityOtherBase implements Observer {
    /**
     * Lets the anonymous listeners and tasks below refer to the activity itself.
     */
    ActivitySettingRouter self = this;
    /**
     * Backing list shared with the adapter; refreshDeviceList refills it in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<LedDeviceInfo> deviceList=new ArrayList<>();
    private RouterDeviceAdapter deviceAdapter;
    private View rootView;
    /**
     * Device the user picked before being sent to log in, reopened in onActivityResult; it is
     * never cleared.
     */
    private LedDeviceInfo pendingDevice;
    /**
     * Restores defaults on the device at its IP address on a background thread, then drops its
     * stored data and its ConnectionManager entry and reloads the list. removeDevice passes false
     * when its own loading indicator is already showing, so one spinner covers both the unbind
     * step and this step; dismissLoading runs on both outcomes.
     */
    private void deleteDevice(final LedDeviceInfo device, boolean showLoading)
    {
        if (showLoading){
            showLoading(getString(R.string.txt_Loading));
        }
        new AsyncTask<String,Integer, Result<Boolean>>(){
            @Override
            protected Result<Boolean> doInBackground(String... params) {
                // params[0] is the IP address passed to execute below.
                return WifiModuleCommands.restoreDefaults(params[0]);
            }

            @Override
            protected void onPostExecute(Result<Boolean> booleanResult) {
                dismissLoading();
                // Only error code 0 counts as success; on any other code the device and the list
                // stay as they were.
                if(booleanResult.getErrorCode()==0) {
                    Toast.makeText(activityContext, R.string.delete_successful, Toast.LENGTH_SHORT).show();
                    DataManager.deleteDeviceData(device.getUniqueId(), activityContext);
                    ConnectionManager.getInstance().removeDevice(device);
                    refreshDeviceList();

                }
                else
                {
                    Toast.makeText(self,R.string.java_SetDef_failed_try_again,Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(booleanResult);
            }
        }.execute(device.getIpAddress());
    }

    /**
     * title and selectedIndex are not read. The popup starts from the first device's wiring type,
     * so devices must hold at least one entry or get(0) throws.
     */
    private void chooseWiringType(String title, int selectedIndex,final ArrayList<LedDeviceInfo> devices)
    {
        final WiringTypePopup wiringTypePopup=new WiringTypePopup(this,devices.get(0).getWiringType()) {
            @Override
            public void onWiringTypeConfirmed(int wiringType) {
                ArrayList<LedDeviceInfo> devicesV2 = new ArrayList<>();
                // Every type-37 device takes the new wiring type locally, and only those of
                // version 2 or above also receive the command; for example, a type-37 device at
                // version 1 is updated only in memory.
                for (LedDeviceInfo d : devices) {
                    if (d.getDeviceType() == 37)
                        d.setWiringType(wiringType);
                    if (d.getDeviceType() == 37
                            && d.getVersion() >= 2) {
                        devicesV2.add(d);
                    }
                }
                // The devices were changed in place, so the adapter is told to redraw.
                deviceAdapter.notifyDataSetChanged();
                // When no device qualified for the command, nothing is sent.
                if (devicesV2.size() > 0) {
                    byte[] cmd = CommandBuilder.buildWiringTypeCommand(wiringType);
                    self.sendRawCommand(cmd, devicesV2);
                }
            }
        };
        wiringTypePopup.show(rootView);
    }
    /**
     * Unbinds the device from the account without contacting the device itself; success needs
     * error code 0 and a true data value, after which the local copy is removed just as in
     * deleteDevice.
     */
    private void deleteRemoteDevice(final LedDeviceInfo device)
    {
        showLoading(getString(R.string.txt_Loading));
        FluxApi.unbindMe(activityContext, device.getUniqueId(), new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(ApiResponse<Boolean> result) {
                dismissLoading();
                if (result.getErrorCode() == 0 && result.getData()){
                    Toast.makeText(activityContext, R.string.delete_successful, Toast.LENGTH_SHORT).show();
                    DataManager.deleteDeviceData(device.getUniqueId(), activityContext);
                    ConnectionManager.getInstance().removeDevice(device);
                    refreshDeviceList();
                }else{
                    Toast.makeText(activityContext, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * The dialog is prefilled with the current display name. The group record is saved with the
     * trimmed text, while the device object and ModeUtils get the text as given.
     */
    private void renameDevice(final LedDeviceInfo device)
    {
        String name = DeviceUtil.getDeviceName(device, activityContext);
        showTrimmedInputDialog("", getString(R.string.LIST_Type_Device_rename), name, new ActivityBase.InputListener() {
            @Override
            public void onInput(String text) {
                DataManager.saveDeviceGroup(device, text.trim(), self);
                device.setDeviceName(text);
                ModeUtils.saveDeviceName(self, device.getUniqueId(), text);
                device.setDeviceName(text);
                // Names are synced to the server and observers are notified; this activity is one
                // of them, so its list reloads through update.
                FluxApi.syncDeviceNames(self);
                ConnectionManager.getInstance().notifyChanged(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            }
        });
    }
    private void selectWiringType(final ArrayList<LedDeviceInfo> devices){
        chooseWiringType("",0,devices);
    }
    /**
     * With a valid login, ActivitySettingRemote is started with the device as the "LedDeviceInfo"
     * extra; otherwise the user is asked to log in first.
     */
    private void openRemoteSettings(final LedDeviceInfo device)
    {
        if (FluxApi.isLoginValid()){
            Intent intent=new Intent(this,ActivitySettingRemote.class);
            intent.putExtra("LedDeviceInfo",device);
            startActivity(intent);
        }else{
            showConfirmDialog(self.getString(R.string.ETAcct_MustBoundTitle), self.getString(R.string.ETAcct_MustBoundNote), new ActivityBase.ConfirmListener() {
                @Override
                public void onConfirm(boolean yes) {
                    if (yes) {
                        pendingDevice = device;
                        Intent intent = new Intent(getApplicationContext(), ActivityUserLogin.class);
                        // request code 6: login, handled in onActivityResult
                        startActivityForResult(intent, 6);
                    }
                }
            });
        }
    }
    /**
     * When logged in and the device is online remotely, it is unbound first, and only a successful
     * unbind leads on to the reset, with the loading indicator already shown. A failed unbind
     * leaves the device untouched. In every other case the reset runs directly with its own
     * indicator.
     */
    private void removeDevice(final LedDeviceInfo device)
    {
        if(FluxApi.isLoginValid() && device.remoteStatus == LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine) {
            showLoading(getString(R.string.txt_Loading));
            FluxApi.unbindMe(activityContext, device.getUniqueId(), new FluxApi.ResultCallback<Boolean>() {
                @Override
                public void onResult(ApiResponse<Boolean> result) {

                    if (result.getErrorCode() == 0 && result.getData()) {
                        deleteDevice(device, false);
                    } else {
                        dismissLoading();
                        Toast.makeText(activityContext, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            deleteDevice(device, true);
        }
    }
    /**
     * Must run before refreshDeviceList, which relies on deviceAdapter. The empty view appears
     * whenever the adapter has no rows.
     */
    private void initViews()
    {
        ListView listView=(ListView)this.findViewById(R.id.a_setting_router_listView);
        TextView emptyView=(TextView)this.findViewById(R.id.a_setting_router_tvNoDevice);
        rootView=this.findViewById(R.id.rootView);
        listView.setEmptyView(emptyView);
        deviceAdapter=new RouterDeviceAdapter(this,deviceList);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index deviceList directly because it is the adapter's own backing
                // list.
                LedDeviceInfo device=deviceList.get(position);
               showDeviceMenu(device);
            }
        });
    }
    /**
     * Copies ConnectionManager's current devices into the shared list instead of replacing it,
     * then redraws.
     */
    private void refreshDeviceList()
    {
        deviceList.clear();
        ArrayList<LedDeviceInfo> list=ConnectionManager.getInstance().getDeviceList();
        deviceList.addAll(list);
        deviceAdapter.notifyDataSetChanged();
    }
    /**
     * Menu codes: 0 rename; 1 remote settings, only when locally connected; 4 wiring type, only
     * when online and of type 37; 2 delete by unbinding, for offline or remote-only devices; 3
     * delete with reset, for other devices that are locally connected. For example, a remote-only
     * device of another type that is not locally connected gets only Rename and code-2 Delete.
     */
    public void showDeviceMenu(final LedDeviceInfo device) {
        ArrayList<ListValueItem> itemList = new ArrayList<ListValueItem>(2);
        itemList.add(new ListValueItem(0, getString(R.string.txt_Rename)));
        if(device.localStatus== LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected)
        itemList.add(new ListValueItem(1, getString(R.string.Setting_RemoteSetting)));
        if(device.isOnline()
                &&device.getDeviceType()==37)
            itemList.add(new ListValueItem(4, getString(R.string.select_wiring_type)));
        if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OffLine
                || device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
            itemList.add(new ListValueItem(2, getString(R.string.TIMER_Item_Delete)));
        }else{
            if(device.localStatus==LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected)
            itemList.add(new ListValueItem(3, getString(R.string.TIMER_Item_Delete)));
        }

        // The choice is dispatched on item.value and not on index, because the optional items
        // shift positions.
        ActionSheetPopup actionSheetPopup = new ActionSheetPopup(this) {
            @Override
            public void onItemChosen(final int index, ListValueItem item) {
                if (item.value == 0) {
                    renameDevice(device);
                } else if (item.value == 1) {
                    openRemoteSettings(device);
                } else if (item.value == 2) {
                    // The device name fills the {DeviceName} placeholder; this confirm has no
                    // note, while code 3 adds the reset note.
                    String title = getString(R.string.Setting_DeleteResetTitle).replace("{DeviceName}", DeviceUtil.getDeviceName(device, self));
                    self.showConfirmDialog(title, null, new ActivityBase.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean yes) {
                            if (yes) {
                                deleteRemoteDevice(device);
                            }
                        }
                    });;
                } else if (item.value == 3) {
                    String title = getString(R.string.Setting_DeleteResetTitle).replace("{DeviceName}", DeviceUtil.getDeviceName(device, self));
                    self.showConfirmDialog(title, getString(R.string.Setting_DeleteResetNote), new ActivityBase.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean yes) {
                            if (yes) {
                                removeDevice(device);
                            }
                        }
                    });;
                }else if(item.value==4){
                    // The wiring flow works on lists, so the single device is wrapped in one.
                    ArrayList<LedDeviceInfo> data=new ArrayList<>();
                    data.add(device);
                    selectWiringType(data);
                }
            }

        };

        actionSheetPopup.setItems(itemList);

        actionSheetPopup.show(rootView );
    }
    /**
     * Acts only on request code 6 returning RESULT_OK with a pending device; openRemoteSettings
     * then checks the login again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==6 && resultCode==RESULT_OK && pendingDevice!=null){
            openRemoteSettings(pendingDevice);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_router);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_device_manage));
        // 监听设备状态改变事件。
        ConnectionManager.getInstance().addObserver(this);
        initViews();
        refreshDeviceList();
    }
    @Override
    protected void onDestroy() {
        // Unregisters so ConnectionManager stops calling update on a destroyed activity.
        ConnectionManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void update(Observable observable, Object data) {
        // Both notification types reload the whole list; any other data value is ignored.
        if(data.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged)){
            refreshDeviceList();
        }else if(data.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged)){
            refreshDeviceList();
        }
    }
}
