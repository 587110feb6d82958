// Replacement for a helper library no registry serves, written from its callers: a vertical wheel
// list; dragging scrolls it, it settles on the nearest item, a tap picks the tapped row, and the
// item between the divider lines is the selected one.
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.qqtheme.framework.entity.WheelItem;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    /** The two lines above and below the selected row. */
    public static class DividerConfig {
        private int color = Color.LTGRAY;

        public void setColor(int color) {
            this.color = color;
        }
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private List<? extends WheelItem> items = new ArrayList<WheelItem>();
    private DividerConfig dividerConfig;
    private int offset = 3;
    private boolean cycleDisable;
    private int normalColor = Color.GRAY;
    private int focusColor = Color.BLACK;
    /** Scroll position in items: 2.0 puts item 2 on the centre line. */
    private float position;
    private float downY;
    private float downPosition;
    private boolean dragged;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
        dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setItems(List<? extends WheelItem> items) {
        this.items = items;
        position = 0;
        requestLayout();
        invalidate();
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) {
            position = index;
            invalidate();
        }
    }

    public int getSelectedIndex() {
        int n = items.size();
        if (n == 0) return -1;
        int i = Math.round(position) % n;
        return i < 0 ? i + n : i;
    }

    /** Rows shown above and below the selected one. */
    public void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    /** In sp. */
    public void setTextSize(float sp) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    /** true: the list stops at its ends; false: it wraps round. */
    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
        position = getSelectedIndex() < 0 ? 0 : getSelectedIndex();
        invalidate();
    }

    public void setDividerConfig(DividerConfig config) {
        this.dividerConfig = config;
        invalidate();
    }

    public void setTextColor(int normalColor, int focusColor) {
        this.normalColor = normalColor;
        this.focusColor = focusColor;
        invalidate();
    }

    private float itemHeight() {
        return textPaint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(itemHeight() * (2 * offset + 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = items.size();
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float textShift = (textPaint.descent() + textPaint.ascent()) / 2;
        int selected = Math.round(position);
        int first = (int) Math.floor(position) - offset - 1;
        for (int row = first; row <= first + 2 * offset + 3; row++) {
            if (n == 0 || (cycleDisable && (row < 0 || row >= n))) continue;
            int index = ((row % n) + n) % n;
            textPaint.setColor(row == selected ? focusColor : normalColor);
            float y = centerY + (row - position) * h;
            canvas.drawText(items.get(index).getName(), getWidth() / 2f, y - textShift, textPaint);
        }
        if (dividerConfig != null) {
            dividerPaint.setColor(dividerConfig.color);
            canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, dividerPaint);
            canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, dividerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                downY = event.getY();
                downPosition = position;
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragged = true;
                }
                if (dragged) {
                    position = limit(downPosition - (event.getY() - downY) / itemHeight());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    position = limit(position + (event.getY() - getHeight() / 2f) / itemHeight());
                }
                position = Math.round(position);
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                position = Math.round(position);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private float limit(float p) {
        return cycleDisable ? Math.max(0, Math.min(items.size() - 1, p)) : p;
    }
}
