/*
 * Draws a one-pixel border, in a color read from the borderColor attribute with gray as the
 * default, over the normal TextView rendering.
 */
package com.welrerio.wifi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.flux.wifi.R;

/**
 * 可设置边框的TextView
 */
@SuppressLint("Instantiatable")
public class BorderTextView extends TextView {

    int borderColor;

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The typed array is recycled as soon as the color has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        borderColor = a.getColor(R.styleable.BorderTextView_borderColor, Color.GRAY);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(borderColor);

        // Drawn after super.onDraw so the lines sit on top of text and background; the right and
        // bottom lines use width-1 and height-1 so they fall on the last pixel column and row
        // inside the view.
        canvas.drawLine(0, 0, getWidth() - 1, 0, paint);
        canvas.drawLine(0, 0, 0, getHeight() - 1, paint);
        canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paint);
        canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paint);
    }
}
