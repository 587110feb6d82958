/*
 * Persists NetworkModuleItem rows in the NetworkModuleItem table through BaseDao and answers
 * lookups scoped to one SSID: all modules on it, one module on it by MAC, or just their IP
 * addresses. Each query binds its arguments as parameters, walks the cursor, then closes the
 * cursor and the database before returning.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class NetworkModuleItemDao extends BaseDao<NetworkModuleItem> {

    public NetworkModuleItemDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(NetworkModuleItem item) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", item.getUniID());
        cv.put("mac", item.getMac());
        cv.put("ipAddress", item.getIpAddress());
        cv.put("moduleID", item.getModuleID());
        cv.put("ssid", item.getSsid());
        return cv;
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "NetworkModuleItem";
    }

    @Override
    protected String getKey(NetworkModuleItem item) {
        return item.getUniID();
    }

    public ArrayList<NetworkModuleItem> listBySsid(String ssid) {
        ArrayList<NetworkModuleItem> list = new ArrayList<NetworkModuleItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // ssid is bound as it is, without String.valueOf. Android rejects a null bind argument
        // with IllegalArgumentException, so callers must pass a non-null SSID. When nothing
        // matches, the result is an empty list.
        Cursor cursor = db.rawQuery("SELECT * FROM NetworkModuleItem WHERE ssid=?", new String[]{ssid});
        while (cursor.moveToNext()) {
            NetworkModuleItem item = new NetworkModuleItem();
            item.setUniID(readString("uniID", cursor));
            item.setMac(readString("mac", cursor));
            item.setIpAddress(readString("ipAddress", cursor));
            item.setModuleID(readString("moduleID", cursor));
            item.setSsid(readString("ssid", cursor));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }

    public NetworkModuleItem findByMacAndSsid(String mac, String ssid) {
        NetworkModuleItem item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The bind array lists ssid before mac to match the order of the placeholders; swapping
        // them would search for the MAC as an SSID. Only the first matching row is used, and a
        // null result means no module with that MAC is stored for that network.
        Cursor cursor = db.rawQuery("SELECT * FROM NetworkModuleItem WHERE ssid=?  AND mac=?", new String[]{ssid, mac});
        if (cursor.moveToNext()) {
            item = new NetworkModuleItem();
            item.setUniID(readString("uniID", cursor));
            item.setMac(readString("mac", cursor));
            item.setIpAddress(readString("ipAddress", cursor));
            item.setModuleID(readString("moduleID", cursor));
            item.setSsid(readString("ssid", cursor));
        }
        cursor.close();
        db.close();
        return item;
    }

    public ArrayList<String> listIpAddressesBySsid(String ssid) {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the ipAddress column is selected, and readString still finds it by name. The list
        // gets one string per row, keeping duplicates and null addresses.
        Cursor cursor = db.rawQuery("SELECT ipAddress FROM NetworkModuleItem WHERE ssid=?", new String[]{ssid});
        while (cursor.moveToNext()) {
            list.add(readString("ipAddress", cursor));
        }
        cursor.close();
        db.close();
        return list;
    }
}
