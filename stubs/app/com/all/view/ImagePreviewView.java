// Replacement for a helper library no registry serves, written from its callers: the frame laid
// over the camera preview, sized to the preview and marking the sampled centre point.
package com.all.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ImagePreviewView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int previewWidth;
    private int previewHeight;

    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (previewWidth > 0 && previewHeight > 0) {
            setMeasuredDimension(resolveSize(previewWidth, widthMeasureSpec), resolveSize(previewHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), inset = paint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, w - inset, h - inset, paint);
        float r = Math.min(w, h) / 20f;
        canvas.drawCircle(w / 2, h / 2, r, paint);
        canvas.drawLine(w / 2 - 2 * r, h / 2, w / 2 - r, h / 2, paint);
        canvas.drawLine(w / 2 + r, h / 2, w / 2 + 2 * r, h / 2, paint);
        canvas.drawLine(w / 2, h / 2 - 2 * r, w / 2, h / 2 - r, paint);
        canvas.drawLine(w / 2, h / 2 + r, w / 2, h / 2 + 2 * r, paint);
    }
}
