// Replacement for a helper library no registry serves, written from its callers: colour helpers
// (HSV brightness, linear range mapping, colour temperature to RGB).
package com.all.util;

import android.graphics.Color;

public class ColorUtils {

    /** Maps v linearly from [inMin, inMax] onto [outMin, outMax]; v is held inside the input range. */
    public static float mapRange(float inMin, float inMax, float outMin, float outMax, float v) {
        if (inMax == inMin) return outMin;
        float t = (v - inMin) / (inMax - inMin);
        t = Math.max(0f, Math.min(1f, t));
        return outMin + t * (outMax - outMin);
    }

    /** The HSV value of the colour, 0..1. */
    public static float getBrightness(int color) {
        return getBrightness(Color.red(color), Color.green(color), Color.blue(color));
    }

    public static float getBrightness(int r, int g, int b) {
        return Math.max(r, Math.max(g, b)) / 255f;
    }

    /** The same hue and saturation with the HSV value set to brightness (0..1); alpha is kept. */
    public static int applyBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0f, Math.min(1f, brightness));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int toColor(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    /** The colour of a black body at the given temperature (1000..40000 K), from a curve fit. */
    public static int colorTemperatureToColor(int kelvin) {
        double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double r, g, b;
        if (t <= 66) {
            r = 255;
            g = 99.4708025861 * Math.log(t) - 161.1195681661;
        } else {
            r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        }
        if (t >= 66) {
            b = 255;
        } else if (t <= 19) {
            b = 0;
        } else {
            b = 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        }
        return Color.rgb(clamp(r), clamp(g), clamp(b));
    }

    private static int clamp(double v) {
        return (int) Math.round(Math.max(0, Math.min(255, v)));
    }
}
