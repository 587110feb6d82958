/*
 * Binds ListValueItem entries to rows that each hold one radio button, labelled with the item's
 * label and checked according to its selected flag. The adapter keeps no selection state of its
 * own, so which button is checked depends only on the item flags as they stand at the next redraw.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.flux.wifi.R;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

public class SingleChoiceAdapter extends BaseAdapter {

    ArrayList<ListValueItem> items;
    LayoutInflater inflater;
    Context context;

    public SingleChoiceAdapter(Context context, ArrayList<ListValueItem> items){
        this.items=items;
        this.context=context;

        inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item_single_item_picker,null);
        }

        RadioButton r = (RadioButton)convertView.findViewById(R.id.list_item_single_item_picker_radioButton);
        ListValueItem i = items.get(position);
        r.setText(i.label);
        // setChecked runs on every bind, so a reused row never keeps the checked state of the item
        // it showed before.
        r.setChecked(i.isSelected());
        return convertView;
    }
}
