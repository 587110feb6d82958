/*
 * Shows the LED devices, saved groups and scenes in one expandable list and turns taps and long
 * presses on its rows into device commands, menus and screen launches. The three lists are shared
 * by reference with the section items that MainListAdapter draws, so every refresh clears and
 * refills them in place and then notifies the adapter. Commands go either straight to a locally
 * connected device through ConnectionManager or through FluxApi for devices reachable only
 * remotely; multi-device actions split their targets into a local and a remote payload list and
 * hand both to the activity. The fragment observes ConnectionManager, and update() reloads devices
 * and groups when the device list or device states change. onCreate must store the activity before
 * onViewCreated builds the list and then registers as observer, and onDestroyView removes the
 * observer again.
 */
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
 * Receives ConnectionManager change notifications through update(), using the change-type object
 * passed as the Observer argument.
 */
public class MainDeviceFragment extends Fragment implements Observer
{
    /**
     * Holds the three sections in the fixed order Devices, Groups, Scenes as built in
     * setupDeviceList; the expand and collapse listeners use a section's position in this list to
     * find its entry.
     */
    ArrayList<GroupLayoutItem> groupLayoutItems = new ArrayList<>();
    /**
     * Each of these lists is stored by reference in a section item, so they are cleared and
     * refilled in place; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<SceneItemBean> sceneList = new ArrayList();
    private ArrayList<GroupInfo> groupList = new ArrayList();
    private ArrayList<LedDeviceInfo> deviceList = new ArrayList();

    /**
     * Set in onCreate from getActivity(); every dialog, loading indicator and command send in this
     * class goes through it.
     */
    private ActivityMain activity;
    private SwipeRefreshLayout swipeRefresh;
    private MainListAdapter adapter;
    /**
     * Anchor view for the action-sheet and setting popups, taken from the inflated layout in
     * setupDeviceList.
     */
    private View rootView;

    /**
     * Routes adapter row events to this fragment: short taps act or open screens, long taps open
     * option menus or the fade-duration menu.
     */
    private MainListAdapter.ItemActionListener itemListener = new MainListAdapter.ItemActionListener()
    {
        @Override
        public void onDeviceClick(LedDeviceInfo device)
        {
            handleDeviceClick(device);
        }

        @Override
        public void onDevicePowerClick(LedDeviceInfo device, boolean on)
        {
            setDevicePower(device, on);
        }

        @Override
        public void onSceneClick(SceneItemBean scene)
        {
            applyScene(scene);
        }

        @Override
        public void onGroupClick(GroupInfo group)
        {
            openGroupDevices(group);
        }

        @Override
        public void onGroupPowerClick(GroupInfo group, boolean on)
        {
            // The group's own device list is used as-is, so for the all-devices group built in
            // refreshGroups this is the full ConnectionManager list.
            setPowerForDevices(group.getDevices(), on);
        }

        @Override
        public void onDeviceLongClick(LedDeviceInfo device)
        {
            showDeviceOptions(device);
        }

        @Override
        public void onDevicePowerLongClick(LedDeviceInfo device, boolean on)
        {
            // Wraps the single device in a list because the duration menu and the fade sender work
            // on device lists.
            ArrayList<LedDeviceInfo> arrayList = new ArrayList<>();
            arrayList.add(device);

            showPowerOverDurationMenu(arrayList, on);
        }

        @Override
        public void onSceneLongClick(SceneItemBean scene)
        {
            showSceneMenu(scene);
        }

        @Override
        public void onGroupLongClick(GroupInfo group)
        {
            showGroupOptions(group);
        }

        @Override
        public void onGroupPowerLongClick(GroupInfo group, boolean on)
        {
            showPowerOverDurationMenu(group.getDevices(), on);
        }
    };

    // Intersects the wiring codes of all devices and reduces the result to a single shared type (1, 2, 4 or 0).
    private int getCommonWiringType(List<LedDeviceInfo> devices)
    {
        // j is the resulting wiring type, m the running AND of the devices' masks. For types 68
        // (mask 3) and 53 (mask 7) m becomes 3, bit 0 is set, so the result is 1. For type-37
        // devices with wiring 5 and 3 the masks are 7 and 2, m is 2, so the result is 2. An empty
        // list leaves m at 0 and returns 0.
        int j = 0;
        int m = 0;
        for (int k = 0; k < devices.size(); k++)
        {
            // The first device seeds the mask; each later device can only clear bits, so one
            // device with mask 0 forces the result to 0.
            if (k == 0)
            {
                getWiringCode(devices.get(k));
                m = getWiringCode(devices.get(k));
            }
            else
            {
                getWiringCode(devices.get(k));
                m &= getWiringCode(devices.get(k));
            }
        }
        // The lowest shared bit wins, so 1 takes priority over 2, and 2 over 4.
        if ((m & 0x1) == 1)
            j = 1;
        else if ((m & 0x2) == 2)
            j = 2;
        else if ((m & 0x4) == 4)
            j = 4;
        return j;
    }

    private GroupLayoutItem createGroupItem(String title, ArrayList<?> items, boolean expanded, GroupLayoutItem.GroupLayoutType type, boolean showHeader)
    {
        GroupLayoutItem item = new GroupLayoutItem();
        item.title = title;
        item.items = items;
        // The item stores the inverse flag; setupDeviceList later reads collapsed to decide
        // whether to expand each section.
        item.collapsed = !expanded;
        item.type = type;
        item.showHeader = showHeader;
        return item;
    }

    private void handleDeviceClick(LedDeviceInfo device)
    {
        // An offline device is only retried when it is offline overall and its local connection
        // attempt has failed; in every other offline state a tap does nothing.
        if (!device.isOnline())
        {
            if ((device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OffLine) && (device.localStatus == LedDeviceInfo.Connection_Local_status.Connection_Local_status_Failed))
                ConnectionManager.getInstance().connectDevice(device.getUniqueId());
        }
        else
        {
            ArrayList<LedDeviceInfo> devices = new ArrayList<>();
            devices.add(device);
            String str = DeviceUtil.getDeviceName(device, this.activity);
            // A type-37 device whose wiring type is still 0 first asks for the wiring; the popup
            // is told to open the device screen after the choice is confirmed.
            if ((device.getDeviceType() == 37) && (device.getWiringType() == 0))
            {
                showWiringTypePopup(str, device.getDeviceType(), true, devices);
            }
            else if (device.getDeviceType() == 161)
            {
                // A type-161 device is expected to carry a DeviceStateInForRGBSymphony state. A
                // symphony value of 0 is treated as unset and opens the settings popup with 50
                // points, IC type 0 and RGB order 0 before the screen opens.
                DeviceStateInForRGBSymphony state = (DeviceStateInForRGBSymphony)device.getState();
                if ((state != null) && (state.getSymphonyValue() == 0))
                    showSymphonyPopup(str, true, devices, 50, 0, 0);
                else
                    openDeviceActivity(str, device.getDeviceType(), devices);
            }
            else
            {
                openDeviceActivity(str, device.getDeviceType(), devices);
            }
        }
    }

