/*
 * Feeds a ListView with one row per CustomMode. Each row, whether new or reused, gets the mode's
 * name, a one-based speed label, a type label and a strip of color swatches. The list passed to
 * the constructor is kept by reference, and getView reads it by position on every bind, so changes
 * to it show once the list redraws. Swatch slot i is matched to the mode's color item numbered
 * i+1. Slots with no item are set transparent, so a reused row shows no colors left over from its
 * previous mode.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomMode;
import com.welrerio.wifi.Data.ModeColorItem;
import com.welrerio.wifi.Data.ModeUtils;

import java.util.ArrayList;

public class ModeListAdapter extends BaseAdapter {

    Context context;
    ArrayList<CustomMode> items;
    LayoutInflater inflater;

    public ModeListAdapter(Context context,ArrayList<CustomMode> items){
        this.context=context;
        this.items=items;
        // The inflater is fetched once here and reused for every row that getView has to inflate.
        inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Indexes the shared list directly; an index outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public CustomMode getModeAt(int index){
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getModeAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list offers no recycled view. A reused row still shows
        // its previous mode, so each field below is overwritten.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item_custom_mode,null);
        }

        com.welrerio.wifi.view.Color16View colorView=(com.welrerio.wifi.view.Color16View)convertView.findViewById(R.id.list_item_custom_mode_colorView1);
        TextView tvName=(TextView)convertView.findViewById(R.id.list_item_custom_mode_tvModeName);
        TextView tvType=(TextView)convertView.findViewById(R.id.list_item_custom_mode_tvModeType);
        TextView tvSpeed=(TextView)convertView.findViewById(R.id.list_item_custom_mode_tvSpeed);

        CustomMode cm=items.get(position);

        if(cm!=null){
            tvName.setText(cm.getItemName());
            // Speed is stored zero-based and shown one-based: a stored speed of 0 appears as the
            // speed label followed by 1, and 4 as the label followed by 5.
            tvSpeed.setText(context.getString(R.string.txt_speed)+String.valueOf(cm.getSpeed()+1));

            if(cm.getRunModeType()==ModeUtils.MODE_FIRST){
                tvType.setText(R.string.txt_gradual);
            }
            else if(cm.getRunModeType()==ModeUtils.MODE_FOURTH) {
                tvType.setText(R.string.txt_transition);
            }else if(cm.getRunModeType()==ModeUtils.MODE_SECOND){
                tvType.setText(R.string.txt_Strobe);
            }
            // The number of slots comes from the view, not the mode. With a five-slot view and a
            // mode whose items are numbered 1 to 3, three slots get colors and two are cleared.
            int[] coloridxs = colorView.getColors();
            int i = 0;
            while (i<coloridxs.length) {
                //item numbers start at 1
                int num1 = i + 1;
                ModeColorItem colorItem = cm.findItemByIndex(num1);
                // A slot with no matching item is cleared.
                if (colorItem != null) {
                    colorView.setColorAt(i, colorItem.getColorInt());
                } else {
                    colorView.setColorAt(i, Color.TRANSPARENT);
                }
                i++;
            }
        }
        return convertView;
    }
}
