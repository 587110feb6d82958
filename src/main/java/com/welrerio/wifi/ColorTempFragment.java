/*
 * Lets the user choose a colour temperature on a ColorTemperatureView and a brightness on a seek
 * bar, and sends the combined RGB value through the tab activity's sendSwitch. Each change
 * converts kelvin to a colour with ColorUtils, scales it by a brightness fraction taken from the
 * 0..255 seek progress, and refreshes the preview and labels. Five slot layouts hold presets in
 * SettingsStore: a long press saves the current kelvin and raw progress, and a tap loads them back
 * into the controls and sends the result. currentTemperature is the state shared by the wheel, the
 * seek bar and the slot code.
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
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.ColorTemperatureView;
import com.welrerio.wifi.view.RoundedImageView;

public class ColorTempFragment extends BaseFragment {

	private View channelLayout1, channelLayout2, channelLayout3, channelLayout4, channelLayout5;
	private TextView channelText1, channelText2, channelText3, channelText4, channelText5;
	private RoundedImageView channelImage1, channelImage2, channelImage3, channelImage4, channelImage5;
	private BorderTextView previewColor;
	private TextView lightValue;
	private TextView temperatureValue;
	/**
	 * Kelvin value last chosen on the wheel or loaded from a slot; the seek bar and saveSlot read
	 * it, and its start value matches the 5500k label set in bindViews.
	 */
	int currentTemperature = 5500;

	private SeekBar lightSeekBar;
	private ColorTemperatureView temperatureView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_temp, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views must be bound first, because restoreSlots writes into the slot image and text
		// fields that bindViews fills.
		bindViews(view);
		restoreSlots();
	}

	ColorTemperatureView.ColorSelectListener colorSelectListener = new ColorTemperatureView.ColorSelectListener() {
		// isUser from the temperature view is forwarded unchanged as the flag for sendSwitch.
		public void onColorSelected(int k, boolean isUser) {
			currentTemperature = k;
			int rgb = ColorUtils.colorTemperatureToColor(currentTemperature);
			previewColor.setBackgroundColor(rgb);
			temperatureValue.setText(k + "k");
			// Progress 0..255 becomes a fraction rounded to a whole percent: progress 128 gives
			// 128/255*100 = 50.2, rounded to 50, times 0.01 = 0.5.
			float light = Math
					.round((float) lightSeekBar.getProgress() / 255 * 100) * 0.01f;
			int trgb = ColorUtils.applyBrightness(rgb,
					light);
			applyTemperature(trgb, isUser);
		}
	};

	// Long press stores the current temperature and brightness in the slot
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			if (v.getId() == R.id.f_temp_layoutfish_cs1) {
				saveSlot(1, channelImage1, channelText1);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs2) {
				saveSlot(2, channelImage2, channelText2);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs3) {
				saveSlot(3, channelImage3, channelText3);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs4) {
				saveSlot(4, channelImage4, channelText4);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs5) {
				saveSlot(5, channelImage5, channelText5);
			}
			// Returning true consumes the long press, so the click listener does not also load the
			// slot that was just saved.
			return true;
		}
	};
	/**
	 * A tap on a slot layout loads its preset; ids other than the five slot layouts fall through
	 * and do nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.f_temp_layoutfish_cs1) {
				applySlot(1);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs2) {
				applySlot(2);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs3) {
				applySlot(3);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs4) {
				applySlot(4);
			} else if (v.getId() == R.id.f_temp_layoutfish_cs5) {
				applySlot(5);
			}
		}
	};

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			float light = (float) Math
					.round((float) lightSeekBar.getProgress() / 255 * 100) * 0.01f;
			lightValue.setText(String.valueOf(Math
					.round(light * 100))
					+ "%");
			// While dragging, only user changes are sent, each with false; a programmatic
			// setProgress, as in applySlot, only refreshes the percent label here.
			if (fromUser) {
				int rgb = ColorUtils.colorTemperatureToColor(currentTemperature);
				int trgb = ColorUtils.applyBrightness(rgb,
						light);
				applyTemperature(trgb, false);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Release sends the final colour once more with true, so every drag ends with a true send.
		public void onStopTrackingTouch(SeekBar seekBar) {
			float light = (float) Math
					.round((float) lightSeekBar.getProgress() / 255 * 100) * 0.01f;
			lightValue.setText(String.valueOf(Math
					.round(light * 100))
					+ "%");
			int rgb = ColorUtils.colorTemperatureToColor(currentTemperature);
			int trgb = ColorUtils.applyBrightness(rgb,
					light);
			applyTemperature(trgb, true);
		}
	};

	private void bindViews(View rootView) {
		previewColor = (BorderTextView) rootView
				.findViewById(R.id.f_temp_previewColor);
		temperatureView = (ColorTemperatureView) rootView
				.findViewById(R.id.f_temp_colorTemperatureView1);
		lightValue = (TextView) rootView.findViewById(R.id.f_temp_tvLightValue);
		temperatureValue = (TextView) rootView
				.findViewById(R.id.f_temp_tvTemperatureValue);
		lightSeekBar = (SeekBar) rootView.findViewById(R.id.f_temp_seekBarLight);
		temperatureValue.setText("5500k");

		channelText1 = (TextView) rootView.findViewById(R.id.f_temp_tvfish_cs1);
		channelText2 = (TextView) rootView.findViewById(R.id.f_temp_tvfish_cs2);
		channelText3 = (TextView) rootView.findViewById(R.id.f_temp_tvfish_cs3);
		channelText4 = (TextView) rootView.findViewById(R.id.f_temp_tvfish_cs4);
		channelText5 = (TextView) rootView.findViewById(R.id.f_temp_tvfish_cs5);

		channelLayout1 = rootView.findViewById(R.id.f_temp_layoutfish_cs1);
		channelLayout2 = rootView.findViewById(R.id.f_temp_layoutfish_cs2);
		channelLayout3 = rootView.findViewById(R.id.f_temp_layoutfish_cs3);
		channelLayout4 = rootView.findViewById(R.id.f_temp_layoutfish_cs4);
		channelLayout5 = rootView.findViewById(R.id.f_temp_layoutfish_cs5);

		channelImage1 = (RoundedImageView) rootView.findViewById(R.id.f_temp_ivfish_cs1);
		channelImage2 = (RoundedImageView) rootView.findViewById(R.id.f_temp_ivfish_cs2);
		channelImage3 = (RoundedImageView) rootView.findViewById(R.id.f_temp_ivfish_cs3);
		channelImage4 = (RoundedImageView) rootView.findViewById(R.id.f_temp_ivfish_cs4);
		channelImage5 = (RoundedImageView) rootView.findViewById(R.id.f_temp_ivfish_cs5);

		temperatureView.setOnColorSelectListener(colorSelectListener);

		lightSeekBar.setOnSeekBarChangeListener(seekBarListener);
		channelLayout1.setOnClickListener(clickListener);
		channelLayout2.setOnClickListener(clickListener);
		channelLayout3.setOnClickListener(clickListener);
		channelLayout4.setOnClickListener(clickListener);
		channelLayout5.setOnClickListener(clickListener);

		channelLayout1.setOnLongClickListener(longClickListener);
		channelLayout2.setOnLongClickListener(longClickListener);
		channelLayout3.setOnLongClickListener(longClickListener);
		channelLayout4.setOnLongClickListener(longClickListener);
		channelLayout5.setOnLongClickListener(longClickListener);
	}

	/**
	 * isDown is passed through unchanged to sendSwitch.
	 */
	private void applyTemperature(int rgb, boolean isDown) {
		getTabActivity().sendSwitch(rgb, isDown);
	}

	private void restoreSlots() {
		showSlot(1, channelImage1, channelText1);
		showSlot(2, channelImage2, channelText2);
		showSlot(3, channelImage3, channelText3);
		showSlot(4, channelImage4, channelText4);
		showSlot(5, channelImage5, channelText5);
	}

	/**
	 * Draws one slot from SettingsStore, where -1 is the default for a missing key and marks the
	 * slot empty. A filled slot shows a 200x200 swatch of its kelvin colour, not scaled by
	 * brightness, plus its brightness as a percent; an empty slot gets a transparent swatch and
	 * its text is left as it was.
	 */
	private void showSlot(int slot, ImageView imageView, TextView textView) {
		int kColor = SettingsStore.getInstance().getInt(
				"FRAGMENT_RGB_TEMP_UNITIZE_DIY_COLOR_" + slot, -1);
		int light = SettingsStore.getInstance().getInt(
				"FRAGMENT_RGB_TEMP_UNITIZE_DIY_LIGHT_" + slot, -1);
		// Stored light is the raw seek progress, converted like the seek bar value: 191 gives
		// 74.9, rounded to 75, shown as 75%.
		float fLight = (float) Math.round((float) light / 255 * 100) * 0.01f;

		if (kColor != -1 && light != -1) {
			imageView.setImageBitmap(BitmapUtils.createColorBitmap(200,
					200, ColorUtils.colorTemperatureToColor(kColor)));
			textView.setText(String.valueOf(Math
					.round(fLight * 100))
					+ "%");
		} else {
			imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200,
					Color.TRANSPARENT));
		}
	}

	private void saveSlot(int slot, ImageView imageView, TextView textView) {
		// Stores kelvin and the raw 0..255 progress rather than the scaled fraction, so applySlot
		// can pass the value straight back to setProgress.
		SettingsStore.getInstance().saveInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_COLOR_" + slot,
				currentTemperature);
		SettingsStore.getInstance().saveInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_LIGHT_" + slot,
				lightSeekBar.getProgress());
		showSlot(slot, imageView, textView);
	}

	private void applySlot(int slot) {
		int kColor = SettingsStore.getInstance().getInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_COLOR_"
				+ slot, -1);
		int light = SettingsStore.getInstance().getInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_LIGHT_"
				+ slot, -1);
		// Either key missing means the slot was never saved; a toast is shown and nothing is sent.
		if (kColor == -1 || light == -1) {
			Toast.makeText(getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		float fLight = (float) Math.round((float) light / 255 * 100) * 0.01f;

		currentTemperature = kColor;
		// This fires onProgressChanged with fromUser false, so only the label updates there; the
		// one send for this slot happens at the end of this method.
		lightSeekBar.setProgress(light);
		temperatureView.setColorTemperatrue(kColor);
		lightValue.setText(String.valueOf(Math.round(fLight * 100))
				+ "%");
		int rgb = ColorUtils.colorTemperatureToColor(currentTemperature);
		previewColor.setBackgroundColor(rgb);
		temperatureValue.setText(kColor + "k");
		// The preview shows the unscaled colour, while the device receives it scaled by the stored
		// brightness, sent with true.
		applyTemperature(ColorUtils.applyBrightness(rgb, fLight), true);
	}
}
