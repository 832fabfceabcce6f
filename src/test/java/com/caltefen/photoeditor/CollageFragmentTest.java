package com.caltefen.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.caltefen.photoeditor.collage.CollageEnhance;
import com.caltefen.photoeditor.renderer.IActionQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/**
 * The collage and grid tools inside the editor, which draws through GLRenderer here; a collage is
 * installed over several frames, so each draw here is four.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageFragmentTest {

    private EditorRun m_editor;

    @Before
    public void setUp() throws Exception {
        StubServer.startAsProxy();
        m_editor = new EditorRun();
    }

    /** Shows the tool as the main toolbar does (a draw follows), then taps its first button. */
    private void pickFirst(int count) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        m_editor.draw(4);
        ViewGroup toolbar = (ViewGroup) m_editor.m_activity.toolbarsManager.getCurrentToolbar().getView();
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) toolbar.findViewById(R.id.phedt_toolbar_buttons_lo)).getChildAt(0)).getChildAt(0);
        assertEquals(count, row.getChildCount());
        row.getChildAt(0).performClick();
        CollageEnhance enhance = (CollageEnhance) m_editor.m_activity.gallaryResultResiver;
        assertTrue(enhance.isInitialized(0));
        for (int i = 0; i < 500 && enhance.getFilterOptions()[0].second == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(100);
        m_editor.draw(4);
    }

    /** A photo in the device's gallery, as the picker hands it back: its content URI. */
    private Uri galleryPhoto() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "pick.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = m_editor.m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = m_editor.m_activity.getContentResolver().openOutputStream(uri);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return uri;
    }

    @Test
    public void aCollageIsPickedFilledFromTheGalleryAndAppliedWithDone() throws Exception {
        m_editor.m_activity.toolbarsManager.showCollagesFragment();
        pickFirst(m_editor.m_activity.collagesCollection.getToolCount());
        CollageEnhance enhance = (CollageEnhance) m_editor.m_activity.gallaryResultResiver;
        String name = m_editor.m_activity.collagesCollection.getCollageDescrByNum(0).getCollageName();
        assertEquals(name, enhance.getFilterOptions()[0].second);
        assertTrue((Boolean) EditorRun.field(m_editor.m_activity, "mIsDoneButtonVisible"));

        // The first hole holds the editor's picture and is selected: the picked photo replaces it.
        m_editor.m_activity.onActivityResult(PhotoEditorActivity.RESULT_GALLERY, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
        m_editor.draw(4);
        List<?> pictures = (List<?>) enhance.getFilterOptions()[1].second;
        assertTrue(((String) EditorRun.field(pictures.get(0), "mFileName")).endsWith(".jpg"));

        m_editor.m_activity.onOptionsItemSelected(new RoboMenuItem(R.id.id_done_action));
        m_editor.draw(4);
        IActionQueue.IFilterOperation op = (IActionQueue.IFilterOperation) m_editor.m_view.editorActionQueue.getOperation(0);
        assertEquals(50000, op.getFilterID());
        assertEquals(name, op.getFilterOptionStr()[0].second);
        assertEquals(pictures, op.getFilterOptionStr()[1].second);
    }

    @Test
    public void theGridToolOffersTheThirtyGridsAndLoadsOne() throws Exception {
        m_editor.m_activity.toolbarsManager.showGridsFragment();
        pickFirst(30);
        CollageEnhance enhance = (CollageEnhance) m_editor.m_activity.gallaryResultResiver;

        assertEquals(m_editor.m_activity.gridsCollection.getCollageDescrByNum(0).getCollageName(), enhance.getFilterOptions()[0].second);
        assertEquals(Boolean.TRUE, enhance.getFilterOptions()[3].second);
    }

    @Test
    public void aTapWhereTheCloseIconOfTheFilledHoleShowsEmptiesIt() throws Exception {
        m_editor.m_activity.toolbarsManager.showGridsFragment();
        pickFirst(30);
        CollageEnhance enhance = (CollageEnhance) m_editor.m_activity.gallaryResultResiver;
        Object picture = ((List<?>) enhance.getFilterOptions()[1].second).get(0);
        assertNotNull(EditorRun.field(picture, "mFileName"));

        // The close icon of hole 0 is at pixel (128, 22) of the 300 px grid, which the pass shows
        // 2 GL units wide and places at (x, -y); GLRenderer's matrices take it to the pass's
        // target, whose first row is shown on top of the 480x480 picture in the 480x640 surface.
        float[] p = {(128 - 150) / 150f, -(150 - 22) / 150f, 0f, 1f};
        float[] m = (float[]) EditorRun.field(enhance, "mMatricesArray");
        Matrix.multiplyMV(p, 0, m, 16, p.clone(), 0);
        Matrix.multiplyMV(p, 0, m, 32, p.clone(), 0);
        float x = (p[0] + 1) / 2 * 480, y = 80 + (p[1] + 1) / 2 * 480;
        m_editor.m_view.layout(0, 0, 480, 640);
        long now = SystemClock.uptimeMillis();
        m_editor.m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        m_editor.m_view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(EditorRun.field(picture, "mFileName"));
    }
}
