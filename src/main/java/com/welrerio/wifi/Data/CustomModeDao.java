/*
 * Maps CustomMode to and from the CustomMode table keyed by uniID. It gives BaseDao the column
 * mapping, table name and key that BaseDao's save and delete use. Queries rebuild modes field by
 * field from the cursor and return them without their color items, which ModeUtils fills in from
 * ModeColorItemDao. Each query opens a readable database and closes both the cursor and the
 * database before returning.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class CustomModeDao extends BaseDao<CustomMode> {
    public CustomModeDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(CustomMode object) {
        ContentValues values = new ContentValues();
        values.put("uniID", object.getUniId());
        values.put("itemName", object.getItemName());
        values.put("runModeType", object.getRunModeType());
        values.put("speed", object.getSpeed());
        // Stored as epoch milliseconds, and readDate turns it back into recDate on load. The items
        // list is not written here.
        values.put("recDate", object.getRecDate().getTime());
        return values;
    }

    @Override
    protected String getTableName() {
        return "CustomMode";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKey(CustomMode object) {
        return object.getUniId();
    }

    public CustomMode findByUniId(String uniId) {
        CustomMode result = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "SELECT * FROM " + getTableName() + " WHERE uniID=?";
        // String.valueOf turns a null id into the text "null", so a null argument looks up that
        // literal key instead of failing.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uniId)});

        // Only the first matching row is read, and null comes back when no row matches.
        if (cursor.moveToNext()) {
            result = new CustomMode();
            result.setUniId(readString("uniID", cursor));
            result.setItemName(readString("itemName", cursor));
            result.setRecDate(readDate("recDate", cursor));
            result.setRunModeType(readInt("runModeType", cursor));
            result.setSpeed(readInt("speed", cursor));
        }

        cursor.close();
        db.close();
        return result;
    }

    public ArrayList<CustomMode> findAll() {
        ArrayList<CustomMode> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " ", null);

        while (cursor.moveToNext()) {
            CustomMode item = new CustomMode();

            item.setUniId(readString("uniID", cursor));
            item.setItemName(readString("itemName", cursor));
            item.setRecDate(readDate("recDate", cursor));
            item.setRunModeType(readInt("runModeType", cursor));
            item.setSpeed(readInt("speed", cursor));

            result.add(item);
        }

        cursor.close();

        db.close();
        return result;
    }
}
