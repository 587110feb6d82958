package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Brightness wheel drawn from the styleable's wheel drawable. It keeps CCTTemperatureView's marker
 * and touch handling and reports the marker angle: 0 left of centre (off), 90 above, 180 right
 * (full), 270 below.
 */
public class HSVBrightnessWheel extends CCTTemperatureView {

    private BrightnessChangeListener listener;

    public HSVBrightnessWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTemperatureListener(new OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float brightness, boolean isUp) {
                if (listener != null) {
                    listener.onAngleChanged(Math.round(hsv[0]), isUp);
                }
            }
        });
    }

    public void setListener(BrightnessChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the marker at the rim at this angle (0..360); the listener is not called.
     */
    public void setAngle(int angle) {
        hsv[0] = angle;
        hsv[1] = 0.99f;
        invalidate();
    }

    public interface BrightnessChangeListener {
        void onAngleChanged(int angle, boolean isUp);
    }
}
