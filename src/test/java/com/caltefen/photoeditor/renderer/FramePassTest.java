/*
 * Replaces GLES20 and GLUtils with recording shadows and runs the editor's renderer by hand. setUp
 * builds a PhotoGLSurfaceView showing a frame from the stub server, takes its private GLRenderer
 * by reflection and queues the surface callbacks on the view's GL thread. draw queues one
 * onDrawFrame there and waits for it. The shadows share static state: texture uploads tie bitmaps
 * to the bound texture name, uniforms are kept by name, and each glDrawArrays snapshots the
 * sampled bitmaps, blending and matrix into a Draw. The tests find the draw of the red picture and
 * look at the frame's draw after it.
 */
package com.caltefen.photoeditor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;
import android.view.MotionEvent;

import com.caltefen.photoedit_enhance.Touches;
import com.caltefen.photoedit_resfactory.FlowersCollagePhotoeditorResourcesFactory;
import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.downloader.DownloaderReset;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

import org.junit.After;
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

import stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A frame from the stub server (240 px, a 24 px border; its mask dark there, light inside) shown
 * by the editor's view over a red 400 px picture, then one draw. GLES20 does nothing here, so
 * each draw call records what the pass set for it: the pictures its samplers read, the blending
 * and the matrix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FramePassTest.RecordingGL.class, FramePassTest.RecordingGLUtils.class})
public class FramePassTest {

    // Blend factors stay -1 when blending was off for the draw; mask stays null unless uUseMask
    // was 1.
    static final class Draw {
        Bitmap image, mask;
        int blendSrc = -1, blendDst = -1;
        float[] mvp;
    }

    @Implements(GLES20.class)
    public static class RecordingGL extends ShadowGLES20 {
        /**
         * All recording state is static and shared by every test in the class; draw clears only
         * sDraws.
         */
        static final List<Draw> sDraws = new ArrayList<Draw>();
        static final Map<Integer, Bitmap> sTextures = new HashMap<Integer, Bitmap>();
        /**
         * The texture bound on each of units 0 to 3; a higher unit would fall outside the array.
         */
        static final int[] sBound = new int[4];
        private static final List<String> sNames = new ArrayList<String>();
        private static final Map<String, Object> sValues = new HashMap<String, Object>();
        private static int sUnit, sSrc, sDst;
        private static boolean sBlend;

        @Implementation
        protected static void glActiveTexture(int unit) {
            // For example, GL_TEXTURE2 gives index 2.
            sUnit = unit - GLES20.GL_TEXTURE0;
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // The target is ignored, so each unit holds a single texture name.
            sBound[sUnit] = texture;
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // A location is the name's index in first-seen order, the same for every program, so
            // uniforms of different programs that share a name also share a slot.
            if (!sNames.contains(name)) sNames.add(name);
            return sNames.indexOf(name);
        }

        @Implementation
        protected static void glUniform1i(int location, int value) {
            // Values are kept by name, and each later set overwrites the earlier one.
            sValues.put(sNames.get(location), value);
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            sValues.put(sNames.get(location), value);
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Cloned so that later writes to the caller's array do not change the recorded matrix.
            sValues.put(sNames.get(location), value.clone());
        }

        @Implementation
        protected static void glEnable(int cap) {
            // Only GL_BLEND is tracked; other caps leave the flag as it is.
            sBlend |= cap == GLES20.GL_BLEND;
        }

        @Implementation
        protected static void glDisable(int cap) {
            sBlend &= cap != GLES20.GL_BLEND;
        }

        @Implementation
        protected static void glBlendFunc(int src, int dst) {
            sSrc = src;
            sDst = dst;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            Draw d = new Draw();
            d.image = sampled("inputImageTexture");
            // Float.equals: the flag counts only when it was set through glUniform1f as 1f, not as
            // an int 1 through glUniform1i.
            if (Float.valueOf(1f).equals(sValues.get("uUseMask")))
                d.mask = sampled("inputMaskTexture");
            if (sBlend) {
                d.blendSrc = sSrc;
                d.blendDst = sDst;
            }
            // The last matrix set under uMVPMatrix, or null if none was set.
            d.mvp = (float[]) sValues.get("uMVPMatrix");
            sDraws.add(d);
        }

        /** The picture on the sampler's unit (0 until set, as in GL). */
        private static Bitmap sampled(String sampler) {
            Integer unit = (Integer) sValues.get(sampler);
            // An unset sampler reads unit 0; a texture name that was never uploaded gives null.
            return sTextures.get(sBound[unit == null ? 0 : unit]);
        }
    }

