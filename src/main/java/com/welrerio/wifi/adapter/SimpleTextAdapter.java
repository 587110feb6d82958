/*
 * Shows ListValueItem labels as plain text rows and highlights the items whose selected flag is
 * set. The theme number is read once from SettingsStore under the key AppTheme, defaulting to 1,
 * and picks one of three color sets: 2 and 3 have their own sets, and any other value uses the
 * default set. Selection is stored on the items themselves. setSelectedItem rewrites the flags and
 * calls notifyDataSetChanged, and getView reads each flag again whenever it binds a row.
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
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.List;

public class SimpleTextAdapter extends BaseAdapter {

    private List<ListValueItem> items;
    private Context context;
    private final LayoutInflater inflater;
    private final int theme;

    public SimpleTextAdapter(Context context, List<ListValueItem> items){
        this.context=context;
        this.items=items;
        inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The theme is read only here, so a change to AppTheme reaches only adapters built after
        // it; existing ones keep the old colors.
        theme = SettingsStore.getInstance().getInt("AppTheme", 1);
    }

    /**
     * Picks the text color from the selected flag and the cached theme. Selected rows get the
     * theme's light text color and the others its content text color. For example, theme 3 with
     * selected set to false gives light_ContentTextColor1.
     */
    private void setTextColorByState(TextView t, boolean selected){
        if(selected){
            if(this.theme==2){
                t.setTextColor(this.context.getResources().getColor(R.color.dark_LightTextColor));
            }else if(this.theme==3){
                t.setTextColor(this.context.getResources().getColor(R.color.light_LightTextColor));
            }else{
                t.setTextColor(this.context.getResources().getColor(R.color.LightTextColor));
            }
        }else{
            if(this.theme==2){
                t.setTextColor(this.context.getResources().getColor(R.color.dark_ContentTextColor1));
            }else if(this.theme==3){
                t.setTextColor(this.context.getResources().getColor(R.color.light_ContentTextColor1));
            }else{
                t.setTextColor(this.context.getResources().getColor(R.color.ContentTextColor1));
            }
        }
    }

    /**
     * Returns the first selected item in list order. Returns null when no item is selected or the
     * list is empty.
     */
    public ListValueItem getSelectedItem(){
       for(ListValueItem t:this.items){
           if(t.isSelected()){
               return t;
           }
       }
       return null;
    }

    /**
     * Clears every flag, then sets it on each item equal to the argument. A null argument, or one
     * not in the list, leaves nothing selected. Matching uses equals, so every item that compares
     * equal is marked.
     */
    public void setSelectedItem(ListValueItem selectedItem){
        for(ListValueItem t:this.items){
            t.setSelected(false);
            if(t.equals(selectedItem)){
                t.setSelected(true);
            }
        }
        this.notifyDataSetChanged();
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
            convertView = inflater.inflate(R.layout.list_item_simple_text,null);
        }
        TextView r = (TextView)convertView.findViewById(R.id.list_item_simple_text);
        ListValueItem selectedObj = items.get(position);
        r.setText(items.get(position).label);
        // A selected row drops the tint and has a transparent background. An unselected row gets
        // its theme's translucent line color, so the selected row stands out by having no tint.
        if(selectedObj.isSelected()){
            r.setBackgroundColor(Color.TRANSPARENT);
            setTextColorByState(r,true);
        }else{
            setTextColorByState(r,false);
            if(this.theme==2){
                r.setBackgroundResource(R.color.dark_LineTranslucentColor);
            }else if(this.theme==3){
                r.setBackgroundResource(R.color.light_LineTranslucentColor);
            }else{
                r.setBackgroundResource(R.color.LineTranslucentColor);
            }

        }
        return convertView;
    }
}
