/*
 * Declares the SQLite schema for downloaded resources: a frames table of integer ids with an
 * integer scalable flag defaulting to 0, and a collages table of integer ids with an integer type
 * defaulting to 0. SQLiteOpenHelper runs onCreate for a new database and onUpgrade when the stored
 * version is below DATABASE_VERSION, and the public table and column names are reused by the
 * queries that read these rows.
 */
package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ResourcesDbHalper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION 			= 2;
    public static final String DATABASE_NAME 			= "resources.db";
    public static final String FRAMES_TABLE_NAME 		= "frames";
    public static final String FRAMES_COLUMN_NAME_ID 	= "id";
    public static final String FRAMES_COLUMN_NAME_SCALABLE_FLAG	= "isscalable";
    public static final String COLLAGES_TABLE_NAME 		= "collages";
    public static final String COLLAGES_COLUMN_NAME_ID 	= "id";
    public static final String COLLAGES_TYPE_FLAG		= "type";

    private static final String SQL_CREATE_FRAMES_TABLE = 
        "create table "+ FRAMES_TABLE_NAME + " ( "+ 
        FRAMES_COLUMN_NAME_ID + " integer primary key," +
        FRAMES_COLUMN_NAME_SCALABLE_FLAG + " integer default 0);";

    private static final String SQL_DELETE_FRAMES_TABLE =
        "DROP TABLE IF EXISTS " + FRAMES_TABLE_NAME;

    private static final String SQL_CREATE_COLLAGES_TABLE = 
            "create table "+ COLLAGES_TABLE_NAME + " ( "+ 
            COLLAGES_COLUMN_NAME_ID + " integer primary key," +
            COLLAGES_TYPE_FLAG + " integer default 0);";

    public ResourcesDbHalper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public ResourcesDbHalper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        // The name, factory and version arguments are ignored, so this opens the same database as
        // the one-argument constructor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_FRAMES_TABLE);
        db.execSQL(SQL_CREATE_COLLAGES_TABLE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 databases already hold the frames table, so only collages is created here;
        // running the full onCreate would fail on the existing frames table.
        if(oldVersion == 1) {
        	db.execSQL(SQL_CREATE_COLLAGES_TABLE);
          }
    }
}
