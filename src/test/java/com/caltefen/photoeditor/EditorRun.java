package com.caltefen.photoeditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoedit_enhance.Touches;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The editor started as its callers start it, on a red 1600x1000 photo made here. The host never
 * calls the GL callbacks, so surface() and draw() run them on the GL thread as the host would;
 * pixels read back are empty there, the rest is the editor's own.
 */
final class EditorRun {

    final File m_photo;
    final ActivityController<PhotoEditorActivity> m_controller;
    PhotoEditorActivity m_activity;
    PhotoGLSurfaceView m_view;
    GLSurfaceView.Renderer m_renderer;

    EditorRun() throws Exception {
        m_photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bmp = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.RED);
        FileOutputStream out = new FileOutputStream(m_photo);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
        intent.putExtra(PhotoEditorActivity.KEY_SOURCE, m_photo.getAbsolutePath());
        intent.putExtra(PhotoEditorActivity.RES_CLASS_NAME,
                "com.caltefen.photoedit_resfactory.FlowersCollagePhotoeditorResourcesFactory");
        intent.putExtra(PhotoEditorActivity.KEY_AD_ID, "ca-app-pub-test");
        m_controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        attach();
    }

    /** Takes up the controller's activity, as after a recreation, and gives its view a surface. */
    void attach() throws Exception {
        m_activity = m_controller.get();
        m_view = (PhotoGLSurfaceView) m_activity.pictureRenderer;
        m_renderer = (GLSurfaceView.Renderer) field(m_view, "m_renderer");
        surface();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A new surface, as after a resume, then draws until the history is replayed. */
    void surface() throws Exception {
        onGlThread(() -> {
            m_renderer.onSurfaceCreated(null, null);
            m_renderer.onSurfaceChanged(null, 480, 640);
        });
        draw();
    }

    void onGlThread(Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        m_view.queueEvent(r);
        m_view.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** One draw, then whatever it sets going on the UI and GL threads. */
    void draw() throws InterruptedException {
        draw(1);
    }

    /** Five turns of the GL thread, each followed by one of the UI thread; the first frames of them draw. */
    void draw(int frames) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            onGlThread(i < frames ? () -> m_renderer.onDrawFrame(null) : () -> { });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tool or filter button by its tag, or a view by its id. */
    void click(Object tagOrId) {
        View root = m_activity.findViewById(android.R.id.content);
        View v = tagOrId instanceof Integer && ((Integer) tagOrId) > 2000 ? root.findViewById((Integer) tagOrId)
                : root.findViewWithTag(tagOrId);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(int id) {
        shadowOf(m_activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean shown(int menuId) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) m_activity.findViewById(R.id.photoeditor_toolbar)).getMenu().findItem(menuId).isVisible();
    }

    /** The frames tool with the stub server's frame of this id shown. */
    void frame(int id) throws InterruptedException {
        StubServer.startAsProxy();
        click(1004);
        int i = 0;
        while (m_activity.framesCollection.getFrameByNum(i).getToolID() != id) i++;
        ((ViewGroup) m_activity.findViewById(R.id.phedt_frames_buttons_lo)).getChildAt(i).performClick();
        draw();
    }

    /** Two fingers turn the picture in the frame 30 degrees and spread (one scale step); one drags it. */
    void placeInFrame() {
        for (int a = 0; a <= 30; a += 15) {
            float d = a < 30 ? 200 : 260;
            m_view.onTouchEvent(Touches.event(MotionEvent.ACTION_MOVE, Touches.pos(d, a, -1), Touches.pos(d, a, 1)));
        }
        m_view.onTouchEvent(Touches.event(MotionEvent.ACTION_MOVE, new float[]{100, 100}));
        m_view.onTouchEvent(Touches.event(MotionEvent.ACTION_MOVE, new float[]{160, 130}));
        m_view.onTouchEvent(Touches.event(MotionEvent.ACTION_UP, new float[]{160, 130}));
    }
}
