package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.all.wifi.AccountPrefs;
import com.all.util.HexUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.DeviceStateInForRGBSymphony;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.BrightnessPayloadList;
import com.welrerio.wifi.COMM.payload.ColorPayloadList;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.PayloadList;
import com.welrerio.wifi.COMM.payload.PowerFadePayloadList;
import com.welrerio.wifi.COMM.payload.PowerPayloadList;
import com.welrerio.wifi.COMM.payload.WhitePayloadList;
import com.welrerio.wifi.COMM.payload.WhiteTempPayloadList;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.GroupInfo;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.SceneDeviceDetail;
import com.welrerio.wifi.Data.SceneItemBean;
import com.welrerio.wifi.Model.GroupLayoutItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.UserControl.DeviceAssignPopup;
import com.welrerio.wifi.UserControl.WiringTypePopup;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.adapter.MainListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import welrerio.wifi.library.discovery.WifiModuleCommands;
import welrerio.wifi.library.command.Result;

/**
 * Main list screen with three sections: devices, groups and scenes. It observes ConnectionManager
 * and rebuilds its lists when that manager reports a change.
 */
public class MainDeviceFragment extends Fragment implements Observer
{
    /**
     * Holds one entry per section, in the order devices, groups, scenes, as built in
     * setupDeviceList. The expand and collapse listeners look entries up by the list's group
     * position, so this order must match the adapter's.
     */
    ArrayList<GroupLayoutItem> groupLayoutItems = new ArrayList<>();
    private ArrayList<SceneItemBean> sceneList = new ArrayList();
    private ArrayList<GroupInfo> groupList = new ArrayList();
    private ArrayList<LedDeviceInfo> deviceList = new ArrayList();

    private ActivityMain activity;
    private SwipeRefreshLayout swipeRefresh;
    private MainListAdapter adapter;
    private View rootView;

    /**
     * Routes adapter taps to the handlers below. A long press on power opens the timed fade menu
     * instead of switching at once. A single device is wrapped in a one-item list so devices and
     * groups share one path.
     */
    private MainListAdapter.ItemActionListener itemListener = new MainListAdapter.ItemActionListener()
    {
        @Override
        public void onDeviceClick(LedDeviceInfo paramLedDeviceInfo)
        {
            handleDeviceClick(paramLedDeviceInfo);
        }

        @Override
        public void onDevicePowerClick(LedDeviceInfo paramLedDeviceInfo, boolean paramBoolean)
        {
            setDevicePower(paramLedDeviceInfo, paramBoolean);
        }

        @Override
        public void onSceneClick(SceneItemBean paramSceneItemBean)
        {
            applyScene(paramSceneItemBean);
        }

        @Override
        public void onGroupClick(GroupInfo paramGroupInfo)
        {
            openGroupDevices(paramGroupInfo);
        }

        @Override
        public void onGroupPowerClick(GroupInfo paramGroupInfo, boolean paramBoolean)
        {
            setPowerForDevices(paramGroupInfo.getDevices(), paramBoolean);
        }

        @Override
        public void onDeviceLongClick(LedDeviceInfo paramLedDeviceInfo)
        {
            showDeviceOptions(paramLedDeviceInfo);
        }

        @Override
        public void onDevicePowerLongClick(LedDeviceInfo paramLedDeviceInfo, boolean paramBoolean)
        {
            ArrayList<LedDeviceInfo> arrayList = new ArrayList<>();
            arrayList.add(paramLedDeviceInfo);

            showPowerOverDurationMenu(arrayList, paramBoolean);
        }

        @Override
        public void onSceneLongClick(SceneItemBean paramSceneItemBean)
        {
            showSceneMenu(paramSceneItemBean);
        }

        @Override
        public void onGroupLongClick(GroupInfo paramGroupInfo)
        {
            showGroupOptions(paramGroupInfo);
        }

        @Override
        public void onGroupPowerLongClick(GroupInfo paramGroupInfo, boolean paramBoolean)
        {
            showPowerOverDurationMenu(paramGroupInfo.getDevices(), paramBoolean);
        }
    };

    // Intersects the wiring codes of all devices and reduces the result to a single shared type (1, 2, 4 or 0).
    private int getCommonWiringType(List<LedDeviceInfo> paramArrayList)
    {
        // Example: codes 7 and 3 intersect to 3, and bit 0 is set, so the result is 1. Codes 4 and
        // 2 intersect to 0, so the result is 0. An empty list also gives 0, which leaves the
        // caller to ask the user.
        int j = 0;
        int m = 0;
        for (int k = 0; k < paramArrayList.size(); k++)
        {
            if (k == 0)
            {
                getWiringCode(paramArrayList.get(k));
                m = getWiringCode(paramArrayList.get(k));
            }
            else
            {
                getWiringCode(paramArrayList.get(k));
                m &= getWiringCode(paramArrayList.get(k));
            }
        }
        // The lowest set bit wins, so a mask of 3 yields 1, not 2.
        if ((m & 0x1) == 1)
            j = 1;
        else if ((m & 0x2) == 2)
            j = 2;
        else if ((m & 0x4) == 4)
            j = 4;
        return j;
    }

    private GroupLayoutItem createGroupItem(String paramString, ArrayList<?> paramArrayList, boolean paramBoolean1, GroupLayoutItem.GroupLayoutType paramGroupLayoutType, boolean paramBoolean2)
    {
        GroupLayoutItem localGroupLayoutItem = new GroupLayoutItem();
        localGroupLayoutItem.title = paramString;
        localGroupLayoutItem.items = paramArrayList;
        localGroupLayoutItem.collapsed = !paramBoolean1;
        localGroupLayoutItem.type = paramGroupLayoutType;
        localGroupLayoutItem.showHeader = paramBoolean2;
        return localGroupLayoutItem;
    }

    /**
     * An offline device is retried only when the overall status is offline and the local attempt
     * failed. Any other offline state ignores the tap.
     */
    private void handleDeviceClick(LedDeviceInfo paramLedDeviceInfo)
    {
        if (!paramLedDeviceInfo.isOnline())
        {
            if ((paramLedDeviceInfo.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OffLine) && (paramLedDeviceInfo.localStatus == LedDeviceInfo.Connection_Local_status.Connection_Local_status_Failed))
                ConnectionManager.getInstance().connectDevice(paramLedDeviceInfo.getUniqueId());
        }
        else
        {
            ArrayList<LedDeviceInfo> localArrayList = new ArrayList<>();
            localArrayList.add(paramLedDeviceInfo);
            String str = DeviceUtil.getDeviceName(paramLedDeviceInfo, this.activity);
            // A type-37 device with wiring type 0 must get a wiring type before its control screen
            // opens. The popup opens the screen after confirmation because checkBox is true.
            if ((paramLedDeviceInfo.getDeviceType() == 37) && (paramLedDeviceInfo.getWiringType() == 0))
            {
                showWiringTypePopup(str, paramLedDeviceInfo.getDeviceType(), true, localArrayList);
            }
            else if (paramLedDeviceInfo.getDeviceType() == 161)
            {
                DeviceStateInForRGBSymphony localDeviceStateInForRGBSymphony = (DeviceStateInForRGBSymphony)paramLedDeviceInfo.getState();
                // A point count of 0 sends the user through the symphony popup first, starting
                // from 50, 0, 0. With no state object the screen opens directly.
                if ((localDeviceStateInForRGBSymphony != null) && (localDeviceStateInForRGBSymphony.getSymphonyValue() == 0))
                    showSymphonyPopup(str, true, localArrayList, 50, 0, 0);
                else
                    openDeviceActivity(str, paramLedDeviceInfo.getDeviceType(), localArrayList);
            }
            else
            {
                openDeviceActivity(str, paramLedDeviceInfo.getDeviceType(), localArrayList);
            }
        }
    }

