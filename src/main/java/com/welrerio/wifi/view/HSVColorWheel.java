package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

/**
 * Hue/saturation wheel. It keeps CCTTemperatureView's marker and touch handling: hsv[0] is the
 * hue and hsv[1] the saturation, and the touch reports the full-value colour.
 */
public class HSVColorWheel extends CCTTemperatureView {

    private OnColorChangeListener listener;

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTemperatureListener(new OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float brightness, boolean isUp) {
                onWheelTouched(isUp);
            }
        });
    }

    void onWheelTouched(boolean isUp) {
        if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(hsv), isUp);
        }
    }

    /**
     * Paints the wheel into the blank bitmap that onSizeChanged made, instead of loading a
     * drawable. The marker puts angle 0 left of centre, so hue h lies at screen angle h + 180°.
     */
    @Override
    void reloadBitmap() {
        float r = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{(i * 60 + 180) % 360, 1, 1});
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new SweepGradient(r, r, colors, null));
        canvas.drawCircle(r, r, r, paint);
        // White fading out toward the rim gives saturation = distance / radius.
        paint.setShader(new RadialGradient(r, r, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(r, r, r, paint);
        invalidate();
    }

    public void setListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the marker to the colour's hue and saturation; the listener is not called.
     */
    public void setColor(int color) {
        float[] c = new float[3];
        Color.colorToHSV(color, c);
        hsv[0] = c[0];
        hsv[1] = c[1];
        invalidate();
    }

    public interface OnColorChangeListener {
        void onColorChanged(int color, boolean isUp);
    }
}
