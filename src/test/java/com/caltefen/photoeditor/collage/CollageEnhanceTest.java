/*
 * Drives CollageEnhance on a Robolectric activity with native graphics. Each test loads a grid
 * model from the stub server through the toolbar, sends touch events through setMouseParams, runs
 * filter passes with applyFilter, and checks the result through getFilterOptions and private
 * fields read by reflection. The GLES20 shadow hands out texture ids and records deletions and,
 * for each draw, the image and mask textures bound, so GL work can be checked without a real
 * context. Touches can post work to the main looper and the GL thread, so the helpers idle the
 * looper, wait for the GL queue to drain and run a pass before anything is asserted.
 */
package com.caltefen.photoeditor.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoedit_grides.GridsCollections;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter.FilterParams;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance.AnAppliedPictire;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import stubserver.StubServer;

/**
 * The grid tool as the editor runs it: toolbar, taps and drags on the picture view, the gallery,
 * Done and the replay. The stub server serves 300 px models whose hole i is the 130 px square at
 * (10 + 150 * (i % 2), 10 + 150 * (i / 2)), its add icon in the middle, its close icon at the top
 * right; the view shows the collage 1:1 and GL x and y grow right and up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CollageEnhanceTest.ShadowTextures.class)
public class CollageEnhanceTest {

    /**
     * Robolectric's GLES20 gives no ids through the IntBuffer form that CollageEnhance uses. This
     * also records the textures deleted and, for each draw, the textures its two samplers read.
     */
    @Implements(GLES20.class)
    public static class ShadowTextures extends ShadowGLES20 {
        /**
         * Ids start at 100 and count up, so generated textures never equal textures 1 and 2, which
         * params() passes in as the editor picture and the target.
         */
        private static int sNext = 100;
        /**
         * Static and never cleared, so it collects deletions from every test in the JVM; tests
         * check it with containsAll rather than by exact contents.
         */
        static final List<Integer> sDeleted = new ArrayList<Integer>();
        /**
         * Each entry is {texture read by inputImageTexture, texture read by inputMaskTexture or -1
         * when no mask sampler was set since the last draw}.
         */
        static final List<int[]> sDraws = new ArrayList<int[]>();
        /**
         * Texture bound on each unit, indexed by unit number as set by glActiveTexture.
         */
        private static final int[] sBound = new int[32];
        private static final List<String> sNames = new ArrayList<String>();
        /**
         * Sampler uniform name mapped to the texture unit it was last set to.
         */
        private static final Map<String, Integer> sUnits = new HashMap<String, Integer>();
        private static int sUnit;

        @Implementation
        protected static void glGenTextures(int n, IntBuffer textures) {
            // Fills only the first slot whatever n is, which covers callers that ask for one
            // texture at a time.
            textures.put(0, sNext++);
        }

        @Implementation
        protected static void glDeleteTextures(int n, IntBuffer textures) {
            sDeleted.add(textures.get(0));
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) sDeleted.add(textures[offset + i]);
        }

        @Implementation
        protected static void glActiveTexture(int unit) {
            // Stores the unit as an offset from GL_TEXTURE0, so GL_TEXTURE0 maps to slot 0 of
            // sBound.
            sUnit = unit - GLES20.GL_TEXTURE0;
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            sBound[sUnit] = texture;
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // The location is the name's position in first-seen order, and the program is ignored,
            // so the same name gets the same location in every program.
            if (!sNames.contains(name)) sNames.add(name);
            return sNames.indexOf(name);
        }

        @Implementation
        protected static void glUniform1i(int location, int value) {
            sUnits.put(sNames.get(location), value);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Removing the mask entry means a later draw that sets no mask records -1 rather than
            // repeating this draw's mask. The image sampler entry stays and carries over to later
            // draws.
            Integer mask = sUnits.remove("inputMaskTexture");
            sDraws.add(new int[]{sBound[sUnits.get("inputImageTexture")], mask == null ? -1 : sBound[mask]});
        }
    }

    /** The picture view: a GLSurfaceView that runs queued GL events, and the updater. */
    static final class PictureView extends GLSurfaceView implements IPictureUpdater {
        /**
         * The renderer does nothing; it is set only so that queueEvent has a GL thread to run
         * events on.
         */
        PictureView(Activity activity) {
            super(activity);
            setRenderer(new Renderer() {
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                }

                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }

                public void onDrawFrame(GL10 gl) {
                }
            });
        }

        @Override
        public void repaint() {
            requestRender();
        }

        /**
         * The latch event is queued behind everything queued earlier, so when it counts down all
         * earlier GL events have run. The assertion fails if that takes more than 5 seconds.
         */
        void awaitGlThread() throws InterruptedException {
            final CountDownLatch done = new CountDownLatch(1);
            queueEvent(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    private static final String EDITOR_FILE = "/sdcard/editor.jpg";

    private Activity mActivity;
    private PictureView mView;
    private GridsCollections mGrids;
    private CollageEnhance mEnhance;
    private int mGalleryOpened;

    @Before
    public void setUp() {
        StubServer.startAsProxy();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new PictureView(mActivity);
        mGrids = new GridsCollections(mActivity);
        mEnhance = newEnhance();
    }

    private CollageEnhance newEnhance() {
        // Passes true, while the replay in the gallery test builds one with false and options set
        // before initialize.
        CollageEnhance enhance = new CollageEnhance(mActivity, mGrids, mView, true);
        // The gallery executor only counts how often the gallery would open, so tests can assert
        // when a tap opens it.
        enhance.setGalleryExecutor(() -> mGalleryOpened++);
        enhance.initialize();
        return enhance;
    }

    /** One pass of the renderer over a 300x300 editor picture (texture 1) into texture 2. */
    private static FilterParams params() {
        // Three 4x4 matrices in one array: identities at offsets 0 and 16 and an orthographic
        // -1..1 projection at 32. The projection is also passed on its own as a copy of floats 32
        // to 47.
        float[] matrices = new float[48];
        Matrix.setIdentityM(matrices, 0);
        Matrix.setIdentityM(matrices, 16);
        Matrix.orthoM(matrices, 32, -1f, 1f, -1f, 1f, -1f, 1f);
        return new FilterParams(0, 0, 300, 300, 300, 300, 2f, 2f, Arrays.asList(1, 2), 0, 1,
                Arrays.copyOfRange(matrices, 32, 48), floats(12), floats(8), true, matrices,
                (w, h) -> { }, () -> { }, EDITOR_FILE);
    }

    private static FloatBuffer floats(int n) {
        // Direct buffers in native byte order, the kind GL vertex calls take.
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private Object option(CollageEnhance enhance, int i) {
        return enhance.getFilterOptions()[i].second;
    }

    @SuppressWarnings("unchecked")
    private List<AnAppliedPictire> pictures(CollageEnhance enhance) {
        return (List<AnAppliedPictire>) option(enhance, 1);
    }

    private boolean holeShowsPicture(CollageEnhance enhance, int hole) throws Exception {
        // A hole shows a picture when its texture is anything but the shared add-icon texture.
        return ((int[]) field(enhance, "mPictureTextures"))[hole] != (Integer) field(enhance, "mAddIconTexture");
    }

    private String tapFirstGrid() throws Exception {
        return tapGrid(0);
    }

    /** Taps the toolbar button of grid n, waits for the load and lets two passes install it. */
    private String tapGrid(int n) throws Exception {
        View bar = mEnhance.createToolBar();
        ViewGroup row = bar.findViewById(com.caltefen.photoeditor.R.id.phedt_toolbar_buttons_lo);
        // The buttons sit two container levels below the toolbar row, and the model list is
        // expected to offer 30 of them.
        row = (ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
        assertEquals(30, row.getChildCount());
        row.getChildAt(n).performClick();
        String name = mGrids.getCollageDescrByNum(n).getCollageName();
        // Waits up to 500 rounds of 20 ms, about 10 s, idling the main looper each round, until
        // option 0 names the grid just tapped.
        for (int i = 0; i < 500 && !name.equals(mEnhance.getFilterOptions()[0].second); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Then runs up to 100 passes until the collage installed on the GL side has that grid's
        // id. The extra pass after the loop is the second of the two passes.
        for (int i = 0; i < 100 && (field(mEnhance, "mCollage") == null
                || !name.equals(((Collage) field(mEnhance, "mCollage")).getID())); i++) {
            mEnhance.applyFilter(params());
            Thread.sleep(20);
        }
        mEnhance.applyFilter(params());
        CollageProviderTest.awaitBitsets((Collage) field(mEnhance, "mCollage"));
        return name;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Every touch is a fresh single-pointer event stamped with the current uptime; 300 is the
        // size argument that setMouseParams receives.
        mEnhance.setMouseParams(MotionEvent.obtain(now, now, action, x, y, 0), 300);
    }

    private void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Moves the main looper clock 400 ms ahead, so messages posted with delays up to then run,
        // then drains the GL queue and runs a pass so the tap's effect reaches the textures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        mView.awaitGlThread();
        mEnhance.applyFilter(params());
    }

    private void drag(float x, float y, float dx) {
        // A drag has no idling between its events, so the move is handled as part of the same
        // gesture as the down.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y);
        touch(MotionEvent.ACTION_UP, x + dx, y);
    }

    @Test
    public void aToolbarTapLoadsTheGridWithTheEditorPictureInTheFirstHole() throws Exception {
        String name = tapFirstGrid();

        assertEquals(name, option(mEnhance, 0));
        assertEquals(CollageProviderTest.areas(name).length(), pictures(mEnhance).size());
        // The first hole takes the editor's own picture file, and only that hole shows a picture.
        assertEquals(EDITOR_FILE, field(pictures(mEnhance).get(0), "mFileName"));
        assertTrue(holeShowsPicture(mEnhance, 0));
        assertFalse(holeShowsPicture(mEnhance, 1));
        assertEquals(Boolean.TRUE, option(mEnhance, 3));
    }

    @Test
    public void aTapSelectsTheHoleUnderItAndDragsMoveItsPicture() throws Exception {
        tapFirstGrid();
        List<AnAppliedPictire> pictures = pictures(mEnhance);

        // Hole 1 spans x 160..290 and y 10..140, so (270, 130) selects it. A 30 px drag must then
        // show as an offset of 0.2 on hole 1 while hole 0 stays at 0.
        tap(270, 130);
        drag(270, 130, 30);
        assertEquals(0.2f, pictures.get(1).getOffsetX(), 1e-4f);
        assertEquals(0f, pictures.get(0).getOffsetX(), 0f);

        // (150, 150) lies in the 20 px gap between hole 0 (x up to 140) and hole 1 (x from 160).
        // After that tap, a drag starting at (100, 250) must leave both offsets as they were, and
        // no tap here opens the gallery.
        tap(150, 150);
        drag(100, 250, 30);
        assertEquals(0.2f, pictures.get(1).getOffsetX(), 1e-4f);
        assertEquals(0f, pictures.get(0).getOffsetX(), 0f);
        assertEquals(0, mGalleryOpened);
    }

    @Test
    public void theEditorPictureThenTheGalleryFillTheHolesAndDoneCarriesThem() throws Exception {
        String name = tapFirstGrid();
        File photo = new File(mActivity.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 40x20 PNG on disk, used as the gallery result.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Hole 0 spans 10..140, so (128, 22) is near its top right corner.
        tap(128, 22);   // the close icon of hole 0
        assertFalse(holeShowsPicture(mEnhance, 0));
        assertNull(field(pictures(mEnhance).get(0), "mFileName"));

        // Middle of hole 1: 160 + 65 = 225 and 10 + 65 = 75.
        tap(225, 75);   // the add icon of hole 1: no hole has a picture, so the editor's goes there
        assertTrue(holeShowsPicture(mEnhance, 1));
        assertEquals(0, mGalleryOpened);

        tap(75, 75);    // the add icon of hole 0: now the gallery opens
        assertEquals(1, mGalleryOpened);
        mEnhance.getGalleryResult(photo.getPath());
        mView.awaitGlThread();
        mEnhance.applyFilter(params());
        assertTrue(holeShowsPicture(mEnhance, 0));

        // The options read after this call are the ones a replay is built from below.
        mEnhance.forbidDrawingFocus();
        Pair<String, Object>[] options = mEnhance.getFilterOptions();
        assertEquals(name, options[0].second);
        assertEquals(photo.getPath(), field(pictures(mEnhance).get(0), "mFileName"));
        assertEquals(EDITOR_FILE, field(pictures(mEnhance).get(1), "mFileName"));

        // The replay gets the saved options before initialize, and one pass must bring back both
        // pictures.
        CollageEnhance replay = new CollageEnhance(mActivity, mGrids, mView, false);
        replay.setFilterOptions(options);
        replay.initialize();
        replay.applyFilter(params());
        assertEquals(name, option(replay, 0));
        assertTrue(holeShowsPicture(replay, 0));
        assertTrue(holeShowsPicture(replay, 1));
        // Hole 0 holds the gallery photo, so its texture must be a texture of its own and not the
        // editor's.
        assertNotEquals(field(replay, "mEditorTextureID"), ((int[]) field(replay, "mPictureTextures"))[0]);
    }

    @Test
    public void aSecondGridFreesTheTexturesOfTheFirst() throws Exception {
        tapGrid(0);
        List<Integer> first = new ArrayList<Integer>();
        // Gathers the ids of grid 0's background texture and of each of its mask textures; loading
        // grid 1 must delete them all.
        first.add((Integer) field(mEnhance, "mCollageTextureID"));
        for (int t : (int[]) field(mEnhance, "mCollageTextures")) first.add(t);

        tapGrid(1);

        assertTrue(ShadowTextures.sDeleted.containsAll(first));
    }

    @Test
    public void theSeventhHoleShowsItsPictureInsideItsMask() throws Exception {
        Hole[] holes = new Hole[7];
        for (int i = 0; i < holes.length; i++) {
            // Seven 10x10 holes 40 px apart along the top, each with a 100-byte mask (10 * 10).
            holes[i] = new Hole(new byte[100], new Rect(40 * i, 0, 40 * i + 10, 10), new Point(40 * i, 0), new Point(40 * i + 5, 5), null);
        }
        // Message 1 carries a collage straight to the GL handler, skipping the server load. The
        // pass after it installs the collage before hole 6 is filled.
        mEnhance.handleMessageGL(Message.obtain(null, 1, new Collage("seven", 300, 300, Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565), holes)));
        mEnhance.applyFilter(params());
        mEnhance.handleMessageGL(Message.obtain(null, 5, 6, 0));   // the editor picture into hole 6
        // Clears the draw log so only the next pass is checked.
        ShadowTextures.sDraws.clear();

        mEnhance.applyFilter(params());

        int[] masks = (int[]) field(mEnhance, "mCollageTextures");
        List<String> pictures = new ArrayList<String>();
        for (int[] draw : ShadowTextures.sDraws) {
            // Draws without a mask are left out; only hole draws sample a mask.
            if (draw[1] != -1) pictures.add(draw[0] + "/" + draw[1]);
        }
        // Only holes 0 and 6 show a picture, both the editor's texture 1, each drawn inside its
        // own mask, with hole 0 first.
        assertEquals(Arrays.asList("1/" + masks[0], "1/" + masks[6]), pictures);
    }
}
