/*
 * Tests the editor across pauses, which drop its GL context, and across activity recreations,
 * driving it through EditorRun: toolbar clicks, menu items, draws, surface() for a new GL surface
 * and attach() after a recreation. The ShadowPrograms shadow for GLES20 records every program
 * created and every non-zero program used. A test can therefore clear both sets just before a new
 * surface and check that drawing used only programs made in the new context. Other tests read
 * renderer and enhance fields by reflection through EditorRun.field. They check the action queue,
 * the crop rectangle, the toolbar caption and the frame placement after a recreation.
 */
package com.caltefen.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caltefen.photoeditor.collage.CollageEnhance;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.ICropPicture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import stubserver.StubServer;

import java.nio.IntBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The editor over a pause, which its GL context does not outlive, and over a recreation. The host
 * never calls the GL callbacks, so surface() gives the view a new surface and draws as it would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorRecreationTest.ShadowPrograms.class)
public class EditorRecreationTest {

    /** Records the programs GLES hands out and the ones drawn with. */
    @Implements(GLES20.class)
    public static class ShadowPrograms extends ShadowGLES20 {
        /**
         * Static because Robolectric calls the shadow's static methods; concurrent sets accept
         * writes from whatever thread the renderer draws on.
         */
        static final Set<Integer> created = ConcurrentHashMap.newKeySet(), used = ConcurrentHashMap.newKeySet();
        /**
         * The next texture id to hand out: it starts at 100 and grows by one per call, so textures
         * made after a pause get ids not seen before.
         */
        private static int sTexture = 100;

        /** Robolectric gives no texture ids through the IntBuffer form that CollageEnhance uses. */
        @Implementation
        protected static void glGenTextures(int n, IntBuffer textures) {
            textures.put(0, sTexture++);
        }

        @Implementation
        protected static int glCreateProgram() {
            // Takes the id from the stock shadow, then records it.
            int program = ShadowGLES20.glCreateProgram();
            created.add(program);
            return program;
        }

        @Implementation
        protected static void glUseProgram(int program) {
            // Program 0 unbinds, so it is not counted as used.
            if (program != 0) used.add(program);
        }
    }

    /**
     * Created anew in setUp; it holds the activity, view, renderer and controller the tests drive.
     */
    private EditorRun m_editor;

    @Before
    public void setUp() throws Exception {
        m_editor = new EditorRun();
    }

    private boolean cropFrameShown() throws Exception {
        // Read by reflection from the renderer's showCropFrame field.
        return (Boolean) EditorRun.field(m_editor.m_renderer, "showCropFrame");
    }

