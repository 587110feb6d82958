/*
 * Models a strip state whose status flag spans two bytes, speed and statusFlag, which
 * getStatusFlag combines. Colour and white setters all write statusFlag 0x00 and speed 0x61 before
 * storing RGB. A separate two-byte value is packed into fahrenheit and coldWhite by the symphony
 * accessors.
 */
package com.welrerio.wifi.COMM.Model;

import android.content.Context;
import android.graphics.Color;

import com.all.util.ColorUtils;
import com.all.util.HexUtil;
import com.flux.wifi.R;

public class DeviceStateInForRGBSymphony extends DeviceStateInfoBase	{

	
	public DeviceStateInForRGBSymphony(DeviceStateInfoBase base) {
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
		// Compares the combined two-byte value from getStatusFlag, not the statusFlag byte alone.
		if (getStatusFlag()==0x61 || getStatusFlag()==0x62 || getStatusFlag()==0x63) {
			return StatusModeType.StatusModeType_RGB;
		}else
			return StatusModeType.StatusModeType_Dynamic;
	}
	
	@Override
	public String getStatusText(Context ctx)	{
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
		// The flag pair is written before the colour bytes. RGB is stored as signed bytes and read
		// back masked with 255.
		this.statusFlag = 0x00;
		this.speed = (byte)0x61;
		int cr = Color.red(c);
		int cg = Color.green(c);
		int cb = Color.blue(c);
		this.red = (byte)cr;
		this.green = (byte)cg;
		this.blue =(byte) cb;
		
	}
	@Override
	public void setWhiteLevels(int r,int b)	{
		this.statusFlag = 0x00;
		this.speed = (byte)0x61;
		
		//冷暖比例映射到 2000K-9000K 色温
		this.setColor(ColorUtils.colorTemperatureToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, r * 1.0f / (r + b))));
	}
	@Override
	public void setColdWhite(int bright)	{
		this.statusFlag = 0x00;
		this.speed = (byte)0x61;
		this.setColor(android.graphics.Color.rgb(bright,bright,bright));
	}

	//状态标志由两个字节组成
	@Override
	public int getStatusFlag()	{
		// speed is passed as the first byte and statusFlag as the second, so writes to either
		// field change this value.
		return HexUtil.bytesToInt(new byte[] {this.speed,this.statusFlag});
	}
	
	public int getSymphonyValue()	{
	     return HexUtil.bytesToInt(new byte[] {this.fahrenheit,this.coldWhite}); //复合值
	}

	public void setSymphonyValue(int value)	{
	  // Element 0 goes to fahrenheit and element 1 to coldWhite, the same order getSymphonyValue
	  // reads them in.
	  byte[] vals = HexUtil.intToBytes(value);
	  this.coldWhite = vals[1];
	  this.fahrenheit = vals[0];
	}


}
