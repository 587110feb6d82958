/*
 * Shows a bitmap clipped to an oval over a white disc, so a white ring about 1dp wide surrounds
 * the image. setBitmap scales the bitmap to the view's current size and sets it as a clamped
 * shader on an OvalShape drawable; onSizeChanged repeats this so the shader follows the new size,
 * and onDraw paints the disc and then the inset oval. Nothing is drawn until a non-null bitmap has
 * been set.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

public class CircleImageView extends View {

    private Bitmap bitmap;
    private Paint paint = new Paint();
    private ShapeDrawable circleDrawable;
    private int padding = 2;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        circleDrawable = new ShapeDrawable(new OvalShape());
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public CircleImageView(Context context) {
        super(context);

        circleDrawable = new ShapeDrawable(new OvalShape());

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. density 2.75 gives 3.25, so
     * 3.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(bitmap != null) {
            // Recomputed on every draw, replacing the initial value of 2.
            padding = dpToPx(1);
            circleDrawable.setBounds(padding, padding, getWidth() - padding, getHeight() - padding);

            // The disc uses half the width as radius, and the oval inset by padding leaves it
            // showing as a ring.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);

            circleDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setBitmap(bitmap);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null argument is ignored, so the previous bitmap stays in place.
        if(bitmap != null) {
            this.bitmap = bitmap;

            // Before layout, when the view size is 0, the bitmap keeps its own size; onSizeChanged
            // later rescales it to the view.
            BitmapShader bitmapShader = new BitmapShader(Bitmap.createScaledBitmap(this.bitmap, getWidth() > 0 ? getWidth() : this.bitmap.getWidth(), getHeight() > 0 ? getHeight() : this.bitmap.getHeight(), true), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            circleDrawable.getPaint().setShader(bitmapShader);

            invalidate();
        }
    }
}
