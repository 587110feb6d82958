/*
 * Lets the user pick which devices belong to a group in a full-screen modal list of check boxes.
 * setData builds a DeviceAssignAdapter from the device list and the group, seeding the checked set
 * with the group's current devices, and each check box click adds or removes its device from that
 * set. Confirm closes the popup and hands the adapter's checked set to onAssign, while Cancel or a
 * tap on the root view only closes it. setData must run before Confirm is tapped, because the
 * confirm handler reads adapter.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.GroupInfo;

import java.util.ArrayList;

public abstract class DeviceAssignPopup extends BasePopup {
    PopupWindow popupWindow;
    ListView listView;

    GroupInfo deviceGroup;
    ArrayList<LedDeviceInfo> devices;
    /**
     * Row adapter that copies the device list and the group's devices into its own lists, so ticks
     * here leave the lists passed in unchanged, though the LedDeviceInfo objects themselves are
     * shared.
     */
    static class DeviceAssignAdapter extends BaseAdapter {
        private Context context;
        LayoutInflater inflater;
        ArrayList<LedDeviceInfo> devices = new ArrayList<LedDeviceInfo>();
        /**
         * Membership is tested with contains and remove, so it follows LedDeviceInfo's equals. A
         * device that is in the group but missing from devs stays checked and is still returned.
         */
        ArrayList<LedDeviceInfo> checkedDevices = new ArrayList<LedDeviceInfo>();

        public DeviceAssignAdapter(Context ctx, ArrayList<LedDeviceInfo> devs, GroupInfo devicesGroup) {

            context = ctx;
            checkedDevices.addAll(devicesGroup.getDevices());
            devices.addAll(devs);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Returns the live list, not a copy, so later clicks change what a caller already holds.
         */
        public ArrayList<LedDeviceInfo> getCheckedDevices(){
            return checkedDevices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so the checked state and the click listener are reset on every
            // bind; otherwise a reused row would show or toggle the previous device.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_group_device_assign, null);
            }
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_item_group_dev_assign_checkBox);

            final LedDeviceInfo device = devices.get(position);
            applyTextColor(context, checkBox);
            checkBox.setText(DeviceUtil.getDeviceName(device, context));
            applyTextTheme(checkBox);

            if (checkedDevices.contains(device)){
                checkBox.setChecked(true);
            }
            else{
                checkBox.setChecked(false);
            }
            // Listening for clicks, not checked-state changes, keeps the setChecked calls above
            // from editing the checked set.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox)v).isChecked()){
                        // The contains check keeps the set free of duplicates.
                        if (!checkedDevices.contains(device)){
                            checkedDevices.add(device);
                        }
                    }
                    else {
                        if (checkedDevices.contains(device)){
                            checkedDevices.remove(device);
                        }
                    }
                }
            });

            return view;
        }

        // Theme 2 is dark, 3 is light, anything else uses the default colors
        private void applyTextTheme(CheckBox ...checkBoxs) {
            // Read from SettingsStore on every call and defaulting to 1 when unset, so a theme
            // change applies to rows bound afterwards.
            int theme = SettingsStore.getInstance().getInt("AppTheme", 1);
            int carrotColor;
            if (2 == theme)
                carrotColor = this.context.getResources().getColor(R.color.dark_ContentTextColor1);
            else if (3 == theme)
                carrotColor = this.context.getResources().getColor(R.color.light_ContentTextColor1);
            else
                carrotColor = this.context.getResources().getColor(R.color.ContentTextColor1);

            for(CheckBox checkBox : checkBoxs) {
                checkBox.setTextColor(carrotColor);
            }
        }
    }

    TextView btnCancel,btnConfirm;

    public DeviceAssignPopup(Context context){
        super(context);

        inflateLayout(R.layout.pop_group_device_assign);

        initViews();
    }

    private void initViews() {

        btnCancel = (TextView) getView().findViewById(R.id.uc_pop_group_device_assign_btnCancel);
        btnConfirm = (TextView) getView().findViewById(R.id.uc_pop_group_device_assign_btnConfirm);
        listView = (ListView) getView().findViewById(R.id.uc_pop_group_device_assign_listView);

        // A tap on the root view outside the child controls closes the popup without saving.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first and the checked set is passed on after. The set may
                // be empty if every box was unticked.
                dismissPopup();
                onAssign(adapter.getCheckedDevices());
            }
        });
    }

    public void showAt(View anchorView){
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    DeviceAssignAdapter adapter;
    /**
     * Builds a new adapter each time, so unconfirmed ticks from an earlier call are discarded.
     */
    public void setData(ArrayList<LedDeviceInfo> devs, GroupInfo devicesGroup){
        devices = devs;
        deviceGroup = devicesGroup;
        adapter = new DeviceAssignAdapter(getContext(), devices, deviceGroup);
        listView.setAdapter(adapter);
    }

    public void dismissPopup(){
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    public abstract void onAssign(ArrayList<LedDeviceInfo> checkedDevices);
}
