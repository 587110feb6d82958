/*
 * Holds a light's power, mode, scene and channel bytes as the default state model. The subclasses
 * chosen by LedDeviceInfo override the color, white and status methods, and getDisplayColor turns
 * whichever status mode the object reports into a preview color. Channel values are kept as signed
 * Byte objects, and the channel getters mask with 0xFF to give 0..255. The setters record a change
 * by writing 0x61 into statusFlag.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;
import android.graphics.Color;

import com.all.util.ColorUtils;
import com.flux.wifi.R;

import java.io.Serializable;

public class DeviceStateInfoBase implements Serializable {
    public enum StatusModeType
    {
          StatusModeType_Cool
        , StatusModeType_RGB
        , StatusModeType_RGB_W_Both
        , StatusModeType_Warm
        , StatusModeType_CCT
        , StatusModeType_Dynamic
        , StatusModeType_NONE
    }

    boolean powerOn = false; //当前设备的开关状态
    int mode = 0;
    int scene = 0;
    byte extraFlag = 0;
    /**
     * Each byte holds a 0..255 value in signed form, so 200 is stored as -56 and read back as 200
     * through & 0xFF.
     */
    public Byte statusFlag = 0x00, speed = 0x00, delay = 0x00, red = 0x00, green = 0x00, blue = 0x00, warmWhite = 0x00, coldWhite = 0x00, fahrenheit = 0x00;

    public int getColor() {
        return Color.rgb(red & 0xFF, green & 0xFF, blue & 0xFF);
    }

    public String getStatusText(Context context) {
        return context.getString(R.string.str_Brightness) + "100%";
    }

    public void setStatusFlag(byte statusFlag){
        this.statusFlag = statusFlag;
    }

    public void setColor(int color) {
        //已更改
        statusFlag = (byte) 0x61;

        int intRed = Color.red(color);
        int intGreen = Color.green(color);
        int intBlue = Color.blue(color);

        this.red = (byte) intRed;
        this.green = (byte) intGreen;
        this.blue = (byte) intBlue;
    }

    public void setWhiteLevels(int warmWhite, int coldWhite) {
        //已更改
        statusFlag = (byte) 0x61;

        this.warmWhite = (byte) warmWhite;
        this.coldWhite = (byte) coldWhite;
    }

    /**
     * Copies every field except extraFlag; LedDeviceInfo.setState uses it to refresh an existing
     * state in place, so its subclass and sub-mode survive.
     */
    public void copyFrom(DeviceStateInfoBase state) {
        this.powerOn = state.powerOn;
        this.mode = state.mode;
        this.scene = state.scene;
        this.statusFlag = state.statusFlag;
        this.speed = state.speed;
        this.delay = state.delay;
        this.red = state.red;
        this.green = state.green;
        this.blue = state.blue;
        this.warmWhite = state.warmWhite;
        this.coldWhite = state.coldWhite;
        this.fahrenheit = state.fahrenheit;
    }

    public void setPowerOn(boolean powerOn){
        this.powerOn = powerOn;
    }

    public int getWarmWhite() {
        return warmWhite & 0xFF;
    }

    public void setColdWhite(int coldWhite) {
        //已更改
        statusFlag = (byte) 0x61;

        this.coldWhite = (byte) coldWhite;
    }

    public int getColdWhite() {
        return coldWhite & 0xFF;
    }

    public void setWarmWhite(int warmWhite) {
        //已更改
        statusFlag = (byte) 0x61;

        this.warmWhite = (byte) warmWhite;
    }

    /**
     * The base model reports NONE, so getDisplayColor gives white unless a subclass overrides
     * this.
     */
    public StatusModeType getStatusMode(){
        return StatusModeType.StatusModeType_NONE;
    }

    /**
     * Unlike the channel getters this is not masked, so flags above 0x7F come back negative, while
     * 0x61 returns 97.
     */
    public int getStatusFlag(){
        return statusFlag;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setScene(int scene){
        this.scene = scene;
    }

    public boolean isPowerOn(){
        return powerOn;
    }

    public int getMode(){
        return mode;
    }

    public int getScene(){
        return scene;
    }

    /**
     * Cool, Dynamic and NONE match no case in the switch and keep white.
     */
    public int getDisplayColor() {
        StatusModeType type = getStatusMode();

        int color = Color.WHITE;

        switch (type) {
            case StatusModeType_Warm: {
                color = Color.rgb(255, 197, 143);
                break;
            }
            case StatusModeType_CCT: {
                int cool = getColdWhite();
                int warm = getWarmWhite();
                if (cool + warm != 0) {
                    // The cool share of the total is mapped from 0..1 onto 2700..6500; warm 0 with
                    // cool 255 passes 1.0, and equal levels pass 0.5. A zero total skips this and
                    // keeps white.
                    int lightColorTemp = (int) ColorUtils.mapRange(0, 1, 2700, 6500, (1.0f * cool) / (cool + warm));
                    int cctColor = ColorUtils.colorTemperatureToColor(lightColorTemp);
                    color = cctColor;
                }
                break;
            }
            case StatusModeType_RGB: {
                color = ColorUtils.applyBrightness(getColor(), 1f);
                break;
            }
            case StatusModeType_RGB_W_Both: {
                int rgbColor = getColor();
                // When the RGB part is black only white is lit, so the same fixed warm tint as the
                // Warm case is shown.
                if (ColorUtils.getBrightness(rgbColor) == 0) {
                    color = Color.rgb(255, 197, 143);
                } else {
                    color = ColorUtils.applyBrightness(rgbColor, 1f);
                }
                break;
            }
        }

        return color;
    }
}
