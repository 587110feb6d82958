/*
 * Stores group-to-device link rows in the GroupDevice table, keyed by each row's uniID, and offers
 * reads and deletes that cover a whole group. findDevUuidsByGroup collects the device ids of one
 * group, and deleteByGroup removes every link of a group. Deleting a group's links and then saving
 * new ones replaces that group's membership.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class GroupDeviceDao extends BaseDao<GroupDevice> {

    public GroupDeviceDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(GroupDevice item) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", item.getUniID());
        cv.put("devUuid", item.getDevUuid());
        cv.put("groupUuid", item.getGroupUuid());
        return cv;
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "GroupDevice";
    }

    @Override
    protected String getKey(GroupDevice item) {
        return item.getUniID();
    }

    /**
     * The argument is compared with the groupUuid column, not with uniID. A group with no links
     * yields an empty list, never null.
     */
    public ArrayList<String> findDevUuidsByGroup(String uniID) {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM GroupDevice WHERE groupUuid=?",
                new String[]{String.valueOf(uniID)});
        while (cursor.moveToNext()) {
            list.add(readString("devUuid", cursor));
        }
        cursor.close();
        db.close();
        return list;
    }

    public void deleteByGroup(String groupUuid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("DELETE FROM GroupDevice WHERE groupUuid=?", new Object[]{String.valueOf(groupUuid)});
    }


}
