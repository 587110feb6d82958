/*
 * Edits one step of a custom symphony sequence in a full-screen modal popup. The constructor
 * copies the step's effect, speed and two colours into working fields; every picker writes to
 * those fields and calls refresh, which redraws the title, effect name, colour rows and speed from
 * them. Confirm writes the working fields back into the same step object and passes it to
 * onConfirm. Preview sends a new item built from them to onPreview and leaves the step alone, and
 * Cancel discards them. showAt must run before the colour pickers open, because they anchor on the
 * view it stores.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomSymphonyModeItem;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyEffect;
import com.welrerio.wifi.view.BorderTextView;

import java.util.ArrayList;

public abstract class SymphonyEditPopup extends BasePopup{
    PopupWindow popupWindow;

    TextView titleView;

    LinearLayout effectLayout;
    TextView effectNameView;

    View foregroundLine;
    TextView foregroundLabel;
    LinearLayout foregroundActionLayout;
    BorderTextView foregroundRgbView;
    TextView foregroundBrightnessView;

    View backgroundLine;
    TextView backgroundLabel;
    LinearLayout backgroundActionLayout;
    BorderTextView backgroundRgbView;
    TextView backgroundBrightnessView;


    TextView speedValueView;
    SeekBar speedSeekBar;

    TextView btnCancel,btnConfirm,btnPreview;
    Context context;
    CustomSymphonyModeItem step;

    /**
     * Working copies of the step's settings; the step itself changes only when Confirm is tapped.
     */
    int effectIndex;
    int speed;
    int foregroundColor;
    int backgroundColor;

    /**
     * initViews must run before refresh, because refresh writes into the views it looks up.
     */
    public SymphonyEditPopup(Context context, CustomSymphonyModeItem step){
        super(context);
        this.context = context;
        this.step = step;

        inflateLayout(R.layout.pop_symphony_item_edit);
        initViews();

        effectIndex = step.getRunModeType();
        speed = step.getSpeed();
        foregroundColor = step.getColor();
        backgroundColor = step.getColorBackground();
        refresh();
    }

    /**
     * Sets all five views of the foreground row to the same visibility, so the label, swatch,
     * brightness and tap target appear and hide together.
     */
    private void setForegroundVisibility(int visibility){
        foregroundLine.setVisibility(visibility);
        foregroundLabel.setVisibility(visibility);
        foregroundActionLayout.setVisibility(visibility);
        foregroundRgbView.setVisibility(visibility);
        foregroundBrightnessView.setVisibility(visibility);
    }

    /**
     * The effect's uiType decides which colour rows appear and how they are labelled, and a hidden
     * row's label is blanked. The same foregroundColor and backgroundColor fields back every
     * layout, for example as the start and end colours for UIType_StartColor_EndColor.
     */
    private void bindEffect(SymphonyEffect effect){
        effectNameView.setText(effect.name);

        switch (effect.uiType){
            case UIType_ForegroundColor_BackgroundColor:
                this.setForegroundVisibility(View.VISIBLE);
                this.setBackgroundVisibility(View.VISIBLE);
                foregroundLabel.setText(R.string.symphony_edit_item_ForegroundCorlor);
                backgroundLabel.setText(R.string.symphony_edit_item_BackgroundCorlor);
                break;
            case UIType_Only_ForegroundColor:
                this.setForegroundVisibility(View.VISIBLE);
                this.setBackgroundVisibility(View.GONE);
                foregroundLabel.setText(R.string.symphony_edit_item_Color);
                backgroundLabel.setText("");
                break;
            case UIType_Only_BackgroundColor:
                this.setForegroundVisibility(View.GONE);
                this.setBackgroundVisibility(View.VISIBLE);
                foregroundLabel.setText("");
                backgroundLabel.setText(R.string.symphony_edit_item_Color);
                break;
            case UIType_StartColor_EndColor:
                this.setForegroundVisibility(View.VISIBLE);
                this.setBackgroundVisibility(View.VISIBLE);
                foregroundLabel.setText(R.string.symphony_edit_item_StartCorlor);
                backgroundLabel.setText(R.string.symphony_edit_item_EndCorlor);
                break;
            case UIType_FirstColor_SecondColor:
                this.setForegroundVisibility(View.VISIBLE);
                this.setBackgroundVisibility(View.VISIBLE);
                foregroundLabel.setText(R.string.symphony_edit_item_FirstColor);
                backgroundLabel.setText(R.string.symphony_edit_item_SecondColor);
                break;
            case IType_NoColor:
                this.setForegroundVisibility(View.GONE);
                this.setBackgroundVisibility(View.GONE);
                foregroundLabel.setText("");
                backgroundLabel.setText("");
                break;
        }
    }

    private void initViews() {

        btnCancel = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_btnCancel);
        btnConfirm = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_btnConfirm);
        btnPreview = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_btnPreview);
        titleView = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_tvTitle);
        effectLayout = (LinearLayout) getView().findViewById(R.id.pop_symphony_item_edit_layoutBtnEffect);
        effectNameView = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_tvEffectName);
        foregroundLine = getView().findViewById(R.id.pop_symphony_item_edit_viewForegroundLine);
        foregroundLabel = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_tvForegroundLable);
        foregroundActionLayout = (LinearLayout) getView().findViewById(R.id.pop_symphony_item_edit_layoutForegroundAction);
        foregroundRgbView = (BorderTextView) getView().findViewById(R.id.pop_symphony_item_edit_tvForegroundRGB);
        foregroundBrightnessView = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_tvForegroundBrightness);
        backgroundLine = getView().findViewById(R.id.pop_symphony_item_edit_viewBackgroundLine);
        backgroundLabel = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_tvBackgroundLable);
        backgroundActionLayout = (LinearLayout) getView().findViewById(R.id.pop_symphony_item_edit_layoutBackgroundAction);
        backgroundRgbView = (BorderTextView) getView().findViewById(R.id.pop_symphony_item_edit_tvBackgroundRGB);
        backgroundBrightnessView = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_tvBackgroundBrightness);
        speedValueView = (TextView) getView().findViewById(R.id.pop_symphony_item_edit_tvSpeed);
        speedSeekBar = (SeekBar) getView().findViewById(R.id.pop_symphony_item_edit_seekBarSpeed);

        // Closes without copying the working fields back, so the step keeps its original values.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null)
                    popupWindow.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step passed to the constructor is updated in place, so the caller's object
                // already holds the edits when onConfirm runs.
                if (popupWindow != null)
                    popupWindow.dismiss();

                step.setRunModeType(effectIndex);
                step.setSpeed(speed);
                step.setColor(foregroundColor);
                step.setColorBackground(backgroundColor);

                onConfirm(step);
            }
        });
        btnPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new item is built so that previewing leaves the step being edited unchanged.
                CustomSymphonyModeItem step2 = new CustomSymphonyModeItem();
                step2.setRunModeType(effectIndex);
                step2.setSpeed(speed);
                step2.setColor(foregroundColor);
                step2.setColorBackground(backgroundColor);
                onPreview(step2);
            }
        });

        effectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEffectPicker();
            }
        });

        foregroundActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForegroundColorPicker();
            }
        });

        backgroundActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorPicker();
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // speed is recomputed on every progress change, including changes made by
                // setProgress in updateSpeedView, so the working value follows the bar's rounded
                // position.
                speed = readSpeedProgress();
                speedValueView.setText(String.valueOf(Math.round(speed)) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Repeats the read from onProgressChanged when the drag ends, leaving speed at the
                // final position.
                speed = readSpeedProgress();
                speedValueView.setText(String.valueOf(Math.round(speed)) + "%");
            }
        });
    }

    public abstract void onConfirm(CustomSymphonyModeItem step);
    public abstract void onPreview(CustomSymphonyModeItem step);

    private void setBackgroundVisibility(int visibility){
        backgroundLine.setVisibility(visibility);
        backgroundLabel.setVisibility(visibility);
        backgroundActionLayout.setVisibility(visibility);
        backgroundRgbView.setVisibility(visibility);
        backgroundBrightnessView.setVisibility(visibility);
    }

    private void refresh(){
        // Steps are shown 1-based: item index 0 gives step 1.
        int stepNo = step.getItemIndex()+1;
        // Each {StepNo} placeholder in the string resource is replaced with the step number. The
        // braces are written as character classes because replaceAll takes a regular expression.
        String title = context.getString(R.string.symphony_pop_item_edit_StepNo).replaceAll("[{]StepNo[}]", String.valueOf(stepNo));
        titleView.setText(title);

        // When getEffect finds nothing for effectIndex, the else branch hides both colour rows and
        // the Confirm and Preview buttons, so an item without a known effect can't be saved or
        // previewed.
        SymphonyEffect effect = SymphonyManager.getEffect(effectIndex);
        if (effect != null){
            bindEffect(effect);
            // The swatch shows the colour at full brightness and the label shows its brightness as
            // a percentage, so 0.5 reads 50%. At zero brightness the swatch is black instead.
            float brightness = ColorUtils.getBrightness(foregroundColor);
            int originColor = ColorUtils.applyBrightness(foregroundColor, 1f);
            if (brightness == 0)
                originColor = Color.BLACK;
            foregroundRgbView.setBackgroundColor(originColor);
            foregroundBrightnessView.setText(String.valueOf(Math.round(brightness * 100)) + "%" );

            brightness = ColorUtils.getBrightness(backgroundColor);
            originColor = ColorUtils.applyBrightness(backgroundColor, 1f);
            if (brightness == 0)
                originColor = Color.BLACK;
            backgroundRgbView.setBackgroundColor(originColor);
            backgroundBrightnessView.setText(String.valueOf(Math.round(brightness * 100)) + "%");

            btnConfirm.setVisibility(View.VISIBLE);
            btnPreview.setVisibility(View.VISIBLE);
        }
        else {
            effectNameView.setText(R.string.symphony_pop_item_PleaseSelect);
            this.setForegroundVisibility(View.GONE);
            this.setBackgroundVisibility(View.GONE);
            foregroundLabel.setText("");
            backgroundLabel.setText("");

            btnConfirm.setVisibility(View.GONE);
            btnPreview.setVisibility(View.GONE);
        }

        // Runs on both branches, so the speed bar and label are reset from speed on every refresh.
        this.updateSpeedView();
    }

    // Speed 1..100 is mapped onto the seek bar range 0..100
    private void updateSpeedView(){
        int speedx = Math.round(ColorUtils.mapRange(1, 100, 0, 100, speed));
        speedSeekBar.setProgress(speedx);
        speedValueView.setText(String.valueOf(Math.round(speed)) + "%");
    }

    private int readSpeedProgress(){
        // Maps the other way from updateSpeedView: progress 0..100 goes back onto speed 1..100 and
        // is rounded.
        int value = Math.round(ColorUtils.mapRange(0, 100, 1, 100, speedSeekBar.getProgress()));
        return value;
    }

    private void showEffectPicker(){
        ArrayList<ListValueItem> list = new ArrayList<ListValueItem>();
        // Each effect is listed as id followed by its name, with the id as the item value, and the
        // one matching effectIndex is preselected.
        for (SymphonyEffect effect : SymphonyManager.getEffects()){
            ListValueItem item = new ListValueItem(effect.id, effect.id + ". " + effect.name);
            if (effect.id == effectIndex) item.setSelected(true);
            list.add(item);
        }

        SingleItemPickerDialog dialog = new SingleItemPickerDialog(context, list, new SingleItemPickerDialog.ItemPickListener() {
            @Override
            public void onItemSelected(final ListValueItem itemm) {
                // Only effectIndex changes, so the colours and speed carry over to the newly
                // chosen effect.
                effectIndex = itemm.value;
                refresh();
            }
        });
        dialog.show();
    }
    private void showForegroundColorPicker(){
        // A new picker is made each time and seeded with the current colour. The result is rebuilt
        // with Color.rgb, so it is fully opaque.
        RgbPickerPopup rgbPickerPopup = new RgbPickerPopup(getContext()) {
            @Override
            public void onColorConfirmed(int red, int green, int blue) {
                foregroundColor = Color.rgb(red, green, blue);
                refresh();
            }
        };
        rgbPickerPopup.setColor(foregroundColor);
        // Uses the anchor stored by showAt.
        rgbPickerPopup.show(anchorView);
    }
    private void showBackgroundColorPicker(){
        RgbPickerPopup rgbPickerPopup = new RgbPickerPopup(getContext()) {
            @Override
            public void onColorConfirmed(int red, int green, int blue) {
                backgroundColor = Color.rgb(red, green, blue);
                refresh();
            }
        };
        rgbPickerPopup.setColor(backgroundColor);
        // Same flow as the foreground picker, but writing into backgroundColor.
        rgbPickerPopup.show(anchorView);
    }

    /**
     * Kept for the colour pickers, which need an anchor view after the popup is shown.
     */
    View anchorView;
    public void showAt(View anchorView){
        this.anchorView = anchorView;

        // Fills the screen over a translucent black backdrop (alpha 200) and takes focus; a new
        // window is built on each call.
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }
}
