/*
 * Lists saved CustomSymphonyMode entries; each row shows the mode's name, its step count and a
 * more button. The adapter remembers one selected mode, matched to rows by unique id ignoring
 * case, and draws that row's text in the highlight color. setSelected only stores the mode, so the
 * highlight moves on the next redraw of the list. Tapping a row's more button passes that row's
 * mode to the OnMoreClickListener given to the constructor.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomSymphonyMode;

import java.util.ArrayList;

public class SymphonyListAdapter extends BaseAdapter {

    Context context;
    ArrayList<CustomSymphonyMode> items;
    /**
     * The highlighted mode. It is null until setSelected is called, and while null no row is
     * highlighted.
     */
    CustomSymphonyMode selected;
    LayoutInflater inflater;
    private OnMoreClickListener listener;

    public SymphonyListAdapter(Context context, ArrayList<CustomSymphonyMode> items, OnMoreClickListener listener){
        this.context=context;
        this.items=items;
        inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    public interface OnMoreClickListener{
        public void onMoreClick(CustomSymphonyMode item);
    }

    public CustomSymphonyMode getSymphonyAt(int index){
        return items.get(index);
    }

    /**
     * Does not call notifyDataSetChanged; rows already on screen keep their old colors until they
     * are bound again.
     */
    public void setSelected(CustomSymphonyMode item){
        this.selected = item;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getSymphonyAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item_custom_symphony_mode,null);
        }

        TextView tvName=(TextView)convertView.findViewById(R.id.list_item_custom_symphony_mode_tvModeName);
        TextView tvDetail=(TextView)convertView.findViewById(R.id.list_item_custom_symphony_mode_tvDetail);
        ImageButton btnMore = (ImageButton)convertView.findViewById(R.id.list_item_custom_symphony_mode_btnMore);

        final CustomSymphonyMode cm=items.get(position);

        if(cm!=null){
            tvName.setText(cm.getItemName());
            // The {StepCount} placeholder in the string resource is replaced with the number of
            // steps. The braces are written as character classes because replaceAll takes a
            // regular expression. A template "{StepCount} steps" with four items becomes "4
            // steps".
            tvDetail.setText(this.context.getString(R.string.symphony_stepCount).replaceAll("[{]StepCount[}]",String.valueOf(cm.getItems().size())));
        }
        // Matching by unique id rather than by reference lets a separately loaded copy of the
        // selected mode still highlight its row.
        if(this.selected!=null&&this.selected.getUniId().equalsIgnoreCase(cm.getUniId())){
            tvName.setTextColor(this.context.getResources().getColor(R.color.dark_LightTextColor));
            tvDetail.setTextColor(this.context.getResources().getColor(R.color.dark_LightTextColor));
        }else{
            tvName.setTextColor(this.context.getResources().getColor(R.color.dark_ContentTextColor1));
            tvDetail.setTextColor(this.context.getResources().getColor(R.color.ContentTextColor2));
        }
        // A new click listener is set on every bind, so a reused button reports the mode now in
        // its row, captured in the final cm.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreClick(cm);
            }
        });
        return convertView;
    }
}
