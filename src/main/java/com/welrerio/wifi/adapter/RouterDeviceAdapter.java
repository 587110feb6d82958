/*
 * Lists LedDeviceInfo entries. Each row shows the DeviceUtil name, a detail line built from the
 * unique id and version, and two status images for the local Wi-Fi link and the cloud link. A new
 * row is inflated on every getView call, so nothing carries over from a previous row. The list
 * given to the constructor replaces the initial empty one and is held by reference; getItemId is
 * the position.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;

import java.util.ArrayList;

public class RouterDeviceAdapter extends BaseAdapter {
	private ArrayList<LedDeviceInfo> devices = new ArrayList<LedDeviceInfo>();
	private Context context;
	private final LayoutInflater inflater;
public RouterDeviceAdapter(Context context,ArrayList<LedDeviceInfo> devices)
{
	this.devices= devices;
	this.context=context;
	this.inflater= (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		View view= inflater.inflate(R.layout.list_item_setting_router,null);

        LedDeviceInfo routerInfo= devices.get(position);
        TextView textViewName= (TextView)view.findViewById(R.id.list_item_setting_router_tvName);
		TextView textDetail = (TextView)view.findViewById(R.id.list_item_setting_router_tvDetail);
		ImageView ivWiFi=(ImageView) view.findViewById(R.id.list_item_setting_router_ivWiFi);
		ImageView ivCloud=(ImageView) view.findViewById(R.id.list_item_setting_router_ivCloud);

		// Detail example: unique id X with version 3 reads "X , v3". The name set here is
		// overwritten two lines down by the DeviceUtil name, which is what the row finally shows.
		textViewName.setText(routerInfo.getUniqueId());
		textDetail.setText(routerInfo.getUniqueId()+" , v"+routerInfo.getVersion());
        textViewName.setText(DeviceUtil.getDeviceName(routerInfo, context));

		// While connecting, both images are GONE, so they take no space in the row.
		if(routerInfo.getConnectionStatus()== LedDeviceInfo.Connection_status.Connection_status_Connecting) {
			ivCloud.setVisibility(View.GONE);
			ivWiFi.setVisibility(View.GONE);
		}
		else{
			ivCloud.setVisibility(View.VISIBLE);
			ivWiFi.setVisibility(View.VISIBLE);

				// The four combinations of local Connected and remote OnLine: both give Wi-Fi on
				// and cloud on; remote only gives wifi_not and cloud on; local only gives Wi-Fi on
				// and cloud off; neither gives Wi-Fi off and cloud off. wifi_not and wifi_off thus
				// tell apart a lost local link with or without the cloud.
				if(routerInfo.localStatus== LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected && routerInfo.remoteStatus== LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine){
                    ivWiFi.setImageResource(R.drawable.img_wifi_on);
					ivCloud.setImageResource(R.drawable.img_cloud_on);
                }else if(routerInfo.localStatus!= LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected && routerInfo.remoteStatus== LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine){
                    ivWiFi.setImageResource(R.drawable.img_wifi_not);
					ivCloud.setImageResource(R.drawable.img_cloud_on);
                }else if(routerInfo.localStatus== LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected && routerInfo.remoteStatus!= LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine){
                    ivWiFi.setImageResource(R.drawable.img_wifi_on);
                    ivCloud.setImageResource(R.drawable.img_cloud_off);
                }else{
                    ivWiFi.setImageResource(R.drawable.img_wifi_off);
                    ivCloud.setImageResource(R.drawable.img_cloud_off);
                }

		}

		return view;
	}
}
