/*
 * Shows a full-screen dimmed popup where a colour wheel and a brightness seek bar together pick an
 * RGB colour, then hands the final red, green and blue values to the subclass through
 * onColorConfirmed. The constructor inflates the layout and wires the listeners, setColor may then
 * preset the controls, and show(root) opens the window. The wheel listener stores the raw wheel
 * colour in currentColor. Every preview and the confirmed result scale that stored colour by the
 * bar progress divided by 100, and no scaled colour is ever stored. Confirm and cancel both close
 * the window through dismiss.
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

/**
 * 功能： 设置RGB界面弹窗
 *
 */
public abstract class RgbPickerPopup extends BasePopup {

    HSVColorWheel colorWheel;
    RGBView rgbView;
    TextView lightValueText;
    SeekBar lightSeekBar;
    /**
     * Created anew by every show call, so dismiss closes only the most recent window, and it does
     * nothing before the first show.
     */
    PopupWindow popupWindow;
    /**
     * 0xFFFFFFFF格式的颜色
     */
    int currentColor = 0xFFFFFFFF;

    /**
     * bindViews looks every view up in getView(), so the layout is inflated first.
     */
    public RgbPickerPopup(Context context) {
        super(context);
        inflateLayout(R.layout.pop_mode_seletor_rgb);
        bindViews();
    }

    /**
     * 应用颜色
     */
    private void applyColor(Integer color) {

        // Only the red, green and blue channels reach the preview; alpha is dropped.
        int r = android.graphics.Color.red(color);
        int g = android.graphics.Color.green(color);
        int b = android.graphics.Color.blue(color);
        rgbView.setRgb(r, g, b);
    }


    private void bindViews() {
        colorWheel = (HSVColorWheel) getView().findViewById(R.id.pop_mode_seletor_rgb_hSVColorWheel1);
        rgbView = (RGBView) getView().findViewById(R.id.pop_mode_seletor_rgb_rGBView1);
        lightSeekBar = (SeekBar) getView().findViewById(R.id.pop_mode_seletor_rgb_seekBarLight);
        lightValueText = (TextView) getView().findViewById(R.id.pop_mode_seletor_rgb_tvLightValue);

        TextView cancelButton = (TextView) getView().findViewById(R.id.pop_mode_seletor_rgb_btnCancel);
        TextView commitButton = (TextView) getView().findViewById(R.id.pop_mode_seletor_rgb_btnConfirm);
        commitButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        lightSeekBar.setOnSeekBarChangeListener(seekBarListener);

        colorWheel.setListener(new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                // The unscaled wheel colour is kept so brightness can be applied again later
                // without compounding earlier scaling.
                currentColor = color;
                int newColor;
                // Brightness comes from the bar's current position, so turning the wheel keeps the
                // chosen level: progress 40 passes 0.4 to applyBrightness.
                float bri = lightSeekBar.getProgress() / 100f;
                newColor = ColorUtils.applyBrightness(currentColor, bri);
                applyColor(newColor);
            }
        });
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_rgb_btnConfirm) {
                // The window closes before the callback. Brightness is recomputed here from the
                // bar, not taken from the preview, so the reported values are what applyBrightness
                // gives for the final bar position.
                dismiss();
                float bri = lightSeekBar.getProgress() / 100f;
                int color = ColorUtils.applyBrightness(currentColor, bri);
                int r = android.graphics.Color.red(color);
                int g = android.graphics.Color.green(color);
                int b = android.graphics.Color.blue(color);
                onColorConfirmed(r, g, b);
            } else if (v.getId() == R.id.pop_mode_seletor_rgb_btnCancel) {
                dismiss();
            }
        }
    };


    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user touches update the label and preview. Programmatic setProgress calls, as
            // in setColor, leave them alone, which is why setColor writes the label itself.
            if (fromUser) {
				/* Adjust brightness */
                int newColor = currentColor;
                float bri = progress / 100f;
                newColor = ColorUtils.applyBrightness(newColor, bri);
                lightValueText.setText(String.valueOf(progress) + "%");
                applyColor(newColor);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {

        }
    };

    /**
     * 设置初始颜色
     */
    public void setColor(int color) {

        // currentColor is not assigned here; only the wheel listener changes it, so what confirm
        // reports depends on how the wheel responds to setColor.
        applyColor(color);
        colorWheel.setColor(color);
        // The bar and label take the colour's brightness as a percentage, e.g. 0.75 becomes
        // progress 75 and the text 75%.
        float bri = ColorUtils.getBrightness(color);
        lightSeekBar.setProgress(Math.round(bri * 100));
        lightValueText.setText(Math.round(bri * 100) + "%");


    }

    public abstract void onColorConfirmed(int r, int g, int b);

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
