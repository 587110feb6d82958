/*
 * Models a light whose RGB and white channels can be on together. The colour, grey and temperature
 * setters end in setColor, which stamps flag 0x61 and writes 0xf0 into fahrenheit, while
 * setWarmWhite writes 0x0F there. Neither clears the other's bytes, so fahrenheit holds the marker
 * of whichever setter ran last.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;
import android.graphics.Color;

import com.all.util.ColorUtils;

public class DeviceStateInForRGBWBoth extends DeviceStateInfoBase {
    public DeviceStateInForRGBWBoth(DeviceStateInfoBase base) {
        copyFrom(base);
    }

    @Override
    public StatusModeType getStatusMode() {
        if (getStatusFlag() == 0x61 || getStatusFlag() == 0x62 || getStatusFlag() == 0x63) {
            return StatusModeType.StatusModeType_RGB_W_Both;	//color， white
        } else
            return StatusModeType.StatusModeType_Dynamic;		//dynamic
    }

    @Override
    public int getWarmWhite() {
        return this.warmWhite.intValue() & 255;
    }

    @Override
    public void setWarmWhite(int bright) {
        this.statusFlag = (byte) 0x61;
        this.warmWhite = (byte) bright;
        this.fahrenheit = (byte) 0x0F;
    }

    @Override
    public void setColdWhite(int bright) {
        this.statusFlag = (byte) 0x61;
        // Cold white becomes an RGB grey, e.g. 60 gives rgb(60,60,60), and warmWhite is left as it
        // was.
        this.setColor(android.graphics.Color.rgb(bright, bright, bright));
    }

    @Override
    public void setWhiteLevels(int warm, int cold) {
        // Cold share of the total sets the colour temperature. If both are zero the colour stays.
        this.statusFlag = (byte) 0x61;
        // The flag is set before this early return, so a zero total still changes it.
        if (cold + warm == 0) return;
        //冷暖比例映射到 2000K-9000K 色温
        this.setColor(ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, cold * 1.0f / (cold + warm))));
    }

    @Override
    public String getStatusText(Context ctx) {
        float color = ColorUtils.getBrightness(getColor());
        // Both parts are reported; warm 64 gives round(64/255*100) = 25% for W.
        float white = getWarmWhite() / 255.0f;
        return "RGB: " + String.valueOf(Math.round(color * 100)) + "%, W: " + String.valueOf(Math.round(white * 100)) + "%";
    }

    @Override
    public int getColor() {
        int cr = red.intValue() & 255;
        int cg = green.intValue() & 255;
        int cb = blue.intValue() & 255;

        return Color.rgb(cr, cg, cb);
    }

    @Override
    public void setColor(int c) {

        this.statusFlag = (byte) 0x61;


        int cr = Color.red(c);
        int cg = Color.green(c);
        int cb = Color.blue(c);
        this.red = (byte) cr;
        this.green = (byte) cg;
        this.blue = (byte) cb;

        this.fahrenheit = (byte) 0xf0;
    }
}
