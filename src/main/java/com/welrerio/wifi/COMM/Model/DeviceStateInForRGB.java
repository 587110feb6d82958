/*
 * Models a plain RGB strip state, copied field by field from a base state. Colour and white
 * setters all end in setColor, which stamps status flag 0x61 and clears both whites. getStatusMode
 * then reports RGB until the flag moves outside 0x61 to 0x63.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;
import android.graphics.Color;

import com.all.util.ColorUtils;
import com.flux.wifi.R;

public class DeviceStateInForRGB extends DeviceStateInfoBase	{
    public DeviceStateInForRGB(DeviceStateInfoBase base) {

        //复制出来
        this.powerOn = base.powerOn;
        this.mode = base.mode;
        this.scene = base.scene;
        this.statusFlag = base.statusFlag;
        this.speed = base.speed;
        this.delay = base.delay;
        this.red = base.red;
        this.green = base.green;
        this.blue = base.blue;
        this.warmWhite = base.warmWhite;
        this.coldWhite = base.coldWhite;
        this.fahrenheit = base.fahrenheit;
    }

    @Override
    public StatusModeType getStatusMode() {
        if (getStatusFlag()==0x61 || getStatusFlag()==0x62 || getStatusFlag()==0x63) {
            return StatusModeType.StatusModeType_RGB;	//color， white
        }else
            return StatusModeType.StatusModeType_Dynamic;		//dynamic
    }
    @Override
    public String getStatusText(Context ctx)	{
        // Reports the brightness of the current RGB colour, e.g. 0.5 is shown as 50%.
        float color = ColorUtils.getBrightness(getColor());
        return  ctx.getString(R.string.str_Brightness) +String.valueOf(Math.round(color*100)) + "%";
    }
    @Override
    public int getColor()	{
        int cr = red.intValue() & 255;
        int cg = green.intValue() & 255;
        int cb = blue.intValue() & 255;
        return Color.rgb(cr,cg,cb);
    }
    @Override
    public void setColor(int c)	{

        this.statusFlag = (byte) 0x61;

        int cr = Color.red(c);
        int cg = Color.green(c);
        int cb = Color.blue(c);
        this.red = (byte)cr;
        this.green = (byte)cg;
        this.blue =(byte) cb;

        // Whites are cleared, so a state copied from another device type keeps no white bytes once
        // a colour is set.
        this.warmWhite = (byte) 0;
        this.coldWhite = (byte) 0;
    }
    @Override
    public void setWhiteLevels(int r,int b)	{

        // The first argument's share of the total picks the colour temperature, which setColor
        // then writes as RGB with the whites cleared.
        this.statusFlag = (byte) 0x61;
        //冷暖比例映射到 2000K-9000K 色温
        this.setColor(ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, r * 1.0f / (r + b))));
    }
    @Override
    public void setColdWhite(int bright)	{
        this.statusFlag = (byte) 0x61;
        // Cold white is shown as an equal grey, e.g. 100 becomes rgb(100,100,100).
        this.setColor(android.graphics.Color.rgb(bright,bright,bright));
    }
}
