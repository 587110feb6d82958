/*
 * Feeds a list widget with Toponym entries from the GeoNames client library, one text row per
 * entry showing its getName value. The list passed in is held by reference, so changes the caller
 * makes to it appear once the widget is notified or redraws. getItemId is simply the position.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flux.wifi.R;

import org.geonames.Toponym;

import java.util.List;

/**
 * Single-line list showing each item's name.
 */
public class GeoNameAdapter extends BaseAdapter {

	private List<Toponym> items;
	private Context context;
	private final LayoutInflater inflater;

	public GeoNameAdapter(Context context, List<Toponym> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated only when the list offers none, and its text is
		// overwritten on every call, so a reused row never keeps an old name.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.list_item_simple_text, null);
		}

		Toponym item = items.get(position);
		TextView textView = (TextView) convertView
				.findViewById(R.id.list_item_simple_text);
		textView.setText(item.getName());

		return convertView;
	}

}
