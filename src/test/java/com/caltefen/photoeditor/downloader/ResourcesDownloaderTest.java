/*
 * Runs ResourcesDownloader against the stub server with the frame and collage lists that a push
 * would carry, then checks which files were asked for, the database rows, and what the frame and
 * collage collections list. AsyncTask work runs on a private single-thread executor, so finish()
 * can shut it down, wait for queued downloads to end and then idle the main looper to deliver the
 * callbacks. A default ResponseCache installed by watch() sees every request before it is sent and
 * every response after it arrives, which lets a test cancel at a chosen file and record read
 * timeouts. Singletons are reset before and after each test, because Robolectric gives every test
 * a new application.
 */
package com.caltefen.photoeditor.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import com.caltefen.photoedit_frames.DownloadablePicturesFramesCollection;
import com.caltefen.photoeditor.collage.BaseCollagesCollection;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesDownloaderTest {

    private static final String DOMAIN = "push.example";

    private Activity m_activity;
    private ExecutorService m_worker;
    private int m_finished;

    @Before
    public void setUp() throws Exception {
        StubServer.startAsProxy();
        DownloaderReset.reset();
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourcesDownloader.initializeInstance(m_activity);
        // The listener counts completed downloads; cancelled downloads must leave the count at 0.
        ResourcesDownloader.getInstance().setDownloadingFinishListener(() -> m_finished++);
        m_worker = Executors.newSingleThreadExecutor();
        // A single thread makes queued downloads run one after another in the order given.
        ShadowPausedAsyncTask.overrideExecutor(m_worker);
    }

    @After
    public void tearDown() throws Exception {
        ResponseCache.setDefault(null);
        // shutdownNow stops any download a failing test left running.
        m_worker.shutdownNow();
        DownloaderReset.reset();
    }

    /** Lets the download run to its end and delivers its callbacks. */
    private void finish() throws InterruptedException {
        // shutdown lets already queued tasks run, so awaitTermination returns only when they have
        // all ended, or fails after 60 s.
        m_worker.shutdown();
        assertTrue(m_worker.awaitTermination(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<String>();
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            // Formats a row as "a:b" when the query has two columns and as "a" when it has one.
            rows.add(c.getInt(0) + (c.getColumnCount() > 1 ? ":" + c.getInt(1) : ""));
        }
        c.close();
        return rows;
    }

    private void assertAsked(String... paths) {
        for (String path : paths) {
            assertTrue(path, StubServer.requests().contains("GET http://" + DOMAIN + "/frames/" + path));
        }
    }

    /** Cancels the download when the file at path is asked for; keeps the read timeout of each file read. */
    private List<Integer> watch(final String path) {
        final List<Integer> timeouts = new ArrayList<Integer>();
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // get is asked before each request is sent, so cancelling here still lets this
                // file's request go out. A null path never matches, so watch(null) only records
                // timeouts.
                if (uri.getPath().equals(path)) {
                    ResourcesDownloader.getInstance().cancelDownloading();
                }
                // Returning null means no response comes from the cache and the request goes to
                // the network.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // put receives the live connection once a response arrives, so its read timeout is
                // the one used for that file.
                timeouts.add(connection.getReadTimeout());
                return null;
            }
        });
        return timeouts;
    }

    @Test
    public void pushedFramesAreStoredAndListedFirst() throws Exception {
        final List<Integer> percents = new ArrayList<Integer>();
        List<Integer> timeouts = watch(null);
        // Each entry is [id, scalable flag]; 501 is scalable and 502 is not, as the rows assert.
        ResourcesDownloader.getInstance().downloadFrames("[[\"501\",\"1\"],[\"502\",\"0\"]]", 5000, DOMAIN,
                (name, percent) -> percents.add(percent));
        finish();

        assertEquals(1, m_finished);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertAsked("501.jpg", "501_mask.jpg", "501_m.png", "502.jpg", "502_mask.jpg", "502_m.png");
        // each file is read through the connection that has the read timeout
        assertEquals(Collections.nCopies(6, DownloadFrameTask.CONNECTION_TIMEOUT), timeouts);
        // The ids and the scalable flag are stored as the push listed them.
        assertEquals("[501:1, 502:0]", rows("select id, isscalable from frames order by id").toString());

        DownloadablePicturesFramesCollection frames = new DownloadablePicturesFramesCollection(m_activity);
        // Pushed frames come first in the collection: 501 at position 0 and 502 at position 1.
        assertEquals(52, frames.getToolCount());
        IPicturesFrame first = frames.getFrameByNum(0);
        assertEquals(501, first.getToolID());
        assertTrue(first.isScalable());
        assertNotNull(first.getButtonImage());
        assertNotNull(((IGLPicturesFrame) first).getBitmap());
        assertNotNull(((IGLPicturesFrame) first).getMask());
        assertEquals(502, frames.getFrameByNum(1).getToolID());
        assertFalse(frames.getFrameByNum(1).isScalable());
    }

    @Test
    public void pushedCollagesAreStoredAndListedFirst() throws Exception {
        final List<Integer> percents = new ArrayList<Integer>();
        // Each collage entry carries only its id; the three files per id are requested in the
        // order _m.png, .png, .json.
        ResourcesDownloader.getInstance().downloadCollages("[[\"601\"],[\"602\"]]", 5000, DOMAIN,
                percent -> percents.add(percent));
        finish();

        assertEquals(1, m_finished);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertAsked("601_m.png", "601.png", "601.json", "602_m.png", "602.png", "602.json");
        assertEquals("[601:0, 602:0]", rows("select id, type from collages order by id").toString());

        final List<ICollageDescription> listed = new ArrayList<ICollageDescription>();
        // An anonymous subclass with an instance initializer reaches the protected initCollages
        // and m_collagesArray.
        new BaseCollagesCollection(m_activity) {
            {
                initCollages();
                listed.addAll(m_collagesArray);
            }
        };
        assertEquals(2, listed.size());
        ICollageDescription first = listed.get(0);
        assertEquals(601, first.getToolID());
        // A pushed collage's name is "collage_" followed by its id.
        assertEquals("collage_601", first.getCollageName());
        assertNotNull(first.getButtonImage());
        assertTrue(new JSONObject(first.getJsonString()).length() > 0);
        assertEquals(602, listed.get(1).getToolID());
    }

    @Test
    public void cancelledDownloadStopsAndKeepsOnlyWhatWasStored() throws Exception {
        // cancels the download while the second frame's picture is being asked for
        watch("/frames/702.jpg");
        ResourcesDownloader.getInstance().downloadFrames("[[\"701\",\"0\"],[\"702\",\"0\"],[\"703\",\"0\"]]",
                5000, DOMAIN, null);
        finish();

        assertEquals(0, m_finished);
        assertAsked("701.jpg", "701_mask.jpg", "701_m.png", "702.jpg");
        assertFalse(StubServer.requests().contains("GET http://" + DOMAIN + "/frames/702_mask.jpg"));
        assertFalse(StubServer.requests().contains("GET http://" + DOMAIN + "/frames/703.jpg"));
        File dir = new File(m_activity.getExternalFilesDir(null), ResourcesDownloader.FRAMES_DIR);
        assertTrue(new File(dir, "701.jpg").isFile());
        // Frame 701 is complete and kept, while frame 702's picture file is not kept.
        assertFalse(new File(dir, "702.jpg").exists());

        IDownloadedFrames stored = ResourcesDownloader.getInstance().getFrames();
        assertEquals(1, stored.getResourcesCount());
        assertNotNull(stored.getFrameByNum(0).getButtonImage());
    }

    @Test
    public void cancelledCollageDownloadKeepsOnlyWhatWasStored() throws Exception {
        // Cancelling at 712.png stops collage 712 after its _m.png, before its .png body and its
        // .json.
        watch("/frames/712.png");
        ResourcesDownloader.getInstance().downloadCollages("[[\"711\"],[\"712\"],[\"713\"]]", 5000, DOMAIN, null);
        finish();

        assertEquals(0, m_finished);
        assertAsked("711_m.png", "711.png", "711.json", "712.png");
        assertFalse(StubServer.requests().contains("GET http://" + DOMAIN + "/frames/712.json"));
        assertFalse(StubServer.requests().contains("GET http://" + DOMAIN + "/frames/713_m.png"));
        File dir = new File(m_activity.getExternalFilesDir(null), ResourcesDownloader.COLLAGES_DIR);
        assertTrue(new File(dir, "711.json").isFile());
        // The _m.png of the unfinished collage is not kept, and only 711 has a row.
        assertFalse(new File(dir, "712_m.png").exists());
        assertEquals("[711]", rows("select id from collages").toString());
    }

    @Test
    public void applicationContextServesFramesAndCollages() throws Exception {
        // the downloader's docs ask for the application context
        DownloaderReset.reset();
        // Rebuilds the singleton with the application context in place of the activity set up in
        // setUp.
        ResourcesDownloader.initializeInstance(m_activity.getApplicationContext());
        ResourcesDownloader.getInstance().downloadFrames("[[\"801\",\"0\"]]", 5000, DOMAIN, null);
        // Both downloads queue on the same worker and run one after the other before finish()
        // returns.
        ResourcesDownloader.getInstance().downloadCollages("[[\"802\"]]", 5000, DOMAIN, null);
        finish();

        assertAsked("801_m.png", "802_m.png");
        assertNotNull(ResourcesDownloader.getInstance().getFrames().getFrameByNum(0).getButtonImage());
        assertNotNull(ResourcesDownloader.getInstance().getCollages().getCollageDescrByNum(0).getButtonImage());
    }
}
