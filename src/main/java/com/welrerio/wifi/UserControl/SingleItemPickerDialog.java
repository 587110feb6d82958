/*
 * Shows an AlertDialog listing ListValueItem labels as radio buttons, each checked according to
 * its item's isSelected. Tapping any button closes the dialog and passes that item to the optional
 * listener. The constructor copies the supplied items into its own list and builds the content
 * view. Backgrounds and text colours follow the stored "AppTheme" value: 2 is dark, 3 is light,
 * anything else is the default.
 */
package com.welrerio.wifi.UserControl;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

public class SingleItemPickerDialog extends AlertDialog {
    private ListView listView;
    /**
     * Initialised at declaration so the constructor's addAll has a target. Later changes to the
     * caller's list do not show up here.
     */
    private ArrayList<ListValueItem> items = new ArrayList<>();
    private SingleItemAdapter adapter;
    public interface ItemPickListener {
        void onItemSelected(ListValueItem item);
    }

    /**
     * May be null; the click handler checks it before calling.
     */
    private ItemPickListener listener;
    public SingleItemPickerDialog(Context context, ArrayList<ListValueItem> items, ItemPickListener listener) {
        super(context);

        this.listener = listener;
        this.items.addAll(items);

        setupView(context);
    }

    private void setupView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view2 = inflater.inflate(R.layout.dialog_single_item_picker, null);
        // The content view is set at construction, before the dialog is shown.
        setView(view2);
        listView = (ListView)view2.findViewById(R.id.d_single_item_picker_ListView);

        // The adapter gets the dialog's own copied list.
        adapter = new SingleItemAdapter(context, items);
        listView.setAdapter(adapter);

        int appTheme = SettingsStore.getInstance().getInt("AppTheme", 1);
        if (2 == appTheme)
            view2.setBackgroundResource(R.color.dark_PopupWindowBackground);
        else if (3 == appTheme)
            view2.setBackgroundResource(R.color.light_PopupWindowBackground);
        else
            view2.setBackgroundResource(R.color.PopupWindowBackground);
    }

    private class SingleItemAdapter extends BaseAdapter {
        ArrayList<ListValueItem> items;
        Context context;
        LayoutInflater inflater;
        ListValueItem selectedItem;
        SingleItemAdapter(Context context, ArrayList<ListValueItem> items) {
            this.items = items;
            this.context = context;
            this.inflater = (LayoutInflater)this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, and a row is inflated only when none is available.
            if (view == null)
                view = inflater.inflate(R.layout.list_item_single_item_picker, null);

            final RadioButton radioButton = (RadioButton)view.findViewById(R.id.list_item_single_item_picker_radioButton);
            final ListValueItem item = items.get(i);
            radioButton.setText(item.label);
            // The checked state comes from each item's own flag, set fresh on every bind.
            radioButton.setChecked(item.isSelected());

            if (item.isSelected())
                selectedItem = item;

            // A new listener replaces any old one on a recycled view, so each click reports the
            // item of the row currently bound.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    radioButton.setChecked(!radioButton.isChecked());
                    // The dialog closes before the listener is told.
                    SingleItemPickerDialog.this.dismiss();

                    if (listener != null)
                        listener.onItemSelected(item);
                }
            });

            // The setting is re-read for each row, the same way the dialog background was themed.
            int appTheme = SettingsStore.getInstance().getInt("AppTheme", 1);
            if (2 == appTheme)
                radioButton.setTextColor(context.getResources().getColor(R.color.dark_ContentTextColor1));
            else if (3 == appTheme)
                radioButton.setTextColor(context.getResources().getColor(R.color.light_ContentTextColor1));
            else
                radioButton.setTextColor(context.getResources().getColor(R.color.ContentTextColor1));

            return view;
        }
    }
}
