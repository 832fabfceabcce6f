/*
 * Loads collage and grid models from the stub server through CollageProvider.loadCollage and
 * compares them with the model JSON fetched directly from the server. Hole bitsets are unpacked on
 * another thread, so awaitBitsets polls until the last hole answers touches before masks and hit
 * tests are checked. The cache test waits for the cache file to settle and counts server requests
 * to show that a second load reads only from the cache.
 */
package com.caltefen.photoeditor.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageProviderTest {

    private Context mContext;

    @Before
    public void setUp() {
        StubServer.startAsProxy();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** The holes of the model as the server describes them. */
    static JSONArray areas(String name) throws Exception {
        // The "\\A" delimiter makes the scanner's one token the whole response body.
        Scanner s = new Scanner(new URL("http://collage-server.example/a-frames/" + name + ".json").openStream()).useDelimiter("\\A");
        return new JSONObject(s.next()).getJSONArray("areas");
    }

    private Collage load(String name) {
        return CollageProvider.loadCollage(name, mContext, mContext.getFilesDir().getAbsolutePath(), null);
    }

    /** Waits for the thread that unpacks the hole bitsets (the last hole is done last). */
    static void awaitBitsets(Collage collage) throws Exception {
        // Polls up to 200 times at 25 ms, about 5 s, and returns quietly on timeout, which leaves
        // later touch assertions to fail.
        Hole last = collage.getHoles()[collage.getHoles().length - 1];
        for (int i = 0; i < 200 && !last.hasTouch(center(last)); i++) {
            Thread.sleep(25);
        }
    }

    static PointF center(Hole hole) {
        return new PointF(hole.getBounds().exactCenterX(), hole.getBounds().exactCenterY());
    }

    @Test
    public void aCollageAndAGridLoadWithTheHolesAndMasksOfTheirModel() throws Exception {
        for (String name : new String[]{"flowers1_collage", "grid2_200002"}) {
            JSONArray areas = areas(name);
            Collage collage = load(name);

            assertNotNull(name, collage);
            assertEquals(name, collage.getID());
            assertEquals(areas.length(), collage.getHoles().length);
            // The mask layer has the same width as the background picture.
            assertEquals(collage.getMaskWidth(), collage.getBgWidth());
            awaitBitsets(collage);
            for (int i = 0; i < areas.length(); i++) {
                JSONObject square = areas.getJSONObject(i).getJSONObject("square");
                int x = square.getInt("x"), y = square.getInt("y");
                Hole hole = collage.getHoles()[i];
                assertEquals(new Rect(x, y, x + square.getInt("width"), y + square.getInt("height")), hole.getBounds());
                Bitmap mask = hole.getBitmap();
                assertEquals(Bitmap.Config.ALPHA_8, mask.getConfig());
                // Shifting the ARGB int right by 24 keeps only alpha, so the middle of each mask
                // must be fully opaque.
                assertEquals(255, mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2) >>> 24);
                assertTrue(hole.hasTouch(center(hole)));
                // Five pixels up and left of the bounds' top left corner is outside the hole, so
                // it must not count as a touch.
                assertFalse(hole.hasTouch(new PointF(x - 5, y - 5)));
            }
        }
    }

    @Test
    public void theSecondLoadTakesTheModelFromTheCache() throws Exception {
        Collage first = load("base3");
        awaitBitsets(first);
        File cache = new File(mContext.getFilesDir(), "collages/base3.dat");
        long length = -1;
        // The cache is written in the background. The loop waits, up to 200 rounds of 50 ms, until
        // the file is non-empty and its length is the same on two reads in a row.
        for (int i = 0; i < 200 && (length <= 0 || length != cache.length()); i++) {
            length = cache.length();
            Thread.sleep(50);
        }
        int requests = StubServer.requests().size();

        Collage second = load("base3");

        // The second load must add no request to the stub server's log.
        assertEquals(requests, StubServer.requests().size());
        assertEquals(first.getHoles().length, second.getHoles().length);
        assertEquals(first.getBgWidth(), second.getBgWidth());
        awaitBitsets(second);
        for (int i = 0; i < first.getHoles().length; i++) {
            Hole hole = second.getHoles()[i];
            assertEquals(first.getHoles()[i].getBounds(), hole.getBounds());
            assertEquals(255, hole.getBitmap().getPixel(2, 2) >>> 24);
            assertTrue(hole.hasTouch(center(hole)));
        }
    }

    @Test
    public void recycleLeavesTheBitmapToASaveStillRunning() {
        Collage collage = new Collage("c", 10, 10, Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565), new Hole[0]);

        collage.recycle();   // neither the save nor the bitset unpacking has counted down

        assertFalse(collage.getBitmap().isRecycled());
    }
}
