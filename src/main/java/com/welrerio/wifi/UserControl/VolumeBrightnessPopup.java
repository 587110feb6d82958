/*
 * Shows a full-screen popup with brightness and volume seek bars, each with a percentage label. A
 * brightness drag by the user is reported through onBrightnessChanged as the bar moves and again
 * when the touch ends. Volume is reported only through onConfirm, together with brightness, when
 * confirm is tapped. setValues positions both bars, and show stores the PopupWindow that dismiss
 * later closes.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flux.wifi.R;

public abstract class VolumeBrightnessPopup extends BasePopup {
    private PopupWindow popupWindow;
    private SeekBar brightnessBar, volumeBar;
    private TextView brightnessText, volumeText;
    public abstract void onConfirm(int brightness, int volume);
    public abstract void onBrightnessChanged(int brightness, boolean fading);

    public VolumeBrightnessPopup(Context context) {
        super(context);

        inflateLayout(R.layout.pop_change_volume_brightness);
        bindViews();
    }

    private void bindViews() {
        brightnessBar = (SeekBar)getView().findViewById(R.id.pop_change_volume_brightness_sekBrightness);
        volumeBar = (SeekBar)getView().findViewById(R.id.pop_change_volume_brightness_sekVolume);
        brightnessText = (TextView)getView().findViewById(R.id.pop_change_volume_brightness_tvBrightness);
        volumeText = (TextView)getView().findViewById(R.id.pop_change_volume_brightness_tvVolume);
        TextView tvConfirm = (TextView)getView().findViewById(R.id.pop_change_volume_brightness_btnConfirm);
        TextView tvCancel = (TextView)getView().findViewById(R.id.pop_change_volume_brightness_btnCancel);

        // One listener serves both buttons and branches on view id. Both buttons close the popup,
        // and only confirm reports values.
        tvConfirm.setOnClickListener(confirmCancelListener);
        tvCancel.setOnClickListener(confirmCancelListener);

        brightnessBar.setOnSeekBarChangeListener(seekListener);
        // One listener serves both bars and branches on seek bar id.
        volumeBar.setOnSeekBarChangeListener(seekListener);
    }

    View.OnClickListener confirmCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pop_change_volume_brightness_btnConfirm) {
                dismiss();
                // The bars are read after dismiss; dismissing does not reset their progress.
                onConfirm(brightnessBar.getProgress(), volumeBar.getProgress());
            } else if (view.getId() == R.id.pop_change_volume_brightness_btnCancel){
                dismiss();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress runs from 0 to 255; shown as a percentage
            int percent = (int) ((((float) progress) / 255.0f) * 100.0f);

            // The percent computed above truncates toward zero: a progress of 128 gives 128/255 ×
            // 100 ≈ 50.2, shown as "50%", and 255 gives "100%".
            if (seekBar.getId() == R.id.pop_change_volume_brightness_sekVolume) {
                volumeText.setText(String.valueOf(percent) + "%");
            } else if (seekBar.getId() == R.id.pop_change_volume_brightness_sekBrightness) {
                brightnessText.setText(String.valueOf(percent) + "%");
                // Programmatic changes, such as from setValues, arrive with fromUser false, so
                // they update the label without reporting brightness.
                if (fromUser) {
                    // The fading flag is passed as false here.
                    onBrightnessChanged(progress, false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // When the touch is released, brightness is reported once more with the final value.
            // Releasing the volume bar reports nothing.
            if (seekBar.getId() == R.id.pop_change_volume_brightness_sekBrightness) {
                int percent = (int) ((((float) seekBar.getProgress()) / 255.0f) * 100.0f);
                brightnessText.setText(String.valueOf(percent) + "%");

                onBrightnessChanged(seekBar.getProgress(), false);
            }
        }
    };

    /**
     * Shows the popup centered in the window of the given view.
     * @param view a view attached to the window the popup is shown in.
     */
    public void show(View view) {
        // A width and height of -1 (MATCH_PARENT) make the popup fill the window, and true makes
        // it focusable.
        popupWindow = new PopupWindow(getView(), -1, -1, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0 ,0);
    }

    public void setValues(int brightness, int volume) {
        // These calls raise onProgressChanged with fromUser false, which refreshes the labels
        // without a brightness callback. If a value equals the bar's current progress, no change
        // event fires and the label keeps its text.
        brightnessBar.setProgress(brightness);
        volumeBar.setProgress(volume);
    }

    public void dismiss() {
        // Does nothing if show has never been called.
        if (popupWindow != null)
            popupWindow.dismiss();
    }
}
