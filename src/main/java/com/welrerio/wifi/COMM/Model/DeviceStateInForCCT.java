/*
 * Models a two-channel white light that reuses red and green as its warm and cold bytes. Each
 * setter writes those bytes and then updates powerOn, and the reported mode is always CCT.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;

import com.all.util.ColorUtils;
import com.flux.wifi.R;

public class DeviceStateInForCCT extends DeviceStateInfoBase	{
    public DeviceStateInForCCT(DeviceStateInfoBase base) {
        copyFrom(base);
    }
    @Override
    public StatusModeType getStatusMode() {
        return StatusModeType.StatusModeType_CCT; //只显示单色
    }
    @Override
    public int getWarmWhite()	{
        // The getters read warm from red and cold from green.
        return this.red.intValue() & 255;
    }
    @Override
    public void setWarmWhite(int bright)	{
        this.red = (byte) bright;
        this.green = (byte) 0;
        // Setting one white zeroes the other, so only setWhiteLevels can leave both on.
        updateOnState();
    }
    @Override
    public int getColdWhite()	{
        return this.green.intValue() & 255;
    }
    @Override
    public void setColdWhite(int bright)	{
        this.red = 0;
        this.green =(byte) bright;
        updateOnState();
    }
    @Override
    public void setWhiteLevels(int w,int c)	{
        this.red = (byte) w;
        this.green = (byte) c;
        updateOnState();
    }
    @Override
    public String getStatusText(Context ctx)	{
        // Both bytes are summed before dividing, so 128 and 127 together show as 100%.
        float color = ((red.intValue() & 255) + (green.intValue() & 255)) / 255f;
        return  ctx.getString(R.string.str_Brightness) + String.valueOf(Math.round(color*100)) + "%";
    }
    /**
     * On stays true while either byte is nonzero.
     */
    private void updateOnState() {
        //根据颜色更新开关的状态
        if (this.red != 0 || this.green != 0) {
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
        float color = ColorUtils.getBrightness(c); //0-1
        // The 128/127 split keeps the sum at most 255. Brightness 0.5 gives 64 and 64 (round of
        // 63.5), which getStatusText shows as 50%.
        int w = Math.round(color*128); //0-128
        int b = Math.round(color*127); //0-127

        this.red =  (byte)w;
        this.green =(byte) b;
        updateOnState();
    }
}
