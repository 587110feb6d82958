// Replacement for a helper library no registry serves, written from its callers: the brightness
// ramp of a sunrise/sunset timer, from the start level to the end level over its duration,
// labelled with its start and end times.
package com.all.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class TimeLineChangeView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float start;
    private float end;
    private int duration;
    private int hour;
    private int minute;

    public TimeLineChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Color.rgb(255, 180, 0));
        fillPaint.setColor(Color.argb(80, 255, 180, 0));
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Levels 0..1; the ramp starts at hour:minute and lasts durationMin minutes. */
    public void setCurve(float start, float end, int durationMin, int hour, int minute) {
        this.start = start;
        this.end = end;
        this.duration = durationMin;
        this.hour = hour;
        this.minute = minute;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textHeight = textPaint.getTextSize() * 1.5f;
        float pad = linePaint.getStrokeWidth();
        float left = pad, right = getWidth() - pad, top = pad, bottom = getHeight() - textHeight;
        float y0 = bottom - start * (bottom - top), y1 = bottom - end * (bottom - top);

        Path area = new Path();
        area.moveTo(left, bottom);
        area.lineTo(left, y0);
        area.lineTo(right, y1);
        area.lineTo(right, bottom);
        area.close();
        canvas.drawPath(area, fillPaint);
        canvas.drawLine(left, y0, right, y1, linePaint);

        int endMinutes = (hour * 60 + minute + duration) % (24 * 60);
        String from = String.format(Locale.US, "%02d:%02d", hour, minute);
        String to = String.format(Locale.US, "%02d:%02d", endMinutes / 60, endMinutes % 60);
        float baseline = getHeight() - textPaint.descent();
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(from, left, baseline, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(to, right, baseline, textPaint);
    }
}