    /** The bar is the open tool's: its caption, the back arrow and Done. */
    private void assertToolBar(int caption) {
        Toolbar bar = (Toolbar) m_editor.m_activity.findViewById(R.id.photoeditor_toolbar);
        assertEquals(m_editor.m_activity.getString(caption), bar.getTitle().toString());
        // getCreatedFromResId tells which drawable resource the navigation icon was made from.
        assertEquals(R.drawable.ic_keyboard_backspace_white_24dp, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        assertTrue(m_editor.shown(R.id.id_done_action));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal; the callers lay the view out first so that the
        // coordinates fall inside it.
        m_editor.m_view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aFilterReplayedAfterAPauseDrawsWithAProgramOfTheNewContext() throws Exception {
        // 1003 selects a toolbar, as the check of getCurrentToolbarID further down shows, and 0
        // then taps the first button in it.
        m_editor.click(1003);
        m_editor.click(0);
        m_editor.draw();
        m_editor.menu(R.id.id_done_action);
        m_editor.draw();
        // The sets are cleared after the pause and resume, so only the calls made by surface() are
        // counted.
        m_editor.m_controller.pause().resume();
        ShadowPrograms.created.clear();
        ShadowPrograms.used.clear();
        m_editor.surface();
        // the renderer's own program and the filter's, both made in the new context
        assertEquals(2, ShadowPrograms.used.size());
        // Equal sets mean every program used was created for the new surface and none was carried
        // over from the old context.
        assertEquals(ShadowPrograms.created, ShadowPrograms.used);
    }

    @Test
    public void aCollageIsSetUpAgainInTheNewContextAfterAPauseAndAfterAGalleryPick() throws Exception {
        StubServer.startAsProxy();
        m_editor.m_activity.toolbarsManager.showCollagesFragment();
        m_editor.draw();
        ViewGroup buttons = (ViewGroup) m_editor.m_activity.findViewById(R.id.phedt_toolbar_buttons_lo);
        ((ViewGroup) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        CollageEnhance collage = (CollageEnhance) m_editor.m_activity.gallaryResultResiver;
        // Waits up to 500 rounds, each a draw and a 20 ms sleep, for mCollage to be set.
        for (int i = 0; i < 500 && EditorRun.field(collage, "mCollage") == null; i++) {
            m_editor.draw();
            Thread.sleep(20);
        }
        for (int pick = 0; pick < 2; pick++) {
            // The texture from before the pause, which the new context must replace with another.
            Object texture = EditorRun.field(collage, "mCollageTextureID");
            m_editor.m_controller.pause();
            if (pick == 1) // the gallery's result comes before the resume
                collage.getGalleryResult(m_editor.m_photo.getPath());
            m_editor.m_controller.resume();
            ShadowPrograms.created.clear();
            ShadowPrograms.used.clear();
            m_editor.surface();
            m_editor.draw();   // the collage is installed at its size, then drawn
            m_editor.draw();
            assertNotEquals(texture, EditorRun.field(collage, "mCollageTextureID"));
            // the renderer's program and the collage's two
            assertEquals(3, ShadowPrograms.used.size());
            assertEquals(ShadowPrograms.created, ShadowPrograms.used);
        }
    }

    @Test
    public void doneAndUndoShowAfterARecreationAndUndoStepsBack() throws Exception {
        m_editor.click(1001);
        m_editor.click(R.id.phedt_rotate_cw_btn);
        m_editor.menu(R.id.id_done_action);
        m_editor.draw();
        // recreate is followed by attach, which points EditorRun at the new activity and view
        // before the menu is read.
        m_editor.m_controller.recreate();
        m_editor.attach();
        assertTrue(m_editor.shown(R.id.id_done_action));
        assertTrue(m_editor.shown(R.id.id_undo_action));
        m_editor.menu(R.id.id_undo_action);
        m_editor.draw();
        // -1 means the queue's position is before its first operation, so the one rotation was
        // undone.
        assertEquals(-1, m_editor.m_view.editorActionQueue.getCurrentPos());
        assertFalse(m_editor.shown(R.id.id_undo_action));
    }

    @Test
    public void theCropFrameComesBackOnlyWhereTheCropToolWasOpen() throws Exception {
        m_editor.m_controller.recreate();
        m_editor.attach();
        // With the crop tool not open, a recreation brings no crop frame back.
        assertFalse(cropFrameShown());

        m_editor.click(1002);
        m_editor.click(R.id.phedt_16x9_framing_btn);
        // The 480x640 layout lets the touch coordinates below map onto the view.
        m_editor.m_view.layout(0, 0, 480, 640);
        touch(MotionEvent.ACTION_DOWN, 240, 320);   // the middle of the frame, dragged up to the top
        touch(MotionEvent.ACTION_MOVE, 240, 300);
        touch(MotionEvent.ACTION_UP, 240, 300);
        ICropPicture.CropRect before = m_editor.m_activity.cropPicture.getCropRect();
        m_editor.m_controller.recreate();
        m_editor.attach();
        assertTrue(cropFrameShown());
        ICropPicture.CropRect after = m_editor.m_activity.cropPicture.getCropRect();
        assertEquals(0.625f, before.topBorder, 1e-3f);   // the top of the 1200x750 picture
        assertEquals(before.topBorder, after.topBorder, 1e-4f);
        assertEquals(before.bottomBorder, after.bottomBorder, 1e-4f);
        assertEquals(before.leftBorder, after.leftBorder, 1e-4f);
        assertToolBar(R.string.photoeditor_crop_caption);
        m_editor.menu(R.id.id_done_action);
        // Done queues the crop as operation 0, carrying the rectangle from before the recreation.
        IActionQueue.ICropOperation crop = (IActionQueue.ICropOperation) m_editor.m_view.editorActionQueue.getOperation(0);
        assertEquals(before.topBorder, crop.getCurCropRect().topBorder, 1e-4f);
    }

    @Test
    public void aFilterPickedBeforeARecreationIsPendingAndBackCancelsIt() throws Exception {
        m_editor.click(1003);
        m_editor.click(0);
        m_editor.draw();
        m_editor.m_controller.recreate();
        m_editor.attach();
        assertToolBar(R.string.photoeditor_filters_caption);
        // The filter picked before the recreation is still applied to the view without being
        // committed; back then drops it and stays on toolbar 1003.
        assertTrue(m_editor.m_view.isAppliedFilter());
        m_editor.m_activity.onBackPressed();
        m_editor.draw();
        assertFalse(m_editor.m_view.isAppliedFilter());
        assertEquals(1003, m_editor.m_activity.toolbarsManager.getCurrentToolbarID());
    }

    @Test
    public void aNoteReplayedWhileItsToolIsOpenSetsItsFieldOnTheUiThread() throws Exception {
        m_editor.click(1007);
        m_editor.draw();
        m_editor.menu(R.id.id_done_action);
        m_editor.click(1007);
        EditText text = (EditText) ((ViewGroup) m_editor.m_activity.toolbarsManager.getCurrentToolbar().getView()).getChildAt(0);
        // A one-element array lets the anonymous watcher record the thread.
        final Thread[] setOn = new Thread[1];
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Keeps the thread of the latest text change.
                setOn[0] = Thread.currentThread();
            }
        });
        m_editor.m_controller.pause().resume();
        m_editor.surface();
        // The replay after the new surface changed the note's field on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), setOn[0]);
    }

