/*
 * Draws 16 equal-width vertical cells from an int array of colours; setColorAt changes one slot
 * and redraws. A zero int is fully transparent, so unset cells show what lies behind.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A strip of 16 colour cells, one for each colour slot of a custom mode. Cells start transparent.
 */
public class Color16View extends View {

    private int[] colors = new int[16];
    private Paint paint = new Paint();

    public Color16View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int[] getColors() {
        // Returns the array itself; writes to it change the cells but do not redraw.
        return colors;
    }

    public void setColorAt(int index, int color) {
        // index must be 0..15, or the array access throws.
        colors[index] = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 320 px gives cells 20 px wide, cell 3 spanning x 60..80.
        float cell = getWidth() / (float) colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * cell, 0, (i + 1) * cell, getHeight(), paint);
        }
    }
}