    /**
     * Resets the module over the local network in the background. Only a result code of 0 removes
     * it from stored data, from the in-memory list and from ConnectionManager. showLoading is
     * false when the caller already shows the loading dialog, but the dialog is dismissed in both
     * cases.
     */
    private void deleteDevice(final LedDeviceInfo device, boolean showLoading)
    {
        // Callers that already show the loading dialog pass false so it is not shown a second
        // time.
        if (showLoading)
            this.activity.showLoading(getString(R.string.txt_Loading));
        // The device's IP address is passed through execute() as params[0]; the reset runs in
        // doInBackground off the main thread and the result is handled in onPostExecute on the
        // main thread.
        new AsyncTask<String, Void, Result<Boolean>>()
        {
            protected void handleDeleteResult(Result<Boolean> result)
            {
                MainDeviceFragment.this.activity.dismissLoading();
                // Any nonzero code only shows a failure toast, so the device stays in stored data,
                // in deviceList and in ConnectionManager.
                if (result.getErrorCode() == 0)
                {
                    Toast.makeText(MainDeviceFragment.this.activity, R.string.delete_successful, Toast.LENGTH_SHORT).show();
                    // Removal order is stored data, the in-memory list, ConnectionManager, then a
                    // redraw of the list.
                    DataManager.deleteDeviceData(device.getUniqueId(), MainDeviceFragment.this.activity);
                    MainDeviceFragment.this.deviceList.remove(device);
                    ConnectionManager.getInstance().removeDevice(device);
                    MainDeviceFragment.this.adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(MainDeviceFragment.this.activity, R.string.java_SetDef_failed_try_again, Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }

            @Override
            protected Result<Boolean> doInBackground(String... params) {
                return WifiModuleCommands.restoreDefaults(params[0]);
            }

            @Override
            protected void onPostExecute(Result<Boolean> result)
            {
                handleDeleteResult(result);
            }
        }
                .execute(device.getIpAddress());
    }

    private void showSceneMenu(final SceneItemBean scene)
    {
        // Choices are dispatched on item.value rather than on position: 0 deletes, 1 renames, 2
        // edits the scene.
        ArrayList<ListValueItem> items = new ArrayList(2);
        items.add(new ListValueItem(0, getString(R.string.txt_delete)));
        items.add(new ListValueItem(1, getString(R.string.txt_Rename)));
        items.add(new ListValueItem(2, getString(R.string.txt_Edit)));
        ActionSheetPopup popup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int position, ListValueItem item)
            {
                if (item.value == 0)
                    MainDeviceFragment.this.deleteScene(scene);
                else if (item.value == 1)
                    MainDeviceFragment.this.renameScene(scene);
                else if (item.value == 2)
                    MainDeviceFragment.this.editScene(scene);
            }
        };
        popup.setItems(items);
        popup.show(this.rootView);
    }

