/*
 * Lists SOUserAccount entries from the list held by reference, one row per account showing its
 * UserID. getAccount gives callers typed access, and getItem returns the same entry; item ids are
 * positions.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.WebService.Models.SOUserAccount;

import java.util.List;

public class UserAccountAdapter extends BaseAdapter {
	List<SOUserAccount> accounts;
	Context context;
	LayoutInflater inflater;

	public UserAccountAdapter(Context context, List<SOUserAccount> accounts) {
		this.accounts = accounts;
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public SOUserAccount getAccount(int pos) {
		return accounts.get(pos);
	}

	@Override
	public int getCount() {

		return accounts.size();
	}

	@Override
	public Object getItem(int pos) {

		return getAccount(pos);
	}

	@Override
	public long getItemId(int pos) {

		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup viewGroup) {

		// Rows are recycled: a view is inflated only when none is offered, and the title is
		// rewritten on every call, so a reused row never shows an old ID.
		if (view == null) {
			view = inflater.inflate(
					R.layout.list_item_setting_remote, null);
		}

		TextView tvTitle = (TextView) view
				.findViewById(R.id.list_item_setting_remote_tvTitle);

		SOUserAccount item = accounts.get(pos);

		tvTitle.setText(item.UserID);
		return view;
	}

}
