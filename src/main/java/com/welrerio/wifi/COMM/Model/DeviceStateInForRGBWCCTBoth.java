/*
 * Models the state of an RGB plus warm/cold white light whose channels are read according to a
 * wiring sub-mode. Its setters and status text branch first on mode (0x25 versus the rest, with
 * mode 0x4 clearing the other channel group) and then on subMode. As a result, the same white or
 * color input may land in the white bytes, be turned into an RGB color, or clear RGB. Every setter
 * first writes 0x61 into statusFlag, which getStatusMode treats as a static rather than Dynamic
 * state. LedDeviceInfo builds this class for device type 0x25 and keeps subMode in step with the
 * saved wiring type through setSubMode.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;
import android.graphics.Color;

import com.all.util.ColorUtils;
import com.flux.wifi.R;

public class DeviceStateInForRGBWCCTBoth extends DeviceStateInfoBase {
    /**
     * Wiring sub-mode: cases 1 to 5 have their own handling, while 0 or any other value takes the
     * default branches, which treat the white bytes as separate W and C channels.
     */
    int subMode = 0;

    /**
     * Copies the same fields as copyFrom (all but extraFlag) from an existing state, so a generic
     * state can be rebuilt as this type with the given sub-mode.
     */
    public DeviceStateInForRGBWCCTBoth(int _subMode, DeviceStateInfoBase state) {
        subMode = _subMode;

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

    @Override
    public int getColor() {
        return Color.rgb(red & 0xFF, green & 0xFF, blue & 0xFF);
    }

    @Override
    public String getStatusText(Context context) {
        String strMode = null;
        // Only mode 0x25 uses the sub-mode specific text; any other mode goes to the combined RGB,
        // W and C percentages in the else branch.
        if (this.mode == 0x25) {
            switch (subMode) {
                case 1: {
                    // Sub-mode 1 reports the larger white byte as brightness; for example warm 128
                    // and cold 64 give 128 * 100 / 255 = 50.2, shown as 50%.
                    if ((warmWhite & 0xFF) > (coldWhite & 0xFF)) {
                        strMode = context.getString(R.string.str_Brightness) + String.valueOf(Math.round((((float) (warmWhite & 0xFF)) * 100f) / 255f)) + "%";
                    } else {
                        strMode = context.getString(R.string.str_Brightness) + String.valueOf(Math.round((((float) (coldWhite & 0xFF)) * 100f) / 255f)) + "%";
                    }
                    break;
                }
                case 2: {
                    // Sub-mode 2 sums both white bytes before dividing by 255, so warm 100 and
                    // cold 155 give 255 / 255, shown as 100%.
                    float scale = ((warmWhite & 0xFF) + (coldWhite & 0xFF)) / 255f;
                    strMode = context.getString(R.string.str_Brightness) + String.valueOf(Math.round(scale * 100)) + "%";
                    break;
                }
                case 3: {
                    // Sub-mode 3 takes brightness from the packed RGB color only; the white bytes
                    // play no part.
                    float scale = ColorUtils.getBrightness(getColor());
                    strMode = context.getString(R.string.str_Brightness) + String.valueOf(Math.round(scale * 100)) + "%";
                    break;
                }
                case 4: {
                    // The W figure comes from warmWhite alone, while the RGB figure is
                    // ColorUtils.getBrightness scaled by 100.
                    float color = ColorUtils.getBrightness(getColor()) * 100;
                    strMode = "RGB: " + String.valueOf(Math.round(color)) + "%, W: " + String.valueOf(Math.round(((float) (this.warmWhite & 0xFF)) * 100f / 255f)) + "%";
                    break;
                }
                case 5: {
                    float color = ColorUtils.getBrightness(getColor());
                    // Same white sum as sub-mode 2, shown beside the RGB brightness as the CCT
                    // percentage.
                    float strCCTRelate = ((warmWhite & 0xFF) + (coldWhite & 0xFF)) / 255f;
                    strMode = "RGB: " + String.valueOf(Math.round(color * 100)) + "%, CCT: " + String.valueOf(Math.round(strCCTRelate * 100) + "%");
                    break;
                }
                default: {
                    float color = ColorUtils.getBrightness(getColor()) * 100;
                    strMode = "RGB: " + String.valueOf(Math.round(color)) + "%, W: " + String.valueOf(Math.round(((float) (this.warmWhite & 0xFF)) * 100f / 255f) + "%, C: " + String.valueOf(Math.round(((float) (this.coldWhite & 0xFF)) * 100f / 255f)) + "%");
                    break;
                }
            }
        } else {
            // W and C are each their byte over 255, so warmWhite 0x80 gives 128 * 100 / 255 =
            // 50.2, shown as 50%.
            float color = ColorUtils.getBrightness(getColor()) * 100;
            strMode = "RGB: " + String.valueOf(Math.round(color)) + "%,W: " + String.valueOf(Math.round(((float) (this.warmWhite & 0xFF)) * 100f / 255f) + "%,C: " + String.valueOf(Math.round(((float) (this.coldWhite & 0xFF)) * 100f / 255f)) + "%");
        }

        return strMode;
    }

    /**
     * Stores the red, green and blue parts of a packed color as bytes and marks the state changed
     * with 0x61; only in mode 0x4 are the whites also zeroed, so RGB and white are not lit
     * together.
     */
    @Override
    public void setColor(int color) {
        //已更改
        statusFlag = (byte) 0x61;

        int intRed = Color.red(color);
        int intGreen = Color.green(color);
        int intBlue = Color.blue(color);

        this.red = (byte) intRed;
        this.green = (byte) intGreen;
        this.blue = (byte) intBlue;

        if (this.mode == 0x4) {
            this.warmWhite = 0x00;
            this.coldWhite = 0x00;
        }
    }

    /**
     * Sub-modes 1, 2, 5 and the default store both white bytes. Sub-modes 3 and 4 turn the pair
     * into an RGB color instead and leave the white bytes as they were. Any mode other than 0x25
     * stores the whites and zeroes RGB.
     */
    @Override
    public void setWhiteLevels(int warmWhite, int coldWhite) {
        //已更改
        statusFlag = (byte) 0x61;

        if (this.mode == 0x25) {
            switch (subMode) {
                case 1: {
                    this.warmWhite = (byte) warmWhite;
                    this.coldWhite = (byte) coldWhite;
                    break;
                }
                case 2: {
                    this.warmWhite = (byte) warmWhite;
                    this.coldWhite = (byte) coldWhite;
                    break;
                }
                case 3: {
                    // With both levels zero no ratio can be formed, so the call returns having
                    // changed only statusFlag.
                    if (warmWhite + coldWhite == 0) break;
                    // The warm share of the total is mapped from 0..1 onto 2000..9000 by
                    // ColorUtils.mapRange; for example warm 64 and cold 192 pass 64 / 256 = 0.25.
                    int lightColorTemp = (int) ColorUtils.mapRange(0, 1, 2000, 9000, (1.0f * warmWhite) / (warmWhite + coldWhite));
                    int cctColor = ColorUtils.colorTemperatureToColor(lightColorTemp);
                    // setColor rewrites statusFlag and the RGB bytes; its mode 0x4 branch cannot
                    // fire here because this path runs only in mode 0x25.
                    setColor(cctColor);
                    break;
                }
                case 4: {
                    //4:RGB亮度 + 白光
                    if (warmWhite + coldWhite == 0) break;
                    // Same temperature conversion as sub-mode 3.
                    int lightColorTemp = (int) ColorUtils.mapRange(0, 1, 2000, 9000, (1.0f * warmWhite) / (warmWhite + coldWhite));
                    int cctColor = ColorUtils.colorTemperatureToColor(lightColorTemp);
                    setColor(cctColor);
                    break;
                }
                case 5: {
                    //5:RGB颜色 + 调色
                    this.warmWhite = (byte) warmWhite;
                    this.coldWhite = (byte) coldWhite;
                    break;
                }
                default: {
                    this.warmWhite = (byte) warmWhite;
                    this.coldWhite = (byte) coldWhite;
                }
            }
        } else {
            // Outside mode 0x25 RGB is zeroed so only the white channels stay lit.
            this.red = 0x00;
            this.green = 0x00;
            this.blue = 0x00;
            this.warmWhite = (byte) warmWhite;
            this.coldWhite = (byte) coldWhite;
        }
    }

    @Override
    public int getWarmWhite() {
        return warmWhite & 0xFF;
    }

    /**
     * Sub-modes 1 and 2 write the same value into both white bytes through setWhiteLevels.
     * Sub-modes 3 and 4 show it as a grey RGB color of that level. Sub-mode 5 and the default
     * change only coldWhite. Outside mode 0x25 cold is set and RGB is cleared.
     */
    @Override
    public void setColdWhite(int coldWhite) {
        //已更改
        statusFlag = (byte) 0x61;

        if (this.mode == 0x25) {
            switch (subMode) {
                case 1: {
                    // For example setColdWhite(200) leaves warmWhite and coldWhite both at 200.
                    setWhiteLevels(coldWhite, coldWhite);
                    break;
                }
                case 2: {
                    setWhiteLevels(coldWhite, coldWhite);
                    break;
                }
                case 3: {
                    // For example 200 becomes Color.rgb(200, 200, 200), stored as red, green and
                    // blue of 200 each.
                    setColor(Color.rgb(coldWhite, coldWhite, coldWhite));
                    break;
                }
                case 4: {
                    //4:RGB亮度 + 白光
                    setColor(Color.rgb(coldWhite, coldWhite, coldWhite));
                    break;
                }
                case 5: {
                    //5:RGB颜色 + 调色
                    this.coldWhite = (byte) coldWhite;
                    break;
                }
                default: {
                    this.coldWhite = (byte) coldWhite;
                }
            }
        } else {
            this.coldWhite = (byte) coldWhite;
            this.red = 0x00;
            this.green = 0x00;
            this.blue = 0x00;
        }
    }

    /**
     * Unlike setColdWhite this ignores subMode and clears RGB only in mode 0x4, so in mode 0x25
     * the RGB bytes stay as they were.
     */
    @Override
    public void setWarmWhite(int warmWhite) {
        //已更改
        statusFlag = (byte) 0x61;

        this.warmWhite = (byte) warmWhite;
        if (this.mode == 0x4) {
            this.red = 0x00;
            this.green = 0x00;
            this.blue = 0x00;
        }
    }

    /**
     * The result depends on subMode and statusFlag, not on mode. In sub-modes 3 to 5 a statusFlag
     * of 97, 98 or 99 counts as static and any other value as Dynamic; every setter writes 0x61
     * (97), so local changes read as static. Sub-mode 5 reports RGB while the color has brightness
     * above zero and CCT once RGB is black. Sub-mode 0 and values above 5 give NONE.
     */
    @Override
    public StatusModeType getStatusMode() {
        StatusModeType type = StatusModeType.StatusModeType_NONE;

        switch (subMode) {
            case 2: {
                type = StatusModeType.StatusModeType_CCT;
                break;
            }
            case 1: {
                type = StatusModeType.StatusModeType_Cool;
                break;
            }
            case 3: {
                type = ((statusFlag != 97) && (statusFlag != 98) && (statusFlag != 99))? StatusModeType.StatusModeType_Dynamic : StatusModeType.StatusModeType_RGB;
                break;
            }
            case 4: {
                type = ((statusFlag != 97) && (statusFlag != 98) && (statusFlag != 99))? StatusModeType.StatusModeType_Dynamic : StatusModeType.StatusModeType_RGB_W_Both;
                break;
            }
            case 5: {
                type = ((statusFlag != 97) && (statusFlag != 98) && (statusFlag != 99))? StatusModeType.StatusModeType_Dynamic : ((ColorUtils.getBrightness(getColor()) > 0f)?  StatusModeType.StatusModeType_RGB : StatusModeType.StatusModeType_CCT);
                break;
            }
            default: {
                type = StatusModeType.StatusModeType_NONE;
            }
        }

        return type;
    }

    /**
     * Called by LedDeviceInfo.setWiringType, so a saved wiring change takes effect on the existing
     * state without rebuilding it.
     */
    public void setSubMode(int subMode){
        this.subMode = subMode;
    }
}
