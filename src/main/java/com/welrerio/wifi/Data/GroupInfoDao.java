/*
 * Maps GroupInfo objects to the GroupInfo table through BaseDao and lists every stored group. The
 * column map holds uniID, groupName, imageName, isExpanded and createDate. visible and devices are
 * not stored, so listGroups returns each group with visible set to true and an empty device list.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class GroupInfoDao extends BaseDao<GroupInfo> {

    public GroupInfoDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(GroupInfo item) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", item.getUniID());
        cv.put("groupName", item.getGroupName());
        cv.put("imageName", item.getImageName());
        // ContentValues stores this boolean as an SQLite integer, which listGroups reads back
        // through readBoolean.
        cv.put("isExpanded", item.isExpanded());
        cv.put("createDate", item.getCreateDate());
        return cv;
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }


    @Override
    protected String getTableName() {
        return "GroupInfo";
    }

    @Override
    protected String getKey(GroupInfo item) {
        return item.getUniID();
    }

    public ArrayList<GroupInfo> listGroups() {
        ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // There is no WHERE or ORDER BY, so every row comes back in whatever order SQLite yields.
        // Callers that need creation order must sort on createDate themselves.
        Cursor cursor = db.rawQuery("SELECT * FROM GroupInfo ", null);
        while (cursor.moveToNext()) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setUniID(readString("uniID", cursor));
            groupInfo.setGroupName(readString("groupName", cursor));
            groupInfo.setImageName(readString("imageName", cursor));
            groupInfo.setExpanded(readBoolean("isExpanded", cursor));
            groupInfo.setCreateDate(readLong("createDate", cursor));
            list.add(groupInfo);
        }
        cursor.close();
        db.close();
        return list;
    }
}
