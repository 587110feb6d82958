package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.widget.TextView;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.SceneDeviceDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * A lamp pin on the scene picture: a round head in the lamp's colour over a point at the bottom
 * centre, the spot whose colour the lamp takes. It holds the scene entries of the devices it
 * stands for; its text ("G" for a group) is drawn in the head.
 */
public class SceneLampView extends TextView {

    private List<SceneDeviceDetail> sceneLampBeans = new ArrayList<SceneDeviceDetail>();
    private int color = Color.WHITE;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path tip = new Path();

    public SceneLampView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public List<SceneDeviceDetail> getSceneLampBeans() {
        return sceneLampBeans;
    }

    public void setSceneLampBeans(List<SceneDeviceDetail> sceneLampBeans) {
        this.sceneLampBeans = sceneLampBeans;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float r = Math.min(w, getHeight()) * 0.35f;
        float cx = w / 2;
        float stroke = App.scaleByDensity(2);
        float cy = r + stroke;
        // A grey outline shape first, then the head in the lamp's colour inside it.
        tip.reset();
        tip.moveTo(cx - r * 0.7f, cy + r * 0.7f);
        tip.lineTo(cx, getHeight());
        tip.lineTo(cx + r * 0.7f, cy + r * 0.7f);
        tip.close();
        paint.setColor(0xFF505050);
        canvas.drawPath(tip, paint);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, r - stroke, paint);
        // Centres the text on the head.
        canvas.save();
        canvas.translate(0, cy - getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
