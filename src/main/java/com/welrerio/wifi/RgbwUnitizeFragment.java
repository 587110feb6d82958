/*
 * Drives the first device in the tab activity's list from a color wheel, a brightness slider, a
 * color picker opened by tapping the preview, and five preset slots. currentColor decides what is
 * sent. Warm white (0) sends the slider's raw progress through sendMode. Cold white (Color.WHITE)
 * sends it through sendSpeed. Any other color is scaled by the slider and sent through sendSwitch.
 * onViewCreated binds views and listeners first, then refreshState reads the device state and
 * draws the slots, and each slot persists in SettingsStore as an unscaled color plus a brightness
 * progress.
 */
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
import com.welrerio.wifi.view.HSVUnitizeColorWheel;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.RoundedImageView;

import java.util.ArrayList;

public class RgbwUnitizeFragment extends BaseFragment {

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
    private HSVUnitizeColorWheel colorWheel;
    private TextView lightValueText;
    /**
     * Slider progress is the brightness, read everywhere as progress / 255; it is also the value
     * saveSlot stores as a slot's light level.
     */
    private SeekBar lightSeekBar;
    // 0 stands for warm white, -1 for white, any other value for an RGB color
    private int currentColor = -1;

    /**
     * Long-pressing a slot saves the current color and brightness into it; returning true consumes
     * the long press, so the slot's click listener does not also fire and apply the slot.
     */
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
    /**
     * Shared by the five slot layouts and the rgbView preview: a slot tap recalls that slot, a tap
     * on the preview opens the color picker, and any other id is ignored.
     */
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

    SeekBar.OnSeekBarChangeListener lightSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Example: progress 128 gives 0.502 and the label reads 50%; 255 gives 1.0 and 100%.
            float fprogress =(float) progress / 255;
            // In warm white the preview is painted black and the raw progress goes to sendMode; no
            // color is scaled or sent.
            if (currentColor == 0) {
                rgbView.setColor(Color.BLACK);
                lightValueText.setText(String.valueOf(Math.round(fprogress * 100)) + "%");
                // setProgress calls made from refreshState, applySlot and the picker arrive with
                // fromUser false, so they refresh the label and preview but send nothing.
                if (fromUser) {
                    self.getTabActivity().sendMode(progress, false);
                }
            } else {
                int color = ColorUtils.applyBrightness(currentColor, fprogress);
                lightValueText.setText(String.valueOf(Math.round(fprogress * 100)) + "%");
                rgbView.setColor(color);
                if (fromUser) {
                    // Color.WHITE is the int -1, so the initial currentColor also takes this
                    // branch and sends the raw progress through sendSpeed instead of a scaled
                    // color.
                    if (currentColor == Color.WHITE) {
                        self.getTabActivity().sendSpeed(progress, false);
                    } else {
                        self.getTabActivity().sendSwitch(color, false);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Repeats the onProgressChanged work for the final position, but sends unconditionally and
        // passes true as the last argument, where drag updates passed false.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            float fprogress =(float) progress / 255;
            if (currentColor == 0) {
                rgbView.setColor(Color.BLACK);
                lightValueText.setText(String.valueOf(Math.round(fprogress * 100)) + "%");
                self.getTabActivity().sendMode(progress, true);
            } else {
                int color = ColorUtils.applyBrightness(currentColor, fprogress);
                lightValueText.setText(String.valueOf(Math.round(fprogress * 100)) + "%");
                rgbView.setColor(color);
                if (currentColor == Color.WHITE) {
                    self.getTabActivity().sendSpeed(seekBar.getProgress(), true);
                } else {
                    self.getTabActivity().sendSwitch(color, true);
                }
            }
        }
    };

    HSVUnitizeColorWheel.OnColorChangeListener colorWheelListener = new HSVUnitizeColorWheel.OnColorChangeListener() {
        @Override
        public void onColorChanged(int color, boolean fromUser) {
            currentColor = color;
            // The wheel's color is kept unscaled in currentColor and only the copy scaled by the
            // slider is shown and sent, so later slider moves rescale from the original color.
            int c = ColorUtils.applyBrightness(color, (float) lightSeekBar.getProgress() / 255);
            rgbView.setColor(c);
            self.getTabActivity().sendSwitch(c, fromUser);
        }

        @Override
        public void onWarmWhiteSelected(boolean fromUser) {
            // Warm white is marked by 0 and the slider's current progress is sent instead of a
            // color.
            currentColor = 0;
            rgbView.setColor(Color.BLACK);
            self.getTabActivity().sendMode(lightSeekBar.getProgress(), fromUser);
        }

        @Override
        public void onColdWhiteSelected(boolean fromUser) {
            // Stored as Color.WHITE so that the slider and slot code route cold white to
            // sendSpeed.
            currentColor = Color.WHITE;
            int c = ColorUtils.applyBrightness(currentColor, (float) lightSeekBar.getProgress() / 255);
            rgbView.setColor(c);
            self.getTabActivity().sendSpeed(lightSeekBar.getProgress(), fromUser);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rgbw, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached before refreshState moves the slider, so when that setProgress
        // changes the value the label updates through the listener, with fromUser false so nothing
        // is sent.
        bindViews(view);
        refreshState();
    }

    private void refreshState() {
        LedDeviceInfo device = null;
        // Only the first device is read; an empty list skips the device state, but the slots are
        // still loaded.
        ArrayList<LedDeviceInfo> list = getTabActivity().getDevices();
        if (list.size() > 0) {
            device = list.get(0);
        }
        if (device != null) {
            DeviceStateInfoBase state = device.getState();
            if (state != null) {
                // Both the Warm and the CCT status modes are shown as warm white, with the slider
                // taken from the state's warm white level.
                if (state.getStatusMode() == DeviceStateInfoBase.StatusModeType.StatusModeType_Warm || state.getStatusMode() == DeviceStateInfoBase.StatusModeType.StatusModeType_CCT) {
                    currentColor = 0;
                    rgbView.setColor(Color.BLACK);
                    colorWheel.setColor(currentColor);
                    lightSeekBar.setProgress(state.getWarmWhite());
                } else {
                    currentColor = state.getColor();
                    rgbView.setColor(currentColor);
                    colorWheel.setColor(currentColor);
                    // Slider position comes from the color's brightness, e.g. 0.5 rounds to 128; a
                    // result of 0 is replaced by 255 so the slider starts full instead of at zero.
                    float lt = ColorUtils.getBrightness(currentColor);
                    int progress = Math.round(lt * 255);
                    if (progress == 0) {
                        progress = 255;
                    }
                    lightSeekBar.setProgress(progress);
                }
            }
        }
        loadSlot(1, slotImage1, slotText1);
        loadSlot(2, slotImage2, slotText2);
        loadSlot(3, slotImage3, slotText3);
        loadSlot(4, slotImage4, slotText4);
        loadSlot(5, slotImage5, slotText5);
    }

    private void openColorPicker() {
        // The dialog starts from currentColor. onRgbChanged stores and sends each live change with
        // false, while applyRgb commits the pick, syncs wheel, preview and slider, and sends with
        // true.
        ColorPickerDialog dialog = new ColorPickerDialog(activity, currentColor) {
            @Override
            public void applyRgb(int r, int g, int b) {
                currentColor = Color.rgb(r, g, b);
                colorWheel.setColor(currentColor);
                rgbView.setColor(currentColor);
                // The slider moves to the picked color's brightness, e.g. a brightness of 1.0 sets
                // 255.
                lightSeekBar.setProgress(Math.round(ColorUtils.getBrightness(r, g, b) * 255));
                getTabActivity().sendSwitch(currentColor, true);
            }

            @Override
            public void onRgbChanged(int r, int g, int b) {
                currentColor = Color.rgb(r, g, b);
                getTabActivity().sendSwitch(currentColor, false);
            }
        };
        dialog.show(rootView);
    }

    /**
     * The color is stored unscaled and the brightness separately, so applySlot can rescale it; the
     * swatch is then redrawn from the values just saved.
     */
    private void saveSlot(int slot, ImageView image, TextView text) {
        SettingsStore.getInstance().saveInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + String.valueOf(slot), currentColor);
        SettingsStore.getInstance().saveInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + String.valueOf(slot), lightSeekBar.getProgress());
        loadSlot(slot, image, text);
    }

