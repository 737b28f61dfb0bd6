/*
 * Defines the local SQLite schema for saved schools and coaches: the framework calls onCreate when
 * the database file is first opened and onUpgrade when Constants.DATABASE_VERSION exceeds the
 * stored version. Both tables get an autoincrement _id key plus a UNIQUE id column, so each id
 * value can hold only one row.
 */
package com.dalvator.car.userclient.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvator.car.userclient.utils.Constants;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * Columns other than _id carry no declared type, so SQLite stores whatever value type is
     * given; UNIQUE (id) makes a second insert with the same id fail.
     */
    private static final String DATABASE_CREATE_SCHOOL_COLLECTION = "CREATE TABLE if not exists school_collection_table" +
            " (_id integer PRIMARY KEY autoincrement,"+
            "id,"+
            "school_name,"+
            "school_address,"+
            "school_longitude,"+
            "school_latitude,"+
            "coach_amount,"+
            "car_amount,"+
            "pass_rate,"+
            "logo_url,"+
            "is_branch,"+
            "school_title,"+
            "fee,"+
            "score,"+
            " UNIQUE (id));";

    private static final String DATABASE_CREATE_COACH_COLLECTION = "CREATE TABLE if not exists coach_collection_table" +
            " (_id integer PRIMARY KEY autoincrement,"+
            "id,"+
            "coach_uid,"+
            "coach_name,"+
            "coach_photo,"+
            "coach_belong,"+
            "coach_level,"+
            " UNIQUE (id));";

    /**
     * Package-private; DBManager creates it with the application context.
     */
    DBHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "enter onCreate");
        Log.w(TAG, DATABASE_CREATE_SCHOOL_COLLECTION);
        db.execSQL(DATABASE_CREATE_SCHOOL_COLLECTION);
        Log.w(TAG, DATABASE_CREATE_COACH_COLLECTION);
        db.execSQL(DATABASE_CREATE_COACH_COLLECTION);
        Log.d(TAG, "leave onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "enter onUpgrade");
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
        // Drops both tables before recreating them, so every saved school and coach is lost on any
        // upward version change.
        db.execSQL("DROP TABLE IF EXISTS school_collection_table");
        db.execSQL("DROP TABLE IF EXISTS coach_collection_table");
        onCreate(db);
        Log.d(TAG, "leave onUpgrade");
    }
}
