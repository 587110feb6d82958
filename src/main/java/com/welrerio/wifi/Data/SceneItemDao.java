/*
 * Stores SceneItemBean objects in the SceneItemInfo table through BaseDao: toContentValues maps
 * id, name, creation time and type to columns, and getAll reads every row back into beans.
 * getKeyColumn and getKey must agree, so BaseDao pairs the uniID column with the bean's id.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class SceneItemDao extends BaseDao<SceneItemBean> {

    public SceneItemDao(Context context) {
        super(context);
    }

    @Override
    protected String getKeyColumn() {
        return "uniID";
    }

    @Override
    protected String getKey(SceneItemBean model) {
        return model.getUniId();
    }

    @Override
    protected String getTableName() {
        return "SceneItemInfo";
    }

    @Override
    protected ContentValues toContentValues(SceneItemBean model) {
        ContentValues values = new ContentValues();
        values.put("uniID", model.getUniId());
        values.put("sceneName", model.getName());
        // The column is spelled craeteDate, and getAll reads the same spelling, so the two and the
        // table schema must change together.
        values.put("craeteDate", model.getCreateTime());
        // The bean's type is stored in a column named defaultColor, and getAll reads it back from
        // there.
        values.put("defaultColor", model.getType());
        return values;
    }

    /**
     * Returns every scene in the order the query yields them, or an empty list when the table is
     * empty.
     */
    public ArrayList<SceneItemBean> getAll() {
        ArrayList<SceneItemBean> list = new ArrayList<SceneItemBean>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM SceneItemInfo", null);
        while (cursor.moveToNext()){
            SceneItemBean item=new SceneItemBean();
            item.setCreateTime(this.readLong("craeteDate", cursor));
            item.setType(this.readInt("defaultColor", cursor));
            item.setName(this.readString("sceneName", cursor));
            item.setUniId(this.readString("uniID", cursor));
            list.add(item);
        }
        cursor.close();
        // The database is closed right after the cursor, so the returned list is the only thing
        // left to use.
        db.close();
        return list;
    }
}