    private void loadSlot(int slot, ImageView image, TextView text) {
        // -2 is passed as the default, so -2 from either key marks a slot never saved; its swatch
        // is drawn transparent and its text is left unchanged.
        int color = SettingsStore.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + String.valueOf(slot), -2);
        int lightProgress = SettingsStore.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + String.valueOf(slot), -2);
        if (color == -2 || lightProgress == -2) {
            image.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, Color.TRANSPARENT));
        } else {
            // A warm white slot stores 0, which as a color would be fully transparent, so a fixed
            // opaque swatch color is drawn instead.
            if (color == 0) {
                image.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, 0xFFFFFF00));
                text.setText(String.valueOf(Math.round(((float) lightProgress / 255) * 100)) + "%");
            } else {
                image.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, color));
                text.setText(String.valueOf(Math.round(((float) lightProgress / 255) * 100)) + "%");
            }
        }
    }

    private void bindViews(View view) {
        rootView = view.findViewById(R.id.fragment_layout_root);
        rgbView = view.findViewById(R.id.f_rgbw_rGBView1);
        colorWheel = view.findViewById(R.id.f_rgbw_hSVColorWheel1);
        lightValueText = view.findViewById(R.id.f_rgbw_tvLightValue);
        lightSeekBar = view.findViewById(R.id.f_rgbw_seekBarLight);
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
        lightSeekBar.setOnSeekBarChangeListener(lightSeekBarListener);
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
        // The preview shares the slot click listener, which routes its id to openColorPicker.
        rgbView.setOnClickListener(slotClickListener);
    }

    private void applySlot(int slot) {
        int color = SettingsStore.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + String.valueOf(slot), -2);
        int lightProgress = SettingsStore.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + String.valueOf(slot), -2);
        // An unsaved slot only shows a hint toast and changes nothing.
        if (color == -2 || lightProgress == -2) {
            Toast.makeText(getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_SHORT).show();
        } else {
            currentColor = color;
            // setProgress notifies the listener only when the value changes, so the label is also
            // set directly for a slot whose brightness matches the current one.
            lightSeekBar.setProgress(lightProgress);
            lightValueText.setText(String.valueOf(Math.round(((float) lightProgress / 255) * 100)) + "%");
            colorWheel.setColor(color);
            // Same three-way branch as the slider: 0 sends the level through sendMode and
            // Color.WHITE through sendSpeed. Any other color is scaled first, e.g. progress 128
            // scales it by about 0.5, then sent through sendSwitch, and every send passes true.
            if (color == 0) {
                self.getTabActivity().sendMode(lightProgress, true);
                rgbView.setColor(Color.BLACK);
            } else {
                colorWheel.setColor(color);
                int c = ColorUtils.applyBrightness(color, (float) lightProgress / 255);
                rgbView.setColor(c);
                if (color == Color.WHITE) {
                    self.getTabActivity().sendSpeed(lightProgress, true);
                } else {
                    self.getTabActivity().sendSwitch(c, true);
                }
            }
        }
    }
}
