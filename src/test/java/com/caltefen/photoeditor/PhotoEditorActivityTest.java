/*
 * Robolectric tests that drive the photo editor through EditorRun: they click tool buttons by tag,
 * with 1001 rotation, 1002 crop, 1003 filters and 1004 frames, then press Done so each change
 * lands as an operation in the view's editorActionQueue. save() confirms Done while a second
 * thread keeps queueing frames on the GL thread. It then waits for the activity to finish and
 * reads back only the size of the JPEG named in the result intent. Sizes come from the 1600x1000
 * photo, scaled so its longest side is 1200. Other tests cover undo, history JSON, recreation,
 * rules, a missing photo and layout.
 */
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
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.ICropPicture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The editor started as its callers start it, on a photo made here (see EditorRun). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorActivityTest {

    /**
     * A new EditorRun per test, so each test starts on a fresh photo, activity and empty queue.
     */
    private EditorRun m_editor;
    /**
     * Counted down on the main looper just after the save dialog's positive click has run;
     * theJpegIsWrittenWhileTheUiThreadGoesOn holds the JPEG write on it.
     */
    private final CountDownLatch m_saveClicked = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        m_editor = new EditorRun();
    }

    private IActionQueue.IOperation op(int i) {
        return m_editor.m_view.editorActionQueue.getOperation(i);
    }

    /** Done on the main toolbar, confirmed; the host draws meanwhile. Returns the saved size. */
    private int[] save() throws Exception {
        // Done opens a confirmation AlertDialog, which is picked up as the latest dialog.
        m_editor.menu(R.id.id_done_action);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final AtomicBoolean stop = new AtomicBoolean();
        // The test thread blocks in sleep and idle below, so this thread does the host's part and
        // queues one onDrawFrame every 20 ms until stop is set.
        Thread host = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stop.get()) {
                    m_editor.m_view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            m_editor.m_renderer.onDrawFrame(null);
                        }
                    });
                    SystemClock.sleep(20);
                }
            }
        });
        host.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog's click runs on the UI thread's next turn; this after it
        new Handler(Looper.getMainLooper()).post(m_saveClicked::countDown);
        // Polls up to 500 times at 20 ms, about 10 s, until the activity finishes; each idle runs
        // what the background write posts back to the UI thread.
        for (int i = 0; i < 500 && !m_editor.m_activity.isFinishing(); i++) {
            Thread.sleep(20);   // the JPEG is written in the background
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stops the draw thread and waits for it to end, so no frame is queued after save()
        // returns.
        stop.set(true);
        host.join();
        // Runs anything the last turns posted before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_editor.m_activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m_editor.m_activity).getResultCode());
        File saved = new File(shadowOf(m_editor.m_activity).getResultIntent()
                .getStringExtra(PhotoEditorActivity.RESULT_PATH_IMAGE_FULL));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight are set without loading pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), opts);
        return new int[]{opts.outWidth, opts.outHeight};
    }

    @Test
    public void savesThePictureAtMost1200px() throws Exception {
        // 1600x1000 scaled so the long side is 1200 gives 1000 * 1200 / 1600 = 750.
        assertArrayEquals(new int[]{1200, 750}, save());
    }

    @Test
    public void theJpegIsWrittenWhileTheUiThreadGoesOn() throws Exception {
        final boolean[] writtenAfterTheClick = new boolean[1];
        // Each AsyncTask runs on its own thread that first waits up to 5 s for the click latch.
        // The flag is true only if the main looper went on to run the posted countDown while the
        // task was held.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                writtenAfterTheClick[0] = m_saveClicked.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            task.run();
        }).start());
        assertArrayEquals(new int[]{1200, 750}, save());
        assertTrue(writtenAfterTheClick[0]);
    }

    @Test
    public void rotateAndFlipAreQueuedOnDone() throws Exception {
        // Tag 1001 opens the rotation tool; Done stays hidden until the picture is actually
        // turned.
        m_editor.click(1001);
        assertTrue(m_editor.m_activity.toolbarsManager.getCurrentToolbar() instanceof RotationToolbarFragment);
        assertFalse(m_editor.shown(R.id.id_done_action));
        m_editor.click(R.id.phedt_rotate_cw_btn);
        assertTrue(m_editor.shown(R.id.id_done_action));
        m_editor.click(R.id.phedt_hflip_btn);
        m_editor.menu(R.id.id_done_action);
        // Done returns to the main toolbar, ID 1000, and queues the turn and the flip as two
        // separate operations.
        assertEquals(1000, m_editor.m_activity.toolbarsManager.getCurrentToolbarID());
        assertEquals(2, m_editor.m_view.editorActionQueue.getOperationsCount());
        // One clockwise quarter turn is stored as -270 degrees.
        assertEquals(-270f, ((IActionQueue.IRotationOperation) op(0)).getAngle(), 0f);
        assertEquals(IActionQueue.IOperation.TYPE_HORIZ_FLIP, op(1).getType());
        m_editor.draw();
        // A quarter turn swaps the sides of 1200x750, giving 750x1200.
        assertArrayEquals(new int[]{750, 1200}, save());
    }

    @Test
    public void rotationNotAppliedIsDiscarded() throws Exception {
        m_editor.click(1001);
        m_editor.click(R.id.phedt_rotate_ccw_btn);
        // Back without Done drops the turn: the rotation state is reset, nothing is queued and the
        // saved size is unchanged.
        m_editor.m_activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(m_editor.m_activity.pictureRotation.isRotationChanged());
        assertEquals(0, m_editor.m_view.editorActionQueue.getOperationsCount());
        assertArrayEquals(new int[]{1200, 750}, save());
    }

    @Test
    public void cropsWithAPresetRatio() throws Exception {
        m_editor.click(1002);
        m_editor.click(R.id.phedt_16x9_framing_btn);
        m_editor.menu(R.id.id_done_action);
        ICropPicture.CropRect rect = ((IActionQueue.ICropOperation) op(0)).getCurCropRect();
        // Width over height of the crop, with top minus bottom because top lies above bottom in
        // these coordinates.
        assertEquals(16f / 9f, (rect.rightBorder - rect.leftBorder) / (rect.topBorder - rect.bottomBorder), 1e-4f);
        m_editor.draw();
        // A 16:9 crop of the full 1200 width gives 1200 * 9 / 16 = 675.
        assertArrayEquals(new int[]{1200, 675}, save());
    }

    @Test
    public void undoStepsBack() throws Exception {
        m_editor.click(1001);
        m_editor.click(R.id.phedt_rotate_ccw_btn);
        m_editor.menu(R.id.id_done_action);
        m_editor.click(1002);
        m_editor.click(R.id.phedt_square_framing_btn);
        m_editor.menu(R.id.id_done_action);
        m_editor.draw();
        // Position 1 is the crop, the second operation; undo moves to 0, so only the rotation is
        // applied and the save is 750x1200.
        assertEquals(1, m_editor.m_view.editorActionQueue.getCurrentPos());
        m_editor.menu(R.id.id_undo_action);
        m_editor.draw();
        assertEquals(0, m_editor.m_view.editorActionQueue.getCurrentPos());
        assertArrayEquals(new int[]{750, 1200}, save());
    }

    @Test
    public void filterRendersOnTheNextDrawAndIsQueuedOnDone() throws Exception {
        m_editor.click(1003);
        // Tag 0 is a filter button; the filter starts processing at once and is done after the
        // next draw.
        m_editor.click(0);
        assertTrue(m_editor.m_activity.pictureRenderer.isFilterProcessing());
        m_editor.draw();
        assertFalse(m_editor.m_activity.pictureRenderer.isFilterProcessing());
        m_editor.menu(R.id.id_done_action);
        assertEquals(IActionQueue.IOperation.TYPE_FILTER, op(0).getType());
        m_editor.draw();
        assertArrayEquals(new int[]{1200, 750}, save());
    }

    @Test
    public void backCancelsTheSelectedFilterThenLeavesTheTool() throws Exception {
        m_editor.click(1003);
        m_editor.click(0);
        m_editor.draw();
        // The first Back deselects the filter, selects the button tagged -1 and leaves the filters
        // tool (1003) open; only the second Back returns to 1000.
        m_editor.m_activity.onBackPressed();
        m_editor.draw();
        assertFalse(m_editor.m_view.isAppliedFilter());
        assertTrue(m_editor.m_activity.findViewById(android.R.id.content).findViewWithTag(-1).isSelected());
        assertEquals(1003, m_editor.m_activity.toolbarsManager.getCurrentToolbarID());
        m_editor.m_activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, m_editor.m_activity.toolbarsManager.getCurrentToolbarID());
    }

    @Test
    public void frameIsQueuedOnceApplied() throws Exception {
        // Opens the frames tool through the stub server and shows the first frame in the
        // collection.
        m_editor.frame(m_editor.m_activity.framesCollection.getFrameByNum(0).getToolID());
        // loaded: the progress dialog is gone and no error dialog asks to try again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        IPicturesFrame frame = m_editor.m_activity.pictureRenderer.getCurrentFrame();
        m_editor.menu(R.id.id_done_action);
        m_editor.draw();
        IActionQueue.IFrameOperation applied = (IActionQueue.IFrameOperation) op(0);
        assertEquals(frame.getToolID(), applied.getFrameID());
        // A scalable frame keeps the 1200x750 picture; otherwise the saved result is square,
        // 750x750.
        assertArrayEquals(frame.isScalable() ? new int[]{1200, 750} : new int[]{750, 750}, save());
    }

    @Test
    public void aFrameInOperationsDataIsQueued() {
        IActionQueue queue = m_editor.m_view.editorActionQueue;
        // The frame entry's "num" of 10 becomes the queued frame ID.
        assertTrue(EditorActionQueueFiller.fillActionQueue(queue, "{\"operations\":[{\"name\":\"frame2\",\"num\":\"10\","
                + "\"angle\":\"0\",\"scale\":\"1\",\"x\":\"0.5\",\"y\":\"0.5\"}]}", null, 1.6f));
        assertEquals(1, queue.getOperationsCount());
        assertEquals(10, ((IActionQueue.IFrameOperation) op(0)).getFrameID());
    }

    /** A rule that is no JSON leaves the next one free; a rule's frame stays open, its crop is kept. */
    @Test
    public void aRuleAfterABadOneIsAppliedAndItsFrameStaysOpenWhileItsCropIsQueued() throws Exception {
        StubServer.startAsProxy();
        // The first rule is not JSON; the test checks the next rule is still applied.
        m_editor.m_view.applyRule("not json");
        // A frame 68 entry and a crop keeping the middle half of the width. After a draw only the
        // crop is queued, while frame 68 stays current and the frames tool (1004) stays open.
        m_editor.m_view.applyRule("[{\"name\":\"frame3\",\"num\":\"68\",\"angle\":\"0\",\"scale\":\"1\",\"x\":\"0.5\","
                + "\"y\":\"0.5\",\"type\":\"stretch\"},{\"name\":\"crop\",\"x1\":\"0.25\",\"x2\":\"0.75\",\"y1\":\"0\",\"y2\":\"1\"}]");
        m_editor.draw();
        assertEquals(1, m_editor.m_view.editorActionQueue.getOperationsCount());
        assertEquals(IActionQueue.IOperation.TYPE_CROP, op(0).getType());
        assertEquals(68, m_editor.m_activity.pictureRenderer.getCurrentFrame().getToolID());
        assertEquals(1004, m_editor.m_activity.toolbarsManager.getCurrentToolbarID());
    }

    @Test
    public void eachMainToolbarButtonOpensItsTool() throws Exception {
        // Each row is the button tag, the fragment class it must open and the tag that fragment is
        // found under; button 1008 opens a fragment tagged 1009.
        Object[][] tools = {{1001, RotationToolbarFragment.class, 1001}, {1002, CropToolbarFragment.class, 1002},
                {1003, FiltersToolbarFragment.class, 1003}, {1004, FramesToolbarFragment.class, 1004},
                {1006, EnhancesToolbarFragment.class, 1006}, {1007, NotesToolbarFragment.class, 1007},
                {1008, MultiStickerFragment.class, 1009}, {1010, CollageFragment.class, 1010},
                {1011, GridsToolbarFragment.class, 1011}};
        for (Object[] tool : tools) {
            m_editor.click(tool[0]);
            Fragment f = m_editor.m_activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(tool[2]));
            assertTrue(String.valueOf(tool[0]), ((Class<?>) tool[1]).isInstance(f));
            // Popping the back stack closes the tool, which must bring back the main toolbar,
            // 1000.
            m_editor.m_activity.getSupportFragmentManager().popBackStack();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1000, m_editor.m_activity.toolbarsManager.getCurrentToolbarID());
        }
    }

    @Test
    public void historyIsKeptOverRecreation() throws Exception {
        m_editor.click(1001);
        m_editor.click(R.id.phedt_rotate_cw_btn);
        m_editor.click(R.id.phedt_hflip_btn);
        m_editor.menu(R.id.id_done_action);
        m_editor.click(1002);
        m_editor.click(R.id.phedt_16x9_framing_btn);
        m_editor.menu(R.id.id_done_action);
        m_editor.draw();
        // Kept to compare with the crop replayed after recreation.
        ICropPicture.CropRect rect = ((IActionQueue.ICropOperation) op(2)).getCurCropRect();
        // The controller rebuilds the activity; attach() takes up the new one and draws until the
        // saved history is replayed.
        m_editor.m_controller.recreate();
        m_editor.attach();
        assertEquals(3, m_editor.m_view.editorActionQueue.getOperationsCount());
        assertEquals(-270f, ((IActionQueue.IRotationOperation) op(0)).getAngle(), 0f);
        assertEquals(IActionQueue.IOperation.TYPE_HORIZ_FLIP, op(1).getType());
        ICropPicture.CropRect restored = ((IActionQueue.ICropOperation) op(2)).getCurCropRect();
        assertEquals(rect.leftBorder, restored.leftBorder, 1e-3f);
        assertEquals(rect.topBorder, restored.topBorder, 1e-3f);
        assertEquals(rect.bottomBorder, restored.bottomBorder, 1e-3f);
        int[] size = save();
        assertEquals(750, size[0]);
        // Rotated to 750x1200 and then cropped to 16:9 at width 750 gives 750 * 9 / 16 = 421.875,
        // so the height is within 1 of 422.
        assertEquals(422, size[1], 1);
    }

    /** The second crop lies off the first one's centre. */
    @Test
    public void twoCropsInARowReadBackFromTheHistoryJsonWhereTheyWere() {
        IActionQueue queue = m_editor.m_view.editorActionQueue;
        float[][] borders = {{-1f, 0.2f, 0.5f, -0.1f}, {-0.5f, 0f, 0.4f, 0f}};   // left, right, top, bottom
        for (float[] b : borders) {
            // Operation type 3 is cast to a crop operation; each one gets its borders and is added
            // in turn.
            IActionQueue.ICropOperation crop = (IActionQueue.ICropOperation) queue.createOperation(3);
            ICropPicture.CropRect rect = new ICropPicture.CropRect();
            rect.leftBorder = b[0];
            rect.rightBorder = b[1];
            rect.topBorder = b[2];
            rect.bottomBorder = b[3];
            crop.setCurCropRect(rect);
            queue.addOperation(crop);
        }
        // The queue is written as history JSON, cleared, and then rebuilt from that JSON alone.
        JSONObject history = m_editor.m_view.actionQueueToJSON("", "", "", "");
        queue.clear();
        assertTrue(m_editor.m_view.JSONtoActionQueue(history));
        ICropPicture.CropRect second = ((IActionQueue.ICropOperation) op(1)).getCurCropRect();
        assertArrayEquals(borders[1], new float[]{second.leftBorder, second.rightBorder, second.topBorder,
                second.bottomBorder}, 1e-3f);
    }

    @Test
    public void aMissingPhotoClosesTheEditorWithNoResult() {
        // A copy of the editor's own intent with the source pointing at a file that does not
        // exist.
        Intent intent = new Intent(m_editor.m_activity.getIntent()).putExtra(PhotoEditorActivity.KEY_SOURCE, "/no/photo.jpg");
        // onCreate finishes, so the platform goes from create straight to destroy
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).create();
        assertTrue(controller.get().isFinishing());
        // The result code is read only after destroy, once the finished activity has gone through
        // its teardown.
        controller.destroy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void thePictureKeepsItsAreaOverABannerAndEachToolCoversTheMainToolbar() throws Exception {
        View picture = m_editor.m_activity.findViewById(R.id.phedt_surface_container);
        assertTrue(picture.getHeight() > 0);
        float density = m_editor.m_activity.getResources().getDisplayMetrics().density;
        // The banner area is 50 dp high, converted to pixels with the screen density.
        assertEquals(Math.round(50 * density), m_editor.m_activity.findViewById(R.id.phedt_ad_container).getHeight());
        for (int tool : new int[]{1001, 1002, 1003, 1004, 1006, 1007, 1008, 1010, 1011}) {
            m_editor.click(tool);
            assertTrue(String.valueOf(tool), picture.getHeight() > 0);
            // While a tool is open, the main toolbar's crop-frame button must be gone or hidden.
            View mainToolbarButton = m_editor.m_activity.findViewById(R.id.phedt_show_cropframe_btn);
            assertTrue(String.valueOf(tool), mainToolbarButton == null || !mainToolbarButton.isShown());
            m_editor.m_activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
