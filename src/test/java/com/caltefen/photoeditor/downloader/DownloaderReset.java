package com.caltefen.photoeditor.downloader;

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
        instance.set(null, null);
    }
}
