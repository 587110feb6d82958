/*
 * Progress dialog built from the LoadingDialog style and layout: an optional text line and a
 * spinning image whose animation starts whenever the window gains focus.
 */
package com.welrerio.wifi.UserControl;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.flux.wifi.R;

public class LoadingDialog extends Dialog {

	private Context context;

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);

		this.context = context;
		setContentView(R.layout.dialog_loading);
		setup();
	}

	private void setup() {

	}

	/**
	 * Null or empty text hides the line entirely instead of leaving a blank gap.
	 */
	public void setMessage(CharSequence message) {
		TextView tvText = (TextView) findViewById(R.id.tvText);
		if (message != null && message.length() > 0) {
			tvText.setVisibility(View.VISIBLE);
			tvText.setText(message);
			tvText.invalidate();
		}
		else
			tvText.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Losing focus leaves the animation alone; each regain loads and starts a fresh animation.
		if (!hasFocus)
			return;

		ImageView imageView = (ImageView) findViewById(R.id.ivProgress);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_progress_anim);

		imageView.startAnimation(hyperspaceJumpAnimation);

	}

}
