package com.caltefen.photoeditor.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one database helper of the resources database and hands out its writable database.
 */
public class DatabaseManager {

    private static DatabaseManager m_Instance;
    private SQLiteOpenHelper m_dbHelper;

    /**
     * Only the first call sets the helper; later calls are ignored.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (m_Instance == null) {
            m_Instance = new DatabaseManager();
            m_Instance.m_dbHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (m_Instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return m_Instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        return m_dbHelper.getWritableDatabase();
    }
}
