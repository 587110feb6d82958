/*
 * Shows a full-screen modal picker for a function item and a speed. The items appear through a
 * SingleChoiceAdapter; the first item starts selected, and each tap clears every selected flag
 * before setting the tapped one. Confirm closes the popup and passes the selected item and the
 * seek bar progress divided by 100 to onFunctionConfirm, while Cancel only closes it.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.adapter.SingleChoiceAdapter;

import java.util.ArrayList;

public abstract class FunctionPopup extends BasePopup {

    private PopupWindow popupWindow;
    private SeekBar seekBar;
    private TextView speedValueView;

    private SingleChoiceAdapter adapter;
    /**
     * Replaced by the caller's list when one is given, so the selected flags are written onto the
     * caller's own ListValueItem objects. A null argument falls back to this empty list.
     */
    private ArrayList<ListValueItem> items = new ArrayList<ListValueItem>();
    private ListValueItem selectedItem;

    public FunctionPopup(Context context, ArrayList<ListValueItem> items) {
        super(context);
        if (items != null)
            this.items = items;
        inflateLayout(R.layout.pop_mode_seletor_function);
        initViews();
    }

    private void initViews() {
        ListView listView = (ListView) getView().findViewById(R.id.pop_mode_seletor_function_listView);
        seekBar = (SeekBar) getView().findViewById(R.id.pop_mode_seletor_function_seekBarSpeed);
        speedValueView = (TextView) getView().findViewById(R.id.pop_mode_seletor_function_tvSpeedValue);

        TextView btnCancel = (TextView) getView().findViewById(R.id.pop_mode_seletor_function_btnCancel);
        TextView btnConfirm = (TextView) getView().findViewById(R.id.pop_mode_seletor_function_btnConfirm);

        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValueView.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Preselecting the first item needs the list to hold at least one entry, since get(0) on
        // an empty list throws IndexOutOfBoundsException.
        selectedItem = items.get(0);
        selectedItem.setSelected(true);

        adapter = new SingleChoiceAdapter(getContext(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every flag before setting the tapped one leaves a single selected item
                // after each tap.
                for (ListValueItem item : items) {
                    item.setSelected(false);
                }
                selectedItem = items.get(position);
                selectedItem.setSelected(true);
                // Redraws the rows so the changed selected flags are shown.
                adapter.notifyDataSetChanged();
            }
        });
    }


    public abstract void onFunctionConfirm(ListValueItem selectedItem, float speedRatio);

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_function_btnConfirm) {
                dismissPopup();
                // Example: progress 75 gives a speedRatio of 0.75.
                float speedRatio = seekBar.getProgress() / 100.0f;
                onFunctionConfirm(selectedItem, speedRatio);
            } else if (v.getId() == R.id.pop_mode_seletor_function_btnCancel) {
                dismissPopup();
            }
        }
    };

    public void showAt(View anchorView) {
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * Does nothing before showAt, because popupWindow is only created there.
     */
    public void dismissPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }
}
