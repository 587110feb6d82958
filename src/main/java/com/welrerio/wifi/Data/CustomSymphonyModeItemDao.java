/*
 * Stores CustomSymphonyModeItem rows in the CustomSymphonyModeItem table keyed by uniID. It adds
 * bulk lookup and delete by the masterUniID column that groups items under one master. BaseDao
 * handles single-row save and delete through the mapping, table name and key given here. Each
 * method opens its own database and closes it before returning.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class CustomSymphonyModeItemDao extends BaseDao<CustomSymphonyModeItem> {
    public CustomSymphonyModeItemDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(CustomSymphonyModeItem object) {
        ContentValues values = new ContentValues();
        values.put("uniID", object.getUniId());
        values.put("masterUniID", object.getMasterUniId());
        values.put("itemIndex", object.getItemIndex());
        // recDate is written as epoch milliseconds and read back with readDate.
        values.put("recDate", object.getRecDate().getTime());
        values.put("runModeType", object.getRunModeType());
        values.put("speed", object.getSpeed());
        values.put("color", object.getColor());
        values.put("colorBackground", object.getColorBackground());
        return values;
    }

    @Override
    protected String getTableName() {
        return "CustomSymphonyModeItem";
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKey(CustomSymphonyModeItem object) {
        return object.getUniId();
    }

    public ArrayList<CustomSymphonyModeItem> findByMasterUniId(String uniId) {
        ArrayList<CustomSymphonyModeItem> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " WHERE masterUniID=?";
        // Returns all rows for the master in query order, with no sort on itemIndex. An unknown
        // master gives an empty list, and a null id is bound as the text "null".
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uniId)});

        while (cursor.moveToNext()) {
            // The stored values set below replace the random id and current date that the
            // constructor assigns.
            CustomSymphonyModeItem item = new CustomSymphonyModeItem();
            item.setUniId(readString("uniID", cursor));
            item.setMasterUniId(readString("masterUniID", cursor));
            item.setItemIndex(readInt("itemIndex", cursor));
            item.setRecDate(readDate("recDate", cursor));
            item.setRunModeType(readInt("runModeType", cursor));
            item.setSpeed(readInt("speed", cursor));
            item.setColor(readInt("color", cursor));
            item.setColorBackground(readInt("colorBackground", cursor));

            result.add(item);
        }

        cursor.close();
        db.close();
        return result;
    }

    public void deleteByMasterUniId(String masterUniId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every item of the master in one statement. The bound parameter keeps the id out
        // of the SQL text.
        db.execSQL("DELETE FROM " + getTableName() + " WHERE masterUniID=?",
                new Object[]{String.valueOf(masterUniId)});
        db.close();
    }
}