    private void openGroupDevices(final GroupInfo group)
    {
        // A null or empty device list makes the tap do nothing.
        final ArrayList<LedDeviceInfo> devices = group.getDevices();
        if ((devices != null) && (devices.size() > 0))
        {
            // A one-device group opens that device's screen at once, titled with the group name,
            // without building the type menu.
            if (devices.size() == 1)
            {
                openDeviceActivity(group.getGroupName(), devices.get(0).getDeviceType(), devices);
                return;
            }

            // Collects one menu entry per device type found in the group; containsValue keeps
            // types from repeating, and types not listed in the switch add nothing.
            ArrayList<ListValueItem> arrayList = new ArrayList<>();

            for (LedDeviceInfo device : devices) {
                int k = device.getDeviceType();
                DeviceStateInForRGBSymphony state;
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

                    // One type-37 device with wiring type 0 stops the scan and asks for a wiring
                    // type for the whole group; that popup's callback calls this method again once
                    // the wiring is set.
                    case 37:
                        if (device.getWiringType() == 0)
                        {
                            setGroupWiringType(group);
                            return;
                        }
                        if (!containsValue(arrayList, 37))
                            arrayList.add(new ListValueItem(37, getString(R.string.select_device_rgbcw)));
                        break;
                    case 68:
                        if (!containsValue(arrayList, 68))
                            arrayList.add(new ListValueItem(68, getString(R.string.select_device_rgbw)));
                        break;

                    // Likewise, one unconfigured type-161 device stops the scan and opens the
                    // symphony settings for the group, whose callback also re-enters this method.
                    case 161:
                        state = (DeviceStateInForRGBSymphony)device.getState();
                        if ((state != null) && (state.getSymphonyValue() == 0))
                        {
                            showGroupSymphonySetting(group, 50, 0, 0);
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

            // With mixed types the group is first tried as one wiring type: a shared type of 1, 2
            // or 4 opens the screen as type 300, 301 or 302, which openDeviceActivity sends to the
            // RGB tab screen. Only when no wiring type is shared does the user pick a type from
            // the menu.
            if (arrayList.size() > 1)
            {
                int i = getCommonWiringType(devices);
                if (i == 1)
                    openDeviceActivity(group.getGroupName(), 300, devices);
                else if (i == 2)
                    openDeviceActivity(group.getGroupName(), 301, devices);
                else if (i == 4)
                    openDeviceActivity(group.getGroupName(), 302, devices);
                else {
                    ActionSheetPopup popup = new ActionSheetPopup(this.activity)
                    {
                        @Override
                        public void onItemChosen(int position, ListValueItem item)
                        {
                            MainDeviceFragment.this.openDeviceActivity(group.getGroupName(), item.value, devices);
                        }
                    };
                    popup.setItems(arrayList);
                    popup.show(this.rootView);
                }
                return;
            }
            // The list is empty when every device has a type the switch skips; nothing opens in
            // that case.
            if (arrayList.isEmpty())
                return;
            // Exactly one known type is present, so its screen opens directly.
            openDeviceActivity(group.getGroupName(), arrayList.get(0).value, devices);
        }
    }

    /**
     * The three initial values only preset the popup; the confirmed values arrive in
     * onSettingsConfirmed.
     */
    private void showGroupSymphonySetting(final GroupInfo group, int initialPoints, int initialIcType, int initialRgbSort)
    {
        new ucPopupSymphonySetting(this.activity, initialPoints, initialIcType, initialRgbSort)
        {
            @Override
            public void onSettingsConfirmed(int pointCount, SymphonyICTypeItem icType, int rgbSort)
            {
                // Collects the group's type-161 devices and sets their symphony value to the
                // chosen point count. Because this happens before openGroupDevices runs again, the
                // re-entered scan no longer finds a value of 0 and does not reopen this popup.
                ArrayList<LedDeviceInfo> arrayList = new ArrayList();
                Iterator<LedDeviceInfo> iterator = group.getDevices().iterator();
                while (true)
                {
                    if (!iterator.hasNext())
                    {
                        // The device screen opens first, and the settings command is sent
                        // afterwards to the collected devices only.
                        MainDeviceFragment.this.openGroupDevices(group);
                        if (arrayList.size() > 0)
                        {
                            // One command is built from the confirmed settings and sent unchanged
                            // to every collected device.
                            byte[] command = CommandBuilder.buildSymphonySettingCommand(pointCount, icType, rgbSort);
                            MainDeviceFragment.this.activity.sendRawCommand(command, arrayList);
                        }
                        return;
                    }
                    LedDeviceInfo device = iterator.next();
                    if (device.getDeviceType() == 161)
                    {
                        DeviceStateInForRGBSymphony state = (DeviceStateInForRGBSymphony)device.getState();
                        if (state != null)
                            state.setSymphonyValue(pointCount);
                        arrayList.add(device);
                    }
                }
            }
        }
                .show(this.rootView);
    }

    private void openDeviceActivity(String title, int deviceType, ArrayList<LedDeviceInfo> devices)
    {
        // Logs the type in hexadecimal, so type 161 is logged as a1.
        Logger.logTagged("aaa", "device type: " + Integer.toHexString(deviceType));
        Intent intent = new Intent();
        intent.putExtra("DEVICE_TITLE", title);
        intent.putExtra("DEVICE_TYPE", deviceType);
        // The wiring type extra always comes from the first device of the list, even for mixed
        // groups.
        intent.putExtra("WIRING_TYPE", devices.get(0).getWiringType());
        // Only devices whose type equals the requested type, or that
        // LedDeviceInfo.isTypeCompatible accepts for it, are passed on; for the types 300 to 302
        // the selection depends on isTypeCompatible.
        ArrayList<String> deviceIds = new ArrayList();
        if (devices != null)
        {
            for (LedDeviceInfo device : devices)
            {
                if ((device.getDeviceType() == deviceType) || (LedDeviceInfo.isTypeCompatible(device, deviceType)))
                    deviceIds.add(device.getUniqueId());
            }
        }
        intent.putExtra("GROUP_DEVICE_MAC", deviceIds);

        // Every screen is started with request code 8; type 209 has its own activity, and the
        // other listed types use ActivityTabForRGB. A type not listed here starts no activity at
        // all.
        if (deviceType == 209)
        {
            intent.setClass(this.activity, ActivityTabForDigitalLights.class);
            this.activity.startActivityForResult(intent, 8);
        }
        else if ((deviceType == 68) || (deviceType == 53) || (deviceType == 4) || (deviceType == 84) || (deviceType == 37) || (deviceType == 51)
                || (deviceType == 301) || (deviceType == 300) || (deviceType == 302))
        {
            intent.setClass(this.activity, ActivityTabForRGB.class);
            this.activity.startActivityForResult(intent, 8);
        }
        else if ((deviceType == 33) || (deviceType == 82))
        {
            intent.setClass(this.activity, ActivityTabForRGB.class);
            this.activity.startActivityForResult(intent, 8);
        }
        else if (deviceType == 161)
        {
            intent.setClass(this.activity, ActivityTabForRGB.class);
            this.activity.startActivityForResult(intent, 8);
        }
    }

    private void showWiringTypePopup(final String deviceName, final int deviceType, final boolean checkBox, final ArrayList<LedDeviceInfo> devices)
    {
        // The popup is preset with the first device's current wiring type.
        new WiringTypePopup(this.activity, devices.get(0).getWiringType())
        {
            @Override
            public void onWiringTypeConfirmed(int wiringType)
            {
                // Every type-37 device in the list gets the new wiring type in memory, but only
                // those with version 2 or higher are sent the wiring command.
                ArrayList<LedDeviceInfo> targets = new ArrayList();

                for (LedDeviceInfo device : devices)
                {
                    if (device.getDeviceType() == 37)
                        device.setWiringType(wiringType);
                    if ((device.getDeviceType() == 37) && (device.getVersion() >= 2))
                        targets.add(device);
                }
                // checkBox true opens the device screen after the choice; false only redraws the
                // list, which is how the device options menu uses it.
                if (checkBox)
                    MainDeviceFragment.this.openDeviceActivity(deviceName, deviceType, devices);
                else
                {
                    MainDeviceFragment.this.adapter.notifyDataSetChanged();
                }
                // The command is sent after the screen has been opened or the list redrawn; when
                // no device qualifies, nothing is sent.
                if (targets.size() > 0)
                {
                    byte[] command = CommandBuilder.buildWiringTypeCommand(wiringType);
                    MainDeviceFragment.this.activity.sendRawCommand(command, targets);
                }
            }
        }
                .show(this.rootView);
    }

    /**
     * Same flow as showGroupSymphonySetting, for a given device list. openScreen true opens the
     * screen as type 161; false only redraws the list.
     */
    private void showSymphonyPopup(final String title, final boolean openScreen, final ArrayList<LedDeviceInfo> devices, int initialPoints, int initialIcType, int initialRgbSort)
    {
        new ucPopupSymphonySetting(this.activity, initialPoints, initialIcType, initialRgbSort)
        {
            @Override
            public void onSettingsConfirmed(int pointCount, SymphonyICTypeItem icType, int rgbSort)
            {
                // Only type-161 devices are updated and sent the command; devices of other types
                // in the list are still passed to openDeviceActivity.
                ArrayList<LedDeviceInfo> arrayList = new ArrayList<>();

                for (LedDeviceInfo device : devices)
                {
                    if (device.getDeviceType() == 161)
                    {
                        DeviceStateInForRGBSymphony state = (DeviceStateInForRGBSymphony)device.getState();
                        if (state != null)
                            state.setSymphonyValue(pointCount);
                        arrayList.add(device);
                    }
                }
                // When the screen opens it is always opened as type 161, whatever types the list
                // holds.
                if (openScreen)
                    MainDeviceFragment.this.openDeviceActivity(title, 161, devices);
                else
                    MainDeviceFragment.this.adapter.notifyDataSetChanged();
                if (arrayList.size() > 0)
                {
                    byte[] command = CommandBuilder.buildSymphonySettingCommand(pointCount, icType, rgbSort);
                    MainDeviceFragment.this.activity.sendRawCommand(command, arrayList);
                }
            }
        }
                .show(this.rootView);
    }

    /**
     * Passes an empty title and type 0 with checkBox false, so the popup only updates devices and
     * redraws; the unused title and type never reach openDeviceActivity.
     */
    private void chooseWiringType(ArrayList<LedDeviceInfo> devices)
    {
        showWiringTypePopup("", 0, false, devices);
    }

    private void showPowerOverDurationMenu(final ArrayList<LedDeviceInfo> devices, final boolean on)
    {
        // The menu title defaults to the turn-on text and switches to the turn-off text when on is
        // false.
        String str1 = getString(R.string.PowerOverDuration_TurnOn);
        String str2 = str1;
        if (!on)
            str2 = getString(R.string.PowerOverDuration_TurnOff);
        ArrayList<ListValueItem> items = new ArrayList();
        // Each item's value is the duration handed to setBrightnessForDevices; the label comes
        // from DeviceUtil.formatDuration for the same number.
        items.add(new ListValueItem(10, DeviceUtil.formatDuration(getContext(), 10)));
        items.add(new ListValueItem(30, DeviceUtil.formatDuration(getContext(), 30)));
        items.add(new ListValueItem(120, DeviceUtil.formatDuration(getContext(), 120)));
        items.add(new ListValueItem(300, DeviceUtil.formatDuration(getContext(), 300)));
        items.add(new ListValueItem(600, DeviceUtil.formatDuration(getContext(), 600)));
        items.add(new ListValueItem(1800, DeviceUtil.formatDuration(getContext(), 1800)));
        ActionSheetPopup popup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int position, ListValueItem item)
            {
                // The int item value widens to the float duration parameter.
                MainDeviceFragment.this.setBrightnessForDevices(devices, on, item.value);
            }
        };
        popup.setItems(items);
        popup.show(this.rootView, str2);
    }

