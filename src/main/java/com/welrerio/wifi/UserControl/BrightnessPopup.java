/*
 * Shows a full-screen modal brightness picker. The constructor inflates the layout and wires a
 * seek bar plus Cancel and Confirm buttons, and showAt opens it centred over a translucent black
 * backdrop. Confirm closes it and passes the raw seek bar progress to the subclass's
 * onBrightnessConfirm. The seek bar listener only updates the percentage label, so nothing is
 * reported until Confirm.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flux.wifi.R;

public abstract class BrightnessPopup extends BasePopup {

    PopupWindow popupWindow;
    SeekBar seekBar;
    TextView valueView;

    public BrightnessPopup(Context context) {
        super(context);
        inflateLayout(R.layout.pop_mode_seletor_brightness);
        initViews();
    }

    private void initViews() {
        seekBar = (SeekBar) getView().findViewById(R.id.pop_mode_seletor_brightness_seekBarLight);
        valueView = (TextView) getView().findViewById(R.id.pop_mode_seletor_brightness_tvLightValue);
        TextView btnCancel = (TextView) getView().findViewById(R.id.pop_mode_seletor_brightness_btnCancel);
        TextView btnConfirm = (TextView) getView().findViewById(R.id.pop_mode_seletor_brightness_btnConfirm);

        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
    }


    /**
     * Receives the unscaled progress, not the percentage shown, so a label reading 50% arrives
     * here as 128.
     */
    public abstract void onBrightnessConfirm(int value);

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_brightness_btnConfirm) {
                dismissPopup();
                int value = seekBar.getProgress();
                onBrightnessConfirm(value);
            } else if (v.getId() == R.id.pop_mode_seletor_brightness_btnCancel) {
                dismissPopup();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Example: progress 128 gives 128 * 100 / 255 = 50.2, which rounds to 50%, so the ends of
        // the range read 0% and 100%.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress runs 0..255; shown as a percentage
            valueView.setText(String.valueOf(Math.round(progress * 100f / 255)) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public void showAt(View anchorView) {
        // The popup fills the screen and is created focusable, so it takes input until dismissed;
        // a new window is built on each call.
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * Does nothing if showAt has not run yet, because popupWindow is only created there.
     */
    public void dismissPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }
}
