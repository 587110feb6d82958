/*
 * Shows a full-screen popup with three seek bars for the red, green and blue parts of a colour.
 * Each bar has a value label, plus a minus and a plus button that move it by one step. The
 * constructor inflates the layout, wires the views and sets the bars from the given colour. show
 * must then be called, since it creates the PopupWindow that the cancel and confirm buttons
 * dismiss. Subclasses receive onRgbChanged for changes made while editing, and applyRgb once with
 * the final values when confirm is pressed.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flux.wifi.R;

public abstract class ColorPickerDialog extends BasePopup {

    TextView cancelButton;
    
    TextView confirmButton;

    /**
     * Null until show runs, so both button handlers check it before dismissing.
     */
    PopupWindow popup;

    private TextView redLabel;

    private TextView greenLabel;

    private TextView blueLabel;

    private SeekBar redSeekBar;

    private SeekBar greenSeekBar;

    private SeekBar blueSeekBar;

    public ColorPickerDialog(Context context, int color) {
        super(context);
        inflateLayout(R.layout.pop_trim_brightness);
        bindViews();
        // Only the red, green and blue bytes are used and alpha is dropped; for example 0xFF336699
        // gives progress 51, 102 and 153.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // These calls are programmatic, so seekBarListener sees fromUser as false: any change
        // updates the labels, but onRgbChanged is not called while the dialog is being built.
        this.redSeekBar.setProgress(r);
        this.greenSeekBar.setProgress(g);
        this.blueSeekBar.setProgress(b);

    }

    private void bindViews() {
        cancelButton = (TextView) getView().findViewById(R.id.pop_trim_brightness_btnCancel);
        confirmButton = (TextView) getView().findViewById(R.id.pop_trim_brightness_btnConfirm);
        ImageButton btnAugR = (ImageButton) getView().findViewById(R.id.pop_trim_brightness_btnAugmentR);
        ImageButton btnAugG = (ImageButton) getView().findViewById(R.id.pop_trim_brightness_btnAugmentG);
        ImageButton btnAugB = (ImageButton) getView().findViewById(R.id.pop_trim_brightness_btnAugmentB);
        ImageButton btnDecR = (ImageButton) getView().findViewById(R.id.pop_trim_brightness_btnDecreaseR);
        ImageButton btnDecG = (ImageButton) getView().findViewById(R.id.pop_trim_brightness_btnDecreaseG);
        ImageButton btnDecB = (ImageButton) getView().findViewById(R.id.pop_trim_brightness_btnDecreaseB);
        // All six buttons share one listener, which tells them apart by view id.
        btnAugR.setOnClickListener(buttonClickListener);
        btnAugG.setOnClickListener(buttonClickListener);
        btnAugB.setOnClickListener(buttonClickListener);
        btnDecR.setOnClickListener(buttonClickListener);
        btnDecG.setOnClickListener(buttonClickListener);
        btnDecB.setOnClickListener(buttonClickListener);
        
        redLabel = (TextView) getView().findViewById(R.id.pop_trim_brightness_tvR);
        greenLabel = (TextView) getView().findViewById(R.id.pop_trim_brightness_tvG);
        blueLabel = (TextView) getView().findViewById(R.id.pop_trim_brightness_tvB);
        redSeekBar = (SeekBar) getView().findViewById(R.id.pop_trim_brightness_seekBarR);
        greenSeekBar = (SeekBar) getView().findViewById(R.id.pop_trim_brightness_seekBarG);
        blueSeekBar = (SeekBar) getView().findViewById(R.id.pop_trim_brightness_seekBarB);
        
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popup != null)
                    popup.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The bars are read at the moment of confirming, so applyRgb gets exactly the
                // values shown, and the popup closes afterwards.
                applyRgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                if (popup != null)
                    popup.dismiss();
            }
        });
    }

    public abstract void applyRgb(int r, int g, int b);

    public abstract void onRgbChanged(int r, int g, int b);
    
    /**
     * Moves one bar by a single step. SeekBar.setProgress clamps to the bar's range, so pressing
     * minus at 0 leaves it at 0. Because the change is programmatic, seekBarListener does not
     * report it, so this listener calls onRgbChanged itself.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pop_trim_brightness_btnDecreaseR:                    
                    redSeekBar.setProgress(redSeekBar.getProgress() - 1);
                    break;
                case R.id.pop_trim_brightness_btnAugmentR:                    
                    redSeekBar.setProgress(redSeekBar.getProgress() + 1);
                    break;
                case R.id.pop_trim_brightness_btnDecreaseG:
                    greenSeekBar.setProgress(greenSeekBar.getProgress() - 1);
                    break;
                case R.id.pop_trim_brightness_btnAugmentG:
                    greenSeekBar.setProgress(greenSeekBar.getProgress() + 1);
                    break;
                case R.id.pop_trim_brightness_btnDecreaseB:
                    blueSeekBar.setProgress(blueSeekBar.getProgress() - 1);
                    break;
                case R.id.pop_trim_brightness_btnAugmentB:
                    blueSeekBar.setProgress(blueSeekBar.getProgress() + 1);
                    break;
                default:
                    break;
            }
            // Runs for every click, including an unmatched id, and passes all three current values
            // rather than only the one that moved.
            onRgbChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
        }
    };
    
    /**
     * Keeps each label in step with its bar and reports only the changes that come from dragging.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Last known channel values. Each callback re-reads the two other channels from their
        // bars, so the three values match the bars whenever they are passed on.
        int r = 0;
        int g = 0;
        int b = 0;
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
            case R.id.pop_trim_brightness_seekBarR:
                r = progress;
                redLabel.setText(String.valueOf(progress));
                g = greenSeekBar.getProgress();
                b = blueSeekBar.getProgress();                
                break;
            case R.id.pop_trim_brightness_seekBarG:
                g = progress;
                greenLabel.setText(String.valueOf(progress));
                r = redSeekBar.getProgress();
                b = blueSeekBar.getProgress();
                break;
            case R.id.pop_trim_brightness_seekBarB:
                b = progress;
                blueLabel.setText(String.valueOf(progress));
                r = redSeekBar.getProgress();
                g = greenSeekBar.getProgress();                
                break;
            }
            // Changes from the buttons and the constructor arrive with fromUser false and are
            // skipped here; the button listener reports its own changes.
            if(fromUser){
                onRgbChanged(r, g, b);
            }
        }
    };

    /**
     * Builds a new PopupWindow on each call. It fills the parent (-1 is MATCH_PARENT) over a
     * translucent black backdrop and is centred (17 is Gravity.CENTER); 16 is
     * SOFT_INPUT_ADJUST_RESIZE. The field then points at the latest popup, which is the one the
     * buttons dismiss.
     */
    public void show(View parent) {
        this.popup = new PopupWindow(getView(), -1, -1, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(16);
        this.popup.showAtLocation(parent, 17, 0, 0);
    }
}
