/*
 * Lists WifiInfo entries, one row per network showing its SSID. The constructor's list replaces
 * the initial empty one and is held by reference; getItemId is the position.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.ArrayList;

public class WifiInfoAdapter extends BaseAdapter {
	private ArrayList<WifiInfo> wifiInfos= new ArrayList<WifiInfo>();
	private Context context;
	private final LayoutInflater inflater;
public WifiInfoAdapter(Context context,ArrayList<WifiInfo> wifiInfos)
{
	this.wifiInfos= wifiInfos;
	this.context=context;
	this.inflater= (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}
	@Override
	public int getCount() {
		return wifiInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return wifiInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so each row holds only
		// its own entry's SSID.
		View view= inflater.inflate(R.layout.list_item_setup_add,null);

		WifiInfo info = wifiInfos.get(position);
		TextView textDetail = (TextView)view.findViewById(R.id.list_item_setup_add_tvName);
		textDetail.setText(info.getSsid());
		return view;
	}
}
