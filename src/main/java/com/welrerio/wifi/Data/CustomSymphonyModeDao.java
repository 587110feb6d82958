/*
 * Persists CustomSymphonyMode headers in the CustomSymphonyMode table keyed by uniID, giving
 * BaseDao the column mapping, table name and key. Only the name, id and record date are stored;
 * the items list is neither written nor read here. readRecord is the one cursor-to-object mapping,
 * and both queries share it. Each query closes its cursor and database before returning.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class CustomSymphonyModeDao extends BaseDao<CustomSymphonyMode> {
    public CustomSymphonyModeDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(CustomSymphonyMode object) {
        ContentValues values = new ContentValues();
        values.put("uniID", object.getUniId());
        values.put("itemName", object.getItemName());
        values.put("recDate", object.getRecDate().getTime());
        return values;
    }

    @Override
    protected String getTableName() {
        return "CustomSymphonyMode";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKey(CustomSymphonyMode object) {
        return object.getUniId();
    }

    public CustomSymphonyMode findByUniId(String uniId) {
        CustomSymphonyMode result = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "SELECT * FROM " + getTableName() + " WHERE uniID=?";
        // A null id is bound as the text "null" through String.valueOf. Only the first matching
        // row is used; otherwise the result stays null.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uniId)});

        if (cursor.moveToNext()) {
            result = readRecord(cursor);
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Reads only the current cursor row, so the caller must already have moved the cursor onto a
     * row.
     */
    private CustomSymphonyMode readRecord(Cursor cursor) {
        CustomSymphonyMode result;
        result = new CustomSymphonyMode();
        result.setUniId(readString("uniID", cursor));
        result.setItemName(readString("itemName", cursor));
        result.setRecDate(readDate("recDate", cursor));
        return result;
    }

    public ArrayList<CustomSymphonyMode> findAll() {
        ArrayList<CustomSymphonyMode> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " ", null);

        while (cursor.moveToNext()) {
            result.add(readRecord(cursor));
        }

        cursor.close();

        db.close();
        return result;
    }
}
