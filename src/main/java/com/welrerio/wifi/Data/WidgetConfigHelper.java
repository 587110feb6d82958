/*
 * Static entry points for widget-to-MAC bindings: reading a widget's MACs, binding one or many
 * MACs, and deleting every binding of a widget. bindMac first looks up an existing row id for the
 * same widget and MAC, so saving again targets that row instead of adding a second one. A fresh
 * random UUID is used only for a pair not yet stored.
 */
package com.welrerio.wifi.Data;

import android.content.Context;

import com.welrerio.wifi.db.LedWiFiDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WidgetConfigHelper {

    public static ArrayList<String> getMacAddresses(int widgetId, Context context) {
        return new WidgetConfigDao(context).getMacAddresses(widgetId);
    }

    public static void bindMac(int widgetId, String macAddress, Context context) {
        WidgetConfigDao dao = new WidgetConfigDao(context);
        ArrayList<String> uuids = dao.getUuIdsByWidgetAndMac(widgetId, macAddress);
        WidgetConfig model = new WidgetConfig();
        model.setWidgetId(widgetId);
        model.setMac(macAddress);
        // If several rows exist for the pair, the id returned first is reused and the others stay
        // as they are.
        if (uuids.size() > 0) {
            model.setUuId(uuids.get(0));
        } else {
            model.setUuId(UUID.randomUUID().toString());
        }
        dao.save(model);
    }

    public static void bindMacs(int widgetId, List<String> macAddresses, Context context) {
        // A null list binds nothing. Each MAC gets its own lookup and save through bindMac, so a
        // repeated MAC reuses the row created for its first occurrence.
        if (macAddresses != null) {
            for (String macAddress : macAddresses) {
                bindMac(widgetId, macAddress, context);
            }
        }
    }

    public static void deleteWidget(int widgetId, Context context) {
        LedWiFiDbHelper dbHelper = new LedWiFiDbHelper(context);
        // widgetId is an int, so the statement is always of the form DELETE FROM
        // WidgetConfiguration WHERE widgetID=7; and removes every MAC bound to that widget.
        String sql = "DELETE FROM WidgetConfiguration WHERE widgetID=" + widgetId + ";";
        dbHelper.getReadableDatabase().execSQL(sql);
        dbHelper.close();
    }
}
