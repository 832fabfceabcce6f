package com.caltefen.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The editor started as its callers start it, on a photo made here. The host never calls the GL
 * draw callbacks, so draw() runs them on the GL thread as the host would; pixels read back are
 * empty there, the rest is the editor's own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorActivityTest {

    private ActivityController<PhotoEditorActivity> m_controller;
    private PhotoEditorActivity m_activity;
    private PhotoGLSurfaceView m_view;
    private GLSurfaceView.Renderer m_renderer;

    @Before
    public void setUp() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bmp = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
        intent.putExtra(PhotoEditorActivity.KEY_SOURCE, photo.getAbsolutePath());
        intent.putExtra(PhotoEditorActivity.RES_CLASS_NAME,
                "com.caltefen.photoedit_resfactory.FlowersCollagePhotoeditorResourcesFactory");
        intent.putExtra(PhotoEditorActivity.KEY_AD_ID, "ca-app-pub-test");
        m_controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        attach();
    }

    private void attach() throws Exception {
        m_activity = m_controller.get();
        m_view = (PhotoGLSurfaceView) m_activity.pictureRenderer;
        Field f = PhotoGLSurfaceView.class.getDeclaredField("m_renderer");
        f.setAccessible(true);
        m_renderer = (GLSurfaceView.Renderer) f.get(m_view);
        onGlThread(new Runnable() {
            @Override
            public void run() {
                m_renderer.onSurfaceCreated(null, null);
                m_renderer.onSurfaceChanged(null, 480, 640);
            }
        });
        draw();
    }

    private void onGlThread(Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        m_view.queueEvent(r);
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** One draw, then whatever it sets going on the UI and GL threads. */
    private void draw() throws InterruptedException {
        onGlThread(new Runnable() {
            @Override
            public void run() {
                m_renderer.onDrawFrame(null);
            }
        });
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            onGlThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnThePhoto() throws Exception {
        assertEquals(-1, m_view.editorActionQueue.getCurrentPos());
    }
}
