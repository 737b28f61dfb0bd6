/*
 * Wraps one writable SQLiteDatabase, opened in the constructor through DBHelper, and passes query,
 * insert, update and delete calls straight to it with logging; callers name the table and supply
 * column values themselves.
 */
package com.dalvator.car.userclient.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvator.car.userclient.CarApplication;

public class DBManager {
    private static final String TAG = "CollectDBCache";
    private DBHelper mOpenHelper;
    private SQLiteDatabase mDb;

    public DBManager () {
        mOpenHelper = new DBHelper(CarApplication.mContext);
        // Opening here runs DBHelper's onCreate or onUpgrade if needed, so the tables exist before
        // any method is called.
        mDb = mOpenHelper.getWritableDatabase();
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        Log.d(TAG, "enter query");
        Cursor cur = mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        Log.d(TAG, "leave query");
        return cur;
    }

    public long insert(String table, ContentValues values) {
        Log.d(TAG, "enter insert");
        // Returns the new row id, or -1 when the insert fails, such as on a duplicate id under the
        // UNIQUE constraint.
        long ret = mDb.insert(table, null, values);
        Log.d(TAG, "leave insert");
        return ret;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        Log.d(TAG, "enter update");
        int count = mDb.update(table, values, whereClause, whereArgs);
        Log.d(TAG, "leave update");
        return count;
    }

    public int deleteById(String table, long id) {
        // Matches the id column, not the autoincrement _id key, and returns how many rows were
        // removed, 0 if none.
        int count = mDb.delete(table,"id="+ id, null);
        Log.i(TAG, "deleteById, count: " + count);
        return count;
    }
}
