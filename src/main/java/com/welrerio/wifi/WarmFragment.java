/*
 * Controls a single brightness level with an HSVBrightnessWheel and two shortcut buttons. The
 * wheel angle maps to a fraction 0..1 that tints a yellow preview, fills a percent label, and is
 * sent as a 0..255 level through the tab activity's sendMode. The buttons move the wheel
 * themselves and send directly with true.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.HSVBrightnessWheel;

public class WarmFragment extends BaseFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_warm, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
		// Must run after bindViews, since it writes to previewColor and lightValue; the display
		// starts at 0%.
		updatePreview(0);
	}
	
	HSVBrightnessWheel.BrightnessChangeListener listener = new HSVBrightnessWheel.BrightnessChangeListener() {
		public void onAngleChanged(int alpha, boolean isUser) {
			// Angle 0..180 rises to full brightness, 180..360 falls back to zero
			float stale = 0;
			if (alpha > 180) {
				// Example: alpha 270 gives (180 - 90) / 180 = 0.5, the same level as alpha 90, and
				// 360 gives 0.
				stale = (float) (180 - (alpha - 180)) / 180;
			} else {
				stale = (float) alpha / 180;
			}
			updatePreview(stale);
			applyBrightness(stale, isUser);
		}
	};

	private void updatePreview(float stale) {
		int rgb = ColorUtils.applyBrightness(0xFFFFFF00,
				stale);
		previewColor.setBackgroundColor(rgb);
		// The cast truncates, so 0.999 shows 99%.
		lightValue.setText(String.valueOf((int) (100 * stale)) + "%");
	}

	private void applyBrightness(float stale, boolean isDown) {
		// The fraction scales to 0..255 by truncation: 0.5 gives 127 and 1 gives 255.
		getTabActivity().sendMode((int) (255 * stale),
				isDown);
	}

	HSVBrightnessWheel colorWheel;
	BorderTextView previewColor;
	TextView lightValue;
	ImageButton blackButton, warmButton;

	private void bindViews(View view) {
		colorWheel = (HSVBrightnessWheel) view.findViewById(R.id.f_warm_hSVCoolColor);
		previewColor = (BorderTextView) view.findViewById(R.id.f_warm_tvColorPrivew);
		lightValue = (TextView) view.findViewById(R.id.f_warm_tvLightValue);
		blackButton = (ImageButton) view.findViewById(R.id.f_warm_imgbtnBlack);
		warmButton = (ImageButton) view.findViewById(R.id.f_warm_imgbtnWarm);

		colorWheel.setListener(listener);
		blackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Angle 0 is the wheel's zero point, so the preview, label and sent level all go
				// to 0.
				colorWheel.setAngle(0);
				updatePreview(0);
				applyBrightness(0, true);
			}
		});
		warmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Angle 180 is the wheel's peak, matching full brightness and a sent level of 255.
				colorWheel.setAngle(180);
				updatePreview(1);
				applyBrightness(1, true);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