    /**
     * Resets the module over the local network in the background. Only a result code of 0 removes
     * it from stored data, from the in-memory list and from ConnectionManager. paramBoolean is
     * false when the caller already shows the loading dialog, but the dialog is dismissed in both
     * cases.
     */
    private void deleteDevice(final LedDeviceInfo paramLedDeviceInfo, boolean paramBoolean)
    {
        if (paramBoolean)
            this.activity.showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Result<Boolean>>()
        {
            protected void handleDeleteResult(Result<Boolean> paramResult)
            {
                MainDeviceFragment.this.activity.dismissLoading();
                if (paramResult.getErrorCode() == 0)
                {
                    Toast.makeText(MainDeviceFragment.this.activity, R.string.delete_successful, Toast.LENGTH_SHORT).show();
                    DataManager.deleteDeviceData(paramLedDeviceInfo.getUniqueId(), MainDeviceFragment.this.activity);
                    MainDeviceFragment.this.deviceList.remove(paramLedDeviceInfo);
                    ConnectionManager.getInstance().removeDevice(paramLedDeviceInfo);
                    MainDeviceFragment.this.adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(MainDeviceFragment.this.activity, R.string.java_SetDef_failed_try_again, Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(paramResult);
            }

            @Override
            protected Result<Boolean> doInBackground(String... params) {
                // params[0] is the device IP address passed to execute.
                return WifiModuleCommands.restoreDefaults(params[0]);
            }

            @Override
            protected void onPostExecute(Result<Boolean> paramResult)
            {
                handleDeleteResult(paramResult);
            }
        }
                .execute(paramLedDeviceInfo.getIpAddress());
    }

    /**
     * Menu values: 0 deletes the scene, 1 renames it, 2 edits it.
     */
    private void showSceneMenu(final SceneItemBean paramSceneItemBean)
    {
        ArrayList<ListValueItem> localArrayList = new ArrayList(2);
        localArrayList.add(new ListValueItem(0, getString(R.string.txt_delete)));
        localArrayList.add(new ListValueItem(1, getString(R.string.txt_Rename)));
        localArrayList.add(new ListValueItem(2, getString(R.string.txt_Edit)));
        ActionSheetPopup localActionSheetPopup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int paramInt, ListValueItem paramListValueItem)
            {
                if (paramListValueItem.value == 0)
                    MainDeviceFragment.this.deleteScene(paramSceneItemBean);
                else if (paramListValueItem.value == 1)
                    MainDeviceFragment.this.renameScene(paramSceneItemBean);
                else if (paramListValueItem.value == 2)
                    MainDeviceFragment.this.editScene(paramSceneItemBean);
            }
        };
        localActionSheetPopup.setItems(localArrayList);
        localActionSheetPopup.show(this.rootView);
    }

    /**
     * Null or empty groups are ignored. A group with one device opens with that device's own type
     * and skips the wiring and symphony checks below.
     */
    private void openGroupDevices(final GroupInfo paramGroupInfo)
    {
        final ArrayList<LedDeviceInfo> devices = paramGroupInfo.getDevices();
        if ((devices != null) && (devices.size() > 0))
        {
            if (devices.size() == 1)
            {
                openDeviceActivity(paramGroupInfo.getGroupName(), devices.get(0).getDeviceType(), devices);
                return;
            }

            ArrayList<ListValueItem> arrayList = new ArrayList<>();

            // Collects each distinct known type once. Unknown types add nothing.
            for (LedDeviceInfo paramDeviceInfo : devices) {
                int k = paramDeviceInfo.getDeviceType();
                DeviceStateInForRGBSymphony localDeviceStateInForRGBSymphony;
                switch (k)
                {
                    default:
                        break;
                    case 33:
                        if (!containsValue(arrayList, 33)) {
                            arrayList.add(new ListValueItem(33, getString(R.string.select_device_Single_Bulb)));
                            break;
                        }
                        break;
                    case 82:
                        if (!containsValue(arrayList, 82))
                            arrayList.add(new ListValueItem(82, getString(R.string.select_device_CCT_Bulb)));
                        break;
                    case 4:
                        if (!containsValue(arrayList, 4))
                            arrayList.add(new ListValueItem(4, getString(R.string.select_device_ufo)));
                        break;
                    case 84:
                        if (!containsValue(arrayList, 84))
                            arrayList.add(new ListValueItem(84, getString(R.string.select_device_downlight)));
                        break;
                    case 53:
                        if (!containsValue(arrayList, 53))
                            arrayList.add(new ListValueItem(53, getString(R.string.select_device_r120)));
                        break;
                    case 51:
                        if (!containsValue(arrayList, 51))
                            arrayList.add(new ListValueItem(51, getString(R.string.select_device_rgb)));
                        break;

                    // One type-37 device without a wiring type stops the scan and asks for a
                    // wiring type for the whole group. That popup calls this method again
                    // afterwards.
                    case 37:
                        if (paramDeviceInfo.getWiringType() == 0)
                        {
                            setGroupWiringType(paramGroupInfo);
                            return;
                        }
                        if (!containsValue(arrayList, 37))
                            arrayList.add(new ListValueItem(37, getString(R.string.select_device_rgbcw)));
                        break;
                    case 68:
                        if (!containsValue(arrayList, 68))
                            arrayList.add(new ListValueItem(68, getString(R.string.select_device_rgbw)));
                        break;

                    // Likewise, one symphony device with point count 0 sends the whole group
                    // through the symphony setting before anything opens.
                    case 161:
                        localDeviceStateInForRGBSymphony = (DeviceStateInForRGBSymphony)paramDeviceInfo.getState();
                        if ((localDeviceStateInForRGBSymphony != null) && (localDeviceStateInForRGBSymphony.getSymphonyValue() == 0))
                        {
                            showGroupSymphonySetting(paramGroupInfo, 50, 0, 0);
                            return;
                        }
                        if (!containsValue(arrayList, 161))
                        {
                            arrayList.add(new ListValueItem(161, getString(R.string.select_deviceRGB_Symphony)));
                        }
                        break;

                    case 209:
                        if (!containsValue(arrayList, 209))
                            arrayList.add(new ListValueItem(209, getString(R.string.select_device_digital_lights)));
                        break;
                }
            }

            // Mixed types open a shared screen when the devices agree on a wiring type: common
            // type 1, 2 or 4 maps to screen type 300, 301 or 302. With no common type the user
            // picks one of the collected types. openDeviceActivity then includes only devices of
            // that type or compatible with it.
            if (arrayList.size() > 1)
            {
                int i = getCommonWiringType(devices);
                if (i == 1)
                    openDeviceActivity(paramGroupInfo.getGroupName(), 300, devices);
                else if (i == 2)
                    openDeviceActivity(paramGroupInfo.getGroupName(), 301, devices);
                else if (i == 4)
                    openDeviceActivity(paramGroupInfo.getGroupName(), 302, devices);
                else {
                    ActionSheetPopup localActionSheetPopup = new ActionSheetPopup(this.activity)
                    {
                        @Override
                        public void onItemChosen(int paramInt, ListValueItem paramListValueItem)
                        {
                            MainDeviceFragment.this.openDeviceActivity(paramGroupInfo.getGroupName(), paramListValueItem.value, devices);
                        }
                    };
                    localActionSheetPopup.setItems(arrayList);
                    localActionSheetPopup.show(this.rootView);
                }
                return;
            }
            if (arrayList.isEmpty())
                return;
            // With exactly one distinct type, the group opens as that type.
            openDeviceActivity(paramGroupInfo.getGroupName(), arrayList.get(0).value, devices);
        }
    }

