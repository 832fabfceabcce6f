package com.caltefen.photoeditor.downloader;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * Test helper: the downloader singletons keep the first context for the whole JVM, while
 * Robolectric gives every test a new application and new data directories.
 */
public final class DownloaderReset {

    private DownloaderReset() {
    }

    public static void reset() throws Exception {
        try {
            ResourcesDownloader.freeInstance();
        } catch (IllegalStateException notInitialised) {
            // nothing to free
        }
        Field instance = DatabaseManager.class.getDeclaredField("m_Instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field helper = DatabaseManager.class.getDeclaredField("m_dbHelper");
            helper.setAccessible(true);
            ((SQLiteOpenHelper) helper.get(instance.get(null))).close();
        }
        instance.set(null, null);
    }
}
