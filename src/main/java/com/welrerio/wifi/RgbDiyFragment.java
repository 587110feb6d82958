/*
 * Lets the user set a color and brightness for the first LED device, sending changes through the
 * tab activity's sendSwitch, and keeps five saved color slots. The wheel and RGB dialog set
 * currentColor, the unscaled hue, while the seek bar holds brightness as progress over 255; the
 * two are combined by ColorUtils.applyBrightness, with a flag that is false during a drag and true
 * on release. On view creation, the first device's state seeds the color and seek bar, and the
 * saved slots are drawn. A long press stores the current color and progress in SettingsStore under
 * numbered keys, and a tap reads them back and sends them.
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
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.RoundedImageView;

public class RgbDiyFragment extends BaseFragment {

    private RoundedImageView channelImage1, channelImage2, channelImage3,channelImage4, channelImage5;
    private RGBView rgbView;
    private HSVColorWheel colorWheel;
    /**
     * Holds the color before brightness scaling; the brightness is applied separately from the
     * seek bar each time a color is sent or shown.
     */
    private int currentColor = Color.WHITE;
    private SeekBar lightSeekBar;
    private TextView lightValueText, channelLabel1,channelLabel2,channelLabel3,channelLabel4,channelLabel5;
    private View layoutChannel1, layoutChannel2, layoutChannel3, layoutChannel4, layoutChannel5;
    private View rootLayout;

    /**
     * Returning true consumes the long press, so saving a slot does not also fire the tap that
     * applies it.
     */
    View.OnLongClickListener channelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == R.id.f_rgbw_layoutfish_cs1) {
                saveChannel(1, channelImage1, channelLabel1);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs2) {
                saveChannel(2, channelImage2, channelLabel2);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs3) {
                saveChannel(3, channelImage3, channelLabel3);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs4) {
                saveChannel(4, channelImage4, channelLabel4);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs5) {
                saveChannel(5, channelImage5, channelLabel5);
            }
            return true;
        }
    };

    /**
     * The RGB preview shares this listener; tapping it opens the numeric color picker.
     */
    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.f_rgbw_layoutfish_cs1) {
                applyChannel(1);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs2) {
                applyChannel(2);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs3) {
                applyChannel(3);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs4) {
                applyChannel(4);
            } else if (view.getId() == R.id.f_rgbw_layoutfish_cs5) {
                applyChannel(5);
            } else if (view.getId() == R.id.f_rgbw_rGBView1) {
                openColorPicker();
            }
        }
    };

    /**
     * Progress is treated as 0..255: 128 gives t of about 0.502 and shows "50%". Only user drags
     * send a color, so setProgress calls from refreshState, the picker or applyChannel update the
     * label and preview without sending.
     */
    SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            float t = i / 255f;
            int modifiedColor = ColorUtils.applyBrightness(currentColor, t);
            lightValueText.setText(Math.round(t * 100) + "%");
            rgbView.setColor(modifiedColor);
            if (fromUser) {
                self.getTabActivity().sendSwitch(modifiedColor, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float t = seekBar.getProgress() / 255f;
            int modifiedColor = ColorUtils.applyBrightness(currentColor, t);
            lightValueText.setText(Math.round(t * 100) + "%");
            rgbView.setColor(modifiedColor);
            self.getTabActivity().sendSwitch(modifiedColor, true);
        }
    };

    /**
     * The wheel reports an unscaled color, which is stored and then scaled by the seek bar's
     * current brightness; the touch-up flag is passed through unchanged.
     */
    HSVColorWheel.OnColorChangeListener colorWheelListener = new HSVColorWheel.OnColorChangeListener() {
        @Override
        public void onColorChanged(int currentColor, boolean isTouchUp) {
            RgbDiyFragment.this.currentColor = currentColor;
            float t = lightSeekBar.getProgress() / 255f;
            int modifiedColor = ColorUtils.applyBrightness(currentColor, t);
            rgbView.setColor(modifiedColor);
            self.getTabActivity().sendSwitch(modifiedColor, isTouchUp);
        }
    };

    /**
     * Helpers
     */
    private void refreshState() {
        // Only the first device is read. With no devices, or a device without state, the controls
        // keep their values, but the slots are still drawn.
        LedDeviceInfo obj = null;
        if(getTabActivity().getDevices().size() > 0)
        {
            obj = getTabActivity().getDevices().get(0);
        }
        if (null != obj) {
            DeviceStateInfoBase state = obj.getState();
            if (state != null) {
                currentColor = state.getColor();
                rgbView.setColor(currentColor);
                colorWheel.setColor(currentColor);

                float levelOfColor = ColorUtils.getBrightness(currentColor);
                int brightnessOfColor = Math.round(levelOfColor * 255);

                // A brightness of 0 is shown as full, 255, so the bar does not start at zero; a
                // brightness of 0.5 gives round(127.5) = 128.
                if(brightnessOfColor == 0) brightnessOfColor =255;
                lightSeekBar.setProgress(brightnessOfColor);
            }
        }
        loadChannel(1, channelImage1, channelLabel1);
        loadChannel(2, channelImage2, channelLabel2);
        loadChannel(3, channelImage3, channelLabel3);
        loadChannel(4, channelImage4, channelLabel4);
        loadChannel(5, channelImage5, channelLabel5);
    }

    /**
     * onRgbChanged sends a live preview with the flag false and leaves currentColor as it is.
     * applyRgb commits the picked color, sets the bar from its brightness, and sends the unscaled
     * color with true.
     */
    private void openColorPicker() {
        ColorPickerDialog dialog = new ColorPickerDialog(activity, currentColor) {
            @Override
            public void applyRgb(int r, int g, int b) {
                currentColor = Color.rgb(r, g, b);
                colorWheel.setColor(currentColor);
                rgbView.setColor(currentColor);
                lightSeekBar.setProgress(Math.round(ColorUtils.getBrightness(r,g,b) * 255f));
                getTabActivity().sendSwitch(currentColor, true);
            }

            @Override
            public void onRgbChanged(int r, int g, int b) {
                int modifiedColor = Color.rgb(r, g, b);
                getTabActivity().sendSwitch(modifiedColor, false);

            }
        };
        dialog.show(rootLayout);
    }

    /**
     * The slot stores the unscaled color and the raw progress, then is redrawn from the saved
     * values.
     */
    private void saveChannel(int number, ImageView channel, TextView channelLabel) {
        SettingsStore.getInstance().saveInt("FRAGMENT_RGB_DIY_COLOR_" + number, currentColor);
        SettingsStore.getInstance().saveInt("FRAGMENT_RGB_DIY_LIGHT_" + number, lightSeekBar.getProgress());
        loadChannel(number, channel, channelLabel);
    }

    /**
     * -2 is the default for a missing key; a slot is drawn only when both values exist. Otherwise
     * it gets a bitmap of color 0 and its label is left unchanged. A saved progress of 200 shows
     * "78%".
     */
    private void loadChannel(int number, ImageView channel, TextView channelLabel) {
        int color = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + number, -2);
        int light = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + number, -2);

        if (color != -2 && light != -2) {
            channel.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, color));
            channelLabel.setText(Math.round((light/255f)*100) + "%");
        } else {
            channel.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, 0));
        }
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.fragment_layout_root);
        rgbView = (RGBView) view.findViewById(R.id.f_rgbw_rGBView1);
        colorWheel = (HSVColorWheel) view.findViewById(R.id.f_rgbw_hSVColorWheel1);
        lightValueText = (TextView) view.findViewById(R.id.f_rgbw_tvLightValue);
        lightSeekBar = (SeekBar) view.findViewById(R.id.f_rgbw_seekBarLight);
        channelLabel1 = (TextView) view.findViewById(R.id.f_rgbw_tvfish_cs1);
        channelLabel2 = (TextView) view.findViewById(R.id.f_rgbw_tvfish_cs2);
        channelLabel3 = (TextView) view.findViewById(R.id.f_rgbw_tvfish_cs3);
        channelLabel4 = (TextView) view.findViewById(R.id.f_rgbw_tvfish_cs4);
        channelLabel5 = (TextView) view.findViewById(R.id.f_rgbw_tvfish_cs5);

        layoutChannel1 = view.findViewById(R.id.f_rgbw_layoutfish_cs1);
        layoutChannel2 = view.findViewById(R.id.f_rgbw_layoutfish_cs2);
        layoutChannel3 = view.findViewById(R.id.f_rgbw_layoutfish_cs3);
        layoutChannel4 = view.findViewById(R.id.f_rgbw_layoutfish_cs4);
        layoutChannel5 = view.findViewById(R.id.f_rgbw_layoutfish_cs5);

        channelImage1 = (RoundedImageView) view.findViewById(R.id.f_rgbw_ivfish_cs1);
        channelImage2 = (RoundedImageView) view.findViewById(R.id.f_rgbw_ivfish_cs2);
        channelImage3 = (RoundedImageView) view.findViewById(R.id.f_rgbw_ivfish_cs3);
        channelImage4 = (RoundedImageView) view.findViewById(R.id.f_rgbw_ivfish_cs4);
        channelImage5 = (RoundedImageView) view.findViewById(R.id.f_rgbw_ivfish_cs5);

        colorWheel.setListener(colorWheelListener);
        lightSeekBar.setOnSeekBarChangeListener(brightnessListener);
        layoutChannel1.setOnClickListener(channelClickListener);
        layoutChannel2.setOnClickListener(channelClickListener);
        layoutChannel3.setOnClickListener(channelClickListener);
        layoutChannel4.setOnClickListener(channelClickListener);
        layoutChannel5.setOnClickListener(channelClickListener);
        layoutChannel1.setOnLongClickListener(channelLongClickListener);
        layoutChannel2.setOnLongClickListener(channelLongClickListener);
        layoutChannel3.setOnLongClickListener(channelLongClickListener);
        layoutChannel4.setOnLongClickListener(channelLongClickListener);
        layoutChannel5.setOnLongClickListener(channelLongClickListener);
        rgbView.setOnClickListener(channelClickListener);
    }

    /**
     * currentColor is set before setProgress, so the progress callback already draws the preview
     * with the slot's color; the scaled color is then sent once with the flag true. An empty slot
     * shows a hint toast instead.
     */
    private void applyChannel(int number) {
        int color = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + number, -2);
        int light = SettingsStore.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + number, -2);

        if (color != -2 && light != -2) {
            currentColor = color;
            lightSeekBar.setProgress(light);
            lightValueText.setText(Math.round((light/255f)*100) + "%");
            colorWheel.setColor(currentColor);
            colorWheel.setColor(currentColor);

            float t = light / 255f;
            int modifiedColor = ColorUtils.applyBrightness(color, t);
            rgbView.setColor(modifiedColor);

            getTabActivity().sendSwitch(modifiedColor, true);

        } else {
            Toast.makeText(getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overrides
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rgb, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first, because refreshState writes into them.
        bindViews(view);
        refreshState();
    }
}