    /**
     * Applies the chosen point count to every type-161 device in the group, reopens the group, and
     * then sends the setting command to those devices.
     */
    private void showGroupSymphonySetting(final GroupInfo paramGroupInfo, int paramInt1, int paramInt2, int paramInt3)
    {
        new ucPopupSymphonySetting(this.activity, paramInt1, paramInt2, paramInt3)
        {
            @Override
            public void onSettingsConfirmed(int paramInt1, SymphonyICTypeItem paramSymphonyICTypeItem, int paramInt2)
            {
                ArrayList<LedDeviceInfo> arrayList = new ArrayList();
                Iterator<LedDeviceInfo> localIterator = paramGroupInfo.getDevices().iterator();
                while (true)
                {
                    if (!localIterator.hasNext())
                    {
                        // The local point count is written before this re-entry, so
                        // openGroupDevices sees the new value rather than 0.
                        MainDeviceFragment.this.openGroupDevices(paramGroupInfo);
                        if (arrayList.size() > 0)
                        {
                            byte[] arrayOfByte = CommandBuilder.buildSymphonySettingCommand(paramInt1, paramSymphonyICTypeItem, paramInt2);
                            MainDeviceFragment.this.activity.sendRawCommand(arrayOfByte, arrayList);
                        }
                        return;
                    }
                    LedDeviceInfo localLedDeviceInfo = localIterator.next();
                    if (localLedDeviceInfo.getDeviceType() == 161)
                    {
                        DeviceStateInForRGBSymphony localDeviceStateInForRGBSymphony = (DeviceStateInForRGBSymphony)localLedDeviceInfo.getState();
                        if (localDeviceStateInForRGBSymphony != null)
                            localDeviceStateInForRGBSymphony.setSymphonyValue(paramInt1);
                        // Devices with no state object still receive the command; only their local
                        // value can't be updated.
                        arrayList.add(localLedDeviceInfo);
                    }
                }
            }
        }
                .show(this.rootView);
    }

    /**
     * Starts the control screen for a device type with request code 8. Only the listed types start
     * a screen; any other value returns without doing anything. Screen types 300, 301 and 302 and
     * type 161 all use ActivityTabForRGB.
     */
    private void openDeviceActivity(String paramString, int paramInt, ArrayList<LedDeviceInfo> paramArrayList)
    {
        Logger.logTagged("aaa", "device type: " + Integer.toHexString(paramInt));
        Intent localIntent = new Intent();
        localIntent.putExtra("DEVICE_TITLE", paramString);
        localIntent.putExtra("DEVICE_TYPE", paramInt);
        // The wiring type extra comes from the first device only.
        localIntent.putExtra("WIRING_TYPE", paramArrayList.get(0).getWiringType());
        ArrayList<String> localArrayList = new ArrayList();
        if (paramArrayList != null)
        {
            for (LedDeviceInfo localLedDeviceInfo : paramArrayList)
            {
                // Only MACs of devices that match the type, or are compatible with it, are passed
                // on. A mixed group opened as one type therefore sends commands to just that
                // subset.
                if ((localLedDeviceInfo.getDeviceType() == paramInt) || (LedDeviceInfo.isTypeCompatible(localLedDeviceInfo, paramInt)))
                    localArrayList.add(localLedDeviceInfo.getUniqueId());
            }
        }
        localIntent.putExtra("GROUP_DEVICE_MAC", localArrayList);

        if (paramInt == 209)
        {
            localIntent.setClass(this.activity, ActivityTabForDigitalLights.class);
            this.activity.startActivityForResult(localIntent, 8);
        }
        else if ((paramInt == 68) || (paramInt == 53) || (paramInt == 4) || (paramInt == 84) || (paramInt == 37) || (paramInt == 51)
                || (paramInt == 301) || (paramInt == 300) || (paramInt == 302))
        {
            localIntent.setClass(this.activity, ActivityTabForRGB.class);
            this.activity.startActivityForResult(localIntent, 8);
        }
        else if ((paramInt == 33) || (paramInt == 82))
        {
            localIntent.setClass(this.activity, ActivityTabForRGB.class);
            this.activity.startActivityForResult(localIntent, 8);
        }
        else if (paramInt == 161)
        {
            localIntent.setClass(this.activity, ActivityTabForRGB.class);
            this.activity.startActivityForResult(localIntent, 8);
        }
    }

    /**
     * With checkBox true, the control screen opens after confirmation; with false, the list is
     * only redrawn. deviceType is used only on the opening path.
     */
    private void showWiringTypePopup(final String deviceName, final int deviceType, final boolean checkBox, final ArrayList<LedDeviceInfo> devices)
    {
        new WiringTypePopup(this.activity, devices.get(0).getWiringType())
        {
            @Override
            public void onWiringTypeConfirmed(int paramWiringType)
            {
                ArrayList<LedDeviceInfo> localArrayList = new ArrayList();

                for (LedDeviceInfo localLedDeviceInfo : devices)
                {
                    // Every type-37 device gets the new wiring type locally, but only those with
                    // firmware version 2 or higher receive the command.
                    if (localLedDeviceInfo.getDeviceType() == 37)
                        localLedDeviceInfo.setWiringType(paramWiringType);
                    if ((localLedDeviceInfo.getDeviceType() == 37) && (localLedDeviceInfo.getVersion() >= 2))
                        localArrayList.add(localLedDeviceInfo);
                }
                if (checkBox)
                    MainDeviceFragment.this.openDeviceActivity(deviceName, deviceType, devices);
                else
                {
                    MainDeviceFragment.this.adapter.notifyDataSetChanged();
                }
                // The command goes out after the screen is started or the list redrawn. It is
                // skipped when no device qualifies.
                if (localArrayList.size() > 0)
                {
                    byte[] arrayOfByte = CommandBuilder.buildWiringTypeCommand(paramWiringType);
                    MainDeviceFragment.this.activity.sendRawCommand(arrayOfByte, localArrayList);
                }
            }
        }
                .show(this.rootView);
    }

    /**
     * Same flow as showGroupSymphonySetting, for a given device list. paramBoolean true opens the
     * screen as type 161; false only redraws the list.
     */
    private void showSymphonyPopup(final String paramString, final boolean paramBoolean, final ArrayList<LedDeviceInfo> paramArrayList, int paramInt1, int paramInt2, int paramInt3)
    {
        new ucPopupSymphonySetting(this.activity, paramInt1, paramInt2, paramInt3)
        {
            @Override
            public void onSettingsConfirmed(int paramInt1, SymphonyICTypeItem paramSymphonyICTypeItem, int paramInt2)
            {
                ArrayList<LedDeviceInfo> arrayList = new ArrayList<>();

                for (LedDeviceInfo localLedDeviceInfo : paramArrayList)
                {
                    if (localLedDeviceInfo.getDeviceType() == 161)
                    {
                        DeviceStateInForRGBSymphony localDeviceStateInForRGBSymphony = (DeviceStateInForRGBSymphony)localLedDeviceInfo.getState();
                        if (localDeviceStateInForRGBSymphony != null)
                            localDeviceStateInForRGBSymphony.setSymphonyValue(paramInt1);
                        arrayList.add(localLedDeviceInfo);
                    }
                }
                if (paramBoolean)
                    MainDeviceFragment.this.openDeviceActivity(paramString, 161, paramArrayList);
                else
                    MainDeviceFragment.this.adapter.notifyDataSetChanged();
                if (arrayList.size() > 0)
                {
                    byte[] arrayOfByte = CommandBuilder.buildSymphonySettingCommand(paramInt1, paramSymphonyICTypeItem, paramInt2);
                    MainDeviceFragment.this.activity.sendRawCommand(arrayOfByte, arrayList);
                }
            }
        }
                .show(this.rootView);
    }

    /**
     * Passes an empty title and type 0 with checkBox false, so the popup never opens a screen from
     * here.
     */
    private void chooseWiringType(ArrayList<LedDeviceInfo> devices)
    {
        showWiringTypePopup("", 0, false, devices);
    }

