/*
 * Models a user account with UserID, UserName and UniID, and parses a JSON array of them through
 * Gson. It offers only the parsing direction.
 */
package com.welrerio.wifi.WebService.Models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SOUserAccount implements Serializable {
    public String UserID;
    public String UserName;
    public String UniID;

    /**
     * Keys are matched to fields by exact name, case included, so a key spelled otherwise leaves
     * its field null.
     */
    public static List<SOUserAccount> json2Model(String json) {
        Gson gson = new Gson();

        JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(json);
        JsonArray array = el.getAsJsonArray();
        List<SOUserAccount> list = new ArrayList<>();
        for (JsonElement item: array) {
            SOUserAccount st = gson.fromJson(item, SOUserAccount.class);
            list.add(st);
        }
        return list;
    }
}
