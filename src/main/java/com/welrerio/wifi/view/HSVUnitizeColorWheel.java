/*
 * Adds two white discs as touch targets below the hue/saturation wheel. onTouchEvent decides on
 * ACTION_DOWN whether a gesture belongs to a disc or to the wheel, and keeps that choice until the
 * next down. Disc gestures call the white callbacks; wheel gestures go to the parent and clear the
 * disc choice through onWheelTouched. selectedWhite decides which disc onDraw rings.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A colour wheel with a warm-white disc in the bottom-left corner and a cold-white disc in the
 * bottom-right corner, outside the wheel. setColor(0) selects warm white, setColor(-1) (white)
 * cold white; any other value is a colour on the wheel.
 */
public class HSVUnitizeColorWheel extends HSVColorWheel {

    private static final int WARM = 1;
    private static final int COLD = 2;

    /**
     * Kept apart from the parent's listener so the white callbacks can be reached; setListener
     * fills both fields.
     */
    private OnColorChangeListener listener;
    /**
     * WARM, COLD, or 0 when a wheel colour is the selection.
     */
    private int selectedWhite;
    // The disc the current touch began on, or 0 for the wheel.
    private int touchedWhite;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HSVUnitizeColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    public void setListener(OnColorChangeListener listener) {
        super.setListener(listener);
        this.listener = listener;
    }

    @Override
    public void setColor(int color) {
        // For either white, the parent's setColor is skipped, so the wheel marker stays where it
        // was.
        selectedWhite = color == 0 ? WARM : color == Color.WHITE ? COLD : 0;
        if (selectedWhite == 0) {
            super.setColor(color);
        }
        invalidate();
    }

    @Override
    void onWheelTouched(boolean isUp) {
        // A touch on the wheel deselects any disc.
        selectedWhite = 0;
        super.onWheelTouched(isUp);
    }

    private float discRadius() {
        return getWidth() * 0.07f;
    }

    private float discX(int white) {
        return getWidth() * (white == WARM ? 0.09f : 0.91f);
    }

    /**
     * Hit test with a margin of 10% over the drawn radius, on the same centre row onDraw uses.
     * With width 1000: radius 70, hit 77, centres (90, 910) and (910, 910); a touch at (150, 950)
     * is about 72 from the warm centre, so it returns WARM.
     */
    private int whiteAt(float x, float y) {
        float hit = discRadius() * 1.1f;
        float dy = y - getWidth() * 0.91f;
        for (int white = WARM; white <= COLD; white++) {
            float dx = x - discX(white);
            if (dx * dx + dy * dy <= hit * hit) {
                return white;
            }
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchedWhite = whiteAt(event.getX(), event.getY());
        }
        // Gestures that began off the discs, and all their later events, go to the wheel.
        if (touchedWhite == 0) {
            return super.onTouchEvent(event);
        }
        // Down and up both select and report, with isUp telling them apart; moves over a disc are
        // consumed without a callback.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            selectedWhite = touchedWhite;
            invalidate();
            boolean isUp = action == MotionEvent.ACTION_UP;
            if (listener != null && touchedWhite == WARM) {
                listener.onWarmWhiteSelected(isUp);
            } else if (listener != null) {
                listener.onColdWhiteSelected(isUp);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The discs are painted after the wheel, so they sit on top of it.
        super.onDraw(canvas);
        float r = discRadius();
        float y = getWidth() * 0.91f;
        for (int white = WARM; white <= COLD; white++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(white == WARM ? Color.rgb(253, 172, 89) : Color.WHITE);
            canvas.drawCircle(discX(white), y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF505050);
            canvas.drawCircle(discX(white), y, r, paint);
            // The selected disc gets a second ring.
            if (white == selectedWhite) {
                canvas.drawCircle(discX(white), y, r + STROKE_WIDTH * 2, paint);
            }
        }
    }

    public interface OnColorChangeListener extends HSVColorWheel.OnColorChangeListener {
        void onWarmWhiteSelected(boolean isUp);

        void onColdWhiteSelected(boolean isUp);
    }
}
