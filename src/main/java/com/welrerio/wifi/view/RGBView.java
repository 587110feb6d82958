/*
 * A bordered text view whose background shows one colour, given as a packed int or as red, green
 * and blue parts.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * A framed colour swatch.
 */
public class RGBView extends BorderTextView {

    public RGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }

    public void setRgb(int red, int green, int blue) {
        // Each part is 0..255 and the colour comes out fully opaque.
        setColor(Color.rgb(red, green, blue));
    }
}
