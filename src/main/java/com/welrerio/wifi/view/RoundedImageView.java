/*
 * Rounds the corners by clipping the canvas to a rounded rectangle before the image draws.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose corners are rounded by a quarter of its shorter side.
 */
public class RoundedImageView extends ImageView {

    private Path clip = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 200×120 view gets corners of radius 30.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        // The path is rebuilt on every draw, so it follows size changes.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
