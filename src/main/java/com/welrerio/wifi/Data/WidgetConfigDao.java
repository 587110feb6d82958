/*
 * Persists WidgetConfig rows in the WidgetConfiguration table through BaseDao, keyed by uniID. It
 * answers two lookups: every MAC bound to a widget id, and the row ids for one widget and MAC
 * pair. WidgetConfigHelper uses the second lookup to reuse an existing row id when it binds the
 * same MAC again.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class WidgetConfigDao extends BaseDao<WidgetConfig> {

    public WidgetConfigDao(Context context) {
        super(context);
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKey(WidgetConfig model) {
        return model.getUuId();
    }

    @Override
    protected String getTableName() {
        return "WidgetConfiguration";
    }

    @Override
    protected ContentValues toContentValues(WidgetConfig model) {
        ContentValues values = new ContentValues();
        values.put("uniID", model.getUuId());
        values.put("widgetID", model.getWidgetId());
        values.put("macAddress", model.getMac());
        return values;
    }

    /**
     * Returns one entry per row with this widget id. A MAC appears as many times as it has rows,
     * and the list is empty when the widget has no bindings.
     */
    public ArrayList<String> getMacAddresses(int widgetId) {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // widgetId is an int concatenated into the SQL, so only a number can appear in that part
        // of the statement, e.g. WHERE widgetID=12;.
        Cursor cursor = db.rawQuery("SELECT * FROM " + this.getTableName() + " WHERE widgetID=" + widgetId + ";", null);
        while (cursor.moveToNext()) {
            list.add(this.readString("macAddress", cursor));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns the uniID of each row bound to this widget and MAC, or an empty list when the pair
     * has never been bound.
     */
    public ArrayList<String> getUuIdsByWidgetAndMac(int widgetId, String mac) {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The MAC is passed as a bound argument. String.valueOf turns a null MAC into the text
        // "null".
        Cursor cursor = db.rawQuery("SELECT * FROM " + this.getTableName() + " WHERE widgetID=" + widgetId + " AND macAddress=?;", new String[]{String.valueOf(mac)});
        while (cursor.moveToNext()) {
            list.add(this.readString("uniID", cursor));
        }
        cursor.close();
        db.close();
        return list;
    }
}
