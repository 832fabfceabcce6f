package com.caltefen.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.ICropPicture;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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

    private void click(Object tagOrId) {
        View root = m_activity.findViewById(android.R.id.content);
        View v = tagOrId instanceof Integer && ((Integer) tagOrId) > 2000 ? root.findViewById((Integer) tagOrId)
                : root.findViewWithTag(tagOrId);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(m_activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean doneShown() {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) m_activity.findViewById(R.id.photoeditor_toolbar);
        return toolbar.getMenu().findItem(R.id.id_done_action).isVisible();
    }

    private IActionQueue.IOperation op(int i) {
        return m_view.editorActionQueue.getOperation(i);
    }

    /** Done on the main toolbar, confirmed; the host draws meanwhile. Returns the saved size. */
    private int[] save() throws Exception {
        menu(R.id.id_done_action);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final AtomicBoolean stop = new AtomicBoolean();
        Thread host = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stop.get()) {
                    m_view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            m_renderer.onDrawFrame(null);
                        }
                    });
                    SystemClock.sleep(20);
                }
            }
        });
        host.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stop.set(true);
        host.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m_activity).getResultCode());
        File saved = new File(shadowOf(m_activity).getResultIntent()
                .getStringExtra(PhotoEditorActivity.RESULT_PATH_IMAGE_FULL));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), opts);
        return new int[]{opts.outWidth, opts.outHeight};
    }

    @Test
    public void savesThePictureAtMost1200px() throws Exception {
        assertArrayEquals(new int[]{1200, 750}, save());
    }

    @Test
    public void rotateAndFlipAreQueuedOnDone() throws Exception {
        click(1001);
        assertTrue(m_activity.toolbarsManager.getCurrentToolbar() instanceof RotationToolbarFragment);
        assertFalse(doneShown());
        click(R.id.phedt_rotate_cw_btn);
        assertTrue(doneShown());
        click(R.id.phedt_hflip_btn);
        menu(R.id.id_done_action);
        assertEquals(1000, m_activity.toolbarsManager.getCurrentToolbarID());
        assertEquals(2, m_view.editorActionQueue.getOperationsCount());
        assertEquals(-270f, ((IActionQueue.IRotationOperation) op(0)).getAngle(), 0f);
        assertEquals(IActionQueue.IOperation.TYPE_HORIZ_FLIP, op(1).getType());
        draw();
        assertArrayEquals(new int[]{750, 1200}, save());
    }

    @Test
    public void rotationNotAppliedIsDiscarded() throws Exception {
        click(1001);
        click(R.id.phedt_rotate_ccw_btn);
        m_activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(m_activity.pictureRotation.isRitationChanged());
        assertEquals(0, m_view.editorActionQueue.getOperationsCount());
        assertArrayEquals(new int[]{1200, 750}, save());
    }

    @Test
    public void cropsWithAPresetRatio() throws Exception {
        click(1002);
        click(R.id.phedt_16x9_framing_btn);
        menu(R.id.id_done_action);
        ICropPicture.CropRect rect = ((IActionQueue.ICropOperation) op(0)).getCurCropRect();
        assertEquals(16f / 9f, (rect.rightBorder - rect.leftBorder) / (rect.topBorder - rect.bottomBorder), 1e-4f);
        draw();
        assertArrayEquals(new int[]{1200, 675}, save());
    }

    @Test
    public void undoStepsBack() throws Exception {
        click(1001);
        click(R.id.phedt_rotate_ccw_btn);
        menu(R.id.id_done_action);
        click(1002);
        click(R.id.phedt_square_framing_btn);
        menu(R.id.id_done_action);
        draw();
        assertEquals(1, m_view.editorActionQueue.getCurrentPos());
        menu(R.id.id_undo_action);
        draw();
        assertEquals(0, m_view.editorActionQueue.getCurrentPos());
        assertArrayEquals(new int[]{750, 1200}, save());
    }

    @Test
    public void filterRendersOnTheNextDrawAndIsQueuedOnDone() throws Exception {
        click(1003);
        click(0);
        assertTrue(m_activity.pictureRenderer.isFilterProcessing());
        draw();
        assertFalse(m_activity.pictureRenderer.isFilterProcessing());
        menu(R.id.id_done_action);
        assertEquals(IActionQueue.IOperation.TYPE_FILTER, op(0).getType());
        draw();
        assertArrayEquals(new int[]{1200, 750}, save());
    }

    @Test
    public void backCancelsTheSelectedFilterThenLeavesTheTool() throws Exception {
        click(1003);
        click(0);
        draw();
        m_activity.onBackPressed();
        draw();
        assertFalse(m_view.isAppliedFilter());
        assertTrue(m_activity.findViewById(android.R.id.content).findViewWithTag(-1).isSelected());
        assertEquals(1003, m_activity.toolbarsManager.getCurrentToolbarID());
        m_activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, m_activity.toolbarsManager.getCurrentToolbarID());
    }

    @Test
    public void frameIsQueuedOnceApplied() throws Exception {
        StubServer.startAsProxy();
        click(1004);
        ((ViewGroup) m_activity.findViewById(R.id.phedt_frames_buttons_lo)).getChildAt(0).performClick();
        draw();
        // loaded: the progress dialog is gone and no error dialog asks to try again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        IPicturesFrame frame = m_activity.pictureRenderer.getCurrentFrame();
        menu(R.id.id_done_action);
        draw();
        IActionQueue.IFrameOperation applied = (IActionQueue.IFrameOperation) op(0);
        assertEquals(frame.getToolID(), applied.getFrameID());
        assertArrayEquals(frame.isScalable() ? new int[]{1200, 750} : new int[]{750, 750}, save());
    }

    @Test
    public void eachMainToolbarButtonOpensItsTool() throws Exception {
        Object[][] tools = {{1001, RotationToolbarFragment.class, 1001}, {1002, CropToolbarFragment.class, 1002},
                {1003, FiltersToolbarFragment.class, 1003}, {1004, FramesToolbarFragment.class, 1004},
                {1006, EnhancesToolbarFragment.class, 1006}, {1007, NotesToolbarFragment.class, 1007},
                {1008, MultiStickerFragment.class, 1009}, {1010, CollageFragment.class, 1010},
                {1011, GridsToolbarFragment.class, 1011}};
        for (Object[] tool : tools) {
            click(tool[0]);
            Fragment f = m_activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(tool[2]));
            assertTrue(String.valueOf(tool[0]), ((Class<?>) tool[1]).isInstance(f));
            m_activity.getSupportFragmentManager().popBackStack();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1000, m_activity.toolbarsManager.getCurrentToolbarID());
        }
    }

    @Test
    public void historyIsKeptOverRecreation() throws Exception {
        click(1001);
        click(R.id.phedt_rotate_cw_btn);
        click(R.id.phedt_hflip_btn);
        menu(R.id.id_done_action);
        click(1002);
        click(R.id.phedt_16x9_framing_btn);
        menu(R.id.id_done_action);
        draw();
        ICropPicture.CropRect rect = ((IActionQueue.ICropOperation) op(2)).getCurCropRect();
        m_controller.recreate();
        attach();
        assertEquals(3, m_view.editorActionQueue.getOperationsCount());
        assertEquals(-270f, ((IActionQueue.IRotationOperation) op(0)).getAngle(), 0f);
        assertEquals(IActionQueue.IOperation.TYPE_HORIZ_FLIP, op(1).getType());
        ICropPicture.CropRect restored = ((IActionQueue.ICropOperation) op(2)).getCurCropRect();
        assertEquals(rect.leftBorder, restored.leftBorder, 1e-3f);
        assertEquals(rect.topBorder, restored.topBorder, 1e-3f);
        assertEquals(rect.bottomBorder, restored.bottomBorder, 1e-3f);
        int[] size = save();
        assertEquals(750, size[0]);
        assertEquals(422, size[1], 1);
    }

    @Test
    public void aMissingPhotoClosesTheEditorWithNoResult() {
        Intent intent = new Intent(m_activity.getIntent()).putExtra(PhotoEditorActivity.KEY_SOURCE, "/no/photo.jpg");
        // onCreate finishes, so the platform goes from create straight to destroy
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void thePictureKeepsItsAreaOverABannerAndEachToolCoversTheMainToolbar() throws Exception {
        View picture = m_activity.findViewById(R.id.phedt_surface_container);
        assertTrue(picture.getHeight() > 0);
        float density = m_activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(50 * density), m_activity.findViewById(R.id.phedt_ad_container).getHeight());
        for (int tool : new int[]{1001, 1002, 1003, 1004, 1006, 1007, 1008, 1010, 1011}) {
            click(tool);
            assertTrue(String.valueOf(tool), picture.getHeight() > 0);
            View mainToolbarButton = m_activity.findViewById(R.id.phedt_show_cropframe_btn);
            assertTrue(String.valueOf(tool), mainToolbarButton == null || !mainToolbarButton.isShown());
            m_activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
