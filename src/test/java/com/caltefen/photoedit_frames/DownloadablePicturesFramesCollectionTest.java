/*
 * Tests the downloadable frames collection: how many frames it builds, the order it shuffles them
 * into and saves under the app's files dir, and how a frame's picture and mask are fetched over
 * HTTP and cached on external storage. setUp resets the downloader's shared state and starts it on
 * a fresh activity. tearDown clears that state and any default ResponseCache a test installed, so
 * tests do not leak into each other. The download tests send traffic through StubServer as a proxy
 * and read back the requests it logged. They use a Handler on the main looper to collect the
 * progress messages the frame posts.
 */
package com.caltefen.photoedit_frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.downloader.DownloaderReset;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.renderer.DownloadFrameTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadablePicturesFramesCollectionTest {

    /** The frame ids in the order the collection builds them. */
    private static final int[] BUILT = {100206, 100207, 100208, 100209, 100210, 100211, 100212,
            100213, 100214, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            26, 32, 33, 34, 35, 36};

    /**
     * Set anew in setUp and given to both the downloader and every collection, so its files dir
     * holds the order file the tests read and write.
     */
    private Activity m_activity;

    @Before
    public void setUp() throws Exception {
        // Clears what an earlier test left in the downloader before initializeInstance runs again
        // on the new activity.
        DownloaderReset.reset();
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourcesDownloader.initializeInstance(m_activity);
    }

    @After
    public void tearDown() throws Exception {
        // A test may install a default ResponseCache to break a download; removing it here keeps
        // later tests on real connections.
        ResponseCache.setDefault(null);
        DownloaderReset.reset();
    }

    @Test
    public void fiftyFramesKeepTheirSavedShuffledOrder() throws Exception {
        DownloadablePicturesFramesCollection frames = new DownloadablePicturesFramesCollection(m_activity);
        // 50 frames are built, so index 50 is one past the last and must give null.
        assertEquals(50, frames.getToolCount());
        assertNull(frames.getFrameByNum(50));

        ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(m_activity.getFilesDir(), "frames/order.dat")));
        // The file holds one serialized int array; order[k] is the index where the k-th built
        // frame sits, so getFrameByNum(order[k]) must give BUILT[k]. For example, if order[0] were
        // 7, the frame with id 100206 would be number 7.
        int[] order = (int[]) in.readObject();
        in.close();
        boolean shuffled = false;
        Set<Integer> ids = new HashSet<Integer>();
        for (int k = 0; k < BUILT.length; k++) {
            IPicturesFrame frame = frames.getFrameByNum(order[k]);
            assertEquals(BUILT[k], frame.getToolID());
            assertSame(frame, frames.getFrameByID(BUILT[k]));
            assertNotNull(frame.getButtonImage());
            assertFalse(frame.isPremium());
            ids.add(frame.getToolID());
            // Becomes true as soon as any frame is away from its build index; an order that left
            // every frame in place would fail the assert below.
            shuffled |= order[k] != k;
        }
        // The set size catches one frame reached through two indexes, which the per-frame checks
        // alone would miss.
        assertEquals(50, ids.size());
        assertTrue(shuffled);

        // the next start reads the same order back
        DownloadablePicturesFramesCollection again = new DownloadablePicturesFramesCollection(m_activity);
        for (int i = 0; i < 50; i++) {
            assertEquals(frames.getFrameByNum(i).getToolID(), again.getFrameByNum(i).getToolID());
        }
        // 22 is not in BUILT, so a lookup by that id finds nothing.
        assertNull(again.getFrameByID(22));
    }

    @Test
    public void anOrderSavedForAnotherFrameCountIsReplacedByANewOne() throws Exception {
        // Written at the path the collection reads its order from, before any collection is built.
        File saved = new File(m_activity.getFilesDir(), "frames/order.dat");
        saved.getParentFile().mkdirs();
        // an earlier version with fewer frames, a later one with more
        for (int n : new int[]{40, 60}) {
            int[] old = new int[n];
            // Writes n indexes in reverse: for n = 40 that is 39 down to 0, for n = 60 it is 59
            // down to 0, and neither has 50 entries.
            for (int i = 0; i < n; i++)
                old[i] = n - 1 - i;
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved));
            out.writeObject(old);
            out.close();

            DownloadablePicturesFramesCollection frames = new DownloadablePicturesFramesCollection(m_activity);
            // The count follows the frames built, not the length of the saved array.
            assertEquals(50, frames.getToolCount());
            Set<Integer> ids = new HashSet<Integer>();
            for (int i = 0; i < 50; i++)
                ids.add(frames.getFrameByNum(i).getToolID());
            // Fifty distinct ids mean every index from 0 to 49 holds a different frame.
            assertEquals(50, ids.size());
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved));
            // After the build the file holds an order of the current length.
            assertEquals(50, ((int[]) in.readObject()).length);
            in.close();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void builtInFrameIsFetchedOnceThenTakenFromTheCache() {
        // Requests now pass through StubServer, whose requests() log the test slices before and
        // after each fetch.
        StubServer.startAsProxy();
        final List<Bundle> progress = new ArrayList<Bundle>();
        // Checks each message's what code and keeps its data bundle; the messages are only handled
        // when the main looper is idled below, so the list stays empty until then.
        Handler informer = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(DownloadFrameTask.UPD_FRAME_DOWNLOADING, msg.what);
                progress.add(msg.getData());
            }
        };
        IPicturesFrame frame = new DownloadablePicturesFramesCollection(m_activity).getFrameByID(26);
        frame.setDownloadingInformer(informer);
        // The log size before fetching, so only the requests made by getBitmap and getMask are
        // examined.
        int sent = StubServer.requests().size();

        // Both calls return their image directly, and the picture and the mask are separate files,
        // each fetched and saved under the external files dir.
        Bitmap picture = ((IGLPicturesFrame) frame).getBitmap();
        Bitmap mask = ((IGLPicturesFrame) frame).getMask();
        assertNotNull(picture);
        assertNotNull(mask);
        List<String> asked = new ArrayList<String>(StubServer.requests().subList(sent, StubServer.requests().size()));
        assertTrue(asked.contains("GET http://frames.example/a-frames/frame26_pic.jpg"));
        assertTrue(asked.contains("GET http://frames.example/a-frames/frame26_mask_pic.jpg"));
        File cache = new File(m_activity.getExternalFilesDir(null), "frames");
        assertTrue(new File(cache, "frame26_pic.jpg").isFile());
        assertTrue(new File(cache, "frame26_mask_pic.jpg").isFile());

        // Runs the messages the frame posted to the informer's looper during the fetches.
        shadowOf(Looper.getMainLooper()).idle();
        String downloading = m_activity.getString(R.string.frame_downloading_step_text);
        assertEquals(downloading, progress.get(0).getString(DownloadFrameTask.KEY_FRAME_DOWNLOADING_STEP));
        assertEquals(-1, progress.get(0).getInt(DownloadFrameTask.KEY_FRAME_DOWNLOADING_PERCENT));
        // The 100 percent is read from the next-to-last message, because the last one carries the
        // loading step that follows the download.
        assertEquals(100, progress.get(progress.size() - 2).getInt(DownloadFrameTask.KEY_FRAME_DOWNLOADING_PERCENT));
        Bundle last = progress.get(progress.size() - 1);
        assertEquals(m_activity.getString(R.string.frame_loading_step_text),
                last.getString(DownloadFrameTask.KEY_FRAME_DOWNLOADING_STEP));

        // the second time both come from the cache, without asking the server
        sent = StubServer.requests().size();
        progress.clear();
        // A second getBitmap on the same frame is served from the files saved above, so the
        // request log does not grow and the sizes match the first bitmap.
        Bitmap cached = ((IGLPicturesFrame) frame).getBitmap();
        assertEquals(picture.getWidth(), cached.getWidth());
        assertEquals(picture.getHeight(), cached.getHeight());
        assertNotNull(((IGLPicturesFrame) frame).getMask());
        assertEquals(sent, StubServer.requests().size());
        shadowOf(Looper.getMainLooper()).idle();
        // Served from the cache, the fetch posts a single message, where the download posted
        // several.
        assertEquals(1, progress.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brokenDownloadIsFetchedAgain() {
        StubServer.startAsProxy();
        // the connection breaks after 100 of the picture's 1000 bytes
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return new CacheResponse() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        Map<String, List<String>> head = new HashMap<String, List<String>>();
                        // The null key holds the HTTP status line, as in URLConnection header
                        // maps.
                        head.put(null, Arrays.asList("HTTP/1.1 200 OK"));
                        head.put("Content-Length", Arrays.asList("1000"));
                        return head;
                    }

                    @Override
                    public InputStream getBody() {
                        return new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
                            @Override
                            public int read() throws IOException {
                                throw new IOException("connection reset");
                            }
                        });
                    }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null means nothing is written to this cache.
                return null;
            }
        });
        IGLPicturesFrame frame = (IGLPicturesFrame) new DownloadablePicturesFramesCollection(m_activity).getFrameByID(26);
        // The broken download yields no bitmap: getBitmap returns null rather than throwing.
        assertNull(frame.getBitmap());

        // With the cache removed, the next request reaches StubServer, and the frame asks for the
        // picture again rather than treating the broken fetch as done.
        ResponseCache.setDefault(null);
        int sent = StubServer.requests().size();
        assertNotNull(frame.getBitmap());
        assertTrue(StubServer.requests().subList(sent, StubServer.requests().size())
                .contains("GET http://frames.example/a-frames/frame26_pic.jpg"));
    }
}
