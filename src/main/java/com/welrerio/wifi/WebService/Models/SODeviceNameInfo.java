/*
 * Pairs a MAC address with a device name and turns lists of these pairs into and out of JSON
 * through Gson.
 */
package com.welrerio.wifi.WebService.Models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SODeviceNameInfo implements Serializable {
    public String macAddress;
    public String deviceName;

    /**
     * Expects a JSON array and maps each element by field name, in order. A missing key leaves
     * that field null, and an empty array yields an empty list.
     */
    public static List<SODeviceNameInfo> json2Model(String json) {
        Gson gson = new Gson();

        JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(json);
        JsonArray array = el.getAsJsonArray();
        List<SODeviceNameInfo> list = new ArrayList<>();
        for (JsonElement item: array) {
            SODeviceNameInfo st = gson.fromJson(item, SODeviceNameInfo.class);
            list.add(st);
        }
        return list;
    }
    public static JsonElement module2Json(List<SODeviceNameInfo> items) {
        Gson gson = new Gson();
        return gson.toJsonTree(items);
    }
}
