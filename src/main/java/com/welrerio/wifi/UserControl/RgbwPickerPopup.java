/*
 * Shows a full-screen dimmed popup that picks a colour plus a separate white level, and reports
 * red, green, blue and white to the subclass through onColorConfirmed. A colour wheel sets the
 * colour kept in currentColor, and one seek bar scales that colour's brightness for both the
 * preview and the result. A second seek bar only sets the white level, which never touches the
 * preview. The constructor inflates the layout before bindViews, and show(root) then opens a new
 * window that the confirm and cancel buttons both close.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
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
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;

public abstract class RgbwPickerPopup extends BasePopup {
    HSVColorWheel colorWheel;
    RGBView rgbView;
    TextView lightValueText;
    SeekBar lightSeekBar;
    TextView warmWhiteValueText;
    SeekBar warmWhiteSeekBar;
    /**
     * Null until show is first called, and replaced on each later call; dismiss checks for null
     * and closes only the newest window.
     */
    PopupWindow popupWindow;
    /** 0xFFFFFFFF格式的颜色 **/
    int currentColor = 0xFFFFFFFF;

    /**
     * bindViews looks every view up in getView(), so the layout is inflated first.
     */
    public RgbwPickerPopup(Context context) {
        super(context);
        inflateLayout(R.layout.pop_mode_seletor_rgbw);
        bindViews();
    }

    /** 应用颜色 **/
    private void applyColor(Integer color) {

        // The preview shows only the scaled RGB part; alpha and the warm-white level are not drawn
        // in it.
        int r = android.graphics.Color.red(color);
        int g = android.graphics.Color.green(color);
        int b = android.graphics.Color.blue(color);
        rgbView.setRgb(r, g, b);
    }

    private void bindViews() {
        colorWheel = (HSVColorWheel) getView().findViewById(R.id.pop_mode_seletor_rgbw_hSVColorWheel1);
        rgbView = (RGBView) getView().findViewById(R.id.pop_mode_seletor_rgbw_rGBView1);
        lightSeekBar = (SeekBar) getView().findViewById(R.id.pop_mode_seletor_rgbw_seekBarLight);
        warmWhiteSeekBar = (SeekBar) getView().findViewById(R.id.pop_mode_seletor_rgbw_seekBarLightWarmWhite);
        lightValueText = (TextView) getView().findViewById(R.id.pop_mode_seletor_rgbw_tvLightValue);
        warmWhiteValueText = (TextView) getView().findViewById(R.id.pop_mode_seletor_rgbw_tvLightValueWarmWhite);
        TextView cancelButton = (TextView) getView().findViewById(R.id.pop_mode_seletor_rgbw_btnCancel);
        TextView commitButton = (TextView) getView().findViewById(R.id.pop_mode_seletor_rgbw_btnConfirm);
        commitButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);
        lightSeekBar.setOnSeekBarChangeListener(seekBarListener);
        warmWhiteSeekBar.setOnSeekBarChangeListener(seekBarListener);
        colorWheel.setListener(new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                currentColor = color;
                int newColor;
                // The wheel handler ignores the warm-white bar and scales only by the main
                // brightness bar, so progress 60 passes 0.6 to applyBrightness.
                float bri = lightSeekBar.getProgress() / 100f;
                newColor = ColorUtils.applyBrightness(currentColor, bri);
                applyColor(newColor);
            }
        });
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_rgbw_btnConfirm) {
                // The window closes before the values are read. Both bars are read at this moment,
                // so the callback reflects their final positions, not the last preview.
                dismiss();
                {
                    float bri = lightSeekBar.getProgress() / 100f;
                    int color = ColorUtils.applyBrightness(currentColor, bri);
                    int r = android.graphics.Color.red(color);
                    int g = android.graphics.Color.green(color);
                    int b = android.graphics.Color.blue(color);
                    float bri2 = warmWhiteSeekBar.getProgress() / 100f;
                    // The white level is the bar fraction scaled by 255 and rounded: progress 50
                    // gives 0.5, times 255 is 127.5, which rounds to 128.
                    int w = Math.round(bri2 * 255f);
                    onColorConfirmed(r, g, b, w);
                }
            } else if (v.getId() == R.id.pop_mode_seletor_rgbw_btnCancel) {
                dismiss();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress changes are skipped, leaving the labels and preview untouched.
            if (fromUser) {
                // One listener serves both bars, so the bar's id decides which label changes and
                // whether the preview is redrawn, which happens only for the brightness bar.
                switch (seekBar.getId()) {
                    case R.id.pop_mode_seletor_rgbw_seekBarLight: {
				/* Adjust brightness */
                        int newColor = currentColor;
                        float bri = progress / 100f;
                        newColor = ColorUtils.applyBrightness(newColor, bri);
                        lightValueText.setText(String.valueOf(progress) + "%");
                        applyColor(newColor);
                    }
                    break;
                    case R.id.pop_mode_seletor_rgbw_seekBarLightWarmWhite: {
                        // Only the label changes here; the white level is read from the bar again
                        // on confirm.
                        warmWhiteValueText.setText(String.valueOf(progress) + "%");
                    }
                    break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {

        }
    };

    /** 确认后的回调函数 **/
    public abstract void onColorConfirmed(int r, int g, int b, int w);

    public void show(View root) {
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    /**
     * Does nothing if show has never been called.
     */
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