    @Implements(GLUtils.class)
    public static class RecordingGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Stores the bitmap under the name bound on the active unit, so the bind has to come
            // first; target, level and border are ignored.
            RecordingGL.sTextures.put(RecordingGL.sBound[RecordingGL.sUnit], bitmap);
        }
    }

    private final Bitmap m_picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    private PhotoGLSurfaceView m_view;
    private GLRenderer m_renderer;

    @Before
    public void setUp() throws Exception {
        StubServer.startAsProxy();
        // The downloader is reset both before and after each test.
        DownloaderReset.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourcesDownloader.initializeInstance(activity);
        IResourcesCollectionsFactory factory = new FlowersCollagePhotoeditorResourcesFactory();
        factory.setContext(activity);
        m_view = new PhotoGLSurfaceView(activity, factory);
        // The renderer is private, so it is read by reflection to let the test call its callbacks
        // directly.
        Field f = PhotoGLSurfaceView.class.getDeclaredField("m_renderer");
        f.setAccessible(true);
        m_renderer = (GLRenderer) f.get(m_view);
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_renderer.onSurfaceCreated(null, null);
                // A 480x640 surface.
                m_renderer.onSurfaceChanged(null, 480, 640);
            }
        });
        m_picture.eraseColor(Color.RED);
        m_view.setSourceBitmap(m_picture, "red.jpg");
        m_view.showFrame(factory.getFramesCollection().getFrameByNum(0), null);
    }

    @After
    public void tearDown() throws Exception {
        DownloaderReset.reset();
    }

    /** One draw on the GL thread after what is queued there; returns the pass's picture draw. */
    private int draw() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                RecordingGL.sDraws.clear();
                m_renderer.onDrawFrame(null);
                done.countDown();
            }
        });
        // Fails if the GL thread has not run the frame within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Then runs the main-looper tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < RecordingGL.sDraws.size(); i++)
            if (RecordingGL.sDraws.get(i).image == m_picture)
                return i;
        throw new AssertionError("the picture is not drawn");
    }

    @Test
    public void thePictureShowsWhereTheMaskIsLightAndTheFrameWhereItIsDark() throws Exception {
        int picture = draw();
        // The frame is drawn right after the picture.
        Draw frame = RecordingGL.sDraws.get(picture + 1);
        assertNotNull(frame.mask);
        // ONE, ONE_MINUS_SRC_ALPHA puts the frame's premultiplied colour over the picture.
        assertEquals(GLES20.GL_ONE, frame.blendSrc);
        assertEquals(GLES20.GL_ONE_MINUS_SRC_ALPHA, frame.blendDst);
        // (120, 120) lies inside the 24 px border, where the mask is light, so the picture shows
        // through.
        assertEquals(Color.RED, composite(frame, 120, 120));
        // (5, 5) lies in the border, where the mask is dark, so the frame colour shows unchanged.
        int border = frame.image.getPixel(5, 5);
        assertTrue(border != Color.RED);
        assertEquals(border, composite(frame, 5, 5));
    }

    /**
     * The pass's colour at a pixel of the frame over the red picture: the shader gives the frame
     * times 1 - mask (premultiplied), blended ONE, ONE_MINUS_SRC_ALPHA over the picture.
     */
    private static int composite(Draw frame, int x, int y) {
        // For example, a white mask gives w = 0 and pure red (255, 0, 0), and a black mask gives w
        // = 1 and the frame pixel. Only the red channel takes the picture's share, 255 times (1 -
        // w), because the picture is red; the frame is treated as opaque.
        float w = 1 - Color.red(frame.mask.getPixel(x, y)) / 255f;
        int f = frame.image.getPixel(x, y);
        return Color.rgb(Math.round(Color.red(f) * w + 255 * (1 - w)), Math.round(Color.green(f) * w),
                Math.round(Color.blue(f) * w));
    }

    @Test
    public void aTwoFingerTurnTurnsThePictureInTheFrameTheSameWay() throws Exception {
        draw();
        // two fingers 200 px apart turn 30 degrees anticlockwise on screen
        for (int angle = 0; angle <= 30; angle += 15)
            m_view.onTouchEvent(Touches.event(MotionEvent.ACTION_MOVE, Touches.pos(200, angle, -1),
                    Touches.pos(200, angle, 1)));
        // The matrix is column-major, so mvp[0] and mvp[1] give the direction of the picture's x
        // axis; atan2 gives its angle, checked within 2 degrees.
        float[] mvp = RecordingGL.sDraws.get(draw()).mvp;
        // the pass's y runs down the screen (its first row is the frame's top), so the picture's
        // x axis pointing 30 degrees up on screen is at -30 degrees there
        assertEquals(-30, Math.toDegrees(Math.atan2(mvp[1], mvp[0])), 2);
    }
}