    /**
     * Sends a power change that fades over the given duration, as PowerFadePayloadList payloads,
     * and reports success with a toast.
     */
    private void setBrightnessForDevices(ArrayList<LedDeviceInfo> devices, final boolean on, final float duration)
    {
        // The devices are split with the two LedDeviceInfo filters; each group gets its own fade
        // payload list, and the activity sends both.
        ArrayList<LedDeviceInfo> arrayList1 = LedDeviceInfo.filterLocalOnline(devices);
        ArrayList<LedDeviceInfo> arrayList2 = LedDeviceInfo.filterRemoteOnly(devices);
        PowerFadePayloadList localFadeList = new PowerFadePayloadList(arrayList1, on, duration);
        PowerFadePayloadList remoteFadeList = new PowerFadePayloadList(arrayList2, on, duration);
        ArrayList<PayloadList> localPayloadLists = new ArrayList();
        localPayloadLists.add(localFadeList);
        ArrayList<PayloadList> remotePayloadLists = new ArrayList();
        remotePayloadLists.add(remoteFadeList);
        // The loading dialog stays up until the activity calls back onAction.
        this.activity.showLoading(getString(R.string.txt_Loading));
        this.activity.sendCommandLists(localPayloadLists, remotePayloadLists, new ActivityBase.ActionCallback()
        {
            @Override
            public void onAction()
            {
                MainDeviceFragment.this.activity.dismissLoading();
                // The duration is cast back to int for the label, so a value of 30 is shown the
                // same way as in the menu.
                String str1 = DeviceUtil.formatDuration(MainDeviceFragment.this.getContext(), (int)duration);
                String str2 = MainDeviceFragment.this.getString(R.string.PowerOverDuration_on_Successful);
                if (!on)
                    str2 = MainDeviceFragment.this.getString(R.string.PowerOverDuration_off_Successful);
                // The regex character classes match the literal braces, so only the text
                // {OverDuration} in the message is replaced by the duration label.
                String str3 = str2.replaceAll("[{]OverDuration[}]", str1);
                Toast.makeText(MainDeviceFragment.this.getContext(), str3, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Linear scan by item value; null or empty input returns false.
     */
    private boolean containsValue(ArrayList<ListValueItem> items, int value)
    {
        if ((items != null) && (items.size() > 0))
        {
            Iterator<ListValueItem> iterator = items.iterator();
            while (true)
            {
                if (!iterator.hasNext())
                    return false;
                if (value == iterator.next().value)
                    return true;
            }
        }
        return false;
    }

    // Maps a device to a bit mask of the wiring types it can be driven as.
    private int getWiringCode(LedDeviceInfo device)
    {
        // Stays 0 for types not handled here and for type 37 with a wiring type outside 2 to 5; a
        // 0 mask clears the whole group's AND in getCommonWiringType.
        int i = 0;
        // Types 68, 4 and 84 all map to mask 3, so such a device allows wiring types 1 and 2.
        if ((device.getDeviceType() != 68) && (device.getDeviceType() != 4) && (device.getDeviceType() != 84))
        {
            if (device.getDeviceType() == 37)
            {
                // For type 37 the stored wiring type chooses the mask: 2 gives 4, 3 gives 2, 4
                // gives 3 and 5 gives 7.
                switch (device.getWiringType())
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
            else if (device.getDeviceType() == 53)
            {
                i = 7;
            }
            else if (device.getDeviceType() == 51)
            {
                i = 2;
            }
            else if (device.getDeviceType() == 4)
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

    private void editScene(SceneItemBean scene)
    {
        // The values returned for the scene are passed on under the same GROUP_DEVICE_MAC key that
        // openDeviceActivity uses for device ids.
        ArrayList<String> deviceIds = ModeUtils.getSceneNames(this.activity, scene.getUniId());

        Intent intent = new Intent(this.activity, ActivityScene.class);
        intent.putExtra("SceneItem", scene);
        intent.putExtra("GROUP_DEVICE_MAC", deviceIds);

        // Started with request code 9, distinct from the code 8 used for device screens.
        this.activity.startActivityForResult(intent, 9);
    }

    private void renameGroup(final GroupInfo group)
    {
        // Starts from the group's current name; an empty entry shows a toast and reopens the same
        // dialog, so the dialog repeats until a non-blank name is given.
        this.activity.showTrimmedInputDialog("", getString(R.string.LIST_Rename_group_Note), group.getGroupName(), new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String name)
            {
                if (name.trim().equals(""))
                {
                    Toast.makeText(MainDeviceFragment.this.activity, MainDeviceFragment.this.getString(R.string.LIST_Rename_group_Note), Toast.LENGTH_SHORT).show();
                    MainDeviceFragment.this.renameGroup(group);
                }
                else
                {
                    // The new name is stored through DataManager.renameScene, and refreshGroups
                    // reloads groupList from storage so the list shows it.
                    DataManager.renameScene(group, name, MainDeviceFragment.this.activity);
                    MainDeviceFragment.this.refreshGroups();
                }
            }
        });
    }

    /**
     * When the user is logged in and the device is online remotely, the device is first unbound
     * from the account and then reset locally; otherwise only the local reset runs. The loading
     * dialog shown here is why deleteDevice gets false.
     */
    private void connectDevice(final LedDeviceInfo device)
    {
        if ((FluxApi.isLoginValid()) && (device.remoteStatus == LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine))
        {
            this.activity.showLoading(getString(R.string.txt_Loading));
            FluxApi.unbindMe(this.activity, device.getUniqueId(), new FluxApi.ResultCallback<Boolean>()
            {
                @Override
                public void onResult(ApiResponse<Boolean> response)
                {
                    // Both a zero error code and a true result are required to continue to the
                    // local reset.
                    if ((response.getErrorCode() == 0) && (response.getData().booleanValue()))
                    {
                        MainDeviceFragment.this.deleteDevice(device, false);
                    }
                    else
                    {
                        MainDeviceFragment.this.activity.dismissLoading();
                        // 0 is the value of Toast.LENGTH_SHORT.
                        Toast.makeText(MainDeviceFragment.this.activity, R.string.delete_failed, 0).show();
                    }
                }
            });
        }
        else
        {
            deleteDevice(device, true);
        }
    }

    /**
     * Applies a scene in two passes over deviceList. The first pass finds the scene's member
     * devices and queues a power-on for members that are off; the second pass adds one colour or
     * white payload per member from its stored scene detail. All payloads are sent in one call,
     * and the list is redrawn when the activity calls back.
     */
    private void applyScene(SceneItemBean scene)
    {
        // Ids of the devices that belong to this scene; devices not in deviceList are ignored.
        ArrayList<String> ids = ModeUtils.getSceneNames(this.activity, scene.getUniId());
        ArrayList<LedDeviceInfo> deviceInfo = new ArrayList();
        // arrayList2 collects locally connected members that need power-on, arrayList3 the
        // remote-only ones.
        ArrayList<LedDeviceInfo> arrayList2 = new ArrayList();
        ArrayList<LedDeviceInfo> arrayList3 = new ArrayList();

        Iterator<LedDeviceInfo> iterator = this.deviceList.iterator();
        DeviceStateInfoBase state;
        while (true)
        {
            if (!iterator.hasNext())
            {

                // The power lists are added first to each payload list, ahead of the per-device
                // payloads, and are added even when they are empty.
                PowerPayloadList localPowerList = new PowerPayloadList(arrayList2, true);
                PowerPayloadList remotePowerList = new PowerPayloadList(arrayList3, true);
                ArrayList<PayloadList> localPayloadLists = new ArrayList();
                ArrayList<PayloadList> remotePayloadLists = new ArrayList();

                localPayloadLists.add(localPowerList);
                remotePayloadLists.add(remotePowerList);

                Iterator<LedDeviceInfo> iterator1 = deviceInfo.iterator();
                while (true)
                {
                    if (!iterator1.hasNext())
                    {
                        this.activity.showLoading(getString(R.string.txt_Loading));
                        this.activity.sendCommandLists(localPayloadLists, remotePayloadLists, new ActivityBase.ActionCallback()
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

                    LedDeviceInfo device = iterator1.next();
                    // The stored detail for this device in this scene decides which payload is
                    // built.
                    SceneDeviceDetail detail = ModeUtils.findDeviceScene(this.activity, scene.getUniId(), device.getUniqueId());
                    state = device.getState();
                    // Members that are neither locally online nor remote-only were counted as
                    // members but get no colour payload.
                    if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local)
                    {
                        ArrayList<LedDeviceInfo> targets = new ArrayList<>(1);

                        targets.add(device);

                        // Colour type 1 sends the stored colour, 2 the warm level, 3 the cool
                        // level through a brightness payload, and 4 both white levels; any other
                        // colour type sends nothing. The cached state is updated at once so the
                        // list shows the new values before the device answers.
                        if (detail.getColorType() == 1)
                        {
                            localPayloadLists.add(new ColorPayloadList(targets, detail.getColor()));
                            if (state != null)
                                state.setColor(detail.getColor());
                        }
                        else if (detail.getColorType() == 2)
                        {
                            localPayloadLists.add(new WhitePayloadList(targets, detail.getWarmBrightness()));
                            if (state != null)
                                state.setWarmWhite(detail.getWarmBrightness());
                        }
                        else if (detail.getColorType() == 3)
                        {
                            localPayloadLists.add(new BrightnessPayloadList(targets, detail.getCoolBrightness()));
                            if (state != null)
                                state.setColdWhite(detail.getCoolBrightness());
                        }
                        else if (detail.getColorType() == 4)
                        {
                            localPayloadLists.add(new WhiteTempPayloadList(targets, detail.getWarmBrightness(), detail.getCoolBrightness()));

                            if (state != null)
                                state.setWhiteLevels(detail.getWarmBrightness(), detail.getCoolBrightness());
                        }
                    }
                    else if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly)
                    {
                        ArrayList<LedDeviceInfo> arrayList5 = new ArrayList<>(1);
                        arrayList5.add(device);
                        if (detail.getColorType() == 1)
                        {
                            remotePayloadLists.add(new ColorPayloadList(arrayList5, detail.getColor()));
                            if (state != null)
                                state.setColor(detail.getColor());
                        }
                        else if (detail.getColorType() == 2)
                        {
                            remotePayloadLists.add(new WhitePayloadList(arrayList5, detail.getWarmBrightness()));
                            if (state != null)
                                state.setWarmWhite(detail.getWarmBrightness());
                        }
                        else if (detail.getColorType() == 3)
                        {
                            remotePayloadLists.add(new BrightnessPayloadList(arrayList5, detail.getCoolBrightness()));
                            if (state != null)
                                state.setColdWhite(detail.getCoolBrightness());
                        }
                        else if (detail.getColorType() == 4)
                        {
                            remotePayloadLists.add(new WhiteTempPayloadList(arrayList5, detail.getWarmBrightness(), detail.getCoolBrightness()));

                            if (state != null)
                                state.setWhiteLevels(detail.getWarmBrightness(), detail.getCoolBrightness());
                        }
                    }
                }
            }
            // Compares this device with every scene id; a match adds it to the member list and
            // decides whether it needs powering on.
            LedDeviceInfo device = iterator.next();
            Iterator<String> idIterator = ids.iterator();
            while (true)
            {
                if (!idIterator.hasNext())
                    break;
                String str = idIterator.next();
                if (device.getUniqueId().equals(str))
                {
                    deviceInfo.add(device);
                    state = device.getState();
                    if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local)
                    {
                        // Only devices that are off, or whose state is unknown, are queued for
                        // power-on; the cached state is set on at once.
                        if ((state == null) || (!state.isPowerOn()))
                        {
                            arrayList2.add(device);
                            if (state != null)
                                state.setPowerOn(true);
                        }
                    }
                    else if ((device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) && ((state == null) || (!state.isPowerOn())))
                    {
                        arrayList3.add(device);
                        if (state != null)
                            state.setPowerOn(true);
                    }
                }
            }
        }
    }

    /**
     * The popup starts at wiring type 0 because this is only reached while a type-37 member still
     * has no wiring type.
     */
    private void setGroupWiringType(final GroupInfo group)
    {
        new WiringTypePopup(this.activity, 0)
        {
            @Override
            public void onWiringTypeConfirmed(int wiringType)
            {
                // Every type-37 device in the group gets the new wiring type in memory; only those
                // with version 2 or higher are sent the command.
                ArrayList<LedDeviceInfo> arrayList = new ArrayList();
                Iterator<LedDeviceInfo> iterator = group.getDevices().iterator();
                while (true)
                {
                    if (!iterator.hasNext())
                    {
                        // Reopens the group only after all wiring types are set, so the rescan in
                        // openGroupDevices no longer stops at the same device when a nonzero type
                        // was chosen.
                        MainDeviceFragment.this.openGroupDevices(group);
                        if (arrayList.size() > 0)
                        {
                            byte[] command = CommandBuilder.buildWiringTypeCommand(wiringType);
                            MainDeviceFragment.this.activity.sendRawCommand(command, arrayList);
                        }
                        return;
                    }
                    LedDeviceInfo device = iterator.next();
                    if (device.getDeviceType() == 37)
                        device.setWiringType(wiringType);
                    if ((device.getDeviceType() == 37) && (device.getVersion() >= 2))
                        arrayList.add(device);
                }
            }
        }
                .show(this.rootView);
    }

    private void assignGroup(final LedDeviceInfo device)
    {
        ArrayList<ListValueItem> items = new ArrayList();
        int i = 0;
        // refreshGroups always puts the all-devices group first, so a size of 1 or less means
        // there are no saved groups; the user is asked to create one for this device instead.
        if (this.groupList.size() <= 1)
        {
            createGroupForDevice(device);
            return;
        }
        Iterator<GroupInfo> iterator = this.groupList.iterator();
        while (true)
        {
            if (!iterator.hasNext())
            {
                ActionSheetPopup popup = new ActionSheetPopup(this.activity)
                {
                    @Override
                    public void onItemChosen(int position, ListValueItem item)
                    {
                        // The chosen group comes from the item's extra; the device is added to it
                        // in storage and the groups reloaded.
                        GroupInfo group = (GroupInfo)item.extra;
                        DataManager.addDeviceToScene(MainDeviceFragment.this.activity, device, group);
                        MainDeviceFragment.this.refreshGroups();
                    }
                };
                popup.setItems(items);
                popup.show(this.rootView);
                return;
            }
            GroupInfo group = iterator.next();
            // Only editable groups are offered, which leaves out the all-devices group. Item
            // values are running indices; the group itself travels in extra.
            if (group.isVisible())
            {
                items.add(new ListValueItem(i, group.getGroupName(), group));
                i++;
            }
        }
    }

    private void createGroupForDevice(final LedDeviceInfo device)
    {
        // An empty entry shows a toast and reopens the same dialog; otherwise the trimmed name
        // creates a new stored group and the device is added to it.
        this.activity.showTrimmedInputDialog("", getString(R.string.input_group_name), "", new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String name)
            {
                if (name.trim().equals(""))
                {
                    Toast.makeText(MainDeviceFragment.this.activity, MainDeviceFragment.this.getString(R.string.input_group_name_null), Toast.LENGTH_SHORT).show();
                    MainDeviceFragment.this.createGroupForDevice(device);
                }
                else
                {
                    GroupInfo group = DataManager.createScene(name.trim(), MainDeviceFragment.this.activity);
                    DataManager.addDeviceToScene(MainDeviceFragment.this.activity, device, group);
                    MainDeviceFragment.this.refreshGroups();
                }
            }
        });
    }

    /**
     * Starts from the current display name. The name is stored through DataManager trimmed and
     * through ModeUtils as typed, set on the device, and then the device names are synced with
     * FluxApi. There is no check for an empty entry.
     */
    private void renameDevice(final LedDeviceInfo device)
    {
        String str = DeviceUtil.getDeviceName(device, getContext());
        this.activity.showTrimmedInputDialog("", getString(R.string.LIST_Type_Device_rename), str, new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String name)
            {
                DataManager.saveDeviceGroup(device, name.trim(), MainDeviceFragment.this.activity);
                device.setDeviceName(name);
                ModeUtils.saveDeviceName(MainDeviceFragment.this.activity, device.getUniqueId(), name);
                device.setDeviceName(name);
                FluxApi.syncDeviceNames(MainDeviceFragment.this.activity);
                MainDeviceFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    private void setupDeviceList(View view)
    {
        // The expansion state of each section is stored under the prefix plus the section type,
        // defaulting to true, so every section starts expanded.
        boolean expand = SettingsStore.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices, true);
        // Sections are added in the order Devices, Groups, Scenes; the listeners below and the
        // expand loop depend on this order by position.
        this.groupLayoutItems.add(createGroupItem(getString(R.string.text_Devices),
                this.deviceList, expand, GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices, true));

        expand = SettingsStore.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group, true);
        this.groupLayoutItems.add(createGroupItem(getString(R.string.text_Groups), this.groupList, expand,
                GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group, true));

        expand = SettingsStore.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes, true);
        this.groupLayoutItems.add(createGroupItem(getString(R.string.text_Scenes), this.sceneList, expand,
                GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes, true));

        this.swipeRefresh = ((SwipeRefreshLayout)view.findViewById(R.id.f_main_SwipeRefreshLayout));
        this.swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        this.rootView = view.findViewById(R.id.f_main_rootView);

        ExpandableListView list = (ExpandableListView)view.findViewById(R.id.f_main_expandableListView);
        // The adapter gets the section list and the listener, so later refreshes only need
        // notifyDataSetChanged.
        this.adapter = new MainListAdapter(this.activity, this.groupLayoutItems, this.itemListener);
        list.setAdapter(this.adapter);
        // Groups and scenes load right away. On first creation deviceList is still empty, so saved
        // groups get no devices until a device-list change reaches update() and refreshGroups runs
        // again.
        refreshGroups();
        refreshScenes();
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner is stopped at once; the adapter's loading flag shows progress
                // instead, and update() clears it when ConnectionManager reports local loading
                // finished.
                AccountPrefs accountPrefs = new AccountPrefs(MainDeviceFragment.this.getContext());
                MainDeviceFragment.this.swipeRefresh.setRefreshing(false);
                // Restarts ConnectionManager with the stored SSID before the lists are rebuilt.
                ConnectionManager.getInstance().start(accountPrefs.getSsid());
                MainDeviceFragment.this.refreshDevices();
                MainDeviceFragment.this.refreshGroups();
                MainDeviceFragment.this.adapter.setLoading(true);
            }
        });
        list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int groupPosition)
            {
                // groupPosition is the section index. It is valid only while groupLayoutItems keeps the
                // order built above.
                GroupLayoutItem groupLayoutItem = groupLayoutItems.get(groupPosition);
                if (groupLayoutItem != null)
                    SettingsStore.getInstance().saveBoolean("MainExpandableListViewIsExpandableOfIndex" + groupLayoutItem.type, false);
            }
        });
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                // Same position lookup as in the collapse listener, storing true for the section.
                GroupLayoutItem groupLayoutItem = groupLayoutItems.get(groupPosition);
                if (groupLayoutItem != null)
                    SettingsStore.getInstance().saveBoolean("MainExpandableListViewIsExpandableOfIndex" + groupLayoutItem.type, true);
            }
        });

        // Applies each section's stored expansion to the list once the adapter is attached.
        for (int i = 0; i < this.groupLayoutItems.size(); i++)
        {
            GroupLayoutItem item = this.groupLayoutItems.get(i);
            if (!item.collapsed)
                list.expandGroup(i);
            else
                list.collapseGroup(i);
        }
    }

    /**
     * Only locally online and remote-only devices are handled; any other status makes the tap do
     * nothing.
     */
    private void setDevicePower(final LedDeviceInfo device, final boolean on)
    {
        byte[] command = CommandBuilder.buildPowerCommand(on, false);
        if (device.getConnectionStatus().equals(LedDeviceInfo.Connection_status.Connection_status_OnLine_Local))
        {
            // A local send does not wait for a reply: the cached state and the list change at
            // once.
            ConnectionManager.getInstance().sendCommand(device, command);
            if (device.getState() != null)
                device.getState().setPowerOn(on);
            this.adapter.notifyDataSetChanged();
        }
        else if (device.getConnectionStatus().equals(LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly))
        {
            // A remote send shows the loading dialog, and the cached state changes only when the
            // server answers with error code 0; on failure the dialog just closes.
            this.activity.showLoading(this.activity.getString(R.string.txt_Loading));
            ArrayList<SODataCommandItem> dataCommandList = new ArrayList<>();
            SODataCommandItem sODataCommandItem = new SODataCommandItem();
            // The batch item carries the device's unique id and the same power command as a hex
            // string.
            sODataCommandItem.macAddress = device.getUniqueId();
            sODataCommandItem.hexData = HexUtil.toHex(command);
            dataCommandList.add(sODataCommandItem);
            FluxApi.sendCommandBatch(this.activity, dataCommandList, new FluxApi.ResultCallback<String>()
            {
                @Override
                public void onResult(ApiResponse<String> response)
                {
                    MainDeviceFragment.this.activity.dismissLoading();
                    if (response.getErrorCode() == 0)
                    {
                        if (device.getState() != null)
                            device.getState().setPowerOn(on);
                        MainDeviceFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void deleteScene(SceneItemBean scene)
    {
        // Removes the scene without asking for confirmation, then reloads sceneList.
        ModeUtils.deleteSceneItem(this.activity, scene);
        refreshScenes();
    }

    private void showGroupOptions(final GroupInfo group)
    {
        // Dispatched on item.value: 0 deletes the group by its UniID, 1 renames it, 2 opens the
        // device assignment popup.
        ArrayList<ListValueItem> items = new ArrayList(2);
        items.add(new ListValueItem(0, getString(R.string.txt_delete)));
        items.add(new ListValueItem(1, getString(R.string.txt_Rename)));
        items.add(new ListValueItem(2, getString(R.string.LIST_assign_device)));
        ActionSheetPopup popup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int position, ListValueItem item)
            {
                if (item.value == 0)
                {
                    DataManager.deleteScene(MainDeviceFragment.this.activity, group.getUniID());
                    MainDeviceFragment.this.refreshGroups();
                }
                else if (item.value == 1)
                    MainDeviceFragment.this.renameGroup(group);
                else if (item.value == 2)
                    MainDeviceFragment.this.assignDevicesToGroup(group);
            }
        };
        popup.setItems(items);
        popup.show(this.rootView);
    }

    /**
     * Unlike setDevicePower, the cached power state of both device sets is updated only after the
     * activity's callback, and both sets share one loading dialog.
     */
    private void setPowerForDevices(ArrayList<LedDeviceInfo> devices, final boolean on)
    {
        // These lists are final so that the callback below can update the same devices that were
        // sent the command.
        final ArrayList<LedDeviceInfo> localDevices = LedDeviceInfo.filterLocalOnline(devices);
        final ArrayList<LedDeviceInfo> remoteDevices = LedDeviceInfo.filterRemoteOnly(devices);
        PowerPayloadList localPowerList = new PowerPayloadList(localDevices, on);
        PowerPayloadList remotePowerList = new PowerPayloadList(remoteDevices, on);
        ArrayList<PayloadList> localPayloadLists = new ArrayList();
        localPayloadLists.add(localPowerList);
        ArrayList<PayloadList> remotePayloadLists = new ArrayList();
        remotePayloadLists.add(remotePowerList);
        this.activity.showLoading(getString(R.string.txt_Loading));
        this.activity.sendCommandLists(localPayloadLists, remotePayloadLists, new ActivityBase.ActionCallback()
        {
            @Override
            public void onAction()
            {
                MainDeviceFragment.this.activity.dismissLoading();
                for (LedDeviceInfo device : localDevices)
                {
                    if (device.getState() != null)
                        device.getState().setPowerOn(on);
                }
                for (LedDeviceInfo device : remoteDevices)
                {
                    if (device.getState() != null)
                        device.getState().setPowerOn(on);
                }
                MainDeviceFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    private void showDeviceOptions(final LedDeviceInfo device)
    {
        // Option values are not contiguous and the entries depend on the device, so choices are
        // dispatched on item.value.
        ArrayList<ListValueItem> items = new ArrayList(3);
        items.add(new ListValueItem(0, getString(R.string.txt_Rename)));
        // Devices of type 0 are not offered a move to a group.
        if (device.getDeviceType() != 0)
            items.add(new ListValueItem(1, getString(R.string.txt_move_to_group)));
        // Offline or remote-only devices get delete as value 2, which only unbinds from the
        // account; locally connected devices get it as value 4, which goes through connectDevice
        // and resets the module. A device matching neither case has no delete entry.
        if ((device.getConnectionStatus().equals(LedDeviceInfo.Connection_status.Connection_status_OffLine)) || (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly))
            items.add(new ListValueItem(2, getString(R.string.txt_delete)));
        else if (device.localStatus == LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected)
            items.add(new ListValueItem(4, getString(R.string.txt_delete)));
        if (device.getDeviceType() == 37)
            items.add(new ListValueItem(3, getString(R.string.select_wiring_type)));
        if (device.getDeviceType() == 161)
            items.add(new ListValueItem(5, getString(R.string.select_Symphony_setting)));
        ActionSheetPopup popup = new ActionSheetPopup(this.activity)
        {
            @Override
            public void onItemChosen(int position, ListValueItem item)
            {
                if (item.value == 0)
                {
                    renameDevice(device);
                }
                else if (item.value == 1)
                {
                    assignGroup(device);
                }
                else if (item.value == 2)
                {
                    String str = MainDeviceFragment.this.getString(R.string.Setting_DeleteResetTitle).replace("{DeviceName}",
                            DeviceUtil.getDeviceName(device, MainDeviceFragment.this.activity));
                    MainDeviceFragment.this.activity.showConfirmDialog(str, null, new ActivityBase.ConfirmListener()
                    {
                        @Override
                        public void onConfirm(boolean confirmed)
                        {
                            if (confirmed)
                                deleteRemoteDevice(device);
                        }
                    });
                }
                else if (item.value == 3)
                {
                    ArrayList devices = new ArrayList();
                    devices.add(device);
                    chooseWiringType(devices);
                }
                else if (item.value == 4)
                {
                    String str = MainDeviceFragment.this.getString(R.string.Setting_DeleteResetTitle).replace("{DeviceName}",
                            DeviceUtil.getDeviceName(device, MainDeviceFragment.this.activity));
                    MainDeviceFragment.this.activity.showConfirmDialog(str, MainDeviceFragment.this.getString(R.string.Setting_DeleteResetNote), new ActivityBase.ConfirmListener()
                    {
                        @Override
                        public void onConfirm(boolean confirmed)
                        {
                            if (confirmed)
                                connectDevice(device);
                        }
                    });
                }
                else if (item.value == 5)
                {
                    final ArrayList<LedDeviceInfo> devices = new ArrayList<>();
                    devices.add(device);
                    // Queries the device's current symphony settings with this fixed command; the
                    // reply fills the settings popup.
                    byte[] command = {99, 18, 33, 54};
                    MainDeviceFragment.this.activity.showLoading(MainDeviceFragment.this.getString(R.string.txt_Loading));
                    MainDeviceFragment.this.activity.requestData(MainDeviceFragment.this.activity, device, command, 6, new ActivityOtherBase.Callback<byte[]>()
                    {
                        @Override
                        public void onError(String message, int code)
                        {
                            MainDeviceFragment.this.activity.dismissLoading();
                            // When the query fails the popup still opens, with the defaults 50
                            // points, IC type 0 and RGB order 0.
                            MainDeviceFragment.this.showSymphonyPopup("", false, devices, 50, 0, 0);
                        }

                        @Override
                        public void onSuccess(byte[] response)
                        {
                            MainDeviceFragment.this.activity.dismissLoading();
                            // The point count is read from response bytes 2 and 1, placed in that
                            // order, and converted by HexUtil.bytesToInt.
                            byte[] pointBytes = new byte[2];
                            pointBytes[0] = response[2];
                            pointBytes[1] = response[1];
                            int i = HexUtil.bytesToInt(pointBytes);
                            SymphonyICTypeItem icTypeItem = CommandBuilder.ResponseParser.parseIcType(response);
                            // IC type falls back to 1 when the parser returns null.
                            int j = 1;
                            if (icTypeItem != null)
                                j = icTypeItem.value;
                            // Masking reads byte 4 as unsigned, so a raw byte of -1 becomes 255.
                            int k = 0xFF & response[4];
                            // The popup opens with openScreen false, so confirming only redraws
                            // the list and sends the settings command.
                            MainDeviceFragment.this.showSymphonyPopup("", false, devices, i, j, k);
                        }
                    });
                }
            }
        };

        popup.setItems(items);
        popup.show(this.rootView);
    }

    private void renameScene(final SceneItemBean scene)
    {
        // Starts with an empty field; an empty entry shows a toast and reopens the dialog,
        // otherwise the scene is renamed, saved and sceneList reloaded.
        this.activity.showTrimmedInputDialog("", getString(R.string.input_scene_name), "", new ActivityBase.InputListener()
        {
            @Override
            public void onInput(String name)
            {
                if (name.trim().equals(""))
                {
                    Toast.makeText(MainDeviceFragment.this.activity, MainDeviceFragment.this.getString(R.string.input_group_name_null), Toast.LENGTH_SHORT).show();
                    MainDeviceFragment.this.renameScene(scene);
                }
                else
                {
                    scene.setName(name);
                    ModeUtils.saveSceneItem(MainDeviceFragment.this.activity, scene);
                    MainDeviceFragment.this.refreshScenes();
                }
            }
        });
    }

    private void assignDevicesToGroup(final GroupInfo group)
    {
        // Candidates are all devices in deviceList except types 0 and 209.
        ArrayList<LedDeviceInfo> arrayList = new ArrayList();

        Iterator<LedDeviceInfo> iterator = this.deviceList.iterator();
        while (true)
        {
            if (!iterator.hasNext())
            {

                // With no candidates the loop is left and the no-device toast below is shown
                // instead of a popup.
                if (arrayList.size() <= 0)
                    break;
                DeviceAssignPopup deviceAssignPopup = new DeviceAssignPopup(this.activity)
                {
                    @Override
                    public void onAssign(ArrayList<LedDeviceInfo> selected)
                    {
                        // The selection replaces the group's whole device list, and DataManager
                        // stores the replacement.
                        group.setDevices(selected);
                        DataManager.replaceSceneDevices(MainDeviceFragment.this.activity, group);
                        MainDeviceFragment.this.adapter.notifyDataSetChanged();
                    }
                };
                deviceAssignPopup.setData(arrayList, group);
                deviceAssignPopup.showAt(this.rootView);

                return;
            }
            LedDeviceInfo device = iterator.next();
            if ((device.getDeviceType() != 0) && (device.getDeviceType() != 209))
                arrayList.add(device);
        }
        this.activity.showToastRes(R.string.no_device);
    }

    /**
     * Unbinds the device from the account without resetting it; on success it goes through the
     * same cleanup as deleteDevice, including stored data, deviceList and ConnectionManager.
     */
    private void deleteRemoteDevice(final LedDeviceInfo device)
    {
        this.activity.showLoading(getString(R.string.txt_Loading));
        FluxApi.unbindMe(this.activity, device.getUniqueId(), new FluxApi.ResultCallback<Boolean>()
        {
            @Override
            public void onResult(ApiResponse<Boolean> response)
            {
                MainDeviceFragment.this.activity.dismissLoading();

                // Both a zero error code and a true result are required; any other response only
                // shows the failure toast.
                if (response.getErrorCode() == 0 && response.getData())
                {
                    Toast.makeText(MainDeviceFragment.this.activity, R.string.delete_successful, Toast.LENGTH_SHORT).show();

                    DataManager.deleteDeviceData(device.getUniqueId(), MainDeviceFragment.this.activity);

                    MainDeviceFragment.this.deviceList.remove(device);

                    ConnectionManager.getInstance().removeDevice(device);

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
     * Called from onViewCreated after setupDeviceList, so the adapter exists before the first
     * notification reaches update().
     */
    public void registerConnection()
    {
        AccountPrefs accountPrefs = new AccountPrefs(getContext());
        // The observer is added before start so no notification from the start is missed.
        ConnectionManager.getInstance().addObserver(this);
        ConnectionManager.getInstance().start(accountPrefs.getSsid());
    }

    public void refreshDevices()
    {
        // Copies ConnectionManager's list into the shared deviceList in place, then sorts it.
        this.deviceList.clear();
        this.deviceList.addAll(ConnectionManager.getInstance().getDeviceList());
        Collections.sort(this.deviceList, new Comparator()
        {

            public int compareDevices(LedDeviceInfo first, LedDeviceInfo second)
            {
                // Sorts by device type first, then by display name, so type 33 comes before type
                // 68. Names are compared with String.compareTo, which is case-sensitive.
                if (first.getDeviceType() != second.getDeviceType())
                    return first.getDeviceType() - second.getDeviceType();
                String str1 = DeviceUtil.getDeviceName(first, MainDeviceFragment.this.activity);
                String str2 = DeviceUtil.getDeviceName(second, MainDeviceFragment.this.activity);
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
     * Rebuilds groupList from storage behind a synthetic all-devices group that comes first.
     */
    public void refreshGroups()
    {
        this.groupList.clear();
        GroupInfo allDevicesGroup = new GroupInfo();
        // The all-devices group gets a new random id on every refresh and is marked not visible,
        // which is how assignGroup leaves it out.
        allDevicesGroup.setUniID(UUID.randomUUID().toString());
        allDevicesGroup.setGroupName(getString(R.string.All_devices));
        allDevicesGroup.setImageName("");
        allDevicesGroup.setCreateDate(0L);
        allDevicesGroup.setVisible(false);
        // The all-devices group takes ConnectionManager's own list, not the sorted copy in
        // deviceList.
        allDevicesGroup.setDevices(ConnectionManager.getInstance().getDeviceList());
        this.groupList.add(allDevicesGroup);

        ArrayList<GroupInfo> savedGroups = DataManager.getAllScenes(this.activity);
        for (GroupInfo group : savedGroups)
        {
            // Saved groups take their devices from deviceList, so refreshDevices must run first
            // for them to be current, as update() does.
            group.setDevices(DataManager.filterDevicesByGroup(this.activity, group.getUniID(), this.deviceList));
        }
        this.groupList.addAll(savedGroups);
        this.adapter.notifyDataSetChanged();
    }

    public void refreshScenes()
    {
        this.sceneList.clear();
        // Replaces the scene entries in place with the stored scene items.
        this.sceneList.addAll(ModeUtils.getAllSceneItems(this.activity));
        this.adapter.notifyDataSetChanged();
    }

    public void refreshListAdapter()
    {
        // Only the adapter's theme is refreshed; the lists are not reloaded.
        this.adapter.refreshTheme();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The list and adapter must exist before the connection starts sending notifications to
        // update().
        setupDeviceList(view);
        registerConnection();
    }

    public ArrayList<LedDeviceInfo> getDeviceList()
    {
        // Returns the live list that the adapter draws, not a copy.
        return this.deviceList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host must be an ActivityMain; the cast fails for any other activity.
        this.activity = ((ActivityMain)getActivity());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The adapter is null until onViewCreated has run, so the redraw is skipped before that.
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView()
    {
        // Stops notifications once the view is gone, because update() uses the adapter and
        // rootView of that view.
        if (ConnectionManager.getInstance() != null)
            ConnectionManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object changeType)
    {
        // A state change only redraws and rebuilds the groups; a device-list change reloads
        // devices before groups, as refreshGroups reads deviceList.
        if (changeType.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged))
        {
            this.adapter.notifyDataSetChanged();
            refreshGroups();
        }
        else
        {
            if (changeType.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged))
            {
                refreshDevices();
                refreshGroups();
            }
            else
            {
                // When local loading finishes, the adapter's loading flag is cleared. If no device
                // was found, the user is logged in and the stored local IP address matches the one
                // checked here, a snackbar message is shown.
                if (changeType.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_IsLoadingChanged))
                {
                    ConnectionManager.LocalLoadingStatus localLoadState = ConnectionManager.getInstance().getLocalLoadingStatus();
                    if (localLoadState == ConnectionManager.LocalLoadingStatus.LocalLoadingStatus_Finished)
                    {
                        this.adapter.setLoading(false);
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
