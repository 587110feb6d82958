/*
 * Maps SceneDeviceDetail objects to rows of the SceneDeviceDetailsInfo table on top of BaseDao,
 * which receives the key column, key value, table name and column mapping through the overridden
 * hooks and provides dbHelper and the typed read helpers. The two find methods rebuild models
 * column by column from a raw query filtered by scene id, or by scene and device id together. The
 * two delete methods run raw DELETE statements with the same filters.
 */
package com.welrerio.wifi.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.db.BaseDao;

import java.util.ArrayList;

public class SceneDeviceDetailDao extends BaseDao<SceneDeviceDetail> {

    public SceneDeviceDetailDao(Context context) {
        super(context);
    }

    @Override
    protected String getKeyColumn() {
        // Must name the same column that toContentValues fills from getUniId, so that key and
        // value refer to one row.
        return "uniID";
    }

    @Override
    protected String getKey(SceneDeviceDetail model) {
        return model.getUniId();
    }

    @Override
    protected String getTableName() {
        return "SceneDeviceDetailsInfo";
    }

    @Override
    protected ContentValues toContentValues(SceneDeviceDetail model) {
        ContentValues values = new ContentValues();
        values.put("uniID", model.getUniId());
        values.put("sceneUniId", model.getSceneUniId());
        values.put("deviceUniId", model.getDeviceUniId());
        values.put("color", model.getColor());
        values.put("warmBrightness", model.getWarmBrightness());
        values.put("coolBrightness", model.getCoolBrightness());
        values.put("colorType", model.getColorType());
        values.put("pointX", model.getPointX());
        values.put("pointY", model.getPointY());
        // SQLite has no boolean column type, so the flag is stored as 1 or 0 and turned back into
        // a boolean by readBoolean in the queries.
        if (model.isEnable()) {
            values.put("isEnable", 1);
        } else {
            values.put("isEnable", 0);
        }
        return values;
    }

    /**
     * Returns one model per row whose sceneUniId equals the argument. When nothing matches, the
     * result is an empty list, never null.
     */
    public ArrayList<SceneDeviceDetail> findByScene(String uniId) {
        String sql = "SELECT * FROM SceneDeviceDetailsInfo  WHERE sceneUniId=?";
        // The argument is a String, so this resolves to String.valueOf(Object), which turns a null
        // id into the text "null" instead of throwing; such a call matches only rows storing that
        // text.
        String[] arguments = new String[]{String.valueOf(uniId)};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, arguments);
        ArrayList<SceneDeviceDetail> list = new ArrayList<SceneDeviceDetail>();
        while (cursor.moveToNext()) {
            SceneDeviceDetail model = new SceneDeviceDetail();
            model.setColor(this.readInt("color", cursor));
            model.setColorType(this.readInt("colorType", cursor));
            model.setCoolBrightness(this.readInt("coolBrightness", cursor));
            model.setDeviceUniId(this.readString("deviceUniId", cursor));
            model.setEnable(this.readBoolean("isEnable", cursor));
            // The column is read as a double and narrowed to float to fit the model field.
            model.setPointX((float) this.readDouble("pointX", cursor));
            model.setPointY((float) this.readDouble("pointY", cursor));
            model.setSceneUniId(this.readString("sceneUniId", cursor));
            model.setUniId(this.readString("uniID", cursor));
            model.setWarmBrightness(this.readInt("warmBrightness", cursor));
            list.add(model);
        }
        cursor.close();
        return list;
    }

    /**
     * Looks up the detail of one device in one scene. It returns null when no row matches and, if
     * several rows match, only the first row the cursor yields.
     */
    public SceneDeviceDetail findBySceneAndDevice(String sceneUniId, String deviceId) {
        String sql = "SELECT * FROM SceneDeviceDetailsInfo  WHERE sceneUniId=? AND deviceUniId=?";
        String[] arguments = new String[]{String.valueOf(sceneUniId), String.valueOf(deviceId)};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, arguments);
        SceneDeviceDetail model = null;
        // A single moveToNext instead of a loop means at most one row is ever read.
        if (cursor.moveToNext()) {
            model = new SceneDeviceDetail();
            model.setColor(this.readInt("color", cursor));
            model.setColorType(this.readInt("colorType", cursor));
            model.setCoolBrightness(this.readInt("coolBrightness", cursor));
            model.setDeviceUniId(this.readString("deviceUniId", cursor));
            model.setEnable(this.readBoolean("isEnable", cursor));
            model.setPointX((float) this.readDouble("pointX", cursor));
            model.setPointY((float) this.readDouble("pointY", cursor));
            model.setSceneUniId(this.readString("sceneUniId", cursor));
            model.setUniId(this.readString("uniID", cursor));
            model.setWarmBrightness(this.readInt("warmBrightness", cursor));

        }
        cursor.close();
        return model;
    }

    /**
     * Removes every detail of one scene. deleteBySceneAndDevice removes one device's details of
     * one scene.
     */
    public void deleteByScene(String uniId){
        String sql="DELETE FROM SceneDeviceDetailsInfo WHERE sceneUniId=?;";
        dbHelper.getReadableDatabase().execSQL(sql, new Object[]{String.valueOf(uniId)});
    }

    public void deleteBySceneAndDevice(String sceneUniId, String deviceId){
        String sql="DELETE FROM SceneDeviceDetailsInfo WHERE sceneUniId=? AND deviceUniId=?;";
        dbHelper.getReadableDatabase().execSQL(sql, new Object[]{String.valueOf(sceneUniId), String.valueOf(deviceId)});
    }
}
