/*
 * AlertDialog that shows ListValueItem entries as checkboxes and reports the checked ones when the
 * user confirms. The constructor copies the given items into its own list and builds the view; the
 * inner ItemAdapter draws each row and writes checkbox clicks straight into the item's selected
 * flag, and the confirm button collects the items whose flag is set. Colors follow the stored
 * AppTheme setting in both the dialog background and the row text.
 */
package com.welrerio.wifi.UserControl;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

public class MultipleItemPickerDialog extends AlertDialog {

    private ListView listView;
    private ItemAdapter adapter;
    private ArrayList<ListValueItem> items = new ArrayList<>();
    private OnItemsPickedListener callback;
    public interface OnItemsPickedListener {
        void onItemsPicked(ArrayList<ListValueItem> items);
    }

    public MultipleItemPickerDialog(Context context, ArrayList<ListValueItem> items, OnItemsPickedListener callback) {
        super(context);

        this.callback = callback;
        // Only the list is copied; the ListValueItem objects are shared, so checking a box also
        // changes the caller's items, even when the dialog is then cancelled.
        this.items.addAll(items);

        buildView(context);
    }

    private void buildView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_multiple_item_picker, null);
        setView(dialogView);

        listView = (ListView) dialogView.findViewById(R.id.d_multiple_item_picker_ListView);

        dialogView.findViewById(R.id.d_multiple_item_picker_btnCancel)
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel closes without calling the callback.
                        dismiss();
                    }
                });

        dialogView.findViewById(R.id.d_multiple_item_picker_btnConfirm)
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        // The callback receives the checked items in display order, after the
                        // dialog is dismissed.
                        callback.onItemsPicked(adapter.getCheckedItems());
                    }
                });

        adapter = new ItemAdapter(context, items);
        listView.setAdapter(adapter);
        // AppTheme 2 selects the dark colors, 3 the light colors, and any other value the standard
        // ones.
        int theme = SettingsStore.getInstance().getInt("AppTheme", 1);
        if (2 == theme) {
            dialogView.setBackgroundResource(R.color.dark_PopupWindowBackground);
        } else if (3 == theme) {
            dialogView.setBackgroundResource(R.color.light_PopupWindowBackground);
        } else {
            dialogView.setBackgroundResource(R.color.PopupWindowBackground);
        }
    }

    private class ItemAdapter extends BaseAdapter {
        Context context;
        /**
         * Same list object the dialog holds, so getCheckedItems sees every selection made in the
         * rows.
         */
        ArrayList<ListValueItem> items;
        LayoutInflater inflater;

        ItemAdapter(Context context, ArrayList<ListValueItem> items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns a new list, empty when nothing is checked.
         */
        public ArrayList<ListValueItem> getCheckedItems() {
            ArrayList<ListValueItem> items = new ArrayList<>();
            for (ListValueItem item : this.items) {
                if (item.isSelected()) {
                    items.add(item);
                }
            }
            return items;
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
            if (convertView == null) {
                // Rows are recycled: a reused view is bound again below, including a new click
                // listener tied to the current item.
                convertView = inflater.inflate(R.layout.list_item_multiple_item_picker, null);
            }

            CheckBox cb = (CheckBox) convertView.findViewById(R.id.list_item_multiple_item_picker_CheckBox);
            final ListValueItem item = items.get(position);
            cb.setText(item.label);
            // The checked state is restored from the item, since a recycled checkbox may still
            // show another row's state.
            cb.setChecked(item.isSelected());

            cb.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click listener rather than a checked-change listener, so the setChecked
                    // call above never writes back into an item.
                    item.setSelected(cb.isChecked());
                }
            });
            // The theme is read again for every row, so each bind follows the current setting.
            int theme = SettingsStore.getInstance().getInt("AppTheme", 1);
            if (2 == theme) {
                cb.setTextColor(context.getResources().getColor(R.color.dark_ContentTextColor1));
            } else if (3 == theme) {
                cb.setTextColor(context.getResources().getColor(R.color.light_ContentTextColor1));
            } else {
                cb.setTextColor(context.getResources().getColor(R.color.ContentTextColor1));
            }
            return convertView;
        }
    }
}
