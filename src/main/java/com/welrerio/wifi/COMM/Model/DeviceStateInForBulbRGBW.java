/*
 * Models an RGBW bulb where white comes either from the warm channel or from an RGB grey or
 * colour-temperature colour. setColor zeroes both whites, while setWarmWhite zeroes cold but keeps
 * RGB. The warm byte therefore decides whether getStatusMode and getStatusText treat the state as
 * warm or RGB.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;
import android.graphics.Color;

import com.all.util.ColorUtils;
import com.flux.wifi.R;

public class DeviceStateInForBulbRGBW extends DeviceStateInfoBase{
	public DeviceStateInForBulbRGBW(DeviceStateInfoBase base) {
		copyFrom(base);
	}

	@Override
	public StatusModeType getStatusMode() {
		if (getStatusFlag()==0x61 || getStatusFlag()==0x62 || getStatusFlag()==0x63) {
			if (getWarmWhite()>0) {
				return StatusModeType.StatusModeType_Warm;
			}else
				return StatusModeType.StatusModeType_RGB;
		}else
			return StatusModeType.StatusModeType_Dynamic;
	}
	@Override
	public int getWarmWhite()	{
        return this.warmWhite.intValue() & 255;
	}
	@Override
	public void setWarmWhite(int bright)	{
		this.statusFlag = (byte) 0x61;
		this.warmWhite = (byte) bright;
		this.coldWhite = (byte)0;
	}
	@Override
	public void setColdWhite(int bright)	{
		this.statusFlag = (byte) 0x61;
		
		// Cold white has no channel of its own. It becomes an RGB grey, e.g. 200 gives
		// rgb(200,200,200), and setColor then clears warmWhite.
		this.setColor(android.graphics.Color.rgb(bright,bright,bright));
	}
	@Override
	public void setWhiteLevels(int warm,int cold)	{
		// Uses the cold share of the total. For example cold 1, warm 3 gives 0.25. If both are
		// zero the colour is left as it was.
		this.statusFlag = (byte) 0x61;
		if (cold + warm == 0) return;
		
		//冷暖比例映射到 2000K-9000K 色温
		this.setColor(ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, cold * 1.0f / (cold + warm))));
	}

	@Override
	public String getStatusText(Context ctx)	{
		float color = 0; 
		
		// Warm 128 gives round(128/255*100) = 50%; with warm 0 the RGB brightness is shown
		// instead.
		if (this.getWarmWhite()>0)
				color = this.getWarmWhite() / 255.0f;
		else
				color = ColorUtils.getBrightness(getColor());
		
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
		
		// Clearing the whites here makes getStatusMode report RGB after any colour, grey or
		// temperature setter.
		this.warmWhite = (byte) 0;
		this.coldWhite = (byte) 0;
	}
	
	
}
