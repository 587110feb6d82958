/*
 * Holds one module record: type, version number, identifiers, online flag, time zone, two offsets
 * and a name. It converts this record to and from org.json objects by hand, with every key spelled
 * exactly like its field.
 */
package com.welrerio.wifi.WebService.Models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SOModuleItem implements Serializable
{
	public int DeviceType;
	public int LedVersionNum;
	public String ModuleID;
	public String MacAddress;
	public boolean IsOnline;
	public String TimeZoneID;
	public int DSToffset;
	public int RawOffset;
	public String DeviceName;
		
	/**
	 * Each element is cast to JSONObject, so an array holding anything else throws
	 * ClassCastException. Items keep the array's order.
	 */
	public static ArrayList<SOModuleItem> ConvertToSOModuleItemFromJSONArrayStrinr(String arrStr)
	  throws JSONException
	{
	  ArrayList list = new ArrayList();
	  JSONArray jsonArray = new JSONArray(arrStr);
	  
	  for (int i = 0; i < jsonArray.length(); i++) {
		  list.add(ConvertToSOModuleItemFromJSONObject((JSONObject)jsonArray.get(i)));
	  }
	  return list;
	}
	 
	/**
	 * Each key is read with a strict getter, so a missing key or a value of the wrong type throws
	 * JSONException rather than leaving a default.
	 */
	public static SOModuleItem ConvertToSOModuleItemFromJSONObject(JSONObject json) throws JSONException {
		SOModuleItem item = new SOModuleItem();
		item.DeviceType = json.getInt("DeviceType");
		item.LedVersionNum = json.getInt("LedVersionNum");
		item.ModuleID = json.getString("ModuleID");
		item.MacAddress = json.getString("MacAddress");
		item.IsOnline = json.getBoolean("IsOnline");
		item.TimeZoneID = json.getString("TimeZoneID");
		item.DSToffset = json.getInt("DSToffset");
		item.RawOffset = json.getInt("RawOffset");
		item.DeviceName = json.getString("DeviceName");
		return item;
	}

	/**
	 * Writes the same nine keys the reader expects. org.json's put drops a key whose value is
	 * null, so a null string field here makes the reader throw on the result.
	 */
	public String toJSONString() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("DeviceType", DeviceType);
		json.put("LedVersionNum", LedVersionNum);
		json.put("ModuleID", ModuleID);
		json.put("MacAddress", MacAddress);
		json.put("IsOnline", IsOnline);
		json.put("TimeZoneID", TimeZoneID);
		json.put("DSToffset", DSToffset);
		json.put("RawOffset", RawOffset);
		json.put("DeviceName", DeviceName);
		return json.toString();
	}
}
