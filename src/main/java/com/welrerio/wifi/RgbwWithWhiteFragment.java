package com.welrerio.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.all.utils.BitmapUtils;
import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.UserControl.ColorPickerDialog;
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.RoundedImageView;

/**
 * Variant where RGB and warm white are driven together. Every command carries the
 * brightness-scaled RGB color plus the separate warm-white slider level.
 */
public class RgbwWithWhiteFragment extends BaseFragment {

    private View rootView;
    private TextView slotText1;
    private TextView slotText2;
    private TextView slotText3;
    private TextView slotText4;
    private TextView slotText5;
    private View slotLayout1;
    private View slotLayout2;
    private View slotLayout3;
    private View slotLayout4;
    private View slotLayout5;
    private RoundedImageView slotImage1;
    private RoundedImageView slotImage2;
    private RoundedImageView slotImage3;
    private RoundedImageView slotImage4;
    private RoundedImageView slotImage5;
    private RGBView rgbView;
    private HSVColorWheel colorWheel;
    private TextView lightValueText;
    private TextView warmWhiteValueText;
    private SeekBar warmWhiteSeekBar;
    private SeekBar lightSeekBar;
    /**
     * No warm or cold markers are checked here; currentColor is always used as an RGB color scaled
     * by the brightness slider.
     */
    private int currentColor = -1;

