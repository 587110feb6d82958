/*
 * Shows a full-screen modal picker for brightness and colour temperature and turns the choice into
 * warm-white and cool-white channel values. The temperature view reports a position, which the
 * listener combines with the current brightness to update ratio (the cool-white share) and the
 * Kelvin label; the seek bar only updates the brightness label. On Confirm, ratio and the current
 * brightness become two channel values passed to onCctConfirm. ratio is the only state shared
 * between the temperature listener and Confirm.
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

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.CCTTemperatureView;

public abstract class CctPopup extends BasePopup {

    private PopupWindow popupWindow;
    private SeekBar seekBar;
    private TextView lightValueView;
    private TextView tempValueView;
    private CCTTemperatureView temperatureView;
    private BorderTextView previewView;

    /**
     * Cool-white share of the output, 0..1. It changes only when the temperature view reports a
     * move, so a later brightness change keeps the last chosen mix.
     */
    private float ratio = 0.5f;

    public CctPopup(Context context) {
        super(context);
        inflateLayout(R.layout.pop_mode_seletor_cct);
        initViews();
    }

    private void initViews() {
        temperatureView = (CCTTemperatureView) getView().findViewById(R.id.pop_mode_seletor_cct_colorTemperatureView1);
        previewView = (BorderTextView) getView().findViewById(R.id.pop_mode_seletor_cct_previewColor);
        seekBar = (SeekBar) getView().findViewById(R.id.pop_mode_seletor_cct_seekBarLight);
        lightValueView = (TextView) getView().findViewById(R.id.pop_mode_seletor_cct_tvLightValue);
        tempValueView = (TextView) getView().findViewById(R.id.pop_mode_seletor_cct_tvTemperatureValue);
        // 4650 is the midpoint of the 2800..6500 range used below, matching ratio's starting value
        // of 0.5.
        tempValueView.setText("4650k");

        TextView btnCancel = (TextView) getView().findViewById(R.id.pop_mode_seletor_cct_btnCancel);
        TextView btnConfirm = (TextView) getView().findViewById(R.id.pop_mode_seletor_cct_btnConfirm);

        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        temperatureView.setOnTemperatureListener(new CCTTemperatureView.OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float position, boolean byUSER) {
                // Brightness progress is treated as a percentage, so 50 becomes 0.5.
                float p = seekBar.getProgress()/100f;

                // At zero brightness both channels would round to 0 and cw / (cw + ww) would be
                // 0/0, so the raw position is used instead.
                if (p > 0) {
                    // Derive the cool-white share from the rounded channel values
                    int ww = Math.round((1 - position) * p * 255);
                    int cw = Math.round(position * p * 255);

                    // Example: brightness 50% and position 0.3 give ww = round(89.25) = 89 and cw
                    // = round(38.25) = 38, so ratio = 38 / 127, about 0.299, which matches the
                    // rounded values Confirm will send.
                    ratio = cw * 1f / (cw + ww);
                } else {
                    ratio = position;
                }

                // ratio is mapped from 0..1 onto 2800..6500 and truncated to an int for the label.
                int temper = (int)ColorUtils.mapRange(0f,1f,2800f,6500f, ratio);

                tempValueView.setText(temper + "k");
            }
        });
    }

    public abstract void onCctConfirm(int ww, int cw);
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_cct_btnConfirm) {
                dismissPopup();

                int p = seekBar.getProgress();

                float p2 = p/100f;

                // With the example above (progress 50, ratio about 0.299) this gives ww = 89 and
                // cw = 38 again, and the two together come to about p2 * 255.
                int ww = Math.round((1 - ratio) * p2 * 255);
                int cw = Math.round(ratio * p2 * 255);

                onCctConfirm(ww, cw);
            } else if (v.getId() == R.id.pop_mode_seletor_cct_btnCancel) {
                dismissPopup();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            lightValueView.setText(String.valueOf(progress) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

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
