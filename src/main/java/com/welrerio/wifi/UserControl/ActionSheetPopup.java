/*
 * Shows a dimmed, full-screen popup with a list of ListValueItem labels, an optional title and a
 * cancel button, and reports the tapped row to subclasses through onItemChosen. The constructor
 * inflates the layout and wires the listeners. setItems must supply the list before any row can be
 * tapped. Each call to show builds a new PopupWindow and stores it, so dismiss and the cancel
 * button can close it. A tap on a row, on the root view or on cancel closes the popup.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

public abstract class ActionSheetPopup extends BasePopup {
    /**
     * Null until show runs; every close path checks it first.
     */
    PopupWindow popupWindow;
    ListView listView;
    TextView titleView;
    TextView cancelButton;
    /**
     * This is the same list reference that setItems hands to the adapter, so a row's position
     * indexes straight into it.
     */
    ArrayList<ListValueItem> items;
    ActionSheetAdapter adapter;

    public ActionSheetPopup(Context context) {
        super(context);

        inflateLayout(R.layout.pop_action_sheet);
        bindViews();
    }

    private void bindViews() {
        cancelButton = (TextView)getView().findViewById(R.id.uc_pop_action_sheet_btnCancel);
        listView = (ListView)getView().findViewById(R.id.uc_pop_action_sheet_lstView);
        titleView = (TextView)getView().findViewById(R.id.uc_pop_action_sheet_tvTitle);

        // The colour comes from the stored theme setting at construction time.
        applyTextColor(getContext(), cancelButton);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before dismissing, and the sheet is already closed by the time
                // the subclass handles the choice.
                ListValueItem item = items.get(position);
                dismiss();
                onItemChosen(position, item);
            }
        });

        // Tapping the root view closes the sheet. Row taps go to the item listener instead.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null)
                    popupWindow.dismiss();
            }
        });
    }

    public abstract void onItemChosen(int position, ListValueItem item);

    public void show(View v) {
        show(v, null);
    }
    public void show (View v, String title) {
        // A width and height of -1 (MATCH_PARENT) make the popup cover the window, and true makes
        // it focusable. A second call replaces the stored window, so dismiss only reaches the
        // newest one.
        popupWindow = new PopupWindow(getView(), -1, -1, true);
        // Alpha 200 out of 255 gives a mostly opaque black backdrop.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(v, Gravity.CENTER, 0 ,0);

        // A null or empty title hides the title row with GONE, so it takes no space.
        if (title == null || title.isEmpty())
            titleView.setVisibility(View.GONE);
        else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setItems(ArrayList<ListValueItem> items) {
        this.items = items;
        // A fresh adapter is built on each call rather than refreshing the old one.
        adapter = new ActionSheetAdapter(getContext(), this.items);
        listView.setAdapter(adapter);
    }

    static class ActionSheetAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ListValueItem> items;
        private int selectedPosition = -1;

        public ActionSheetAdapter(Context context, ArrayList<ListValueItem> items) {
            this.context = context;
            this.items = items;
        }

        public ListValueItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // A recycled row view is reused, and the layout is inflated only when there is none.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_action_sheet, null);
            }

            TextView tv = (TextView)convertView.findViewById(R.id.list_item_action_sheet_textView);
            // The theme colour is applied on every bind, because recycled views may come from
            // before a theme change.
            applyTextColor(context, tv);

            ListValueItem item = getItemAt(position);
            if (item != null)
                tv.setText(item.label);

            return convertView;
        }
    }

    /**
     * Does nothing if show has never been called.
     */
    public void dismiss() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }
}
