/*
 * Backs a list of LED devices with one checkbox row each, and keeps the ticked devices in a
 * separate list that callers read or replace. getView fills a row from the device list, adds an
 * offline marker to the label, and sets the checkbox from membership in the ticked list. The
 * checkbox listener then keeps that list in step as the user toggles rows. The ticked list is held
 * by reference, so the list passed to setCheckedDevices is the one later toggles change and
 * getCheckedDevices returns.
 */
package com.welrerio.wifi.Widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;

import java.util.ArrayList;

public class DeviceCheckAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * 上下文
     */
    Context context;
    /**
     * 布局填充器
     */
    LayoutInflater inflater;

    ArrayList<LedDeviceInfo> devices; // 设备列表 
    /**
     * Starts empty so toggles work before any setCheckedDevices call; membership is tested with
     * contains, so it follows LedDeviceInfo equality.
     */
    ArrayList<LedDeviceInfo> checkedDevices = new ArrayList<LedDeviceInfo>(); // 选中的设备列表 

    public LedDeviceInfo getDevice(int position){
        return devices.get(position);
    }

    /**
     * 获得勾选的设备列表
     */
    public ArrayList<LedDeviceInfo> getCheckedDevices(){
        return checkedDevices;
    }

    /**
     * Only swaps the reference; call notifyDataSetChanged afterwards so visible rows redraw their
     * checkboxes from the new list.
     */
    public void setCheckedDevices(ArrayList<LedDeviceInfo> devies){
        checkedDevices = devies;
    }
    
    /**
     * 构造器
     *
     * @param devices 列表项
     */
    public DeviceCheckAdapter(Context context, ArrayList<LedDeviceInfo> devices) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.uc_cell_valueitem_multi, null);
        } else {
            v = convertView;
        }

        TextView textView = (TextView) v.findViewById(R.id.uc_cell_valueitem_multi_tvName);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.uc_cell_valueitem_multi_chkSelect);
        
        LedDeviceInfo device = devices.get(position);
        if (device.remoteStatus != LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine) { // 设备离线(云端)
        	textView.setText(DeviceUtil.getDeviceName(device,context)+"("+context.getString(R.string.str_offline)+")");
        }else { // 在线
        	textView.setText(DeviceUtil.getDeviceName(device,context));
        	textView.setTextColor(Color.BLACK);
        }
        
        // The tag and listener are set before setChecked, so the callback that setChecked may fire
        // reads this row's device rather than the one a recycled view last showed; since the new
        // state matches membership, that callback leaves the list unchanged.
        checkBox.setTag(device);
        checkBox.setOnCheckedChangeListener(this); // 监听Checkbox勾选
        
        if (checkedDevices.contains(device)) {
            checkBox.setChecked(true);
        }else {
        	 checkBox.setChecked(false);
		}
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		LedDeviceInfo device =  (LedDeviceInfo) buttonView.getTag();
		if (device != null) {
			if (isChecked) {
				// The contains guards keep the list free of duplicates and make repeated callbacks
				// harmless.
				if (!checkedDevices.contains(device)) {
					checkedDevices.add(device);
				}
			}else {
				if (checkedDevices.contains(device)) {
					checkedDevices.remove(device);
				}
			}
		}
	}
}
