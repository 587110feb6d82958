/*
 * Presents a single-channel dimmer state. The brightness byte lives in red, both white getters
 * read it back, and every setter writes red and then recomputes powerOn from it.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;

import com.all.util.ColorUtils;
import com.flux.wifi.R;

public class DeviceStateInForBrightness extends DeviceStateInfoBase	{
    public DeviceStateInForBrightness(DeviceStateInfoBase base) {
        copyFrom(base);
    }

    @Override
    public StatusModeType getStatusMode() {
        return StatusModeType.StatusModeType_Cool; //只显示灰度条
    }
    @Override
    public int getWarmWhite()	{
        return this.red.intValue() & 255;
    }
    @Override
    public void setColdWhite(int bright)	{
        // Stored as a signed byte, while the getters mask with 255, so 200 is held as -56 and read
        // back as 200.
        this.red = (byte) bright;
        updateOnState();
    }
    @Override
    public int getColdWhite()	{
        return this.red.intValue() & 255;
    }
    @Override
    public void setWhiteLevels(int r,int b)	{
        // Rounds to r+b. For example 100+60 gives 160. Sums above 255 are capped at 255: 300
        // becomes 255.
        this.setColdWhite((byte)Math.min(255, Math.round( (r+b) / 255.0f * 255)) ); //需要转换
        updateOnState();
    }
    @Override
    public String getStatusText(Context ctx)	{
        float color = (float)getColdWhite() / 255.0f;
        return  ctx.getString(R.string.str_Brightness) +String.valueOf(Math.round(color*100)) + "%";
    }

    /**
     * Power is on exactly when red is nonzero, so setting brightness 0 switches the state off.
     */
    private void updateOnState() {
        //根据颜色更新开关的状态
        if (this.red != 0) {
            this.powerOn = true;
        }else
            this.powerOn = false;
    }
    @Override
    public int getColor()	{
        return 0xffffffff; //不支持
    }
    @Override
    public void setColor(int c)	{
        float color = ColorUtils.getBrightness(c);
        // Brightness 0.5 gives round(127.5) = 128, which getStatusText shows as round(128/255*100)
        // = 50%.
        this.red =(byte) Math.round(color * 255);
        updateOnState();
    }

}