    View.OnLongClickListener slotLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == R.id.f_rgbw_layoutfish_cs1) {
                saveSlot(1, slotImage1, slotText1);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs2) {
                saveSlot(2, slotImage2, slotText2);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs3) {
                saveSlot(3, slotImage3, slotText3);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs4) {
                saveSlot(4, slotImage4, slotText4);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs5) {
                saveSlot(5, slotImage5, slotText5);
            }
            return true;
        }
    };
    View.OnClickListener slotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.f_rgbw_layoutfish_cs1) {
                applySlot(1);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs2) {
                applySlot(2);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs3) {
                applySlot(3);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs4) {
                applySlot(4);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs5) {
                applySlot(5);
            } else if (view.getId() == R.id.f_rgbw_rGBView1) {
                openColorPicker();
            }
        }
    };

    /**
     * One listener serves both sliders, and onSeekBarChanged tells them apart by view id. The
     * third argument is false during a drag and true on release; the release always counts as user
     * input.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onSeekBarChanged(seekBar, progress, false, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            onSeekBarChanged(seekBar, seekBar.getProgress(), true, true);
        }
    };

    HSVColorWheel.OnColorChangeListener colorWheelListener = new HSVColorWheel.OnColorChangeListener() {
        @Override
        public void onColorChanged(int color, boolean fromUser) {
            // The wheel leaves the warm-white level as it is and scales the new color by the
            // brightness fraction.
            currentColor = color;
            int c = ColorUtils.applyBrightness(color, (float)lightSeekBar.getProgress() / 255);
            rgbView.setColor(c);
            self.getTabActivity().sendValue(c, warmWhiteSeekBar.getProgress(), fromUser);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rgbw_with, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        refreshState();
    }

    /**
     * Only the first device in the list seeds the controls. An empty list or missing state keeps
     * the defaults.
     */
    private void refreshState() {
        LedDeviceInfo device = null;
        if (getTabActivity().getDevices().size() > 0) {
            device = getTabActivity().getDevices().get(0);
        }
        if (device != null) {
            DeviceStateInfoBase state = device.getStateInfo();
            if (state != null) {
                currentColor = state.getColor();
                rgbView.setColor(currentColor);
                colorWheel.setColor(currentColor);
                float lt = ColorUtils.getBrightness(currentColor);
                int progress = Math.round(lt * 255);
                // Zero brightness would park the slider at 0, so it is raised to 255.
                if (progress == 0) {
                    progress = 255;
                }
                lightSeekBar.setProgress(progress);
                // The warm-white level is restored independently of the color.
                warmWhiteSeekBar.setProgress(state.getWarmWhite());
            }
        }
        loadSlot(1, slotImage1, slotText1);
        loadSlot(2, slotImage2, slotText2);
        loadSlot(3, slotImage3, slotText3);
        loadSlot(4, slotImage4, slotText4);
        loadSlot(5, slotImage5, slotText5);
    }

    private void openColorPicker() {
        ColorPickerDialog dialog = new ColorPickerDialog(activity, currentColor) {
            @Override
            public void applyRgb(int r, int g, int b) {
                currentColor = Color.rgb(r, g, b);
                colorWheel.setColor(currentColor);
                rgbView.setColor(currentColor);
                // The slider follows the picked color's brightness, while the swatch shows the
                // unscaled color.
                lightSeekBar.setProgress(Math.round(ColorUtils.getBrightness(r, g, b) * 255));
                getTabActivity().sendValue(currentColor, warmWhiteSeekBar.getProgress(), true);
            }

            @Override
            public void onRgbChanged(int r, int g, int b) {
                // A preview sends the color without storing it in currentColor; only confirmation
                // updates currentColor.
                getTabActivity().sendValue(Color.rgb(r, g, b), warmWhiteSeekBar.getProgress(), false);
            }
        };
        dialog.show(rootView);
    }

    /**
     * A slot stores only color and brightness. The warm-white level is not saved, and applySlot
     * uses whatever the warm-white slider currently shows. The key prefix differs from the unitize
     * screen, so the presets stay separate.
     */
    private void saveSlot(int slot, ImageView image, TextView text) {
        SettingsStore.getInstance().saveInt("FRAGMENT_RGB_DIY_COLOR_" + String.valueOf(slot), currentColor);
        SettingsStore.getInstance().saveInt("FRAGMENT_RGB_DIY_LIGHT_" + String.valueOf(slot), lightSeekBar.getProgress());
        loadSlot(slot, image, text);
    }

    /**
     * Both cases send only when fromUser is true, so setProgress calls from refreshState or
     * applySlot update the text without sending.
     */
    private void onSeekBarChanged(SeekBar seekBar, int progress, boolean isOnStop, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.f_rgbw_seekBarLight:
                float fprogress = (float) progress / 255;
                lightValueText.setText(String.valueOf(Math.round(fprogress * 100)) + "%");
                int c = ColorUtils.applyBrightness(currentColor, fprogress);
                rgbView.setColor(c);
                if (fromUser) {
                    self.getTabActivity().sendValue(c, warmWhiteSeekBar.getProgress(), isOnStop);
                }
                break;
            case R.id.f_rgbw_seekBarWarmWhite:
                // The warm-white slider does not touch currentColor or the swatch. It re-sends the
                // current RGB at the current brightness together with the new level.
                warmWhiteValueText.setText(String.valueOf(Math.round(((float)progress / 255) * 100)) + "%");
                if (fromUser) {
                    float l = (float) lightSeekBar.getProgress() / 255;
                    int cl = ColorUtils.applyBrightness(currentColor, l);
                    self.getTabActivity().sendValue(cl, progress, isOnStop);
                }
                break;
        }
    }

    private void loadSlot(int slot, ImageView image, TextView text) {
        int color = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + String.valueOf(slot), -2);
        int lightProgress = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + String.valueOf(slot), -2);
        // -2 is the "never saved" default; such a slot gets a transparent swatch and keeps its old
        // text.
        if (color == -2 || lightProgress == -2) {
            image.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, Color.TRANSPARENT));
        } else {
            image.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, color));
            text.setText(String.valueOf(Math.round(((float) lightProgress / 255) * 100)) + "%");
        }
    }

    private void bindViews(View view) {
        rootView = view.findViewById(R.id.fragment_layout_root);
        rgbView = view.findViewById(R.id.f_rgbw_rGBView1);
        colorWheel = view.findViewById(R.id.f_rgbw_hSVColorWheel1);
        lightValueText = view.findViewById(R.id.f_rgbw_tvLightValue);
        warmWhiteValueText = view.findViewById(R.id.f_rgbw_tvLightValueWarmWhite);
        lightSeekBar = view.findViewById(R.id.f_rgbw_seekBarLight);
        warmWhiteSeekBar = view.findViewById(R.id.f_rgbw_seekBarWarmWhite);
        slotText1 = view.findViewById(R.id.f_rgbw_tvfish_cs1);
        slotText2 = view.findViewById(R.id.f_rgbw_tvfish_cs2);
        slotText3 = view.findViewById(R.id.f_rgbw_tvfish_cs3);
        slotText4 = view.findViewById(R.id.f_rgbw_tvfish_cs4);
        slotText5 = view.findViewById(R.id.f_rgbw_tvfish_cs5);
        slotLayout1 = view.findViewById(R.id.f_rgbw_layoutfish_cs1);
        slotLayout2 = view.findViewById(R.id.f_rgbw_layoutfish_cs2);
        slotLayout3 = view.findViewById(R.id.f_rgbw_layoutfish_cs3);
        slotLayout4 = view.findViewById(R.id.f_rgbw_layoutfish_cs4);
        slotLayout5 = view.findViewById(R.id.f_rgbw_layoutfish_cs5);
        slotImage1 = view.findViewById(R.id.f_rgbw_ivfish_cs1);
        slotImage2 = view.findViewById(R.id.f_rgbw_ivfish_cs2);
        slotImage3 = view.findViewById(R.id.f_rgbw_ivfish_cs3);
        slotImage4 = view.findViewById(R.id.f_rgbw_ivfish_cs4);
        slotImage5 = view.findViewById(R.id.f_rgbw_ivfish_cs5);
        colorWheel.setListener(colorWheelListener);
        lightSeekBar.setOnSeekBarChangeListener(seekBarListener);
        warmWhiteSeekBar.setOnSeekBarChangeListener(seekBarListener);
        slotLayout1.setOnClickListener(slotClickListener);
        slotLayout2.setOnClickListener(slotClickListener);
        slotLayout3.setOnClickListener(slotClickListener);
        slotLayout4.setOnClickListener(slotClickListener);
        slotLayout5.setOnClickListener(slotClickListener);
        slotLayout1.setOnLongClickListener(slotLongClickListener);
        slotLayout2.setOnLongClickListener(slotLongClickListener);
        slotLayout3.setOnLongClickListener(slotLongClickListener);
        slotLayout4.setOnLongClickListener(slotLongClickListener);
        slotLayout5.setOnLongClickListener(slotLongClickListener);
        rgbView.setOnClickListener(slotClickListener);
    }

    private void applySlot(int slot) {
        int color = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + String.valueOf(slot), -2);
        int lightProgress = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + String.valueOf(slot), -2);
        // An unsaved slot only shows a hint and sends nothing.
        if (color == -2 || lightProgress == -2) {
            Toast.makeText(getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_SHORT).show();
        } else {
            // currentColor is set before setProgress, so the resulting onProgressChanged redraws
            // the swatch from the slot's color; since fromUser is false there, nothing is sent
            // until the call below.
            currentColor = color;
            lightSeekBar.setProgress(lightProgress);
            lightValueText.setText(String.valueOf(Math.round(((float) lightProgress / 255) * 100)) + "%");
            colorWheel.setColor(color);
            colorWheel.setColor(color);
            int c = ColorUtils.applyBrightness(color, (float) lightProgress / 255);
            rgbView.setColor(c);
            getTabActivity().sendValue(c, warmWhiteSeekBar.getProgress(), true);
        }
    }
}
