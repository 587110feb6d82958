/*
 * Draws a three-band scene: a top strip with the warm color on the left half and white on the
 * right, a middle area with the set bitmap stretched into it (or the accent color while none is
 * set), and a bottom strip with a white-to-warm gradient. getRegion and onDraw compute the band
 * height with the same formula, so touch positions map onto what is drawn. getPixelColor and
 * getColorAt read colors back from the view's drawing cache.
 */
package com.welrerio.wifi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.flux.wifi.R;

public class SceneView extends View{

    private int warmColor = Color.rgb(253,172,89);
    private Bitmap bitmap = null;

    public SceneView(Context context) {
        super(context);
    }
    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SceneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the drawing cache and returns it, so its pixels are what the view itself draws,
     * strips included.
     */
    private Bitmap getViewBitmap(View v){
        v.buildDrawingCache();               //创建DrawingCache位图
        return v.getDrawingCache();
    }

    /**
     * Check X,Y is in? 1:R, 2:LT,3:RT,4:B
     */
    public int getRegion(float x, float y){
        return getRegion((int)x, (int)y);
    }

    /**
     * Check X,Y is in? 1:R, 2:LT,3:RT,4:B
     */
    public int getRegion(int x, int y){
        // Coordinates are clamped to the view bounds first, so a touch dragged outside still
        // resolves to an edge region.
        int sceneWidth = this.getWidth();
        int sceneHeight = this.getHeight();
        x = x < 0 ?0:x;
        x = x > sceneWidth ?sceneWidth:x;
        y = y < 0 ?0:y;
        y = y > sceneHeight?sceneHeight:y;
        //色标高度
        int configHeight = sceneHeight/5;
        // Each strip is half of configHeight, normally a fifth of the height; on a portrait view
        // the image area stays square. Example: 1000x1500 gives configHeight 500, strips 0-250 and
        // 1250-1500; 1000x800 gives 160, strips 0-80 and 720-800.
        if(sceneHeight > sceneWidth){ configHeight = sceneHeight - sceneWidth; }
        //依次判断所在位置
        int region = 0;     //1:Color, 2:LT, 3:RT, 4:B
        // A y exactly on a strip boundary falls through to region 1; the top strip splits at half
        // the width into 2 (left) and 3 (right).
        if(y < configHeight/2){
            region = x<(sceneWidth/2)?2:3;
        }
        else if(y >(sceneHeight-configHeight/2)){
            region = 4;
        }
        else{
            region = 1;
        }
        return region;
    }

    /**
     * Get screen color
     */
    public int getPixelColor(float x, float y){
        return getPixelColor((int)x, (int)y);
    }

    /**
     * Get screen color
     */
    public int getPixelColor(int x, int y){

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        x = x<0?0:x;
        x = x>=viewWidth?viewWidth-3:x;
        y = y<0?0:y;
        y = y>=viewHeight?viewHeight-3:y;

        //Get View Bitmap
        Bitmap dB = getViewBitmap(this);
        int color = dB.getPixel(x, y);
        return color;
    }


    /**
     * Get Color
     */
    public int getColorAt(int x,int y){

        // Only the image region is sampled from the drawing cache; strip regions return the fixed
        // colors they are painted with.
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        x = x<0?0:x;
        x = x>=viewWidth?viewWidth-1:x;
        y = y<0?0:y;
        y = y>viewHeight?viewHeight:y;

        int color;
        //查找位置
        int region = getRegion(x, y);
        if(region == 1) {
            //Get Pixel Color
            color = getViewBitmap(this).getPixel(x, y);
        }
        //色温条
        else if(region == 4){
            // The whole bottom strip reports warmColor for any x, not the gradient color at that
            // point.
            color = warmColor;
        }
        //其他(前,后色温)
        else{
            // Regions 2 and 3: left half warm, right half white, matching onDraw.
            color = x<(viewWidth/2)?warmColor:0xFFFFFFFF;
        }

        return color;
    }

    public float getPositionRatio(int x, int y){
        // Returns x as a fraction 0 to 1 of the width, ignoring y; x 250 in a 1000-wide view gives
        // 0.25. A width of 0 gives NaN.
        int viewWidth = this.getWidth();
        x = x<0?0:x;
        x = x>viewWidth?viewWidth:x;

        return x*1.0f/viewWidth;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        Paint p = new Paint();

        //色标高度
        int configHeight = viewHeight/5;
        // Same band rule as getRegion; keep both identical so touch regions match the drawing.
        if(viewHeight > viewWidth){ configHeight = viewHeight - viewWidth; }

        //白暖色标-前
        p.setColor(warmColor);
        canvas.drawRect(0,0, viewWidth/2, configHeight/2 , p);
        p.setColor(0xFFFFFFFF);
        canvas.drawRect(viewWidth/2,0, viewWidth, configHeight/2 , p);

        //图片
        Rect image = new Rect(0, configHeight/2, viewWidth, viewHeight - configHeight/2);
        if(bitmap != null) {
            canvas.drawBitmap(bitmap, null, image, null);
        }else {
            p.setColor(this.getResources().getColor(R.color.colorAccent));
            canvas.drawRect(image, p);
        }

        //白暖色标-后
        Paint mPaintLeftRight = new Paint();
        // The gradient runs horizontally, white at x 0 to warmColor at the right edge; vertical
        // position does not change the color.
        mPaintLeftRight.setShader(new LinearGradient(0, viewHeight - configHeight/2, viewWidth, viewHeight - configHeight/2,
                0xFFFFFFFF, warmColor, android.graphics.Shader.TileMode.REPEAT));
        canvas.drawRect(0, viewHeight - configHeight/2, viewWidth, viewHeight, mPaintLeftRight);
    }

    public void setBitmap(Bitmap bitmap){
        // A null bitmap is ignored, so once an image is set the accent fill cannot return through
        // this method.
        if(bitmap != null){
            this.bitmap = bitmap;
            invalidate();
        }
    }

    public void setWarmColor(int color){
        this.warmColor = color;
        invalidate();
    }

}
