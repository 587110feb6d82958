package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Hue/saturation wheel. It keeps CCTTemperatureView's marker and touch handling: hsv[0] is the
 * hue and hsv[1] the saturation, and the touch reports the full-value colour.
 */
public class HSVColorWheel extends CCTTemperatureView {

    private OnColorChangeListener listener;

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTemperatureListener(new OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float brightness, boolean isUp) {
                onWheelTouched(isUp);
            }
        });
    }

    void onWheelTouched(boolean isUp) {
        if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(hsv), isUp);
        }
    }

    public void setListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the marker to the colour's hue and saturation; the listener is not called.
     */
    public void setColor(int color) {
        float[] c = new float[3];
        Color.colorToHSV(color, c);
        hsv[0] = c[0];
        hsv[1] = c[1];
        invalidate();
    }

    public interface OnColorChangeListener {
        void onColorChanged(int color, boolean isUp);
    }
}
