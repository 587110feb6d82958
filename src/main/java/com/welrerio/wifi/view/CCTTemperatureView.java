/*
 * Shows a color-temperature wheel image filling a square view with a cross-shaped marker that the
 * user can drag. Touch handling stores the marker position in polar form in hsv, onDraw converts
 * it back to pixels, and setProgress places the marker along the horizontal diameter from one
 * value. bounds, radius and usableRadius are set only in onSizeChanged, which also reloads the
 * image chosen by wheelResId. The listener receives a value taken from the horizontal touch
 * position, with isUp false while dragging and true on release.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.all.utils.BitmapUtils;
import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.Common.App;

public class CCTTemperatureView extends View {
    /**
     * Marker stroke width and the half-length of each arm of the cross, from 2 and 10 passed
     * through App.scaleByDensity.
     */
    public static final int STROKE_WIDTH = (int) App.scaleByDensity(2);
    public static final int CROSS_SIZE = (int) App.scaleByDensity(10);

    private Bitmap bitmap;
    private Rect bounds;
    private float radius;
    private float usableRadius;
    private Paint paint = new Paint();
    private OnTemperatureListener listener = null;

    /**
     * Index 0 is the marker angle in degrees and index 1 its distance as a fraction of
     * usableRadius.
     */
    float[] hsv = new float[]{0, 0, 1.0f};
    private Point markerPoint = new Point();
    /**
     * Resource from the wheelDrawable attribute, defaulting to hsv_color_temperature; reloadBitmap
     * decodes it.
     */
    private int wheelResId;

    public CCTTemperatureView(Context context) {
        super(context);
        init();
    }

    public CCTTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HSVBrightnessWheel);
        wheelResId = a.getResourceId(R.styleable.HSVBrightnessWheel_wheelDrawable, R.drawable.hsv_color_temperature);
        a.recycle();
        init();
    }

    public CCTTemperatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HSVBrightnessWheel);
        wheelResId = a.getResourceId(R.styleable.HSVBrightnessWheel_wheelDrawable, R.drawable.hsv_color_temperature);
        a.recycle();
        init();
    }

    private void init() {
        // init decodes hsv_color_temperature; the drawable named by wheelResId replaces it once
        // onSizeChanged calls reloadBitmap.
        bitmap = BitmapUtils.decodeBitmap(getContext(), R.drawable.hsv_color_temperature);
        paint.setColor(0xFF505050);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    private void reloadBitmap() {
        // In the layout editor the blank bitmap made in onSizeChanged is kept instead of decoding
        // the resource.
        if(!isInEditMode()) {
            bitmap = BitmapUtils.decodeBitmap(getContext(), wheelResId);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            new Paint(Paint.ANTI_ALIAS_FLAG).setAntiAlias(true);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            // Stretches the whole image into bounds, which matches the view's size.
            canvas.drawBitmap(bitmap, null, bounds, null);

            float angle = hsv[0] / 180 * 3.1415927f;

            // The negated cosine and sine undo the +180 added in onTouchEvent, e.g. angle 180 and
            // fraction 0.99 put the marker at radius + 0.99*usableRadius, right of center on the
            // horizontal line.
            markerPoint.x = bounds.left + (int) (-Math.cos(angle) * hsv[1] * usableRadius + radius);
            markerPoint.y = bounds.top + (int) (-Math.sin(angle) * hsv[1] * usableRadius + radius);

            canvas.drawLine(markerPoint.x, markerPoint.y - CROSS_SIZE, markerPoint.x, markerPoint.y + CROSS_SIZE, paint);
            canvas.drawLine(markerPoint.x - CROSS_SIZE, markerPoint.y, markerPoint.x + CROSS_SIZE, markerPoint.y, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Square view using the smaller of the two offered sizes.
        int size = Math.min(width, height);

        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds = new Rect(0, 0, w, h);

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // The integer division truncates before conversion, e.g. width 301 gives radius 150 and
        // usableRadius 148.5.
        radius = Math.min(bounds.width(), bounds.height()) / 2;
        usableRadius = radius * 0.99f;

        reloadBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                int width = this.getWidth();
                int x = (int) event.getX();
                int y = (int) event.getY();

                // The reported value comes only from x, passed to mapRange with the ranges
                // 0..width and 0..1; the polar values only move the marker.
                float brightness = ColorUtils.mapRange(0, width, 0, 1, x);

                // The center is taken as (radius, radius), which matches bounds starting at 0,0.
                int deltaX = x - (int) radius;
                int deltaY = y - (int) radius;

                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                // Clamped to 0..1 and then capped at 0.99, e.g. distance 200 with usableRadius
                // 148.5 gives 1.35, then 1, then 0.99.
                hsv[1] = Math.max(0, Math.min(1, (float) (distance / usableRadius)));

                // A touch straight right of center has atan2 0 and is stored as 180, which onDraw
                // maps back to the right, so the marker lands under the finger.
                hsv[0] = (float) (Math.atan2(deltaY, deltaX) / Math.PI * 180.0) + 180f;

                if (hsv[1] > 0.99) {
                    hsv[1] = 0.99f;
                }

                if (listener != null) {
                    listener.onTemperatureChanged(brightness, false);
                }

                invalidate();
                // Returning true keeps the view receiving the rest of the gesture.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                int width = this.getWidth();
                int x = (int) event.getX();
                int y = (int) event.getY();

                float brightness = ColorUtils.mapRange(0, width, 0, 1, x);

                int deltaX = x - (int) radius;
                int deltaY = y - (int) radius;

                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                hsv[1] = Math.max(0, Math.min(1, (float) (distance / usableRadius)));

                hsv[0] = (float) (Math.atan2(deltaY, deltaX) / Math.PI * 180.0) + 180f;

                if (hsv[1] > 0.99) {
                    hsv[1] = 0.99f;
                }

                // Same computation as for down and move, but the listener is told the touch has
                // ended.
                if (listener != null) {
                    listener.onTemperatureChanged(brightness, true);
                }

                invalidate();
                return true;
            }
            default:
                break;
        }

        // Other actions, such as cancel, go to the default handling without updating the marker.
        return super.onTouchEvent(event);
    }

    public void setOnTemperatureListener(OnTemperatureListener listener) {
        this.listener = listener;
    }

    /**
     * Values below 0.5 put the marker left of center and the rest right, e.g. 0 gives angle 0 and
     * fraction 1 at the left edge of the usable circle, 0.25 gives fraction 0.5, 0.5 gives the
     * center and 1 the right edge.
     */
    public void setProgress(float progress) {
        if (progress < 0.5f) {
            hsv[0] = 0;
            hsv[1] = (0.5f - progress) * 2f;
        } else {
            hsv[0] = 180f;
            hsv[1] = progress * 2f - 1.0f;
        }

        invalidate();
    }

    public interface OnTemperatureListener {
        void onTemperatureChanged(float brightness, boolean isUp);
    }
}