    /**
     * Offers fade durations of 10, 30, 120, 300, 600 and 1800, each formatted for display. The
     * chosen value goes to setBrightnessForDevices as the duration. The title reads turn on or
     * turn off according to the on flag.
     */
    private void showPowerOverDurationMenu(final ArrayList<LedDeviceInfo> devices, final boolean on)
    {
        String str1 = getString(R.string.PowerOverDuration_TurnOn);
        String str2 = str1;
        if (!on)
            str2 = getString(R.string.PowerOverDuration_TurnOff);
        ArrayList<ListValueItem> localArrayList = new ArrayList();
        localArrayList.add(new ListValueItem(10, DeviceUtil.formatDuration(getContext(), 10)));
        localArrayList.add(new ListValueItem(30, DeviceUtil.formatDuration(getContext(), 30)));
        localArrayList.add(new ListValueItem(120, DeviceUtil.formatDuration(getContext(), 120)));
        localArrayList.add(new ListValueItem(300, DeviceUtil.formatDuration(getContext(), 300)));
        localArrayList.add(new ListValueItem(600, DeviceUtil.formatDuration(getContext(), 600)));
        localArrayList.add(new ListValueItem(1800, DeviceUtil.formatDuration(getContext(), 1800)));
        ActionSheetPopup localActionSheetPopup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int paramInt, ListValueItem paramListValueItem)
            {
                MainDeviceFragment.this.setBrightnessForDevices(devices, on, paramListValueItem.value);
            }
        };
        localActionSheetPopup.setItems(localArrayList);
        localActionSheetPopup.show(this.rootView, str2);
    }

    /**
     * Sends a timed power fade, not a brightness level. Devices are split into local and remote
     * lists, each wrapped in one PowerFadePayloadList, and both lists are sent together.
     */
    private void setBrightnessForDevices(ArrayList<LedDeviceInfo> paramArrayList, final boolean paramBoolean, final float paramFloat)
    {
        ArrayList<LedDeviceInfo> arrayList1 = LedDeviceInfo.filterLocalOnline(paramArrayList);
        ArrayList<LedDeviceInfo> arrayList2 = LedDeviceInfo.filterRemoteOnly(paramArrayList);
        PowerFadePayloadList localPowerFadePayloadList1 = new PowerFadePayloadList(arrayList1, paramBoolean, paramFloat);
        PowerFadePayloadList localPowerFadePayloadList2 = new PowerFadePayloadList(arrayList2, paramBoolean, paramFloat);
        ArrayList<PayloadList> localLocalPayloadLists = new ArrayList();
        localLocalPayloadLists.add(localPowerFadePayloadList1);
        ArrayList<PayloadList> remotePayloadLists = new ArrayList();
        remotePayloadLists.add(localPowerFadePayloadList2);
        this.activity.showLoading(getString(R.string.txt_Loading));
        this.activity.sendCommandLists(localLocalPayloadLists, remotePayloadLists, new ActivityBase.ActionCallback()
        {
            @Override
            public void onAction()
            {
                MainDeviceFragment.this.activity.dismissLoading();
                // The float duration is cast back to a whole number for display. The menu only
                // offers whole values, so nothing is lost.
                String str1 = DeviceUtil.formatDuration(MainDeviceFragment.this.getContext(), (int)paramFloat);
                String str2 = MainDeviceFragment.this.getString(R.string.PowerOverDuration_on_Successful);
                if (!paramBoolean)
                    str2 = MainDeviceFragment.this.getString(R.string.PowerOverDuration_off_Successful);
                // The braces are wrapped in character classes because replaceAll takes a regular
                // expression, where a bare brace starts a quantifier.
                String str3 = str2.replaceAll("[{]OverDuration[}]", str1);
                Toast.makeText(MainDeviceFragment.this.getContext(), str3, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns false for a null or empty list; otherwise scans the item values one by one.
     */
    private boolean containsValue(ArrayList<ListValueItem> paramArrayList, int paramInt)
    {
        if ((paramArrayList != null) && (paramArrayList.size() > 0))
        {
            Iterator<ListValueItem> localIterator = paramArrayList.iterator();
            while (true)
            {
                if (!localIterator.hasNext())
                    return false;
                if (paramInt == localIterator.next().value)
                    return true;
            }
        }
        return false;
    }

    // Maps a device to a bit mask of the wiring types it can be driven as.
    private int getWiringCode(LedDeviceInfo paramLedDeviceInfo)
    {
        // Types 68, 4 and 84 always map to 3. Type 37 maps by wiring type: 2 to 4, 3 to 2, 4 to 3,
        // 5 to 7, and anything else to 0. Type 53 maps to 7, type 51 to 2, and every other type to
        // 0.
        int i = 0;
        if ((paramLedDeviceInfo.getDeviceType() != 68) && (paramLedDeviceInfo.getDeviceType() != 4) && (paramLedDeviceInfo.getDeviceType() != 84))
        {
            if (paramLedDeviceInfo.getDeviceType() == 37)
            {
                switch (paramLedDeviceInfo.getWiringType())
                {
                    case 2:
                        i = 4;
                        break;
                    case 3:
                        i = 2;
                        break;
                    case 4:
                        i = 3;
                        break;
                    case 5:
                        i = 7;
                        break;
                    default:
                        break;
                }
            }
            else if (paramLedDeviceInfo.getDeviceType() == 53)
            {
                i = 7;
            }
            else if (paramLedDeviceInfo.getDeviceType() == 51)
            {
                i = 2;
            }
            else if (paramLedDeviceInfo.getDeviceType() == 4)
            {
                i = 3;
            }
        }
        else
        {
            i = 3;
        }
        return i;
    }

    /**
     * Opens the scene editor with request code 9, passing the MACs stored for the scene.
     */
    private void editScene(SceneItemBean paramSceneItemBean)
    {
        ArrayList<String> deviceIds = ModeUtils.getSceneNames(this.activity, paramSceneItemBean.getUniId());

        Intent localIntent = new Intent(this.activity, ActivityScene.class);
        localIntent.putExtra("SceneItem", paramSceneItemBean);
        localIntent.putExtra("GROUP_DEVICE_MAC", deviceIds);

        this.activity.startActivityForResult(localIntent, 9);
    }

    /**
     * Blank input shows a note and reopens the dialog, so the prompt repeats until a non-blank
     * name is given. A valid name is stored, then the group list is rebuilt.
     */
    private void renameGroup(final GroupInfo paramGroupInfo)
    {
        this.activity.showTrimmedInputDialog("", getString(R.string.LIST_Rename_group_Note), paramGroupInfo.getGroupName(), new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String paramString)
            {
                if (paramString.trim().equals(""))
                {
                    Toast.makeText(MainDeviceFragment.this.activity, MainDeviceFragment.this.getString(R.string.LIST_Rename_group_Note), Toast.LENGTH_SHORT).show();
                    MainDeviceFragment.this.renameGroup(paramGroupInfo);
                }
                else
                {
                    DataManager.renameScene(paramGroupInfo, paramString, MainDeviceFragment.this.activity);
                    MainDeviceFragment.this.refreshGroups();
                }
            }
        });
    }

    /**
     * Called by the delete-with-reset option. For a logged-in user with the device online in the
     * cloud, the device is unbound first, and only a successful unbind leads to the local reset.
     * The loading dialog shown here stays up through deleteDevice, which is why that call passes
     * false.
     */
    private void connectDevice(final LedDeviceInfo paramLedDeviceInfo)
    {
        if ((FluxApi.isLoginValid()) && (paramLedDeviceInfo.remoteStatus == LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine))
        {
            this.activity.showLoading(getString(R.string.txt_Loading));
            FluxApi.unbindMe(this.activity, paramLedDeviceInfo.getUniqueId(), new FluxApi.ResultCallback<Boolean>()
            {
                @Override
                public void onResult(ApiResponse<Boolean> paramApiResponse)
                {
                    // Success needs code 0 and a true payload. Anything else ends the flow with a
                    // failure toast.
                    if ((paramApiResponse.getErrorCode() == 0) && (paramApiResponse.getData().booleanValue()))
                    {
                        MainDeviceFragment.this.deleteDevice(paramLedDeviceInfo, false);
                    }
                    else
                    {
                        MainDeviceFragment.this.activity.dismissLoading();
                        Toast.makeText(MainDeviceFragment.this.activity, R.string.delete_failed, 0).show();
                    }
                }
            });
        }
        else
        {
            deleteDevice(paramLedDeviceInfo, true);
        }
    }

    /**
     * Applies a scene in two passes over the devices whose MAC is in the scene. The first pass
     * collects devices that are off, or have no state, for a power-on. The second adds one payload
     * per device for its stored mode.
     */
    private void applyScene(SceneItemBean paramSceneItemBean)
    {
        ArrayList<String> ids = ModeUtils.getSceneNames(this.activity, paramSceneItemBean.getUniId());
        ArrayList<LedDeviceInfo> deviceInfo = new ArrayList();
        ArrayList<LedDeviceInfo> arrayList2 = new ArrayList();
        ArrayList<LedDeviceInfo> arrayList3 = new ArrayList();

        Iterator<LedDeviceInfo> iterator = this.deviceList.iterator();
        DeviceStateInfoBase localDeviceStateInfoBase;
        while (true)
        {
            if (!iterator.hasNext())
            {

                // Each list starts with the power-on payload, so power-on is queued ahead of the
                // mode payloads for both local and remote devices.
                PowerPayloadList localPowerPayloadList1 = new PowerPayloadList(arrayList2, true);
                PowerPayloadList localPowerPayloadList2 = new PowerPayloadList(arrayList3, true);
                ArrayList<PayloadList> localArrayList1 = new ArrayList();
                ArrayList<PayloadList> localArrayList2 = new ArrayList();

                localArrayList1.add(localPowerPayloadList1);
                localArrayList2.add(localPowerPayloadList2);

                Iterator<LedDeviceInfo> iterator1 = deviceInfo.iterator();
                while (true)
                {
                    if (!iterator1.hasNext())
                    {
                        this.activity.showLoading(getString(R.string.txt_Loading));
                        this.activity.sendCommandLists(localArrayList1, localArrayList2, new ActivityBase.ActionCallback()
                        {
                            @Override
                            public void onAction()
                            {
                                MainDeviceFragment.this.activity.dismissLoading();
                                MainDeviceFragment.this.adapter.notifyDataSetChanged();
                            }
                        });
                        return;
                    }

                    LedDeviceInfo localLedDeviceInfo = iterator1.next();
                    SceneDeviceDetail localSceneDeviceDetail = ModeUtils.findDeviceScene(this.activity, paramSceneItemBean.getUniId(), localLedDeviceInfo.getUniqueId());
                    localDeviceStateInfoBase = localLedDeviceInfo.getState();
                    // Only devices online locally or remote-only get a payload. Offline members of
                    // the scene are skipped.
                    if (localLedDeviceInfo.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local)
                    {
                        ArrayList<LedDeviceInfo> localArrayList4 = new ArrayList<>(1);

                        localArrayList4.add(localLedDeviceInfo);

                        // Modes: 1 color, 2 white, 3 brightness, 4 white temperature from white
                        // and brightness. Other modes add nothing. The cached state is updated
                        // before sending, without waiting for a result.
                        if (localSceneDeviceDetail.getColorType() == 1)
                        {
                            localArrayList1.add(new ColorPayloadList(localArrayList4, localSceneDeviceDetail.getColor()));
                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setColor(localSceneDeviceDetail.getColor());
                        }
                        else if (localSceneDeviceDetail.getColorType() == 2)
                        {
                            localArrayList1.add(new WhitePayloadList(localArrayList4, localSceneDeviceDetail.getWarmBrightness()));
                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setWarmWhite(localSceneDeviceDetail.getWarmBrightness());
                        }
                        else if (localSceneDeviceDetail.getColorType() == 3)
                        {
                            localArrayList1.add(new BrightnessPayloadList(localArrayList4, localSceneDeviceDetail.getCoolBrightness()));
                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setColdWhite(localSceneDeviceDetail.getCoolBrightness());
                        }
                        else if (localSceneDeviceDetail.getColorType() == 4)
                        {
                            localArrayList1.add(new WhiteTempPayloadList(localArrayList4, localSceneDeviceDetail.getWarmBrightness(), localSceneDeviceDetail.getCoolBrightness()));

                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setWhiteLevels(localSceneDeviceDetail.getWarmBrightness(), localSceneDeviceDetail.getCoolBrightness());
                        }
                    }
                    else if (localLedDeviceInfo.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly)
                    {
                        ArrayList<LedDeviceInfo> arrayList5 = new ArrayList<>(1);
                        arrayList5.add(localLedDeviceInfo);
                        if (localSceneDeviceDetail.getColorType() == 1)
                        {
                            localArrayList2.add(new ColorPayloadList(arrayList5, localSceneDeviceDetail.getColor()));
                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setColor(localSceneDeviceDetail.getColor());
                        }
                        else if (localSceneDeviceDetail.getColorType() == 2)
                        {
                            localArrayList2.add(new WhitePayloadList(arrayList5, localSceneDeviceDetail.getWarmBrightness()));
                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setWarmWhite(localSceneDeviceDetail.getWarmBrightness());
                        }
                        else if (localSceneDeviceDetail.getColorType() == 3)
                        {
                            localArrayList2.add(new BrightnessPayloadList(arrayList5, localSceneDeviceDetail.getCoolBrightness()));
                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setColdWhite(localSceneDeviceDetail.getCoolBrightness());
                        }
                        else if (localSceneDeviceDetail.getColorType() == 4)
                        {
                            localArrayList2.add(new WhiteTempPayloadList(arrayList5, localSceneDeviceDetail.getWarmBrightness(), localSceneDeviceDetail.getCoolBrightness()));

                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setWhiteLevels(localSceneDeviceDetail.getWarmBrightness(), localSceneDeviceDetail.getCoolBrightness());
                        }
                    }
                }
            }
            // A MAC listed twice in the scene adds the device twice, so it also gets its payloads
            // twice.
            LedDeviceInfo localLedDeviceInfo1 = iterator.next();
            Iterator<String> localIterator = ids.iterator();
            while (true)
            {
                if (!localIterator.hasNext())
                    break;
                String str = localIterator.next();
                if (localLedDeviceInfo1.getUniqueId().equals(str))
                {
                    deviceInfo.add(localLedDeviceInfo1);
                    localDeviceStateInfoBase = localLedDeviceInfo1.getState();
                    if (localLedDeviceInfo1.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local)
                    {
                        // State is set to on right away so the list shows the new state as soon as
                        // it redraws after sending.
                        if ((localDeviceStateInfoBase == null) || (!localDeviceStateInfoBase.isPowerOn()))
                        {
                            arrayList2.add(localLedDeviceInfo1);
                            if (localDeviceStateInfoBase != null)
                                localDeviceStateInfoBase.setPowerOn(true);
                        }
                    }
                    else if ((localLedDeviceInfo1.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) && ((localDeviceStateInfoBase == null) || (!localDeviceStateInfoBase.isPowerOn())))
                    {
                        arrayList3.add(localLedDeviceInfo1);
                        if (localDeviceStateInfoBase != null)
                            localDeviceStateInfoBase.setPowerOn(true);
                    }
                }
            }
        }
    }

    /**
     * Group version of the wiring popup, starting from 0. After setting the type on every type-37
     * device, it reopens the group, which now passes the wiring check. It then sends the command
     * to devices with firmware 2 or higher.
     */
    private void setGroupWiringType(final GroupInfo paramGroupInfo)
    {
        new WiringTypePopup(this.activity, 0)
        {
            @Override
            public void onWiringTypeConfirmed(int paramWiringType)
            {
                ArrayList<LedDeviceInfo> arrayList = new ArrayList();
                Iterator<LedDeviceInfo> localIterator = paramGroupInfo.getDevices().iterator();
                while (true)
                {
                    if (!localIterator.hasNext())
                    {
                        MainDeviceFragment.this.openGroupDevices(paramGroupInfo);
                        if (arrayList.size() > 0)
                        {
                            byte[] arrayOfByte = CommandBuilder.buildWiringTypeCommand(paramWiringType);
                            MainDeviceFragment.this.activity.sendRawCommand(arrayOfByte, arrayList);
                        }
                        return;
                    }
                    LedDeviceInfo localLedDeviceInfo = localIterator.next();
                    if (localLedDeviceInfo.getDeviceType() == 37)
                        localLedDeviceInfo.setWiringType(paramWiringType);
                    if ((localLedDeviceInfo.getDeviceType() == 37) && (localLedDeviceInfo.getVersion() >= 2))
                        arrayList.add(localLedDeviceInfo);
                }
            }
        }
                .show(this.rootView);
    }

    /**
     * groupList always starts with the all-devices group built in refreshGroups. A size of 1 or
     * less therefore means there are no saved groups, and the user is asked to create one.
     */
    private void assignGroup(final LedDeviceInfo paramLedDeviceInfo)
    {
        ArrayList<ListValueItem> localArrayList = new ArrayList();
        int i = 0;
        if (this.groupList.size() <= 1)
        {
            createGroupForDevice(paramLedDeviceInfo);
            return;
        }
        Iterator<GroupInfo> localIterator = this.groupList.iterator();
        while (true)
        {
            if (!localIterator.hasNext())
            {
                ActionSheetPopup localActionSheetPopup = new ActionSheetPopup(this.activity)
                {
                    @Override
                    public void onItemChosen(int paramInt, ListValueItem paramListValueItem)
                    {
                        GroupInfo localGroupInfo = (GroupInfo)paramListValueItem.extra;
                        DataManager.addDeviceToScene(MainDeviceFragment.this.activity, paramLedDeviceInfo, localGroupInfo);
                        MainDeviceFragment.this.refreshGroups();
                    }
                };
                localActionSheetPopup.setItems(localArrayList);
                localActionSheetPopup.show(this.rootView);
                return;
            }
            GroupInfo localGroupInfo = localIterator.next();
            // Only editable groups are offered, which leaves out the all-devices group. Item
            // values are running indices; the group itself travels in extra.
            if (localGroupInfo.isVisible())
            {
                localArrayList.add(new ListValueItem(i, localGroupInfo.getGroupName(), localGroupInfo));
                i++;
            }
        }
    }

    /**
     * Blank names re-prompt. The name is trimmed before the group is created, then the device is
     * moved into it.
     */
    private void createGroupForDevice(final LedDeviceInfo paramLedDeviceInfo)
    {
        this.activity.showTrimmedInputDialog("", getString(R.string.input_group_name), "", new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String paramString)
            {
                if (paramString.trim().equals(""))
                {
                    Toast.makeText(MainDeviceFragment.this.activity, MainDeviceFragment.this.getString(R.string.input_group_name_null), Toast.LENGTH_SHORT).show();
                    MainDeviceFragment.this.createGroupForDevice(paramLedDeviceInfo);
                }
                else
                {
                    GroupInfo localGroupInfo = DataManager.createScene(paramString.trim(), MainDeviceFragment.this.activity);
                    DataManager.addDeviceToScene(MainDeviceFragment.this.activity, paramLedDeviceInfo, localGroupInfo);
                    MainDeviceFragment.this.refreshGroups();
                }
            }
        });
    }

    /**
     * Renames the device in stored data and in scene records, then syncs devices with the cloud.
     * No blank check is done here.
     */
    private void renameDevice(final LedDeviceInfo paramLedDeviceInfo)
    {
        String str = DeviceUtil.getDeviceName(paramLedDeviceInfo, getContext());
        this.activity.showTrimmedInputDialog("", getString(R.string.LIST_Type_Device_rename), str, new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String paramString)
            {
                DataManager.saveDeviceGroup(paramLedDeviceInfo, paramString.trim(), MainDeviceFragment.this.activity);
                paramLedDeviceInfo.setDeviceName(paramString);
                ModeUtils.saveDeviceName(MainDeviceFragment.this.activity, paramLedDeviceInfo.getUniqueId(), paramString);
                paramLedDeviceInfo.setDeviceName(paramString);
                FluxApi.syncDeviceNames(MainDeviceFragment.this.activity);
                MainDeviceFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the three sections and restores each one's expanded state from SettingsStore, under
     * the key prefix plus its layout type. Each section defaults to expanded.
     */
    private void setupDeviceList(View paramView)
    {
        boolean expand = SettingsStore.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices, true);
        this.groupLayoutItems.add(createGroupItem(getString(R.string.text_Devices),
                this.deviceList, expand, GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices, true));

        expand = SettingsStore.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group, true);
        this.groupLayoutItems.add(createGroupItem(getString(R.string.text_Groups), this.groupList, expand,
                GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group, true));

        expand = SettingsStore.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes, true);
        this.groupLayoutItems.add(createGroupItem(getString(R.string.text_Scenes), this.sceneList, expand,
                GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes, true));

        this.swipeRefresh = ((SwipeRefreshLayout)paramView.findViewById(R.id.f_main_SwipeRefreshLayout));
        this.swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        this.rootView = paramView.findViewById(R.id.f_main_rootView);

        ExpandableListView list = (ExpandableListView)paramView.findViewById(R.id.f_main_expandableListView);
        this.adapter = new MainListAdapter(this.activity, this.groupLayoutItems, this.itemListener);
        list.setAdapter(this.adapter);
        // Groups and scenes are filled now. The device list fills later, through refreshDevices,
        // when ConnectionManager reports a list change.
        refreshGroups();
        refreshScenes();
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                AccountPrefs accountPrefs = new AccountPrefs(MainDeviceFragment.this.getContext());
                // The pull spinner stops at once. The adapter's loading flag shows progress
                // instead, and update clears it when local loading finishes.
                MainDeviceFragment.this.swipeRefresh.setRefreshing(false);
                ConnectionManager.getInstance().start(accountPrefs.getSsid());
                MainDeviceFragment.this.refreshDevices();
                MainDeviceFragment.this.refreshGroups();
                MainDeviceFragment.this.adapter.setLoading(true);
            }
        });
        list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int paramInt)
            {
                // paramInt is the section index. It is valid only while groupLayoutItems keeps the
                // order built above.
                GroupLayoutItem groupLayoutItem = groupLayoutItems.get(paramInt);
                if (groupLayoutItem != null)
                    SettingsStore.getInstance().saveBoolean("MainExpandableListViewIsExpandableOfIndex" + groupLayoutItem.type, false);
            }
        });
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int paramInt)
            {
                GroupLayoutItem groupLayoutItem = groupLayoutItems.get(paramInt);
                if (groupLayoutItem != null)
                    SettingsStore.getInstance().saveBoolean("MainExpandableListViewIsExpandableOfIndex" + groupLayoutItem.type, true);
            }
        });

        // Applies the restored state. Expanding or collapsing here fires the listeners above,
        // which write back the same value.
        for (int i = 0; i < this.groupLayoutItems.size(); i++)
        {
            GroupLayoutItem localGroupLayoutItem = this.groupLayoutItems.get(i);
            if (!localGroupLayoutItem.collapsed)
                list.expandGroup(i);
            else
                list.collapseGroup(i);
        }
    }

    /**
     * Local devices get the command directly, and their state changes at once. Remote-only devices
     * are reached through the cloud as hex, and their state changes only when the response code is
     * 0. Offline devices get nothing.
     */
    private void setDevicePower(final LedDeviceInfo paramLedDeviceInfo, final boolean paramBoolean)
    {
        byte[] arrayOfByte = CommandBuilder.buildPowerCommand(paramBoolean, false);
        if (paramLedDeviceInfo.getConnectionStatus().equals(LedDeviceInfo.Connection_status.Connection_status_OnLine_Local))
        {
            ConnectionManager.getInstance().sendCommand(paramLedDeviceInfo, arrayOfByte);
            if (paramLedDeviceInfo.getState() != null)
                paramLedDeviceInfo.getState().setPowerOn(paramBoolean);
            this.adapter.notifyDataSetChanged();
        }
        else if (paramLedDeviceInfo.getConnectionStatus().equals(LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly))
        {
            this.activity.showLoading(this.activity.getString(R.string.txt_Loading));
            ArrayList<SODataCommandItem> dataCommandList = new ArrayList<>();
            SODataCommandItem sODataCommandItem = new SODataCommandItem();
            sODataCommandItem.macAddress = paramLedDeviceInfo.getUniqueId();
            sODataCommandItem.hexData = HexUtil.toHex(arrayOfByte);
            dataCommandList.add(sODataCommandItem);
            FluxApi.sendCommandBatch(this.activity, dataCommandList, new FluxApi.ResultCallback<String>()
            {
                @Override
                public void onResult(ApiResponse<String> paramApiResponse)
                {
                    MainDeviceFragment.this.activity.dismissLoading();
                    if (paramApiResponse.getErrorCode() == 0)
                    {
                        if (paramLedDeviceInfo.getState() != null)
                            paramLedDeviceInfo.getState().setPowerOn(paramBoolean);
                        MainDeviceFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void deleteScene(SceneItemBean paramSceneItemBean)
    {
        ModeUtils.deleteSceneItem(this.activity, paramSceneItemBean);
        refreshScenes();
    }

    /**
     * Menu values: 0 deletes the group, 1 renames it, 2 opens device assignment.
     */
    private void showGroupOptions(final GroupInfo paramGroupInfo)
    {
        ArrayList<ListValueItem> localArrayList = new ArrayList(2);
        localArrayList.add(new ListValueItem(0, getString(R.string.txt_delete)));
        localArrayList.add(new ListValueItem(1, getString(R.string.txt_Rename)));
        localArrayList.add(new ListValueItem(2, getString(R.string.LIST_assign_device)));
        ActionSheetPopup localActionSheetPopup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int paramInt, ListValueItem paramListValueItem)
            {
                if (paramListValueItem.value == 0)
                {
                    DataManager.deleteScene(MainDeviceFragment.this.activity, paramGroupInfo.getUniID());
                    MainDeviceFragment.this.refreshGroups();
                }
                else if (paramListValueItem.value == 1)
                    MainDeviceFragment.this.renameGroup(paramGroupInfo);
                else if (paramListValueItem.value == 2)
                    MainDeviceFragment.this.assignDevicesToGroup(paramGroupInfo);
            }
        };
        localActionSheetPopup.setItems(localArrayList);
        localActionSheetPopup.show(this.rootView);
    }

    /**
     * Splits the devices into local and remote lists and sends both. The cached power state of
     * both lists is set only after sending completes.
     */
    private void setPowerForDevices(ArrayList<LedDeviceInfo> paramArrayList, final boolean paramBoolean)
    {
        final ArrayList<LedDeviceInfo> localDevices = LedDeviceInfo.filterLocalOnline(paramArrayList);
        final ArrayList<LedDeviceInfo> remoteDevices = LedDeviceInfo.filterRemoteOnly(paramArrayList);
        PowerPayloadList localPowerPayloadList1 = new PowerPayloadList(localDevices, paramBoolean);
        PowerPayloadList localPowerPayloadList2 = new PowerPayloadList(remoteDevices, paramBoolean);
        ArrayList<PayloadList> localPayloadLists = new ArrayList();
        localPayloadLists.add(localPowerPayloadList1);
        ArrayList<PayloadList> remotePayloadLists = new ArrayList();
        remotePayloadLists.add(localPowerPayloadList2);
        this.activity.showLoading(getString(R.string.txt_Loading));
        this.activity.sendCommandLists(localPayloadLists, remotePayloadLists, new ActivityBase.ActionCallback()
        {
            @Override
            public void onAction()
            {
                MainDeviceFragment.this.activity.dismissLoading();
                for (LedDeviceInfo localLedDeviceInfo : localDevices)
                {
                    if (localLedDeviceInfo.getState() != null)
                        localLedDeviceInfo.getState().setPowerOn(paramBoolean);
                }
                for (LedDeviceInfo localLedDeviceInfo : remoteDevices)
                {
                    if (localLedDeviceInfo.getState() != null)
                        localLedDeviceInfo.getState().setPowerOn(paramBoolean);
                }
                MainDeviceFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Option values: 0 rename; 1 move to group, not for type 0; 2 delete by cloud unbind, for
     * devices offline or remote-only; 4 delete with reset, for locally connected devices; 3 wiring
     * type, for type 37; 5 symphony setting, for type 161. A device online locally but not
     * connected locally gets no delete option.
     */
    private void showDeviceOptions(final LedDeviceInfo device)
    {
        ArrayList<ListValueItem> localArrayList = new ArrayList(3);
        localArrayList.add(new ListValueItem(0, getString(R.string.txt_Rename)));
        if (device.getDeviceType() != 0)
            localArrayList.add(new ListValueItem(1, getString(R.string.txt_move_to_group)));
        if ((device.getConnectionStatus().equals(LedDeviceInfo.Connection_status.Connection_status_OffLine)) || (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly))
            localArrayList.add(new ListValueItem(2, getString(R.string.txt_delete)));
        else if (device.localStatus == LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected)
            localArrayList.add(new ListValueItem(4, getString(R.string.txt_delete)));
        if (device.getDeviceType() == 37)
            localArrayList.add(new ListValueItem(3, getString(R.string.select_wiring_type)));
        if (device.getDeviceType() == 161)
            localArrayList.add(new ListValueItem(5, getString(R.string.select_Symphony_setting)));
        ActionSheetPopup localActionSheetPopup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int paramInt, ListValueItem paramListValueItem)
            {
                if (paramListValueItem.value == 0)
                {
                    renameDevice(device);
                }
                else if (paramListValueItem.value == 1)
                {
                    assignGroup(device);
                }
                else if (paramListValueItem.value == 2)
                {
                    String str = MainDeviceFragment.this.getString(R.string.Setting_DeleteResetTitle).replace("{DeviceName}",
                            DeviceUtil.getDeviceName(device, MainDeviceFragment.this.activity));
                    MainDeviceFragment.this.activity.showConfirmDialog(str, null, new ActivityBase.ConfirmListener()
                    {
                        @Override
                        public void onConfirm(boolean paramAnonymousBoolean)
                        {
                            if (paramAnonymousBoolean)
                                deleteRemoteDevice(device);
                        }
                    });
                }
                else if (paramListValueItem.value == 3)
                {
                    ArrayList localArrayList = new ArrayList();
                    localArrayList.add(device);
                    chooseWiringType(localArrayList);
                }
                else if (paramListValueItem.value == 4)
                {
                    String str = MainDeviceFragment.this.getString(R.string.Setting_DeleteResetTitle).replace("{DeviceName}",
                            DeviceUtil.getDeviceName(device, MainDeviceFragment.this.activity));
                    MainDeviceFragment.this.activity.showConfirmDialog(str, MainDeviceFragment.this.getString(R.string.Setting_DeleteResetNote), new ActivityBase.ConfirmListener()
                    {
                        @Override
                        public void onConfirm(boolean paramAnonymousBoolean)
                        {
                            if (paramAnonymousBoolean)
                                connectDevice(device);
                        }
                    });
                }
                else if (paramListValueItem.value == 5)
                {
                    final ArrayList<LedDeviceInfo> localArrayList = new ArrayList<>();
                    localArrayList.add(device);
                    // Queries the current symphony setting. On error, the popup opens with the
                    // defaults 50, 0, 0.
                    byte[] arrayOfByte = {99, 18, 33, 54};
                    MainDeviceFragment.this.activity.showLoading(MainDeviceFragment.this.getString(R.string.txt_Loading));
                    MainDeviceFragment.this.activity.requestData(MainDeviceFragment.this.activity, device, arrayOfByte, 6, new ActivityOtherBase.Callback<byte[]>()
                    {
                        @Override
                        public void onError(String paramAnonymousString, int paramAnonymousInt)
                        {
                            MainDeviceFragment.this.activity.dismissLoading();
                            MainDeviceFragment.this.showSymphonyPopup("", false, localArrayList, 50, 0, 0);
                        }

                        @Override
                        public void onSuccess(byte[] paramAnonymousArrayOfByte)
                        {
                            MainDeviceFragment.this.activity.dismissLoading();
                            // The point count is built from response bytes 2 and 1, in that order.
                            byte[] arrayOfByte = new byte[2];
                            arrayOfByte[0] = paramAnonymousArrayOfByte[2];
                            arrayOfByte[1] = paramAnonymousArrayOfByte[1];
                            int i = HexUtil.bytesToInt(arrayOfByte);
                            SymphonyICTypeItem localSymphonyICTypeItem = CommandBuilder.ResponseParser.parseIcType(paramAnonymousArrayOfByte);
                            // The IC type falls back to 1 when the response can't be parsed into
                            // one.
                            int j = 1;
                            if (localSymphonyICTypeItem != null)
                                j = localSymphonyICTypeItem.value;
                            // Masking reads byte 4 as unsigned, 0 to 255, so 0x80 gives 128, not
                            // -128.
                            int k = 0xFF & paramAnonymousArrayOfByte[4];
                            MainDeviceFragment.this.showSymphonyPopup("", false, localArrayList, i, j, k);
                        }
                    });
                }
            }
        };

        localActionSheetPopup.setItems(localArrayList);
        localActionSheetPopup.show(this.rootView);
    }

    /**
     * Starts from an empty field, and blank input re-prompts. The new name is set on the bean and
     * saved.
     */
    private void renameScene(final SceneItemBean paramSceneItemBean)
    {
        this.activity.showTrimmedInputDialog("", getString(R.string.input_scene_name), "", new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String paramString)
            {
                if (paramString.trim().equals(""))
                {
                    Toast.makeText(MainDeviceFragment.this.activity, MainDeviceFragment.this.getString(R.string.input_group_name_null), Toast.LENGTH_SHORT).show();
                    MainDeviceFragment.this.renameScene(paramSceneItemBean);
                }
                else
                {
                    paramSceneItemBean.setName(paramString);
                    ModeUtils.saveSceneItem(MainDeviceFragment.this.activity, paramSceneItemBean);
                    MainDeviceFragment.this.refreshScenes();
                }
            }
        });
    }

    /**
     * Offers every device except types 0 and 209. With none left, a no-device message is shown
     * instead. The selection replaces the group's device list and is saved.
     */
    private void assignDevicesToGroup(final GroupInfo paramGroupInfo)
    {
        ArrayList<LedDeviceInfo> arrayList = new ArrayList();

        Iterator<LedDeviceInfo> iterator = this.deviceList.iterator();
        while (true)
        {
            if (!iterator.hasNext())
            {

                if (arrayList.size() <= 0)
                    break;
                DeviceAssignPopup deviceAssignPopup = new DeviceAssignPopup(this.activity)
                {
                    @Override
                    public void onAssign(ArrayList<LedDeviceInfo> paramAnonymousArrayList)
                    {
                        paramGroupInfo.setDevices(paramAnonymousArrayList);
                        DataManager.replaceSceneDevices(MainDeviceFragment.this.activity, paramGroupInfo);
                        MainDeviceFragment.this.adapter.notifyDataSetChanged();
                    }
                };
                deviceAssignPopup.setData(arrayList, paramGroupInfo);
                deviceAssignPopup.showAt(this.rootView);

                return;
            }
            LedDeviceInfo localLedDeviceInfo = iterator.next();
            if ((localLedDeviceInfo.getDeviceType() != 0) && (localLedDeviceInfo.getDeviceType() != 209))
                arrayList.add(localLedDeviceInfo);
        }
        this.activity.showToastRes(R.string.no_device);
    }

    /**
     * Unbinds the device from the cloud without a reset. Only code 0 with a true payload removes
     * it locally.
     */
    private void deleteRemoteDevice(final LedDeviceInfo paramLedDeviceInfo)
    {
        this.activity.showLoading(getString(R.string.txt_Loading));
        FluxApi.unbindMe(this.activity, paramLedDeviceInfo.getUniqueId(), new FluxApi.ResultCallback<Boolean>()
        {
            @Override
            public void onResult(ApiResponse<Boolean> paramApiResponse)
            {
                MainDeviceFragment.this.activity.dismissLoading();

                if (paramApiResponse.getErrorCode() == 0 && paramApiResponse.getData())
                {
                    Toast.makeText(MainDeviceFragment.this.activity, R.string.delete_successful, Toast.LENGTH_SHORT).show();

                    DataManager.deleteDeviceData(paramLedDeviceInfo.getUniqueId(), MainDeviceFragment.this.activity);

                    MainDeviceFragment.this.deviceList.remove(paramLedDeviceInfo);

                    ConnectionManager.getInstance().removeDevice(paramLedDeviceInfo);

                    MainDeviceFragment.this.adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(MainDeviceFragment.this.activity, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registers as observer before starting discovery, so change notifications raised by start
     * reach update.
     */
    public void registerConnection()
    {
        AccountPrefs localAccountPrefs = new AccountPrefs(getContext());
        ConnectionManager.getInstance().addObserver(this);
        ConnectionManager.getInstance().start(localAccountPrefs.getSsid());
    }

    /**
     * Rebuilds from ConnectionManager and sorts by device type ascending, then by display name.
     */
    public void refreshDevices()
    {
        this.deviceList.clear();
        this.deviceList.addAll(ConnectionManager.getInstance().getDeviceList());
        Collections.sort(this.deviceList, new Comparator()
        {

            public int compareDevices(LedDeviceInfo paramDeviceInfo1, LedDeviceInfo paramDeviceInfo2)
            {
                if (paramDeviceInfo1.getDeviceType() != paramDeviceInfo2.getDeviceType())
                    return paramDeviceInfo1.getDeviceType() - paramDeviceInfo2.getDeviceType();
                String str1 = DeviceUtil.getDeviceName(paramDeviceInfo1, MainDeviceFragment.this.activity);
                String str2 = DeviceUtil.getDeviceName(paramDeviceInfo2, MainDeviceFragment.this.activity);
                return str1.compareTo(str2);
            }

            @Override
            public int compare(Object first, Object second) {
                return compareDevices((LedDeviceInfo) first, (LedDeviceInfo) second);
            }
        });

        this.adapter.notifyDataSetChanged();
    }

    /**
     * The first entry is a non-editable all-devices group with a new random id on every call.
     * Saved groups resolve their devices against deviceList, so deviceList must be refreshed first
     * for them to be current.
     */
    public void refreshGroups()
    {
        this.groupList.clear();
        GroupInfo localGroupInfo1 = new GroupInfo();
        localGroupInfo1.setUniID(UUID.randomUUID().toString());
        localGroupInfo1.setGroupName(getString(R.string.All_devices));
        localGroupInfo1.setImageName("");
        localGroupInfo1.setCreateDate(0L);
        localGroupInfo1.setVisible(false);
        localGroupInfo1.setDevices(ConnectionManager.getInstance().getDeviceList());
        this.groupList.add(localGroupInfo1);

        ArrayList<GroupInfo> savedGroups = DataManager.getAllScenes(this.activity);
        for (GroupInfo localGroupInfo2 : savedGroups)
        {
            localGroupInfo2.setDevices(DataManager.filterDevicesByGroup(this.activity, localGroupInfo2.getUniID(), this.deviceList));
        }
        this.groupList.addAll(savedGroups);
        this.adapter.notifyDataSetChanged();
    }

    public void refreshScenes()
    {
        this.sceneList.clear();
        this.sceneList.addAll(ModeUtils.getAllSceneItems(this.activity));
        this.adapter.notifyDataSetChanged();
    }

    public void refreshListAdapter()
    {
        this.adapter.refreshTheme();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, null);
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle)
    {
        super.onViewCreated(paramView, paramBundle);
        setupDeviceList(paramView);
        registerConnection();
    }

    /**
     * Returns the live field. Callers see later refreshes, and any change they make shows in this
     * screen.
     */
    public ArrayList<LedDeviceInfo> getDeviceList()
    {
        return this.deviceList;
    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        this.activity = ((ActivityMain)getActivity());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // adapter is null until the view has been set up.
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView()
    {
        // The observer is removed before the superclass call.
        if (ConnectionManager.getInstance() != null)
            ConnectionManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * A state change only redraws and rebuilds groups. A list change reloads devices before
     * groups, because groups resolve against deviceList.
     */
    @Override
    public void update(Observable paramObservable, Object paramObject)
    {
        if (paramObject.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged))
        {
            this.adapter.notifyDataSetChanged();
            refreshGroups();
        }
        else
        {
            if (paramObject.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged))
            {
                refreshDevices();
                refreshGroups();
            }
            else
            {
                if (paramObject.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_IsLoadingChanged))
                {
                    ConnectionManager.LocalLoadingStatus localLoadState = ConnectionManager.getInstance().getLocalLoadingStatus();
                    if (localLoadState == ConnectionManager.LocalLoadingStatus.LocalLoadingStatus_Finished)
                    {
                        this.adapter.setLoading(false);
                        // When loading finishes with no devices, a logged-in user whose local IP
                        // equals the fixed address compared here sees the hint.
                        if (this.deviceList.size() < 1)
                        {
                            AccountPrefs accountPrefs = new AccountPrefs(getContext());

                            if ((this.activity.isLoggedIn()) && ("10.10.123.2".equals(accountPrefs.getLocalIpAddress())))
                                this.activity.showSnackbar(this.rootView, R.string.unknown_device_370);
                        }
                    }
                }
            }
        }
    }
}