    /** angle, scale, offset x and y of the last op, a frame */
    private float[] lastFramePlacement() {
        // The last operation is cast to a frame operation, so this must run right after Done on a
        // frame.
        IActionQueue.IFrameOperation op = (IActionQueue.IFrameOperation) m_editor.m_view.editorActionQueue.getLastOperation();
        return new float[]{op.getAngle(), op.getScale(), op.getPictureOffset().x, op.getPictureOffset().y};
    }

    @Test
    public void framesAppliedTurnedAndMovedReadBackAsTheyWereAfterARecreation() throws Exception {
        for (int id : new int[]{68, 10}) {   // 68 on the 1200x750 picture, 10 on the square 68 leaves
            m_editor.frame(id);
            m_editor.placeInFrame();
            m_editor.menu(R.id.id_done_action);
            m_editor.draw();
            float[] before = lastFramePlacement();
            m_editor.m_controller.recreate();
            m_editor.attach();
            assertArrayEquals(before, lastFramePlacement(), 1e-3f);
        }
    }

    @Test
    public void aFramePlacedKeepsItsPlaceAndShowsOverAPauseAndDoneQueuesIt() throws Exception {
        m_editor.frame(68);
        m_editor.placeInFrame();
        float[] placed = new float[4];
        String[] names = {"Angle", "Scale", "OffsetX", "OffsetY"};
        for (int i = 0; i < 4; i++)
            placed[i] = (Float) EditorRun.field(m_editor.m_renderer, "pictureInFrame" + names[i]);
        // After placeInFrame, the scale is expected to be 1.05.
        assertEquals(1.05f, placed[1], 1e-4f);
        m_editor.m_controller.pause().resume();
        m_editor.surface();
        // After the pause and the new surface, the frame texture is made again, so the field is
        // not 0.
        assertNotEquals(0, EditorRun.field(m_editor.m_renderer, "m_frameTex"));
        m_editor.menu(R.id.id_done_action);
        m_editor.draw();
        // Done queues the placement that was held before the pause.
        assertArrayEquals(placed, lastFramePlacement(), 1e-4f);
    }
}
