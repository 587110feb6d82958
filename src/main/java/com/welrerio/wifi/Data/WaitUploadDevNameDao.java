/*
 * Keeps a queue of device names waiting for upload in the WaitUploadDevName table, one MAC address
 * and name per row. BaseDao writes rows using the key and column hooks here. getAll reads the
 * whole queue, deleteAll removes entries that match a given list on both MAC and name, and clear
 * empties the table.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class WaitUploadDevNameDao extends BaseDao<SODeviceNameInfo> {
    public WaitUploadDevNameDao(Context context) {
        super(context);
    }

    @Override
    protected String getKeyColumn() {
        // Rows are keyed by MAC address, and getKey returns the model's macAddress as the matching
        // value.
        return "macaddress";
    }

    @Override
    protected String getKey(SODeviceNameInfo model) {
        return model.macAddress;
    }

    @Override
    protected String getTableName() {
        return "WaitUploadDevName";
    }

    @Override
    protected ContentValues toContentValues(SODeviceNameInfo model) {
        ContentValues values = new ContentValues();
        values.put("macaddress", model.macAddress);
        values.put("deviceName", model.deviceName);
        return values;
    }

    /**
     * Returns every queued entry, or an empty list when nothing is waiting, and closes the
     * database after reading.
     */
    public ArrayList<SODeviceNameInfo> getAll() {
        ArrayList<SODeviceNameInfo> list = new ArrayList<SODeviceNameInfo>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + this.getTableName() + " ", null);
        while (cursor.moveToNext()) {
            SODeviceNameInfo model = new SODeviceNameInfo();
            model.macAddress = this.readString("macaddress", cursor);
            model.deviceName = this.readString("deviceName", cursor);
            list.add(model);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Removes the given queued names, once uploaded, over one connection. A newer name queued for
     * the same MAC meanwhile stays.
     */
    public void deleteAll(ArrayList<SODeviceNameInfo> models) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An empty list deletes nothing, but it still opens and closes the database.
        for (SODeviceNameInfo model : models) {
            db.delete(getTableName(), "macaddress=? AND deviceName=?", new String[]{model.macAddress, model.deviceName});
        }
        db.close();
    }

    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause and null arguments delete every row of the table.
        db.delete(getTableName(), null, null);
        db.close();
    }

}
