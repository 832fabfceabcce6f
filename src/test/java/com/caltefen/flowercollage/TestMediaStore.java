/*
 * Keeps image rows in an in-memory SQLite table that the provider registers under
 * MediaStore.AUTHORITY; queries pass the caller's projection, selection and sort order to SQLite.
 * A test calls install first, then addPhoto, which writes a picture file and inserts its path and
 * date through the content resolver, reaching this provider like any client. Each insert notifies
 * observers of its URI. waitFor, used by the other tests, alternates main-looper time with real
 * sleeps.
 */
package com.caltefen.flowercollage;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The device's MediaStore for runs under Robolectric (which has none): image rows in an SQLite
 * table behind the "media" authority, so the app's own selection and sort order run. Also the
 * wait helper the app's tests share.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Holds the provider from the latest install; install closes its database before replacing it.
     */
    private static TestMediaStore sLast;
    private SQLiteDatabase mDb;

    public static TestMediaStore install() {
        if (sLast != null) {
            sLast.mDb.close();
        }
        // setupContentProvider creates the provider, runs its onCreate and registers it for the
        // authority.
        sLast = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        return sLast;
    }

    /** Writes a small one-colour picture file and lists it in the MediaStore; returns its path. */
    public String addPhoto(String name, int color, long modified) throws Exception {
        // Written to the app's external pictures directory; a repeated name overwrites the file
        // and adds a second row.
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG only for names ending in .png; anything else, .mp4 included, is written as JPEG
            // at quality 90.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        // Going through the resolver reaches insert below, which notifies observers of the images
        // URI.
        getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getAbsolutePath();
    }

    /** Runs the main looper until the condition holds (background threads do the rest). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each 20 ms of looper time, a check, then a 20 ms sleep: about 10 s
        // of sleep before the AssertionError naming what.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    @Override
    public boolean onCreate() {
        // create(null) makes an in-memory database that is lost once closed.
        mDb = SQLiteDatabase.create(null);
        // Only _id, _data and date_modified exist, so a projection or selection naming any other
        // column makes SQLite fail the query.
        mDb.execSQL("create table images (_id integer primary key autoincrement, _data text, date_modified integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        // Setting the notification URI lets observers of this cursor hear of later inserts to the
        // same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not looked at; every insert goes to the one images table.
        long id = mDb.insert("images", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated; zero rows are reported.
        return 0;
    }
}
