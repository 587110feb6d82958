/*
 * Stores ModeColorItem rows in the ModeColorItem table through BaseDao, keyed by uniID. Beyond the
 * base operations, it reads or deletes every entry that shares one masterUniID, so all the colors
 * of one owner are handled together.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class ModeColorItemDao extends BaseDao<ModeColorItem> {

    public ModeColorItemDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(ModeColorItem item) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", item.getUniID());
        cv.put("masterUniID", item.getMasterUniID());
        cv.put("colorInt", item.getColorInt());
        cv.put("itemNo", item.getItemNo());
        return cv;
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "ModeColorItem";
    }

    @Override
    protected String getKey(ModeColorItem item) {
        return item.getUniID();
    }

    public ArrayList<ModeColorItem> listItemsByMaster(String masterUniID) {
        ArrayList<ModeColorItem> list = new ArrayList<ModeColorItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // String.valueOf turns a null masterUniID into the text "null". The query has no ORDER BY,
        // so entries are not sorted by itemNo; sort them afterwards when position matters.
        Cursor cursor = db.rawQuery("SELECT * FROM ModeColorItem WHERE masterUniID=?", new String[]{String.valueOf(masterUniID)});
        while (cursor.moveToNext()) {
            ModeColorItem item = new ModeColorItem();
            item.setUniID(readString("uniID", cursor));
            item.setMasterUniID(readString("masterUniID", cursor));
            item.setColorInt(readInt("colorInt", cursor));
            item.setItemNo(readInt("itemNo", cursor));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }

    public void deleteByMaster(String masterUniID) {
        // Opens a writable handle because this method deletes rows, and closes the handle right
        // after. When no rows match, nothing changes.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM ModeColorItem WHERE masterUniID=?", new Object[]{String.valueOf(masterUniID)});
        db.close();
    }
}
