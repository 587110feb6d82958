package com.welrerio.wifi.Model;

/**
 * One built-in symphony effect. uiType tells the editors which colours the effect takes.
 */
public class SymphonyEffect {

    public static enum SymphonyEffectUIType {
        UIType_StartColor_EndColor,
        UIType_Only_ForegroundColor,
        UIType_ForegroundColor_BackgroundColor,
        UIType_FirstColor_SecondColor,
        UIType_Only_BackgroundColor,
        IType_NoColor
    }

    public int id;
    public String name;
    public SymphonyEffectUIType uiType;

    public SymphonyEffect(int id, String name, SymphonyEffectUIType uiType) {
        this.id = id;
        this.name = name;
        this.uiType = uiType;
    }
}
