/*
 * Wraps a TimePicker in a full-screen dimmed popup and returns the chosen hour and minute to the
 * subclass through onTimeConfirmed. The constructor inflates the layout and binds the buttons and
 * the picker. setTime can preset the picker, and show(root) opens a new window that confirm and
 * cancel both close.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flux.wifi.R;

public abstract class TimePickerPopup extends BasePopup {
    private TimePicker timePicker;
    /**
     * Null until show is first called; dismiss checks for that.
     */
    PopupWindow popupWindow;

    public TimePickerPopup(Context context) {
        super(context);
        inflateLayout(R.layout.pop_picker_time);
        bindViews();
    }

    private void bindViews() {
        TextView cancelButton = (TextView) getView().findViewById(R.id.pop_picker_time_btnCancel);
        TextView commitButton = (TextView) getView().findViewById(R.id.pop_picker_time_btnConfirm);
        timePicker = (TimePicker) getView().findViewById(R.id.pop_picker_time_TimePicker);
        // Switches between 24-hour and AM/PM display to follow the device's time format setting;
        // the picker reports the hour from 0 to 23 either way.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        commitButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_picker_time_btnConfirm) {
                // The window closes first, then the picker's current hour and minute are unboxed
                // and passed on.
                dismiss();
                onTimeConfirmed(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            } else if (v.getId() == R.id.pop_picker_time_btnCancel) {
                dismiss();
            }
        }
    };

    public abstract void onTimeConfirmed(int hour, int minute);

    public void show(View root) {
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    /**
     * Needs the picker bound by the constructor; it can be called before or after show.
     */
    public void setTime(int hour, int minute) {
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
