/*
 * Maps DeviceInfo objects to the DeviceInfo table for the shared BaseDao machinery. The overrides
 * supply the table name, the key column, the key value and a column map, and findDeviceInfo reads
 * one row back by uniID. The query opens its own database handle and closes it, together with the
 * cursor, before returning.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

public class DeviceInfoDao extends BaseDao<DeviceInfo> {

    public DeviceInfoDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(DeviceInfo item) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", item.getUniID());
        cv.put("deviceName", item.getDeviceName());
        cv.put("deviceType", item.getDeviceType());
        cv.put("ledVersionNum", item.getLedVersionNum());
        cv.put("moduleID", item.getModuleID());
        return cv;
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    public DeviceInfo findDeviceInfo(String uniID) {
        DeviceInfo item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // String.valueOf turns a null uniID into the text "null", so a null argument searches for
        // that literal text instead of failing.
        Cursor cursor = db.rawQuery("SELECT * FROM DeviceInfo WHERE uniID=?",
                new String[]{String.valueOf(uniID)});
        // Only the first matching row is read; when no row matches, the method returns null.
        if (cursor.moveToNext()) {
            item = new DeviceInfo();
            item.setUniID(readString("uniID", cursor));
            item.setDeviceName(readString("deviceName", cursor));
            item.setDeviceType(readInt("deviceType", cursor));
            item.setLedVersionNum(readInt("ledVersionNum", cursor));
            item.setModuleID(readString("moduleID", cursor));
        }
        cursor.close();
        db.close();
        return item;
    }

    @Override
    protected String getTableName() {
        return "DeviceInfo";
    }

    @Override
    protected String getKey(DeviceInfo item) {
        return item.getUniID();
    }

}
