// Replacement for a helper library no registry serves, written from its callers: a filled circle
// whose radius shows a sound level (0..1) in a colour.
package com.all.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevel(float level, int color) {
        this.level = Math.max(0f, Math.min(1f, level));
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f * level;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
