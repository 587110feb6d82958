/*
 * Shows and sets one white brightness level for the first available LED device. When the view is
 * created, the wheel and both buttons are wired up, and then the device's stored cold-white value
 * is drawn as a preview colour and a percentage, but only if the device is in cool mode. Each
 * wheel turn or button tap turns a 0..1 level into 0..255 and hands it to the tab activity's
 * sendSpeed.
 */
package com.welrerio.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.HSVBrightnessWheel;

public class CoolFragment extends BaseFragment {
	ImageButton warmButton, blackButton;
	HSVBrightnessWheel colorWheel;
	BorderTextView colorPreview;
	TextView lightValue;

	/**
	 * Leaves the views as they are when no device is available, the device has no state, or its
	 * mode is anything other than cool.
	 */
	private void applyCurrentState() {
		LedDeviceInfo info = LedDeviceInfo.findAvailableDevice(getTabActivity()
				.getDevices());
		if (info == null) {
			return;
		}

		DeviceStateInfoBase state = info.getState();
		if (state == null) {
			return;
		}

		if (state.getStatusMode() != DeviceStateInfoBase.StatusModeType.StatusModeType_Cool) {
			return;
		}

		// Cold white runs 0..255, so a stored 128 gives about 0.502 and is shown as 50%.
		float brightness = state.getColdWhite() / 255f;
		applyBrightness(brightness);
	}

	private void applyBrightness(float brightness) {
		int color = ColorUtils.applyBrightness(Color.WHITE, brightness);
		colorPreview.setBackgroundColor(color);
		// The cast truncates, so 0.999 shows 99% and only exactly 1.0 shows 100%.
		lightValue.setText(String.valueOf((int) (brightness * 100)) + "%");
	}

	private void sendBrightness(float brigness, boolean saveState) {
		// Truncates as well, so level 0.5 sends 127 and level 1.0 sends 255.
		int ww = (int) (brigness * 255);
		getTabActivity().sendSpeed(ww, saveState);
	}

	private void bindViews(View root) {
		colorWheel = (HSVBrightnessWheel) root
				.findViewById(R.id.f_cool_hSVCoolColor);
		colorPreview = (BorderTextView) root
				.findViewById(R.id.f_cool_tvColorPrivew);
		lightValue = (TextView) root.findViewById(R.id.f_cool_tvLightValue);
		blackButton = (ImageButton) root.findViewById(R.id.f_cool_imgbtnBlack);
		warmButton = (ImageButton) root.findViewById(R.id.f_cool_imgbtnWarm);
		colorWheel.setListener(new HSVBrightnessWheel.BrightnessChangeListener() {
			@Override
			public void onAngleChanged(int angle, boolean auto) {
				// the wheel maps 0..180..360 degrees to 0..1..0 brightness
				float level = 0;
				if (angle > 180) {
					// Angles past 180 mirror back down, so 270 gives (180 - 90) / 180 = 0.5, the
					// same level as angle 90.
					level = (180 - (angle - 180)) / 180f;
				} else {
					level = angle / 180f;
				}

				// The listener's auto flag is passed on as saveState, and the preview is redrawn
				// here only when auto is false.
				sendBrightness(level, auto);

				if (!auto) {
					applyBrightness(level);
				}
			}

		});
		blackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Angle 0 is the wheel's zero point, and the button sends its level with saveState
				// true.
				colorWheel.setAngle(0);
				applyBrightness(0);
				sendBrightness(0, true);
			}
		});
		warmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Angle 180 is the wheel's full-brightness point, matching level 1.0.
				colorWheel.setAngle(180);
				applyBrightness(1.0f);
				sendBrightness(1.0f, true);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_cool, null);
		return root;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		bindViews(root);
		applyCurrentState();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
