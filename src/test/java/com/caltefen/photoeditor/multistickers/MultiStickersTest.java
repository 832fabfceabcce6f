/*
 * Drives MultiStickers the way the editor does. Toolbar clicks place stickers, and draw builds
 * FilterParams like the renderer's and calls applyFilter. touch and tap feed single-pointer
 * MotionEvents through setMouseParams, and getFilterOptions is read back as {id, offsetX, offsetY}
 * triples. The fields record what the enhance reports: each repaint through the shared
 * IPictureUpdater, each on/off state change and each finished callback. Every test draws before
 * its first touch. A view point (x, y) is ((x - 100) / 100, (100 - y) / 100) in GL units.
 */
package com.caltefen.photoeditor.multistickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.caltefen.photoedit_multistickers.MultiStickersCollection;
import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiStickersTest {

    /** The picture fills a 200x200 view: 2x2 GL units, 0.01 GL unit per pixel, y up. */
    private static final int VIEW = 200;

    private Context mContext;
    private IStickersCollection mCollection;
    /**
     * State changes in order of arrival; the tests compare the whole list, so each click that
     * turns the enhance on and each removal that turns it off must show up exactly once.
     */
    private final List<Boolean> mStates = new ArrayList<Boolean>();
    private int mRepaints;
    private int mFinished;
    /**
     * Counts repaints; the drag test only checks that the count rises, not by how much.
     */
    private final IPictureUpdater mUpdater = new IPictureUpdater() {
        @Override
        public void repaint() {
            mRepaints++;
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Given to each MultiStickers and also read directly by the tests to get the tool id of
        // sticker number n.
        mCollection = MultiStickersCollection.getInstance(mContext, mUpdater);
    }

    private MultiStickers newStickers() {
        MultiStickers stickers = new MultiStickers(mContext, mCollection, mUpdater);
        stickers.setOnEnchanceChangedStateListener(new IPictureEnhance.OnEnchanceChangedState() {
            @Override
            public void OnChangedState(boolean state) {
                mStates.add(state);
            }
        });
        return stickers;
    }

    private static FloatBuffer buffer(float... values) {
        // 4 bytes per float in native order, rewound to 0 so the reader starts at the first value.
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    private void draw(MultiStickers stickers) {
        draw(stickers, VIEW);
    }

    /**
     * One pass as the renderer makes it, of a picture of pictureSize px square; the GL calls do
     * nothing here, the state is real.
     */
    private void draw(MultiStickers stickers, int pictureSize) {
        // Initialized only once per instance, because the tests draw the same enhance several
        // times.
        if (!stickers.isInitialized(0))
            stickers.initialize();
        // Three identity 4x4 matrices packed one after another in 48 floats.
        float[] matrices = new float[48];
        for (int offset = 0; offset < 48; offset += 16)
            Matrix.setIdentityM(matrices, offset);
        float[] mvp = new float[16];
        Matrix.setIdentityM(mvp, 0);
        // The quad covers the whole -1..1 box with texture coordinates 0..1, and the view port is
        // always VIEW square while only the picture size changes.
        stickers.applyFilter(new IGLBasePictureFilter.FilterParams(0, 0, VIEW, VIEW, pictureSize, pictureSize, 2f, 2f,
                Arrays.asList(1, 2), 0, 1, mvp,
                buffer(-1, -1, 0, -1, 1, 0, 1, -1, 0, 1, 1, 0), buffer(0, 0, 0, 1, 1, 0, 1, 1),
                false, matrices, null, new IGLBasePictureFilter.IFinishOK() {
                    @Override
                    public void finished() {
                        mFinished++;
                    }
                }, "picture.jpg"));
    }

    private static void touch(MultiStickers stickers, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event is recycled as soon as this call returns, so setMouseParams has to read what
        // it needs during the call.
        stickers.setMouseParams(e, VIEW);
        e.recycle();
    }

    private static void tap(MultiStickers stickers, float x, float y) {
        touch(stickers, MotionEvent.ACTION_DOWN, x, y);
        touch(stickers, MotionEvent.ACTION_UP, x, y);
        // Runs the main-looper tasks due within one second of fake time, so anything the touches
        // posted has run before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The placed stickers as {id, offsetX, offsetY} from the enhance's options. */
    @SuppressWarnings("unchecked")
    private static List<float[]> placed(Pair<String, Object>[] options) {
        assertEquals(1, options.length);
        List<float[]> result = new ArrayList<float[]>();
        // The single option's value is the list of applied pictures, cast back from Object.
        for (Object o : (List<Object>) options[0].second) {
            FocusableEnhance.AnAppliedPictire p = (FocusableEnhance.AnAppliedPictire) o;
            result.add(new float[]{p.getId(), p.getOffsetX(), p.getOffsetY()});
        }
        return result;
    }

    private static void assertPlaced(List<float[]> placed, float[]... expected) {
        assertEquals(expected.length, placed.size());
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals(expected[i], placed.get(i));
    }

    private static void assertArrayEquals(float[] expected, float[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual, 1e-4f);
    }

    @Test
    public void placeMoveAndRemoveStickersThroughTheToolbarAndTouches() {
        MultiStickers stickers = newStickers();
        ViewGroup buttons = (ViewGroup) stickers.createToolBar().findViewById(R.id.phedt_toolbar_buttons_lo);
        // The assertions below take button i to place sticker number i of the collection.
        assertEquals(52, buttons.getChildCount());
        int first = mCollection.getStickerByNum(0).getToolID();
        int second = mCollection.getStickerByNum(5).getToolID();

        buttons.getChildAt(0).performClick();
        buttons.getChildAt(5).performClick();
        // One true per click: each placed sticker reported the enhance on.
        assertEquals(Arrays.asList(true, true), mStates);
        draw(stickers);
        assertEquals(1, mFinished);

        // the second, selected, is dragged 50 px right and 20 px down
        int repaints = mRepaints;
        touch(stickers, MotionEvent.ACTION_DOWN, 100, 100);
        touch(stickers, MotionEvent.ACTION_MOVE, 150, 120);
        touch(stickers, MotionEvent.ACTION_UP, 150, 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mRepaints > repaints);
        Pair<String, Object>[] afterMove = stickers.getFilterOptions();
        // 50 px right is 0.5 GL units and 20 px down is -0.2 because y points up; the untouched
        // first sticker stays at (0, 0).
        assertPlaced(placed(afterMove), new float[]{first, 0, 0}, new float[]{second, 0.5f, -0.2f});
        draw(stickers);

        // 96x96 stickers take 0.8 GL units: the close icon of the second sits at (0.9, 0.2)
        tap(stickers, 190, 80);
        // The icon sits at the second sticker's centre plus half of 0.8: (0.5 + 0.4, -0.2 + 0.4) =
        // (0.9, 0.2), which is pixel (100 + 90, 100 - 20) = (190, 80). Removing one of two
        // stickers adds no state change.
        assertEquals(Arrays.asList(true, true), mStates);
        assertPlaced(placed(stickers.getFilterOptions()), new float[]{first, 0, 0});
        // the saved options do not follow later changes
        assertEquals(2, placed(afterMove).size());

        // nothing is selected now: a tap on the first selects it, then its close icon removes it
        tap(stickers, 140, 60);
        // The tap at (140, 60) is on the first sticker's close icon at (0.4, 0.4), yet nothing was
        // removed while no sticker was selected.
        assertEquals(1, placed(stickers.getFilterOptions()).size());
        tap(stickers, 100, 100);
        draw(stickers);
        tap(stickers, 140, 60);
        // Removing the last sticker is the only change reported as false.
        assertEquals(Arrays.asList(true, true, false), mStates);
        assertEquals(0, placed(stickers.getFilterOptions()).size());
    }

    @Test
    public void optionsRebuildEveryStickerOnANewInstance() {
        MultiStickers stickers = newStickers();
        ViewGroup buttons = (ViewGroup) stickers.createToolBar().findViewById(R.id.phedt_toolbar_buttons_lo);
        // Stickers 3 and 7 are placed; the last one placed is the selected one that the drag below
        // moves 30 px left.
        buttons.getChildAt(3).performClick();
        buttons.getChildAt(7).performClick();
        draw(stickers);
        touch(stickers, MotionEvent.ACTION_DOWN, 100, 100);
        touch(stickers, MotionEvent.ACTION_MOVE, 70, 100);
        touch(stickers, MotionEvent.ACTION_UP, 70, 100);
        Pair<String, Object>[] options = stickers.getFilterOptions();

        // the history replays the operation on a new instance, as PhotoGLSurfaceView does
        MultiStickers replayed = newStickers();
        replayed.setFilterOptions(options);
        assertEquals(stickers.getToolID(), replayed.getToolID());
        assertEquals("multistickers", replayed.getFilterName());
        List<float[]> rebuilt = placed(replayed.getFilterOptions());
        // The rebuilt list holds both stickers in their original order.
        assertPlaced(rebuilt, placed(options).get(0), placed(options).get(1));
        // The dragged sticker: 30 px left is -0.3 GL units.
        assertEquals(-0.3f, rebuilt.get(1)[1], 1e-4f);
        draw(replayed);

        // the rebuilt stickers are drawn where they were: a tap selects the moved one, and its
        // close icon at (0.1, 0.4) removes it
        tap(replayed, 70, 100);
        // (0.1, 0.4) is (-0.3 + 0.4, 0 + 0.4), which is pixel (100 + 10, 100 - 40) = (110, 60).
        // The tap before it, at (70, 100), hit the moved sticker's centre at -0.3.
        tap(replayed, 110, 60);
        assertPlaced(placed(replayed.getFilterOptions()), placed(options).get(0));

        // Null options leave no stickers at all.
        replayed.setFilterOptions(null);
        assertEquals(0, placed(replayed.getFilterOptions()).size());
    }

    @Test
    public void aStickerFollowsTheFingerOverALargerPicture() {
        MultiStickers stickers = newStickers();
        ViewGroup buttons = (ViewGroup) stickers.createToolBar().findViewById(R.id.phedt_toolbar_buttons_lo);
        buttons.getChildAt(0).performClick();
        // a 1200 px picture shown in the 200 px view
        draw(stickers, 1200);
        // A 1200 px picture puts 6 picture pixels under each view pixel, yet the expected offsets
        // are the same 0.5 and -0.2 as with a 200 px picture: offsets follow the movement on
        // screen, not picture pixels.
        touch(stickers, MotionEvent.ACTION_DOWN, 100, 100);
        touch(stickers, MotionEvent.ACTION_MOVE, 150, 120);
        touch(stickers, MotionEvent.ACTION_UP, 150, 120);
        // 50 px right and 20 px down on screen
        assertPlaced(placed(stickers.getFilterOptions()),
                new float[]{mCollection.getStickerByNum(0).getToolID(), 0.5f, -0.2f});
    }
}
