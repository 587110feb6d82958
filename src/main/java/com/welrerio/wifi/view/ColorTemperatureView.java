/*
 * Converts between CCTTemperatureView's 0..1 position and kelvin in both directions: touches are
 * mapped to kelvin for the listener, and setColorTemperatrue maps kelvin back to a position.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CCTTemperatureView reporting kelvin: its 0..1 ratio spans 2800 K (left) to 6500 K (right).
 */
public class ColorTemperatureView extends CCTTemperatureView {
    private static final int MIN_KELVIN = 2800;
    private static final int MAX_KELVIN = 6500;

    private ColorSelectListener listener;

    public ColorTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTemperatureListener(new OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float ratio, boolean isUp) {
                if (listener != null) {
                    // Linear map; a ratio of 0.5 gives 2800 + 0.5 × 3700 = 4650, truncated to int.
                    listener.onColorSelected((int) (MIN_KELVIN + ratio * (MAX_KELVIN - MIN_KELVIN)), isUp);
                }
            }
        });
    }

    public void setOnColorSelectListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    public void setColorTemperatrue(int kelvin) {
        // The inverse of the touch mapping: 4650 K gives (4650 − 2800) / 3700 = 0.5.
        setProgress((float) (kelvin - MIN_KELVIN) / (MAX_KELVIN - MIN_KELVIN));
    }

    public interface ColorSelectListener {
        void onColorSelected(int kelvin, boolean isUp);
    }
}
