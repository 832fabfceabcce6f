package com.caltefen.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caltefen.photoeditor.collage.CollageEnhance;
import com.caltefen.photoeditor.renderer.ICropPicture;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        static final Set<Integer> created = ConcurrentHashMap.newKeySet(), used = ConcurrentHashMap.newKeySet();
        private static int sTexture = 100;

        /** Robolectric gives no texture ids through the IntBuffer form that CollageEnhance uses. */
        @Implementation
        protected static void glGenTextures(int n, IntBuffer textures) {
            textures.put(0, sTexture++);
        }

        @Implementation
        protected static int glCreateProgram() {
            int program = ShadowGLES20.glCreateProgram();
            created.add(program);
            return program;
        }

        @Implementation
        protected static void glUseProgram(int program) {
            if (program != 0) used.add(program);
        }
    }

    private ActivityController<PhotoEditorActivity> m_controller;
    private PhotoEditorActivity m_activity;
    private PhotoGLSurfaceView m_view;
    private GLSurfaceView.Renderer m_renderer;
    private File m_photo;

    @Before
    public void setUp() throws Exception {
        m_photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(m_photo);
        Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
        intent.putExtra(PhotoEditorActivity.KEY_SOURCE, m_photo.getAbsolutePath());
        intent.putExtra(PhotoEditorActivity.RES_CLASS_NAME,
                "com.caltefen.photoedit_resfactory.FlowersCollagePhotoeditorResourcesFactory");
        intent.putExtra(PhotoEditorActivity.KEY_AD_ID, "ca-app-pub-test");
        m_controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        attach();
    }

    private void attach() throws Exception {
        m_activity = m_controller.get();
        m_view = (PhotoGLSurfaceView) m_activity.pictureRenderer;
        m_renderer = (GLSurfaceView.Renderer) field(m_view, PhotoGLSurfaceView.class, "m_renderer");
        surface();
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A new surface, as after a resume, then draws until the history is replayed. */
    private void surface() throws Exception {
        onGlThread(() -> {
            m_renderer.onSurfaceCreated(null, null);
            m_renderer.onSurfaceChanged(null, 480, 640);
        });
        draw();
    }

    private void onGlThread(Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        m_view.queueEvent(r);
        m_view.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void draw() throws InterruptedException {
        onGlThread(() -> m_renderer.onDrawFrame(null));
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            onGlThread(() -> { });
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tool or filter button by its tag, or a view by its id. */
    private void click(int tagOrId) {
        View root = m_activity.findViewById(android.R.id.content);
        (tagOrId > 2000 ? root.findViewById(tagOrId) : root.findViewWithTag(tagOrId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(m_activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int menuId) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) m_activity.findViewById(R.id.photoeditor_toolbar)).getMenu().findItem(menuId).isVisible();
    }

    private boolean cropFrameShown() throws Exception {
        return (Boolean) field(m_renderer, m_renderer.getClass(), "showCropFrame");
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        m_view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aFilterReplayedAfterAPauseDrawsWithAProgramOfTheNewContext() throws Exception {
        click(1003);
        click(0);
        draw();
        menu(R.id.id_done_action);
        draw();
        m_controller.pause().resume();
        ShadowPrograms.created.clear();
        ShadowPrograms.used.clear();
        surface();
        // the renderer's own program and the filter's, both made in the new context
        assertEquals(2, ShadowPrograms.used.size());
        assertEquals(ShadowPrograms.created, ShadowPrograms.used);
    }

    @Test
    public void aCollageIsSetUpAgainInTheNewContextAfterAPauseAndAfterAGalleryPick() throws Exception {
        StubServer.startAsProxy();
        m_activity.toolbarsManager.showCollagesFragment();
        draw();
        ViewGroup buttons = (ViewGroup) m_activity.findViewById(R.id.phedt_toolbar_buttons_lo);
        ((ViewGroup) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        CollageEnhance collage = (CollageEnhance) m_activity.gallaryResultResiver;
        for (int i = 0; i < 500 && field(collage, CollageEnhance.class, "mCollage") == null; i++) {
            draw();
            Thread.sleep(20);
        }
        for (int pick = 0; pick < 2; pick++) {
            Object texture = field(collage, CollageEnhance.class, "mCollageTextureID");
            m_controller.pause();
            if (pick == 1) // the gallery's result comes before the resume
                collage.getGalleryResult(m_photo.getPath());
            m_controller.resume();
            ShadowPrograms.created.clear();
            ShadowPrograms.used.clear();
            surface();
            draw();   // the collage is installed at its size, then drawn
            draw();
            assertNotEquals(texture, field(collage, CollageEnhance.class, "mCollageTextureID"));
            // the renderer's program and the collage's two
            assertEquals(3, ShadowPrograms.used.size());
            assertEquals(ShadowPrograms.created, ShadowPrograms.used);
        }
    }

    @Test
    public void doneAndUndoShowAfterARecreationAndUndoStepsBack() throws Exception {
        click(1001);
        click(R.id.phedt_rotate_cw_btn);
        menu(R.id.id_done_action);
        draw();
        m_controller.recreate();
        attach();
        assertTrue(shown(R.id.id_done_action));
        assertTrue(shown(R.id.id_undo_action));
        menu(R.id.id_undo_action);
        draw();
        assertEquals(-1, m_view.editorActionQueue.getCurrentPos());
        assertFalse(shown(R.id.id_undo_action));
    }

    @Test
    public void theCropFrameComesBackOnlyWhereTheCropToolWasOpen() throws Exception {
        m_controller.recreate();
        attach();
        assertFalse(cropFrameShown());

        click(1002);
        click(R.id.phedt_16x9_framing_btn);
        m_view.layout(0, 0, 480, 640);
        touch(MotionEvent.ACTION_DOWN, 240, 320);   // the middle of the frame, dragged up to the top
        touch(MotionEvent.ACTION_MOVE, 240, 300);
        touch(MotionEvent.ACTION_UP, 240, 300);
        ICropPicture.CropRect before = m_activity.cropPicture.getCropRect();
        m_controller.recreate();
        attach();
        assertTrue(cropFrameShown());
        ICropPicture.CropRect after = m_activity.cropPicture.getCropRect();
        assertEquals(0.625f, before.topBorder, 1e-3f);   // the top of the 1200x750 picture
        assertEquals(before.topBorder, after.topBorder, 1e-4f);
        assertEquals(before.bottomBorder, after.bottomBorder, 1e-4f);
        assertEquals(before.leftBorder, after.leftBorder, 1e-4f);
    }

    @Test
    public void aNoteReplayedWhileItsToolIsOpenSetsItsFieldOnTheUiThread() throws Exception {
        click(1007);
        draw();
        menu(R.id.id_done_action);
        click(1007);
        EditText text = (EditText) ((ViewGroup) m_activity.toolbarsManager.getCurrentToolbar().getView()).getChildAt(0);
        final Thread[] setOn = new Thread[1];
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                setOn[0] = Thread.currentThread();
            }
        });
        m_controller.pause().resume();
        surface();
        assertSame(Looper.getMainLooper().getThread(), setOn[0]);
    }
}
