/*
 * Base for data access objects that each map one model type to one table. Subclasses name the
 * table and its key column, give a model's key and turn a model into ContentValues. The base class
 * then saves models and deletes rows by that key. save and saveAll open a writable database and
 * upsert each model: they first count rows with its key, then update or insert. The database is
 * closed afterwards. The read helpers pull typed values from a cursor by column name; dates are
 * read as epoch milliseconds, and booleans are true only for 1.
 */
package com.welrerio.wifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.Common.Logger;

import java.util.ArrayList;
import java.util.Date;

public abstract class BaseDao<T>  {

    protected LedWiFiDbHelper dbHelper;

    public BaseDao(Context context) {
        dbHelper= new LedWiFiDbHelper(context);
    }

    protected abstract String getTableName();

    protected abstract String getKeyColumn();

    /**
     * getColumnIndex returns -1 for a name not in the cursor, and the get call that follows then
     * fails. Field names must therefore match the query's columns.
     */
    public double readDouble(String fieldName, Cursor cur) {
        int index = cur.getColumnIndex(fieldName);
        return cur.getDouble(index);
    }

    public Date readDate(String fieldName, Cursor cur) {
        int index = cur.getColumnIndex(fieldName);
        long time = cur.getLong(index);
        return new Date(time);
    }

    /**
     * Any stored value other than 1, including 0 and 2, reads as false.
     */
    public boolean readBoolean(String fieldName,Cursor cur) {
        int index = cur.getColumnIndex(fieldName);
        return cur.getInt(index)==1;
    }

    public String readString(String fieldName,Cursor cur) {
        int index = cur.getColumnIndex(fieldName);
        return cur.getString(index);
    }

    public int readInt(String fieldName,Cursor cur) {
        int index = cur.getColumnIndex(fieldName);
        return cur.getInt(index);
    }

    public long readLong(String fieldName,Cursor cur) {
        int index = cur.getColumnIndex(fieldName);
        return cur.getLong(index);
    }

    public void save(T model) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        this.upsert(model,db);
        db.close();
    }

    /**
     * Removes every row whose key column equals id; an id with no matching row deletes nothing.
     */
    public void deleteById(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(this.getTableName(), this.getKeyColumn()
                        + "=?",
                new String[]{id});
        db.close();
    }

    protected void upsert(T model,SQLiteDatabase db){
        if(this.exists(model, db)) {
            this.updateRow(model, db);
        }else{
            this.insertRow(model, db);
        }
    }

    /**
     * Counts matching rows rather than fetching them. Any count above zero means the model is
     * stored, and the cursor is closed on both branches.
     */
    protected boolean exists(T model, SQLiteDatabase db){
        boolean result=false;
        String sql="SELECT COUNT(*) FROM "+this.getTableName()
                +" WHERE "
                +this.getKeyColumn()
                +"=?";

        Cursor cursor=db.rawQuery(sql,new String[]{String.valueOf(this.getKey(model))});
        cursor.moveToFirst();
        int count=cursor.getInt(0);
        if(count>0){
            result=true;
            cursor.close();
        }else{
            cursor.close();
        }
        return  result;
    }

    /**
     * All models share one open database, which is closed once at the end. Each model is upserted
     * on its own with no transaction, so a failure partway leaves the earlier rows saved.
     */
    public void saveAll(ArrayList<T> models) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for(T model:models) {
            this.upsert(model, db);
        }
        db.close();
    }

    protected abstract String getKey(T value);

    protected void insertRow(T model,SQLiteDatabase db){
        ContentValues cv= this.toContentValues(model);
        // The key is put after toContentValues, so it replaces any key value the subclass wrote
        // into the map.
        cv.put(this.getKeyColumn(), getKey(model));
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value is what
        // the check below logs.
        long row=db.insert(this.getTableName(),null,cv);
        if(row==-1L) {
            Logger.logError("InsertPromoItem Error");
        }
    }

    protected abstract ContentValues toContentValues(T model);

    protected void updateRow(T model, SQLiteDatabase db){
        ContentValues cv= this.toContentValues(model);
        // update matches the row by key in the WHERE clause and returns the number of rows it
        // changed.
        long row= db.update(this.getTableName(), cv,
                this.getKeyColumn() + "=?",
                new String[]{getKey(model)});
        if(row==-1L) {
            Logger.logError("InsertPromoItem Error");
        }
    }

}
