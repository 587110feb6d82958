/*
 * Holds one command aimed at a device by MAC address, with its payload as hex text, and turns
 * lists of these into and out of JSON through Gson. JSON keys match the field names as written.
 */
package com.welrerio.wifi.WebService.Models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SODataCommandItem implements Serializable {
    public String macAddress;
    public String hexData;

    /**
     * The input must be a JSON array at the top level, since getAsJsonArray throws on an object or
     * a primitive. Each element becomes one item, in array order, so an empty array gives an empty
     * list.
     */
    public static List<SODataCommandItem> json2Model(String json) {
        Gson gson = new Gson();

        JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(json);
        JsonArray array = el.getAsJsonArray();
        List<SODataCommandItem> list = new ArrayList<>();
        for (JsonElement item: array) {
            SODataCommandItem st = gson.fromJson(item, SODataCommandItem.class);
            list.add(st);
        }
        return list;
    }
    public static JsonElement module2Json(List<SODataCommandItem> items) {
        Gson gson = new Gson();
        return gson.toJsonTree(items);
    }
}
