/*
 * Shows a full-screen dimmed popup with a brightness wheel and reports a brightness factor to the
 * subclass through onBrightnessConfirmed. The wheel listener turns the angle into a value that
 * rises from 0 at angle 0 to 1 at 180 and falls back toward 0 beyond that. It stores the value in
 * brightness and redraws a yellow preview and a percentage label. Confirm passes the last stored
 * value, while cancel discards it.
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
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.HSVBrightnessWheel;

public abstract class WarmPickerPopup extends BasePopup {
    private HSVBrightnessWheel brightnessWheel;
    BorderTextView previewView;
    TextView valueText;
    /**
     * Starts at 1, matching the wheel's initial angle of 180, and keeps that value until the
     * listener first runs.
     */
    float brightness = 1f;
    private PopupWindow popupWindow;

    public WarmPickerPopup(Context context) {
        super(context);
        inflateLayout(R.layout.pop_mode_seletor_warm);
        bindViews();
    }

    private void bindViews() {
        brightnessWheel = (HSVBrightnessWheel) getView().findViewById(R.id.pop_mode_seletor_warm_hSVCoolColor);
        previewView = (BorderTextView) getView().findViewById(R.id.pop_mode_seletor_warm_tvColorPrivew);
        valueText = (TextView) getView().findViewById(R.id.pop_mode_seletor_warm_tvLightValue);
        TextView cancelButton = (TextView) getView().findViewById(R.id.pop_mode_seletor_warm_btnCancel);
        TextView commitButton = (TextView) getView().findViewById(R.id.pop_mode_seletor_warm_btnConfirm);
        commitButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);
        brightnessWheel.setAngle(180);
        brightnessWheel.setListener(new HSVBrightnessWheel.BrightnessChangeListener() {

            @Override
            public void onAngleChanged(int angle, boolean fromUser) {
                float value;
                // Angles past 180 are mirrored so both halves of the wheel agree: 270 gives (180 -
                // 90) / 180 = 0.5, the same as angle 90.
                if (angle > 180) {
                    value = ((180 - (angle - 180))) / 180f;
                } else {
                    value = (angle) / 180f;
                }
                brightness = value;
                // The preview is always yellow scaled by the current brightness, whichever side of
                // the wheel was turned.
                int color = ColorUtils.applyBrightness(Color.YELLOW, brightness);
                previewView.setBackgroundColor(color);
                // The percentage is truncated, not rounded: angle 179 gives about 0.994, shown as
                // 99%.
                valueText.setText(String.valueOf((int) (brightness * 100)) + "%");
            }
        });
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_warm_btnConfirm) {
                // The window closes first, then the stored factor is passed as a float, not as a
                // percentage.
                dismiss();
                onBrightnessConfirmed(brightness);
            } else if (v.getId() == R.id.pop_mode_seletor_warm_btnCancel) {
                dismiss();
            }
        }
    };

    /**
     *
     * brightness为float型
     */
    public abstract void onBrightnessConfirmed(float brightness);

    public void show(View root) {
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
