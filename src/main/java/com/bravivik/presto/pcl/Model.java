/*
 * Generic record held as a map of strings and persisted through SQLite via an app-supplied
 * DBHelper created by reflection. reloadFromCursor fills both currentData and initialData from one
 * row, and set changes currentData. store writes only fields whose values differ from initialData,
 * inserting when initialData is empty and updating by id otherwise; it then copies currentData
 * into initialData. Subclasses set tableName and may give the id a model name different from its
 * column; the maps use the model name, and renaming happens on load and on store.
 */
package com.bravivik.presto.pcl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Model {
    protected String tableName;
    protected String idField="_id";
    protected String idFieldInDB="_id";
    protected HashMap<String, String> currentData;
    protected HashMap<String, String> initialData;
    protected Context context;
    protected SQLiteOpenHelper dbh;

    public Model(Context context) {
        this.context=context;
        this.currentData = new HashMap<String, String>();
        this.initialData = new HashMap<String, String>();

        // The helper class needs a public constructor taking a Context; if creation fails, dbh
        // stays null and later store or delete calls fail on it.
        Class dbHelperClass=PrestoConstants.getAppClass(this.context, "DBHelper");
        try {
            dbh=(SQLiteOpenHelper)dbHelperClass.getConstructor(Context.class).newInstance(this.context);
        } catch(Exception e){
            Log.e("PrestoTag.CL", "Could not create model instance; did you forget to create a DBHelper child class in your app?", e);
        }
    }

    /**
     * The cursor must already be on a row; every column is read as a string, and both maps start
     * equal, so nothing counts as changed.
     */
    public void reloadFromCursor(Cursor c){
        this.currentData = new HashMap<String, String>();
        this.initialData = new HashMap<String, String>();

        String [] cols = c.getColumnNames();
        for(int i=0; i<cols.length; i++){
            String col = cols[i];

            // map the DB id column back to the model's id field name
            if(!idField.equals(idFieldInDB) && col.equals(idFieldInDB))
                col=idField;

            currentData.put(col, c.getString(i));
            initialData.put(col, c.getString(i));
        }
    }

    public void set(String field, String val) {
        currentData.put(field, val);
    }

    public String get(String field) {
        return currentData.get(field);
    }

    public void delete() throws Exception {
        SQLiteDatabase db = dbh.getWritableDatabase();
        // Deletes by the id held in currentData under the model id name.
        db.delete(tableName, idFieldInDB + " = ? ", new String[]{currentData.get(idField)});
        db.close();
    }

    /**
     * True until the record is loaded from a cursor or stored once.
     */
    public boolean isNew(){
        return (initialData.size()==0);
    }

    public void store() throws Exception {
        ContentValues cv = getDataForStore();
        // With no changed fields, the database is not opened at all.
        if(cv.size()==0) return;

        if(this.idField==null) throw new Exception("idField not defined!");

        SQLiteDatabase db = dbh.getWritableDatabase();
        if (isNew()) {
            long rowId = db.insert(tableName, null, cv);
            // a record stored without its id takes the one the database gave it
            if (currentData.get(idField) == null && rowId != -1)
                currentData.put(idField, String.valueOf(rowId));
        } else {
            // Updates the row matched by the current id value, written under the column name
            // idFieldInDB.
            db.update(tableName, cv, idFieldInDB + " = ? ", new String[]{currentData.get(idField)});
        }
        db.close();

        // After a store, every current value counts as saved, so an immediate second store writes
        // nothing.
        for(Map.Entry<String, String> entry : currentData.entrySet()) {
            String k = entry.getKey();
            initialData.put(k, entry.getValue());
        }
        return;
    }

    /**
     * Null values compare equal to null. For example, initialData {name:"a"} and currentData
     * {name:"b", note:"x"} give {name:"b", note:"x"}, while an unchanged name would be skipped.
     */
    protected ContentValues getDataForStore() {
        ContentValues out = new ContentValues();
        for(Map.Entry<String, String> entry : currentData.entrySet()) {
            String k = entry.getKey();

            // if our value hasn't changed, don't store
            if( initialData.containsKey(k) &&
                (initialData.get(k) == null ? entry.getValue() == null :
                initialData.get(k).equals(entry.getValue()))
            )
                continue;

            // if our idField in the model isn't the actual DB id field, make sure to rename it for storage
            if(!idField.equals(idFieldInDB) && k.equals(idField))
                k=idFieldInDB;

            out.put(k, entry.getValue());
        }

        return out;
    }
}
