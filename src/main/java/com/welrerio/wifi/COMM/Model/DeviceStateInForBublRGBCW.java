/*
 * Models a bulb with separate RGB and warm/cold white channels, starting from a copied base state.
 * Setters write the raw channel bytes and force the status flag to 0x61, which getStatusMode reads
 * back. Flags 0x61 to 0x63 mean a static colour: CCT when either white is nonzero and RGB
 * otherwise. Any other flag means a dynamic mode, and getStatusText picks its brightness formula
 * from the mode.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;
import android.graphics.Color;

import com.all.util.ColorUtils;
import com.flux.wifi.R;

public class DeviceStateInForBublRGBCW extends DeviceStateInfoBase {

    int reserved = 0;
    public DeviceStateInForBublRGBCW(DeviceStateInfoBase base) {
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
        // Any white above 0 gives CCT even if red, green or blue are also set; only with both
        // whites at 0 is the state RGB.
        if (getStatusFlag()==0x61 || getStatusFlag()==0x62 || getStatusFlag()==0x63) {
            if (getWarmWhite()>0 || getColdWhite()>0) {
                return StatusModeType.StatusModeType_CCT;
            }else
                return StatusModeType.StatusModeType_RGB;	//color, white
        }else
            return StatusModeType.StatusModeType_Dynamic;		//dynamic
    }
    @Override
    public int getWarmWhite()	{
        return this.warmWhite.intValue() & 255;
    }
    @Override
    public void setWarmWhite(int bright)	{
        this.statusFlag = 0x61;
        this.warmWhite =  (byte) bright;
    }
    @Override
    public int getColdWhite()	{
        return this.coldWhite.intValue() & 255;
    }
    @Override
    public void setColdWhite(int bright)	{
        // Unlike setWarmWhite, this also zeroes red, green and blue, so the state reads as CCT
        // whenever bright is above 0.
        this.statusFlag = 0x61;
        this.coldWhite = (byte) bright;
        this.red = 0;
        this.green =0;
        this.blue = 0;
    }
    @Override
    public void setWhiteLevels(int cold,int warm)	{
        this.statusFlag = 0x61;
        this.red =  0;
        this.green = (byte) 0;
        this.blue = (byte) 0;

        // The first argument is stored in warmWhite and the second in coldWhite. RGB was cleared
        // above, so only the whites remain.
        this.warmWhite =  (byte) cold;
        this.coldWhite = (byte) warm;

    }

    @Override
    public String getStatusText(Context ctx)	{
        // Dynamic mode matches no case below, so the text stays empty.
        String status = "";
        StatusModeType mode = getStatusMode();

        switch (mode) {
            case StatusModeType_CCT:
                    // Sum of both whites over 255, capped at 100%. For example 128+127 gives
                    // 100%; both at 255 also give 100%.
                    float w = Math.min(1.0f, ((getWarmWhite() + getColdWhite()) / 255.0f));
                    status = ctx.getString(R.string.str_Brightness) + String.valueOf(Math.round(w * 100)) + "%";//百分
                break;
            case StatusModeType_RGB:
                float color = ColorUtils.getBrightness(getColor());
                status = ctx.getString(R.string.str_Brightness) + String.valueOf(Math.round(color * 100)) + "%";//百分
                break;
        }

        return status;
    }

    @Override
    public int getColor()	{
        // Masking with 255 turns the signed stored bytes back into 0 to 255, e.g. -1 becomes 255.
        int cr = red.intValue() & 255;
        int cg = green.intValue() & 255;
        int cb = blue.intValue() & 255;

        return Color.rgb(cr,cg,cb);
    }
    @Override
    public void setColor(int c)	{

        // The whites are left untouched here, so if either is nonzero the mode still reads as CCT
        // after a colour is set.
        this.statusFlag = (byte) 0x61;


        int cr = Color.red(c);
        int cg = Color.green(c);
        int cb = Color.blue(c);
        this.red = (byte)cr;
        this.green = (byte)cg;
        this.blue =(byte) cb;
    }

}
