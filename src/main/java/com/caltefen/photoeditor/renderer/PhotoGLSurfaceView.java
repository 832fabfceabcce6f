package com.caltefen.photoeditor.renderer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.caltefen.photoeditor.IImageProcessor;
import com.caltefen.photoeditor.IMainToolbarFactory;
import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.Logs;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.photoeditor.PreviewGallery;
import com.caltefen.photoeditor.collage.CollageEnhance;
import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.filters.touchmanaged.IFocusableEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.multistickers.MultiStickers;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGLSurfaceView extends GLSurfaceView implements IPictureRotation, IPictureRenderer, ICropPicture,
        IUndoRedoOperations, IPictureUpdater, IImageProcessor {

    private final static Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Level passed to the Logs tracing calls for method entry and for the caller of requestRender.
     */
    private static final int LOG_LEVEL = Log.DEBUG;
    private static final String TAG = "GLSurfaceView";

    /**
     * Handler message codes for creating queue elements on the UI thread
     */
    static final int CREATE_MULTISTICKERQUEUE_ELEMENT = 1215;
    /**
     * Sent from the GL thread by doOperationFromList, which then waits on
     * m_createdQueueEnhComplited until the handler has built the CollageEnhance on the UI thread.
     */
    static final int CREATE_COLLAGE_ELEMENT = 1216;

    /**
     * JSON keys and values shared by fillActionQueue, which reads them, and actionQueueToJSON,
     * which writes them; each object's "name" field picks the kind of operation.
     */
    protected static final String OPERATION_FIELD_NAME = "name";
    protected static final String FLIP_PARAM_ORIENTATION = "orientation";
    protected static final String FLIP_HORIZ_ORIENTATION = "h";
    protected static final String FLIP_VERT_ORIENTATION = "v";
    /**
     * Crop borders are stored as fractions of the previous picture: x1 and x2 are measured from
     * its left edge as a share of its width, y1 and y2 downward from its top edge as a share of
     * its height.
     */
    protected static final String CROP_RECT_LEFT_BORDER = "x1";
    protected static final String CROP_RECT_RIGHT_BORDER = "x2";
    protected static final String CROP_RECT_TOP_BORDER = "y1";
    protected static final String CROP_RECT_BOTTOM_BORDER = "y2";

    /**
     * Stored as a whole-degree string, and negated on reading, as for frame angles.
     */
    protected static final String ROTATION_PARAM_ANGLE = "angle";

    /**
     * The name under which frame operations are written and recognised.
     */
    protected static final String OPERATION_NAME_FRAME = "frame3";
    protected static final String OPERATION_NAME_ROTATION = "rotation";
    protected static final String OPERATION_NAME_FLIP = "flip";
    protected static final String OPERATION_NAME_CROP = "crop";
    protected static final String OPERATION_NAME_BC = "brightness_contrast";

    /**
     * A frame operation holds the frame's tool ID, the picture angle and scale inside the frame,
     * the picture centre as fractions of the frame size, and "square" or "stretch" as its type.
     */
    protected static final String FRAME_ID_PARAM_NAME = "num";
    protected static final String FRAME_ANGLE_PARAM_NAME = "angle";
    protected static final String FRAME_SCALE_PARAM_NAME = "scale";
    protected static final String FRAME_CENTER_PARAM_X = "x";
    protected static final String FRAME_CENTER_PARAM_Y = "y";
    protected static final String FRAME_TYPE_PARAM = "type";
    protected static final String FRAME_TYPE_PARAM_SQUARE_VAL = "square";
    protected static final String FRAME_TYPE_PARAM_STRETCH_VAL = "stretch";

    /**
     * Name of the sharpness enhance; its single "value" option is parsed as an integer.
     */
    protected static final String OPERATION_NAME_SHARPNESS = "sharp";

    /**
     * Brightness and contrast are parsed as integers and stored as the two named options of one
     * enhance operation.
     */
    protected static final String BC_BRIGHTNESS_PARAM_NAME = "value_brightness";
    protected static final String BC_CONTRAST_PARAM_NAME = "value_contrast";

    protected static final String SHARPNESS_PARAM_NAME = "value";

    /**
     * Top-level fields that only actionQueueToJSON writes; fillActionQueue reads just the
     * operations array.
     */
    protected static final String FIELD_NAME_PROCESSING = "proc";

    protected static final String PROCESSING_TYPE = "offline";

    /**
     * Written unchanged from the arguments of actionQueueToJSON.
     */
    protected static final String FIELD_NAME_UID = "uid";
    protected static final String FIELD_NAME_HASH = "hash";
    protected static final String FIELD_NAME_TOKEN = "token";
    protected static final String FIELD_NAME_TIME = "time";

    /**
     * Key of the array holding one JSON object per queue operation.
     */
    protected static final String FIELD_NAME_OPERATIONS = "operations";

    /*
     * Renderer
     */
    private GLRenderer m_renderer;


    /*
     * Enhances variables
     */
    private IPicturesFiltersCollection m_filtersColl;
    /**
     * Resource collections are obtained once from the factory in the constructor; replay looks
     * filters, enhances and frames up in them by name or ID.
     */
    private IPictureEnhancesCollections m_enhancesColl;
    private IPicturesFramesCollection m_framesColl;
    private IStickersCollection m_stickersColl;
    private ICollageDescrCollection m_collagesCollection;

    /**
     * The filter or enhance being previewed but not yet put in the queue; addAppliedFilterToChain
     * and discardFilter clear it, while applyUnfinishedActions hands it to the renderer again
     * after a replay.
     */
    private IPicturesFilter m_appliedFilter;
    /**
     * Whether a previewed filter is active; while true and the filter is touch-managed,
     * onTouchEvent routes every event to it.
     */
    private boolean m_isAppliedFilter = false;
    /**
     * The frame that is shown but not yet applied, or null; message 9 and hideFrame clear it after
     * a frame is applied or removed.
     */
    private IPicturesFrame m_currentFrame = null;
    /**
     * Crop borders that are kept across a pause so applyUnfinishedActions can reopen the crop
     * tool; hideCropFrame and cropPicture reset it to null.
     */
    private ICropPicture.CropRect m_cropRect;
    /** angle, scale, offset x and y of the picture in the frame open at the last pause */
    private float[] m_framePlacement;

    /*
     * Dialogs
     */
    private ProgressDialog procDlg;
    /**
     * procDlg covers history replay, undo and redo; frameProcDlg covers frame loading and shows
     * the progress text that arrives in message 44556.
     */
    private ProgressDialog frameProcDlg;


    /**
     * Last finger position while a frame is dragged; 0 in either coordinate counts as no previous
     * point, and ACTION_UP sets both to 0.
     */
    private float m_PreviousX;
    private float m_PreviousY;

    private Timer m_timer;

    /**
     * Set when undo or redo starts; while either is set, message 7 also dismisses procDlg.
     */
    private boolean m_processingUndoOp = false;
    private boolean m_processingRedoOp = false;
    /**
     * True after a rotation or flip until applyRotation records it or discardRotation undoes it.
     */
    private boolean m_isRotationChanged = false;
    /**
     * Set whenever a filter is handed to the renderer and cleared by message 8; isFilterProcessing
     * reports it.
     */
    private boolean m_isFilterProcessing = false;
    /**
     * Set by applyCurrentFrame and cleared by message 9; hideFrame does nothing while it is set.
     */
    private boolean m_isFrameProcessing = false;
    /**
     * Keeps message 1 from queuing a second replay while one is pending; message 2 clears it.
     */
    private boolean m_historyProcessing = false;
    /**
     * Comes from the factory; message 11 builds or updates the preview gallery only when it is
     * true.
     */
    private boolean m_createPrevGal = false;
    /**
     * Handshake for building an enhance on the UI thread: the GL thread sends a create message and
     * sleeps until the handler has stored the object in m_createdQueueEnh and set this to true,
     * then resets it.
     */
    private boolean m_createdQueueEnhComplited = false;
    private PreviewGallery m_prevGallery;
    /**
     * True while a history replay is pending; onResume reopens procDlg for it, and showFrame opens
     * no dialog of its own while it is set.
     */
    public boolean showHistoryProcDialog = false;
    /**
     * True while the frame loading dialog should be up; onResume uses it to reopen frameProcDlg
     * after a pause.
     */
    public boolean showFrameLoadingDialog = false;
    private boolean previewToolbarCreated = false;
    private ITouchManagedEnhance m_createdQueueEnh;
    /**
     * This variable holds number of frame, that can be used for saving/restoring
     */
    public int frameID = -1;

    /**
     * The edit history: operations at indexes 0 through getCurrentPos are the applied ones and are
     * replayed in that order; a position below 0 means none are applied.
     */
    public IActionQueue editorActionQueue = new ActionQueue();
    /**
     * Picture bounds taken when a frame finishes loading (message 4), before the frame changes
     * them; applyCurrentFrame stores them as the frame operation's previous picture size.
     */
    private RectF m_prevPictureRect;


    /**
     * Carries messages from the renderer, the frame downloader and the replay code to the thread
     * whose looper the view was built on; sendMessageAtTime is overridden to log each message
     * before it is sent.
     */
    private Handler m_Handler = new Handler() {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            Logs.sendMessage(Log.VERBOSE, TAG, msg, uptimeMillis);
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        // Text for each message code this handler knows, so logs show a readable name; any other
        // code reads "Unknown message".
        private final String getMessageDescription(final int msgWhat) {
            String msgStr;
            switch (msgWhat) {
                case 1:
                    msgStr = "Start processing history";
                    break;
                case 2:
                    msgStr = "Stop processing history";
                    break;
                case 4:
                    msgStr = "Frame loaded";
                    break;
                case 5:
                    msgStr = "Picture cropped";
                    break;
                case 7:
                    msgStr = "Render request";
                    break;
                case 8:
                    msgStr = "Filter has been applied";
                    break;
                case 9:
                    msgStr = "Frame has been applied";
                    break;
                case 10:
                    msgStr = "Preview has been made";
                    break;
                case 11:
                    msgStr = "Surface changed";
                    break;
                case 12:
                    msgStr = "History frame has been applied";
                    break;
                case 13:
                    msgStr = "Frame loading failed";
                    break;
                case CREATE_MULTISTICKERQUEUE_ELEMENT:
                    msgStr = "Create multisticker queue element";
                    break;
                case CREATE_COLLAGE_ELEMENT:
                    msgStr = "Create collage element";
                    break;
                case 44556:
                    msgStr = "Load frame progress";
                    break;
                case 131313:
                    msgStr = "Collage loading finished";
                    break;
                default:
                    msgStr = "Unknown message";
                    break;
            }
            return msgStr;
        }

        @Override
        public void handleMessage(Message msg) {
            Logs.handleMessage(Log.VERBOSE, TAG, msg);
            // Used below to ask the VM for a garbage collection once a history replay has ended.
            Runtime rt = Runtime.getRuntime();

            switch (msg.what) {
                // End of the history replay queued by case 1: frame display and history mode are
                // switched off first, then the UI is brought in line with the result.
                case 2:  //stop processing history
                    m_renderer.canShowFrame = false;
                    m_renderer.isHistory = false;

                    showHistoryProcDialog = false;
                    // When a rule replay finished without a frame load error, a frame left open by
                    // the rule brings up the frames toolbar; with no frame open, a frames toolbar
                    // still on top is popped off the back stack.
                    if (isApplyingRule && !m_renderer.frameLoadingError) {
                        PhotoEditorActivity parentActivity = (PhotoEditorActivity) getContext();
                        if (m_currentFrame != null) {
                            parentActivity.toolbarsManager.showFramesToolbar();
                        } else {
                            if (parentActivity.toolbarsManager.getCurrentToolbarID() == IMainToolbarFactory.TOOLBAR_FRAMES)
                                parentActivity.getSupportFragmentManager().popBackStack();
                        }
                        isApplyingRule = false;
                    }
                    // Replay may leave large textures and bitmaps unreferenced, so a collection is
                    // requested here; the VM may treat it only as a hint.
                    rt.gc();

                    if (m_currentFrame != null) {
                        ((PhotoEditorActivity) getContext()).showPhotoeditorFrameHint();
                    }
                    requestRender();

                    // Both dialogs are closed here because replay may have swapped the history
                    // dialog for the frame loading dialog inside doOperationFromList.
                    if (procDlg != null) procDlg.dismiss();
                    procDlg = null;
                    if (showFrameLoadingDialog) {
                        if (frameProcDlg != null) {
                            frameProcDlg.dismiss();
                            frameProcDlg = null;
                        }
                        showFrameLoadingDialog = false;
                    }
                    // Cleared last, so a new message 1 can start another replay only after this
                    // cleanup.
                    m_historyProcessing = false;
                    break;
                // Both cases only repaint the surface.
                case 5: // Cropping finished
                    requestRender();
                    break;

                case 6:
                    requestRender();
                    break;

                // Besides redrawing, this ends the progress dialog of a running undo or redo.
                case 7: //render request
                    requestRender();

                    if (m_processingUndoOp || m_processingRedoOp) {

                        if (procDlg != null) procDlg.dismiss();
                        procDlg = null;
                    }

                    break;
                // The renderer has finished a filter, so isFilterProcessing reports false from now
                // on.
                case 8: //apply filter
                    m_isFilterProcessing = false;
                    break;

                // A frame has been applied on the GL thread: the operation prepared by
                // applyCurrentFrame gets the framed picture bounds as its current size and is only
                // now added to the queue, after which the frame state is reset.
                case 9: //apply frame
                    if (op != null) {
                        op.setCurPictureSize(new RectF(m_renderer.getLeft(), m_renderer.getTop(),
                                m_renderer.getRight(), m_renderer.getBottom()));
                        editorActionQueue.addOperation(op);
                        op = null;
                    }
                    if (isApplyingRule) {
                        PhotoEditorActivity parentActivity = (PhotoEditorActivity) getContext();
                        parentActivity.toolbarsManager.showFramesToolbar();
                        isApplyingRule = false;
                    }
                    m_isFrameProcessing = false;
                    m_currentFrame = null;
                    frameID = -1;
                    requestRender();
                    break;

                // The preview built by PreviewCreator is handed to the listener that processImage
                // stored.
                case 10:
                    m_finBldListener.onFinishBuilding(m_previewImg);
                    break;

                // On the first surface change the preview gallery is built; on later ones it is
                // updated.
                case 11:
                    if (m_createPrevGal) {
                        if (m_prevGallery == null) {
                            previewToolbarCreated = true;
                            m_prevGallery = new PreviewGallery((PhotoEditorActivity) PhotoGLSurfaceView.this.getContext(),
                                    PhotoGLSurfaceView.this);
                        } else {
                            m_prevGallery.update();
                        }
                    }
                    break;

                // Starts a history replay on the GL thread: the renderer is reset, the queue is
                // replayed, state not yet in the queue is put back unless a rule is being applied,
                // and sendStopProcHistoryMsg is called, matched by case 2, before the collage is
                // loaded.
                case 1: //messageStartProcessingHistory
                    if (!m_historyProcessing) {
                        m_historyProcessing = true;
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                m_renderer.setDefaultValues();
                                processActionQueue(editorActionQueue);
                                if (!isApplyingRule) {
                                    applyUnfinishedActions();
                                }
                                m_renderer.canShowFrame = false;
                                showHistoryProcDialog = false;
                                m_renderer.sendStopProcHistoryMsg();
                                m_renderer.loadCollage();
                            }
                        });
                    }
                    break;

                // After a frame from history has been applied, the frame operation at the current
                // position gets the new picture bounds as its current size; any other operation
                // type is left alone.
                case 12: //History frame has been applied
                    int pos = editorActionQueue.getCurrentPos();
                    if (pos >= 0) {
                        if (editorActionQueue.getOperation(pos) instanceof IActionQueue.IFrameOperation) {
                            IActionQueue.IFrameOperation frameOp = (IActionQueue.IFrameOperation) editorActionQueue.getOperation(pos);
                            frameOp.setCurPictureSize(
                                    new RectF(m_renderer.getLeft(), m_renderer.getTop(), m_renderer.getRight(), m_renderer.getBottom())
                            );
                        }
                    }
                    break;

                // A frame has finished loading: the picture bounds are kept before any frame is
                // applied, the loading dialog closes and the caller of showFrame is told it
                // worked.
                case 4: //frame loaded
                    showFrameLoadingDialog = false;
                    m_prevPictureRect = new RectF(m_renderer.getLeft(), m_renderer.getTop(),
                            m_renderer.getRight(), m_renderer.getBottom());
                    requestRender();
                    if (frameProcDlg != null) {
                        frameProcDlg.dismiss();
                        frameProcDlg = null;
                    }
                    if (m_frameShowRes != null) {
                        m_frameShowRes.successful();
                    }
                    break;

                // Progress sent by the frame downloader, which showFrame and doOperationFromList
                // hook up with setDownloadingInformer. A percent of -1 shows only the step name,
                // and a missing percent reads as 0; for example percent 40 with step "Loading"
                // shows "Loading (40%)".
                case 44556: // Load frame progress
                    int progressPercent = msg.getData().getInt("percent", 0);
                    String stepName = msg.getData().getString("step");
                    if (frameProcDlg != null) {
                        if (progressPercent == -1)
                            frameProcDlg.setMessage(stepName);
                        else
                            frameProcDlg.setMessage(stepName + " (" + progressPercent + "%)");
                    }
                    break;

                // Frame loading failed: a dialog that cannot be cancelled asks whether to retry.
                // Ok retries the same frame and callback; Cancel reports the error, drops the
                // frame and ends any rule being applied.
                case 13: //frame load error
                    showFrameLoadingDialog = false;
                    if (frameProcDlg != null) {
                        frameProcDlg.dismiss();
                        frameProcDlg = null;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            m_renderer.frameLoadingError = false;
                            // showFrame returns at once while frameLoadingError is set, so the
                            // flag must be cleared before the retry.
                            showFrame(m_currentFrame, m_frameShowRes);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (m_frameShowRes != null) {
                                m_frameShowRes.errorOccurred();
                            }
                            m_currentFrame = null;
                            dialog.dismiss();
                            m_renderer.frameLoadingError = false;
                            isApplyingRule = false;
                        }
                    });
                    builder.setMessage("Try again?").setTitle("Frame downloading error");
                    builder.setCancelable(false);
                    AlertDialog dlg = builder.create();
                    dlg.show();
                    break;

                // Collage and sticker enhances are built here on the UI thread for a GL thread
                // that is spinning in doOperationFromList; setting the completion flag after the
                // assignment lets that thread read m_createdQueueEnh.
                case CREATE_COLLAGE_ELEMENT :
                    m_createdQueueEnh = new CollageEnhance(getContext(), m_collagesCollection, PhotoGLSurfaceView.this, false);
                    m_createdQueueEnhComplited = true;
                    break;

                case CREATE_MULTISTICKERQUEUE_ELEMENT :
                    m_createdQueueEnh = new MultiStickers(getContext(), PhotoGLSurfaceView.this.m_stickersColl, PhotoGLSurfaceView.this);
                    m_createdQueueEnhComplited = true;
                    break;

                // Codes not handled above go to the base Handler.
                default:
                    super.handleMessage(msg);
            }

        }
    };


    /*
     * Inner classes
     */

    private class ApplyFilterCommand implements Runnable {

        @Override
        public void run() {
            // Runs on the GL thread, queued by addAppliedFilterToChain: the renderer folds the
            // previewed filter into the picture, then redraws.
            m_renderer.addAppliedFilter();
            m_renderer.renderRequest();
        }
    }

    private class ApplyFocusableEnhanceCommand implements Runnable {

        @Override
        public void run() {
            // addAppliedFilterToChain has already called forbidDrawingFocus, so this extra draw
            // leaves the focus marks out of the picture that addAppliedFilter then keeps.
            m_renderer.onDrawFrame(null); //draw without dots
            m_renderer.addAppliedFilter();

            m_renderer.renderRequest();
        }
    }


    //------------------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context
     * @param resFactory
     */
    public PhotoGLSurfaceView(final Context context, final IResourcesCollectionsFactory resFactory) {
        // GLSurfaceView requires the context version and EGL config to be set before setRenderer,
        // and the render mode only after it.
        super(context);
        Logs.currentMethod(LOG_LEVEL, TAG);
        setEGLContextClientVersion(2);
         // Putting the surface on top with an 8-bit alpha channel and a translucent holder format
         // lets transparent pixels show what is behind the surface; the config also asks for a
         // 16-bit depth buffer and no stencil.
         setZOrderOnTop(true);
         setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        m_filtersColl = resFactory.getFilterCollection();
        m_enhancesColl = resFactory.getEnhancesCollections(this);
        m_framesColl = resFactory.getFramesCollection();
        m_stickersColl = resFactory.getStickersCollection(this);
        m_createPrevGal = resFactory.createPreviewGallery();
        m_collagesCollection = resFactory.getCollagesDescriptionCollection();

        m_renderer = new GLRenderer();
        // The renderer posts its progress and completion messages through m_Handler.
        m_renderer.msgSender = m_Handler;

        setRenderer(m_renderer);
        // Frames are drawn only when requestRender is called, which is why each change in this
        // class ends with a render request.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }


    /**
     * Replays operations 0 through the current position on the GL thread, stops at the first frame
     * that fails to load, and adjusts the loop when an operation removes itself. For example, with
     * pos 3 and a frame at index 1 that a rule removes, i goes back to 1 and pos to 2, so the
     * operation that moved from index 2 to 1 runs next.
     */
    private void processActionQueue(IActionQueue actQ) {
        if (actQ != null) {
            int pos = actQ.getCurrentPos();
            for (int i = 0; i <= pos; i++) {
                IActionQueue.IOperation curOperation = actQ.getOperation(i);
                if (curOperation != null) {
                    // The count is read before each operation runs, so a smaller count afterwards
                    // shows that the operation deleted itself.
                    int count = actQ.getOperationsCount();
                    doOperationFromList(curOperation, true);
                    if (m_renderer.frameLoadingError) {
                        break;
                    }
                    // A frame that a rule leaves open is taken out of the queue, so the next op
                    // now has this index.
                    if (actQ.getOperationsCount() < count) {
                        i--;
                        pos--;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the picture from scratch up to the current position; every operation run with
     * direct false uses it instead of undoing its own change. Unlike processActionQueue it does
     * not stop on a frame load error.
     */
    private void applyHistoryToCurPos() {
        m_renderer.setDefaultValues();

        int pos = editorActionQueue.getCurrentPos();
        Log.i("DEBUG", "history pos="+pos);
        for (int i = 0; i <= pos; i++) {
            IActionQueue.IOperation curOperation = editorActionQueue.getOperation(i);
            if (curOperation != null) {
                doOperationFromList(curOperation, true);
            }
        }
    }


    /**
     * Re-applies state not yet in the queue: the filter being adjusted, the open crop rectangle
     * and the shown frame with the picture's place in it. It does nothing while a rule is being
     * applied.
     */
    public void applyUnfinishedActions() {

        if (!isApplyingRule) {
            if (m_appliedFilter != null) {
                m_isFilterProcessing = true;
                // Hands the previewed filter to the renderer again, since the replay began from
                // default renderer values.
                m_renderer.applyFilter((IGLBasePictureFilter) m_appliedFilter);

            }

            if (m_renderer != null) {
                // Restores the crop tool borders saved in onPause or set through setCropRect,
                // recomputes its guide lines and shows the crop frame.
                if (m_renderer.cropTool != null && m_cropRect != null) {
                    m_renderer.cropTool.setTopBorder(m_cropRect.topBorder);
                    m_renderer.cropTool.setBottomBorder(m_cropRect.bottomBorder);
                    m_renderer.cropTool.setLeftBorder(m_cropRect.leftBorder);
                    m_renderer.cropTool.setRightBorder(m_cropRect.rightBorder);
                    m_renderer.cropTool.setLinesCoords();
                    m_renderer.showCropFrame = true;
                }
            }

            // Re-adds the open frame, then restores the saved placement, because addFrame resets
            // it.
            if (m_currentFrame != null) {
                m_renderer.canShowFrame = true;
                m_renderer.addFrame((IGLPicturesFrame) m_currentFrame);
                if (m_framePlacement != null) {
                    m_renderer.pictureInFrameAngle = m_framePlacement[0];
                    m_renderer.pictureInFrameScale = m_framePlacement[1];
                    m_renderer.pictureInFrameOffsetX = m_framePlacement[2];
                    m_renderer.pictureInFrameOffsetY = m_framePlacement[3];
                }
                frameID = m_currentFrame.getToolID();
            }
        }
    }

    /**
     * Passes the source picture and its file name to the renderer.
     */
    public void setSourceBitmap(Bitmap srcBmp, String mFileName) {
        m_renderer.setBitmap(srcBmp, mFileName);
    }

    /**
     * Hides the preview gallery completely when the owner is destroyed.
     */
    public void onDestroy() {
        if (m_prevGallery != null) m_prevGallery.fullHide();
    }



    /**
     * A collage enhance left in m_createdQueueEnh is closed, and the gallery is hidden, when the
     * view is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        Logs.currentMethod(LOG_LEVEL, TAG);
        if (m_createdQueueEnh instanceof CollageEnhance) ((CollageEnhance)m_createdQueueEnh).close();
        if (m_prevGallery != null) {
            m_prevGallery.fullHide();
            m_prevGallery = null;
        }
        super.finalize();
    }

    /**
     * Copies the crop borders and the picture's place in an open frame out of the renderer, so
     * applyUnfinishedActions can restore them after the surface returns. The renderer release is
     * queued for the GL thread, both dialogs are closed and the gallery is paused, before
     * GLSurfaceView pauses its render thread.
     */
    @Override
    public void onPause() {
        Logs.currentMethod(LOG_LEVEL, TAG);
        if (m_renderer.showCropFrame) {
            if (m_cropRect == null) m_cropRect = new ICropPicture.CropRect();
            m_cropRect.topBorder = m_renderer.cropTool.m_topBorder;
            m_cropRect.bottomBorder = m_renderer.cropTool.m_bottomBorder;
            m_cropRect.leftBorder = m_renderer.cropTool.m_leftBorder;
            m_cropRect.rightBorder = m_renderer.cropTool.m_rightBorder;

        }
        if (m_currentFrame != null) {
            // The picture's place in an open frame is copied out too, as the replay's addFrame
            // resets it. applyUnfinishedActions puts it back.
            m_framePlacement = new float[]{m_renderer.pictureInFrameAngle, m_renderer.pictureInFrameScale,
                    m_renderer.pictureInFrameOffsetX, m_renderer.pictureInFrameOffsetY};
        }
        queueEvent(new ReleaseRendererTask(m_renderer));

        if (procDlg != null) procDlg.dismiss();
        procDlg = null;
        if (frameProcDlg != null) frameProcDlg.dismiss();
        frameProcDlg = null;
        if (m_prevGallery != null) {
            // The gallery is paused only while getState returns 0.
            if (m_prevGallery.getState() == 0)
                m_prevGallery.pauseProcessing();
        }
        super.onPause();
    }

    /**
     * Reopens the dialogs closed in onPause for work still pending. The frame loading dialog is
     * not reopened while the history dialog is up, and its flag is dropped. A crop frame with
     * saved borders puts the renderer back in history mode.
     */
    @Override
    public void onResume() {
        if (showHistoryProcDialog) {
            procDlg = ProgressDialog.show(getContext(), "", "Processing image...", true, false);
        }
        if (showFrameLoadingDialog) {
            if (showHistoryProcDialog)
                showFrameLoadingDialog = false;
            else
                frameProcDlg = ProgressDialog.show(getContext(), "", "", true, false);
        }
        if (m_renderer.showCropFrame) {
            if (m_cropRect != null) m_renderer.isHistory = true;
        }

        super.onResume();

        Logs.currentMethod(LOG_LEVEL, TAG);
        if (m_prevGallery != null) {
            // The gallery continues its paused work when getState returns 2, and is updated in any
            // other state.
            if (m_prevGallery.getState() != 2) m_prevGallery.update();
            else m_prevGallery.continueProcessing();
        }


    }

    /**
     * When the crop frame is shown, the renderer is asked to show it again and a redraw is
     * requested.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logs.currentMethod(LOG_LEVEL, TAG);
        if (m_renderer.showCropFrame) {
            m_renderer.showCropFrame();
            requestRender();
        }
    }



    /**
     * Asks the renderer for the final picture and blocks the calling thread, checking every 50 ms,
     * until savePicture becomes false; resultImage is then returned.
     */
    public Bitmap getResultImage() {
        m_renderer.savePicture = true;
        requestRender();
        while (m_renderer.savePicture) try {
            Thread.currentThread().sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return m_renderer.resultImage;
    }




    /********************* Touch Rotation *****************************************************
     */

    private static final class ReleaseRendererTask implements Runnable {

        private final WeakReference<GLRenderer> mRenderer;

        ReleaseRendererTask(final GLRenderer renderer) {
            mRenderer = new WeakReference<GLRenderer>(renderer);
        }

        @Override
        public final void run() {
            // The weak reference keeps the queued task from holding the renderer alive; if it is
            // still there, its surface resources are released on the GL thread.
            final GLRenderer renderer = mRenderer.get();
            if (renderer != null) renderer.onSurfaceDestroyed();
        }
    }

    /**
     * Rotate picture clockwise
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRotation#rotatePictureClockwise()
     */
    @Override
    public void rotatePictureClockwise() {
        // A quarter turn clockwise is passed as 270 while anticlockwise is 90, so positive angles
        // turn the picture anticlockwise. The turn is only shown; applyRotation records it in the
        // queue.
        m_renderer.rotate(360 - 90);
        m_isRotationChanged = true;
        requestRender();
    }

    /**
     * Rotate picture anticlockwise
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRotation#rotatePictureAnticlockwise()
     */
    @Override
    public void rotatePictureAnticlockwise() {
        m_renderer.rotate(90);
        m_isRotationChanged = true;
        requestRender();
    }

    /**
     * Flip picture vertical
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRotation#vFlipPicture()
     */
    @Override
    public void vFlipPicture() {
        // Flips, like rotations, are only shown until applyRotation records them.
        m_renderer.vFlip();
        m_isRotationChanged = true;
        requestRender();
    }

    /**
     * Flip picture horizontal
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRotation#hFlipPicture()
     */
    @Override
    public void hFlipPicture() {
        m_renderer.hFlip();
        m_isRotationChanged = true;
        requestRender();
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent e) {
        Logs.currentMethod(LOG_LEVEL, TAG);

        // A touch-managed filter being previewed gets every event along with the view height;
        // otherwise touches drive the crop tool and frame gestures.
        if (m_isAppliedFilter && m_appliedFilter instanceof ITouchManagedEnhance) {
            ((ITouchManagedEnhance) m_appliedFilter).setMouseParams(e, getHeight());

        } else {
            float x = e.getX();
            float y = e.getY();

            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (m_renderer.showCropFrame) {
                        // The crop tool works in GL coordinates with y going up, so the touch y is
                        // flipped against the view height.
                        m_renderer.cropTool.beginDrag(x, getHeight() - y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // stopDrag is called on every finger lift, whether or not the crop frame is
                    // shown, and the previous point is cleared so the next drag does not jump.
                    m_renderer.cropTool.stopDrag();
                    m_PreviousX = 0;
                    m_PreviousY = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (m_renderer.showCropFrame) {
                        m_renderer.cropTool.setBorders(x, getHeight() - y);
                        requestRender();
                    }
                    double rotationAngle;
                    float dx, dy, dist;

                    // With two fingers on an open frame, the picture turns by the change, in whole
                    // degrees, of the line between the fingers. The first move only records the
                    // angle, since -400 lies outside atan2's range of -180 to 180; for example 30
                    // then 35 degrees gives rotate(5).
                    if (e.getPointerCount() == 2) {
                        if (m_currentFrame != null) {
                            dx = e.getX(0) - e.getX(1);
                            dy = e.getY(0) - e.getY(1);
                            rotationAngle = Math.atan2(dy, dx);
                            int angle = (int) Math.toDegrees(rotationAngle);
                            if (prAngl == -400) {
                                prAngl = angle;
                                break;
                            } else {
                                if (prAngl == angle) break;
                                int da = angle - prAngl;
                                m_renderer.rotate(da);

                                prAngl = angle;

                                // Pinching changes the frame scale by one step each time the
                                // finger distance has moved more than 20 pixels from the last
                                // step; for example 200 falling to 175 calls decFrameScale and
                                // keeps 175 as the new baseline.
                                dist = (float) Math.sqrt(dx * dx + dy * dy);
                                if (prevDist < 0) {
                                    prevDist = dist;
                                } else {
                                    if (Math.abs(prevDist - dist) > 20) {
                                        if (prevDist > dist) m_renderer.decFrameScale();
                                        else m_renderer.incFrameScale();

                                        prevDist = dist;
                                    }
                                }
                            }
                        }
                    }

                    // With one finger on an open frame, the picture moves by the change since the
                    // last point; dy is previous minus current because screen y grows downward and
                    // GL y upward.
                    if (e.getPointerCount() == 1) {
                        if (m_currentFrame != null) {
                            dx = x - m_PreviousX;
                            dy = m_PreviousY - y;
                            if (m_PreviousX != 0 && m_PreviousY != 0) m_renderer.moveFrame(dx, dy);
                            m_PreviousX = x;
                            m_PreviousY = y;
                        }
                    }

                    requestRender();
                    break;

                // Lifting one of two fingers clears both baselines, so the next two-finger move
                // starts a new rotate and pinch.
                case MotionEvent.ACTION_POINTER_UP:
                    prevDist = -1f;
                    prAngl = -400;
                    Log.d("TOUCH", "POINTER_UP");
                    break;
            }

        }

        return true;
    }

    /**
     * Baselines for the two-finger gestures: -1 means no distance yet and -400 no angle yet.
     */
    float prevDist = -1;
    int prAngl = -400;
    float oldX1 = -1;
    float oldY1 = -1;
    float oldX2 = -1;
    float oldY2 = -1;

    /**
     * Show frame
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRenderer#showFrame(com.caltefen.photoeditor.frames.IPicturesFrame, IPictureRenderer.OnFrameShownResult)
     */
    @Override
    public void showFrame(final IPicturesFrame picturesFrame, final OnFrameShownResult res) {
        // Ignored during a history replay and while a frame load error is waiting for an answer.
        // The callback is stored for message 4 or 13, the loading dialog opens unless the history
        // dialog is up, and the handler is given to the frame as its downloading informer so
        // progress reaches the dialog; the frame is added on the GL thread.
        if (!m_renderer.isHistory)
            if (!m_renderer.frameLoadingError) {
                m_frameShowRes = res;
                if (!showHistoryProcDialog) {
                    frameProcDlg = ProgressDialog.show(PhotoGLSurfaceView.this.getContext(), "", "", true, false);
                    showFrameLoadingDialog = true;
                }
                m_currentFrame = picturesFrame;
                m_currentFrame.setDownloadingInformer(m_Handler);


                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        m_renderer.addFrame((IGLPicturesFrame) m_currentFrame);
                    }
                });
                frameID = picturesFrame.getToolID();
                requestRender();
            }
    }

    /**
     * Closes whichever dialogs are showing but keeps the references and flags, so onResume can
     * still reopen them.
     */
    public void dismissDialogs() {
        if (procDlg != null && procDlg.isShowing()) procDlg.dismiss();
        if (frameProcDlg != null && frameProcDlg.isShowing()) frameProcDlg.dismiss();
    }

    /**
     * Hide frame
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRenderer#hideFrame()
     */
    @Override
    public void hideFrame() {
        // Ignored while a frame is being applied, until message 9 has finished that work.
        if (!m_isFrameProcessing) {
            m_renderer.applyFrame = false;
            m_renderer.deleteFrame();
            m_currentFrame = null;
            frameID = -1;
            requestRender();
        }
    }

    @Override
    public IPicturesFiltersCollection getFiltersCollection() {
        return m_filtersColl;
    }

    @Override
    public IPicturesFramesCollection getFramesCollections() {
        return m_framesColl;
    }

    @Override
    public IPictureEnhancesCollections getEnhancesCollections() {
        return m_enhancesColl;
    }

    @Override
    public IStickersCollection getStickersCollections() {
        return m_stickersColl;
    }

    /**
     * Works like applyFilter but through the renderer's enhance path. When the renderer has a
     * flags holder, its slot 7 gets m_changeTexture and m_sizes gets the current texture width and
     * height.
     */
    @Override
    public void applyEnhance(IPictureEnhance enhance) {
        m_isFilterProcessing = true;
        m_isAppliedFilter = true;
        m_appliedFilter = enhance;
        m_renderer.applyEnhance((IGLBasePictureFilter) m_appliedFilter);

        if (m_renderer.m_flagsHolder != null) {
            m_renderer.m_flagsHolder[7] = m_renderer.m_changeTexture;
            m_renderer.m_sizes[0] = m_renderer.m_curTexW;
            m_renderer.m_sizes[1] = m_renderer.m_curTexH;
            System.out.println("PUSHSIZE: applyEnhance" + m_renderer.m_sizes[0]  +"x"+ m_renderer.m_sizes[1]+";"+m_renderer.m_sizes[2]  +"x"+ m_renderer.m_sizes[3]);

        }
    }

    /**
     * Apply selected filter
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRenderer#applyFilter(com.caltefen.photoeditor.filters.IPicturesFilter)
     */
    @Override
    synchronized public void applyFilter(IPicturesFilter filter) {

        if (m_renderer.isHistory) {
            applyFilterWithDelay(filter);
        }

        m_isFilterProcessing = true;
        m_isAppliedFilter = true;
        m_appliedFilter = filter;
        m_renderer.applyFilter((IGLBasePictureFilter) m_appliedFilter);
    if (m_renderer.m_flagsHolder != null) {
        m_renderer.m_flagsHolder[7] = m_renderer.m_changeTexture;
        m_renderer.m_sizes[0] = m_renderer.m_curTexW;
        m_renderer.m_sizes[1] = m_renderer.m_curTexH;
        System.out.println("PUSHSIZE: applyFilter" + m_renderer.m_sizes[0]  +"x"+ m_renderer.m_sizes[1]);

    }
    }

    /**
     * Records the filter as the active one without handing it to the renderer or setting
     * m_isFilterProcessing; applyUnfinishedActions passes m_appliedFilter on after the next
     * replay.
     */
    @Override
    public void applyFilterWithDelay(IPicturesFilter filter) {
        if (m_renderer.m_flagsHolder != null) {
            m_renderer.m_flagsHolder[7] = m_renderer.m_changeTexture;
            m_renderer.m_sizes[0] = m_renderer.m_curTexW;
            m_renderer.m_sizes[1] = m_renderer.m_curTexH;
            System.out.println("PUSHSIZE: applyFilter" + m_renderer.m_sizes[0] + "x" + m_renderer.m_sizes[1]);

        }
        m_isAppliedFilter = true;
        m_appliedFilter = filter;

    }
    /**
     * Discard filter
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRenderer#discardFilter()
     */
    @Override
    public void discardFilter() {
        if (m_isAppliedFilter) {
            m_isAppliedFilter = false;
            m_appliedFilter = null;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_renderer.discardFilter();
                }
            });
        }
    }


    /**
     * Add current applied filter to chain
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRenderer#addAppliedFilterToChain()
     */
    @Override
    public void addAppliedFilterToChain() {
        // Each method that records a new edit sets these two flags the same way: undo becomes
        // possible and redo does not.
        m_isPrevOperation = true;
        m_isNextOperation = false;

        m_isAppliedFilter = false;
        Runnable command;
        IActionQueue.IFilterOperation op;

        if(m_appliedFilter instanceof IPictureEnhance) {
            if (m_appliedFilter instanceof MultiStickers) {
                op = (IActionQueue.IFilterOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_STICKER);
            } else {
                op = (IActionQueue.IFilterOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_ENHANCE);
            }

            if (m_appliedFilter instanceof IFocusableEnhance) {
                ((IFocusableEnhance) m_appliedFilter).forbidDrawingFocus();
                command = new ApplyFocusableEnhanceCommand(); //draw dots off when use popups
            } else {
                command = new ApplyFilterCommand();
            }


        }else{
            op = (IActionQueue.IFilterOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_FILTER);
            command = new ApplyFilterCommand();
        }
        op.setFilterID(m_appliedFilter.getToolID());
        op.setFilterName(m_appliedFilter.getFilterName());
        op.setFilterOptionStr(m_appliedFilter.getFilterOptions());
        editorActionQueue.addOperation(op);

        // The operation is in the queue and the reference is cleared before the GL thread folds
        // the filter in; the command reads the filter from the renderer, not from this field.
        m_appliedFilter = null;

        queueEvent(command);

    }

    /**
     * Is filter apply processing
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRenderer#isFilterProcessing()
     */
    @Override
    public synchronized boolean isFilterProcessing() {
        return m_isFilterProcessing;
    }

    /**
     * Show source image
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRenderer#showSourcePicture()
     */
    @Override
    public void showSourcePicture() {
        // Asks the renderer to show the unedited picture and redraws.
        m_renderer.showSrcPic();
        requestRender();
    }

    /************************** Crop image **********************************************************
     */

    /**
     * Show crop frame
     */
    @Override
    public void showCropFrame() {
        // Only acts when the crop frame is hidden, so calling it while the frame is shown keeps
        // the current borders.
        if (!m_renderer.showCropFrame) {
            m_renderer.showCropFrame();
            requestRender();
        }
    }

    /**
     * Hide crop frame
     */
    @Override
    public void hideCropFrame() {
        // Also drops the saved borders, so applyUnfinishedActions will not reopen the crop tool.
        if (m_renderer.showCropFrame) {
            m_renderer.showCropFrame = false;
            m_cropRect = null;
            requestRender();
        }
    }

    /**
     * Crop picture to borders of crop-ractangle
     */
    @Override
    public void cropPicture() {
        // Only acts while the crop frame is shown. The borders are snapshot and queued as a crop
        // operation on the UI thread, then the GL thread crops, leaves history mode, redraws and
        // hides the crop frame.
        if (m_renderer.showCropFrame) {
            m_isPrevOperation = true;
            m_isNextOperation = false;

            ICropPicture.CropRect cropRect = this.getCropRect();
            IActionQueue.ICropOperation cropOpertion = (IActionQueue.ICropOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_CROP);
            cropOpertion.setCurCropRect(cropRect);
            editorActionQueue.addOperation(cropOpertion);
            m_cropRect = null;

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_renderer.crop();
                    m_renderer.isHistory = false;
                    m_renderer.renderRequest();
                    hideCropFrame();
                }
            });

        }
    }

    @Override
    public void setCornerIcon(final Bitmap icon) {
        // Gives the crop tool the corner icon; a redraw is needed only while the crop frame is
        // visible.
        m_renderer.cropTool.setIcon(icon);
        if (m_renderer.showCropFrame){
            requestRender();
        }
    }

    @Override
    public void setSquareFraming() {
        // Each framing setter hides the crop frame first, because showCropFrame acts only when it
        // is hidden; that is what makes the new mode take effect. Modes 1 to 5 and 0 are used as
        // these method names give them.
        hideCropFrame();
        m_renderer.cropTool.setFramingMode(1);
        showCropFrame();
    }

    @Override
    public void set3x4RectangleFraming() {
        hideCropFrame();
        m_renderer.cropTool.setFramingMode(2);
        showCropFrame();
    }

    @Override
    public void set9x16RectangleFraming () {
        hideCropFrame();
        m_renderer.cropTool.setFramingMode(3);
        showCropFrame();
    }

    @Override
    public void set4x3RectangleFraming() {
        hideCropFrame();
        m_renderer.cropTool.setFramingMode(4);
        showCropFrame();
    }

    @Override
    public void set16x9RectangleFraming() {
        hideCropFrame();
        m_renderer.cropTool.setFramingMode(5);
        showCropFrame();
    }

    @Override
    public void setFreeFraming() {
        hideCropFrame();
        m_renderer.cropTool.setFramingMode(0);
        showCropFrame();
    }

    @Override
    public boolean isAppliedFilter() {
        return m_isAppliedFilter;
    }

    /**
     * Used in undo/redo operations
     */
    private boolean m_isNextOperation = false;
    /**
     * m_isPrevOperation tells the UI that undo is possible, m_isNextOperation that redo is; undo,
     * redo, JSON loading and each new edit update them.
     */
    private boolean m_isPrevOperation = false;

    /**
     * Runs on the GL thread. With direct true the operation is applied on top of the current
     * picture; with direct false every type except rotation and flips rebuilds the picture through
     * applyHistoryToCurPos.
     */
    protected void doOperationFromList(IActionQueue.IOperation operation, boolean direct) {
        Log.i("DEBUG", "operation:"+operation.toString());
        switch (operation.getType()) {
            case IActionQueue.IOperation.TYPE_ROTATION:
                // applyRotation stores the negated total angle, so a direct replay negates it
                // back; for example a stored -90 turns the picture by 90. With direct false the
                // sign stays as stored.
                m_renderer.rotate((direct ? -1 : 1) * ((IActionQueue.IRotationOperation) operation).getAngle());
                m_renderer.applyRotation();
                break;
            // A flip toggles the picture, so replaying one twice cancels it out.
            case IActionQueue.IOperation.TYPE_VERT_FLIP:
                m_renderer.vFlip();
                m_renderer.applyRotation();
                break;
            case IActionQueue.IOperation.TYPE_HORIZ_FLIP:
                m_renderer.hFlip();
                m_renderer.applyRotation();
                break;
            case IActionQueue.IOperation.TYPE_CROP:
                if (direct) {
                    ICropPicture.CropRect rect = ((IActionQueue.ICropOperation) operation).getCurCropRect();

                    // The stored borders are put into the crop tool before crop, which crops to
                    // whatever borders the tool holds.
                    m_renderer.cropTool.setTopBorder(rect.topBorder);
                    m_renderer.cropTool.setBottomBorder(rect.bottomBorder);
                    m_renderer.cropTool.setLeftBorder(rect.leftBorder);
                    m_renderer.cropTool.setRightBorder(rect.rightBorder);

                    m_renderer.crop();
                } else {
                    applyHistoryToCurPos();
                }
                break;
            case IActionQueue.IOperation.TYPE_FILTER: {
                IActionQueue.IFilterOperation op = (IActionQueue.IFilterOperation) operation;
                // The filter is looked up by name, so a name missing from the collection leaves
                // filter null for the direct path below.
                IPicturesFilter filter = m_filtersColl.getFilterByName(op.getFilterName());
                Log.i("SAVING_PREVIEW filter op 1", "" + Thread.currentThread().getId());

                if (direct) {
                    filter.setFilterOptions(op.getFilterOptionStr());
                    m_renderer.applyFilter((IGLBasePictureFilter) filter);
                    m_renderer.renderCurentFilter();
                    m_renderer.addAppliedFilter();
                }
                else applyHistoryToCurPos();
                break;
            }
            case IActionQueue.IOperation.TYPE_FRAME:
                IActionQueue.IFrameOperation frmop = (IActionQueue.IFrameOperation) operation;

                if (direct) {
                    IPicturesFrame frame = null;
                    // While a preview is being made no frame is looked up, so the frame stays
                    // null.
                    if (!m_renderer.makingPreview) frame = m_framesColl.getFrameByID(frmop.getFrameID());
                    m_currentFrame = frame;
                    IGLPicturesFrame gPicFrame = (IGLPicturesFrame) m_currentFrame;
                    if (isApplyingRule) m_renderer.isHistory = false;
                    // Posted to the UI thread: the handler becomes the frame's downloading
                    // informer, and a history dialog that is up is swapped for the frame loading
                    // dialog so progress can be shown.
                    m_Handler.post(new Runnable() {
                        private final String mDescription = "Show frame loading";
                        @Override
                        public void run() {
                            if (m_currentFrame != null)
                                m_currentFrame.setDownloadingInformer(m_Handler);
                            if (showHistoryProcDialog) {
                                showHistoryProcDialog = false;
                                if (procDlg != null) procDlg.dismiss();
                                procDlg = null;
                                frameProcDlg = ProgressDialog.show(getContext(), "", "", true, false);
                                showFrameLoadingDialog = true;
                            }
                        }
                    });

                    m_renderer.addFrame(gPicFrame);
                    if (!m_renderer.frameLoadingError) {
                        frameID = frame.getToolID();
                        // During a rule the frame is left open and its operation leaves the queue;
                        // processActionQueue sees the smaller count and steps back. Otherwise the
                        // stored placement is restored and the frame is applied, then closed.
                        if (isApplyingRule) {
                            editorActionQueue.delOperation(frmop);
                            break;
                        }
                        m_renderer.pictureInFrameAngle = frmop.getAngle();
                        m_renderer.pictureInFrameScale = frmop.getScale();
                        m_renderer.pictureInFrameOffsetX = frmop.getPictureOffset().x;
                        m_renderer.pictureInFrameOffsetY = frmop.getPictureOffset().y;
                        m_renderer.applyFrame = true;
                        m_renderer.applyFrame();
                        m_currentFrame = null;
                        frameID = -1;
                    }
                }
                else applyHistoryToCurPos();

                break;

            case IActionQueue.IOperation.TYPE_ENHANCE: {

                    IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) operation;
                    IPictureEnhance enh = null;
                    // A collage is not taken from the enhances collection: it is built on the UI
                    // thread through CREATE_COLLAGE_ELEMENT while this thread sleeps in 1 ms
                    // steps, then the result is taken and the handshake reset. With direct false
                    // enh stays null and only the history replay runs.
                    if (eop.getFilterName().equals("collages")) {
                        if (direct) {
                            m_createdQueueEnhComplited = false;
                            m_Handler.sendEmptyMessage(CREATE_COLLAGE_ELEMENT);
                            while (!m_createdQueueEnhComplited) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            enh = m_createdQueueEnh;
                            m_createdQueueEnh = null;
                            m_createdQueueEnhComplited = false;
                        }
                    }
                    else enh = m_enhancesColl.getFilterByName(eop.getFilterName());

                    if (direct) {
                        // For collages the renderer keeps drawing the current filter every 50 ms
                        // until it clears makingCollage; then the result is folded into the
                        // picture.
                        m_renderer.makingCollage = true;
                        enh.setFilterOptions(eop.getFilterOptionStr());
                        m_renderer.applyEnhance((IGLBasePictureFilter) enh);
                        m_renderer.renderCurentFilter();
                        if (eop.getFilterName().equals("collages")) {
                            Log.i("DEBUG", "waiting");
                            while (m_renderer.makingCollage) {
                                try {
                                    Thread.sleep(50);
                                    m_renderer.renderCurentFilter();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.i("DEBUG", "gotcha!");
                        }


                        m_renderer.addAppliedFilter();
                    }
                    else applyHistoryToCurPos();
                }
                break;

            case IActionQueue.IOperation.TYPE_STICKER: // multisticker queue
                if (direct) {
                    // Same handshake as for collages, except that the flag is not reset before the
                    // message is sent, so it depends on the reset at the end of the previous
                    // sticker. The sticker then goes through applyFilter.
                    m_Handler.sendEmptyMessage(CREATE_MULTISTICKERQUEUE_ELEMENT);
                    IActionQueue.IStickerOperation sop = (IActionQueue.IStickerOperation) operation;
                    while (!m_createdQueueEnhComplited) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    m_createdQueueEnh.setFilterOptions(sop.getFilterOptionStr());
                    m_renderer.applyFilter((IGLBasePictureFilter) m_createdQueueEnh);
                    m_renderer.renderCurentFilter();

                    m_renderer.addAppliedFilter();
                    m_createdQueueEnh = null;
                    m_createdQueueEnhComplited = false;
                }
                else applyHistoryToCurPos();
                break;
        }
    }

    /**
     * This method restore picture from history
     */
    @Override
    public void undoOperation() {
        // Undo is still possible afterwards only if the position is above 0 now, while redo always
        // becomes possible. The dialog can be cancelled, and message 7 closes it while
        // m_processingUndoOp is set.
        System.out.println(editorActionQueue.getCurrentPos());
        if (editorActionQueue.getCurrentPos() > 0) {
            m_isPrevOperation = true;
        } else {
            m_isPrevOperation = false;
        }
        m_isNextOperation = true;
        m_processingUndoOp = true;
        procDlg = ProgressDialog.show(this.getContext(), "", "Processing...", true, true);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // On the GL thread the position moves back by one and operations 0 through the new
                // position are replayed from default values; for example pos 2 becomes 1 and
                // operations 0 and 1 run, while pos 0 becomes -1 and the unedited picture is left.
                m_renderer.isHistory = true;
                m_renderer.setDefaultValues();
                int pos = editorActionQueue.getCurrentPos();
                if (pos >= 0) {
                    pos--;
                    editorActionQueue.setCurrentPos(pos);
                }
                for (int i = 0; i <= pos; i++) {
                    IActionQueue.IOperation curOperation = editorActionQueue.getOperation(i);
                    if (curOperation != null) {
                        doOperationFromList(curOperation, true);
                    }
                }
                m_renderer.isHistory = false;
                m_renderer.renderRequest();
            }
        });


    }

    /**
     * This method redoes the next operation from history
     */
    @Override
    public void redoOperation() {
        // Unlike undo, redo applies only the next operation, on top of the current picture.
        // Another redo is offered when the position is below the count minus 2; for example with 5
        // operations, pos 2 gives true and pos 3 gives false.
        m_renderer.isHistory = true;
        m_processingRedoOp = true;
        m_isPrevOperation = true;
        if (editorActionQueue.getCurrentPos() < editorActionQueue.getOperationsCount() - 2) {
            m_isNextOperation = true;
        } else {
            m_isNextOperation = false;
        }
        procDlg = ProgressDialog.show(this.getContext(), "", "Processing...", true, true);
        IActionQueue.IOperation nextOperation = editorActionQueue.getNextOperation();
        queueEvent(new PhotoGLSurfaceView.OperationCover(nextOperation, true));

    }

    @Override
    public boolean isNextOperation() {
        return m_isNextOperation;
    }

    @Override
    public boolean isPrevOperation() {
        return m_isPrevOperation;
    }

    @Override
    public IPicturesFrame getCurrentFrame() {
        return m_currentFrame;
    }

    /**
     * Only marks a replay as pending and flags the history dialog; the replay itself runs when
     * message 1 is handled.
     */
    public void applyAllHistory() {
        m_renderer.isHistory = true;
        showHistoryProcDialog = true;
    }

    @Override
    public void setCropRect(CropRect rect) {
        // Borders set here are restored by applyUnfinishedActions after the next replay.
        m_cropRect = rect;
    }


    public ICropPicture.CropRect getCropRect() {
        // null while no crop frame is shown; else also keeps this snapshot in m_cropRect.
        if (!m_renderer.showCropFrame) return null;
        m_cropRect = new ICropPicture.CropRect();
        m_cropRect.topBorder = m_renderer.cropTool.m_topBorder;
        m_cropRect.bottomBorder = m_renderer.cropTool.m_bottomBorder;
        m_cropRect.leftBorder = m_renderer.cropTool.m_leftBorder;
        m_cropRect.rightBorder = m_renderer.cropTool.m_rightBorder;

        return m_cropRect;
    }

    @Override
    public void repaint() {
        requestRender();
    }

    /**
     * Runs one operation on the GL thread for redo, then leaves history mode and redraws. A null
     * operation does nothing, so isHistory keeps the value redoOperation gave it.
     */
    private class OperationCover implements Runnable {
        private IActionQueue.IOperation m_operation;
        private boolean m_direct;

        OperationCover(IActionQueue.IOperation op, boolean direct) {
            m_operation = op;
            m_direct = direct;
        }

        @Override
        public void run() {
            if (m_operation != null) {
                doOperationFromList(m_operation, m_direct);
                m_renderer.isHistory = false;
                m_renderer.renderRequest();
            }
        }
    }

    /**
     * Frame operation prepared by applyCurrentFrame and held until message 9 adds it to the queue
     * with the framed picture size.
     */
    IActionQueue.IFrameOperation op;

    @Override
    public void applyCurrentFrame() {
        // Needs an open frame, since m_currentFrame is read without a null check. The placement,
        // the pre-frame bounds from message 4 and the type are recorded; a frame that is not
        // scalable counts as square, matching the "square" value in JSON.
        m_isPrevOperation = true;
        m_isNextOperation = false;

        m_isFrameProcessing = true;

        op = (IActionQueue.IFrameOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_FRAME);
        op.setFrameID(m_currentFrame.getToolID());
        op.setAngle(m_renderer.pictureInFrameAngle);
        op.setScale(m_renderer.pictureInFrameScale);
        op.setPictureOffset(new PointF(m_renderer.pictureInFrameOffsetX, m_renderer.pictureInFrameOffsetY));
        op.setPrevPictureSize(m_prevPictureRect);
        op.setFrameType(!m_currentFrame.isScalable());

        queueEvent(new Runnable() {
            @Override
            public void run() {
                m_renderer.applyFrame = true;
                m_renderer.applyFrame();
            }
        });
    }


    /**
     * Apply rotation
     *
     * @see com.caltefen.photoeditor.renderer.IPictureRotation#applyRotation()
     */
    @Override
    public void applyRotation() {
        // One rotation operation with the negated total angle is queued first, then one operation
        // for each flipped axis; replay runs them in that order.
        m_isPrevOperation = true;
        m_isNextOperation = false;

        m_isRotationChanged = false;

        IActionQueue.IRotationOperation op = (IActionQueue.IRotationOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_ROTATION);
        op.setAngle(-m_renderer.totalAngle);
        editorActionQueue.addOperation(op);

        if (m_renderer.isHorizFlipped) {
            IActionQueue.IHorizFlipOperation hf_op = (IActionQueue.IHorizFlipOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_HORIZ_FLIP);
            editorActionQueue.addOperation(hf_op);
        }
        if (m_renderer.isVertFlipped) {
            IActionQueue.IVertFlipOperation vf_op = (IActionQueue.IVertFlipOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_VERT_FLIP);
            editorActionQueue.addOperation(vf_op);
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                m_renderer.applyRotation();
                m_renderer.renderRequest();
            }
        });
    }

    @Override
    public boolean isRotationChanged() {
        return m_isRotationChanged;
    }

    /**
     * Drops the flag and has the renderer reset its rotation, then redraws.
     */
    @Override
    public void discardRotation() {
        m_isRotationChanged = false;
        m_renderer.discardRotation();
        requestRender();
    }

    /**
     * round float value with 'scale' digits after ','
     */
    protected static float round(float value, int scale) {
        return (float) Math.round(value * Math.pow(10.0, scale)) / (float) Math.pow(10.0, scale);
    }

    /**
     * Fill ActionQueue with operations from 'actionArray'
     */
    protected void fillActionQueue(IActionQueue q, JSONArray actionArray) throws JSONException {
        // Editor coordinates run from -1 to 1 across the picture and from -1/ratio to 1/ratio
        // upward; for example a 400 by 200 texture has ratio 2, so y runs from -0.5 to 0.5. Each
        // crop read below becomes the base for the next.
        float pictureRatio = (float) m_renderer.texW / (float) m_renderer.texH;
        CropRect prevRect = new CropRect();
        prevRect.bottomBorder = -1.0f / pictureRatio;
        prevRect.leftBorder = -1.0f;
        prevRect.rightBorder = 1.0f;
        prevRect.topBorder = 1.0f / pictureRatio;

        for (int i = 0; i < actionArray.length(); i++) {
            JSONObject operation = actionArray.getJSONObject(i);
            String operName = operation.optString(OPERATION_FIELD_NAME);

            if (operName.equals(OPERATION_NAME_CROP)) {
                IActionQueue.ICropOperation oper = (IActionQueue.ICropOperation) q.createOperation(IActionQueue.IOperation.TYPE_CROP);
                CropRect rect = new CropRect();
                // The square roots of squares are absolute widths and heights. Example on the full
                // 2 by 1 picture above: x1 0.25, x2 0.75, y1 0.1 and y2 0.9 give left -0.5, right
                // 0.5, top 0.4 and bottom -0.4.
                float w = (float) Math.sqrt((prevRect.rightBorder - prevRect.leftBorder) *
                        (prevRect.rightBorder - prevRect.leftBorder));
                float h = (float) Math.sqrt((prevRect.topBorder - prevRect.bottomBorder) *
                        (prevRect.topBorder - prevRect.bottomBorder));
                float X0 = prevRect.leftBorder;
                float Y0 = prevRect.topBorder;

                rect.bottomBorder = Y0 - Float.parseFloat(operation.getString(CROP_RECT_BOTTOM_BORDER)) * h;
                rect.topBorder = Y0 - Float.parseFloat(operation.getString(CROP_RECT_TOP_BORDER)) * h;
                rect.leftBorder = Float.parseFloat(operation.getString(CROP_RECT_LEFT_BORDER)) * w + X0;
                rect.rightBorder = Float.parseFloat(operation.getString(CROP_RECT_RIGHT_BORDER)) * w + X0;
                oper.setCurCropRect(rect);
                prevRect = rect;
                q.addOperation(oper);
            } else if (operName.equals(OPERATION_NAME_FLIP)) {

                // Any orientation other than "h" is read as a vertical flip.
                String flipType = operation.getString(FLIP_PARAM_ORIENTATION);
                if (flipType.equals(FLIP_HORIZ_ORIENTATION)) {
                    IActionQueue.IHorizFlipOperation oper = (IActionQueue.IHorizFlipOperation) q.createOperation(IActionQueue.IOperation.TYPE_HORIZ_FLIP);
                    q.addOperation(oper);
                } else {
                    IActionQueue.IVertFlipOperation oper = (IActionQueue.IVertFlipOperation) q.createOperation(IActionQueue.IOperation.TYPE_VERT_FLIP);
                    q.addOperation(oper);
                }
            } else if (operName.equals(OPERATION_NAME_ROTATION)) {
                IActionQueue.IRotationOperation oper = (IActionQueue.IRotationOperation) q.createOperation(IActionQueue.IOperation.TYPE_ROTATION);
                // The JSON angle is negated, and a result above 180 is moved down by 360; for
                // example "90" gives -90, and "-200" gives 200 and then -160.
                float angle = 0 - Float.parseFloat(operation.getString(ROTATION_PARAM_ANGLE));
                if (angle > 180) angle -= 360;
                oper.setAngle(angle);
                q.addOperation(oper);
            } else if(operName.equals(OPERATION_NAME_FRAME)){
                int frameID = Integer.parseInt(operation.getString(FRAME_ID_PARAM_NAME));
                // The JSON angle is the negated stored angle, as for a rotation.
                float angle = 0 - Float.parseFloat(operation.getString(FRAME_ANGLE_PARAM_NAME));
                float scale = Float.parseFloat(operation.getString(FRAME_SCALE_PARAM_NAME));
                float centerX = Float.parseFloat(operation.getString(FRAME_CENTER_PARAM_X));
                float centerY = Float.parseFloat(operation.getString(FRAME_CENTER_PARAM_Y));
                String frameType = operation.getString(FRAME_TYPE_PARAM);

                IActionQueue.IFrameOperation frmOper = (IActionQueue.IFrameOperation) q.createOperation(IActionQueue.IOperation.TYPE_FRAME);
                frmOper.setFrameID(frameID);
                frmOper.setAngle(angle);
                frmOper.setScale(scale);
                if(frameType.equals(FRAME_TYPE_PARAM_SQUARE_VAL)) frmOper.setFrameType(true);
                else frmOper.setFrameType(false);

                // Frames do not change prevRect, so a frame's size is worked out from the last
                // crop, or from the whole picture when there is none.
                float w = prevRect.rightBorder - prevRect.leftBorder;
                float h = prevRect.topBorder - prevRect.bottomBorder;
                float ratio = w / h;
                //calculating frame size in editor coords
                float frameCenterX = (prevRect.rightBorder + prevRect.leftBorder) / 2;
                float frameCenterY = (prevRect.topBorder + prevRect.bottomBorder) / 2;

                float frameW;
                float frameH;
                // A square frame's side is the shorter side of the current picture; a stretch
                // frame takes the full w by h. Example: w 2 and h 1 give a 1 by 1 square frame.
                if(frmOper.getFrameType()){ //it is square frame
                    if(ratio > 1){
                        frameW = h;
                        frameH = h;
                    }else{
                        frameW = w;
                        frameH = w;
                    }
                }else{
                    frameW = w;
                    frameH = h;
                }
                // Both offsets reduce to the stored fraction's distance from the frame centre: x
                // is centerX times frameW minus half of frameW, and y is half of frameH minus
                // centerY times frameH, since y grows upward here. For example centerX 0.75 with
                // frameW 2 gives 0.5, and centerY 0.5 gives 0.
                float offsetX = centerX * frameW - frameCenterX + (frameCenterX - frameW / 2);
                float offsetY = - frameH * centerY - (frameCenterY - frameH / 2) +
                        (prevRect.topBorder + prevRect.bottomBorder) / 2;

                frmOper.setPictureOffset(new PointF(offsetX, offsetY));

                // RectF gets left, top, right, bottom as editor values, so its top is above its
                // bottom and height() comes out negative; actionQueueToJSON relies on that sign.
                frmOper.setPrevPictureSize(new RectF(prevRect.leftBorder, prevRect.topBorder, prevRect.rightBorder,
                        prevRect.bottomBorder));
                q.addOperation(frmOper);

            } else if(operName.equals(OPERATION_NAME_BC)){
                // The operation is named after the JSON name and gets both values as integer
                // options; a value that is not an integer string makes parseInt throw
                // NumberFormatException.
                IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) q.createOperation(IActionQueue.IOperation.TYPE_ENHANCE);
                eop.setFilterName(operName);

                @SuppressWarnings("unchecked")
                Pair<String, Object>[] params = new Pair[2];
                params[0] = new Pair<String, Object>(BC_BRIGHTNESS_PARAM_NAME,
                        Integer.parseInt(operation.getString(BC_BRIGHTNESS_PARAM_NAME)));
                params[1] = new Pair<String, Object>(BC_CONTRAST_PARAM_NAME,
                        Integer.parseInt(operation.getString(BC_CONTRAST_PARAM_NAME)));
                eop.setFilterOptionStr(params);

                q.addOperation(eop);
            } else if(operName.equals(OPERATION_NAME_SHARPNESS)){
                IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) q.createOperation(IActionQueue.IOperation.TYPE_ENHANCE);
                eop.setFilterName(operName);

                @SuppressWarnings("unchecked")
                Pair<String, Object>[] params = new Pair[1];
                params[0] = new Pair<String, Object>(SHARPNESS_PARAM_NAME,
                        Integer.parseInt(operation.getString(SHARPNESS_PARAM_NAME)));
                eop.setFilterOptionStr(params);

                q.addOperation(eop);
            } else if (m_filtersColl.getFilterByName(operName) != null) {
                // Any other name is a plain filter op when the filters collection has it. Enhances
                // and stickers whose options the JSON does not hold are left out.
                IActionQueue.IFilterOperation oper = (IActionQueue.IFilterOperation) q.createOperation(IActionQueue.IOperation.TYPE_FILTER);
                String filterName = operation.getString(OPERATION_FIELD_NAME);
                oper.setFilterName(filterName);
                q.addOperation(oper);
            }
        }
    }

    /**
     * Appends the operations under "operations" to the editor queue without clearing it first, and
     * sets the undo flag from the resulting position. It returns false if the key is missing or
     * reading fails with a JSONException.
     */
    public boolean JSONtoActionQueue(JSONObject data) {

        boolean ans = false;
        try {
            JSONArray actionArray = (JSONArray) data.get(FIELD_NAME_OPERATIONS);
            fillActionQueue(editorActionQueue, actionArray);
            m_isPrevOperation = editorActionQueue.getCurrentPos() >= 0;
            ans = true;
        } catch (JSONException e) {
        }

        return ans;
    }

    /**
     * Returns the current position rather than a count, so one applied operation gives 0.
     */
    public int getOperationCount() {
        return editorActionQueue.getCurrentPos();
    }

    /**
     * Writes the header fields and operations 0 through the current position; a position below -1
     * gives null, and so does any JSONException.
     */
    public JSONObject actionQueueToJSON(String uid, String hash, String token, String time) {
        JSONObject mainObject;
        try {
            int size = editorActionQueue.getCurrentPos();
            if (size < -1) return null;
            mainObject = new JSONObject();

            mainObject.put(FIELD_NAME_PROCESSING, PROCESSING_TYPE);
            mainObject.put(FIELD_NAME_UID, uid);
            mainObject.put(FIELD_NAME_HASH, hash);
            mainObject.put(FIELD_NAME_TOKEN, token);
            mainObject.put(FIELD_NAME_TIME, time);

            JSONArray operationList = new JSONArray();
            JSONObject jOper;
            IActionQueue.IOperation op;
            // Starts from the whole picture in editor coordinates: left -1, top 1/ratio, width 2
            // and height 2/ratio. For a ratio of 2, a crop left of -0.5 is written as (-0.5 + 1) /
            // 2 = 0.25, which fillActionQueue reads back as -0.5.
            float ratio = (float) m_renderer.texW / (float) m_renderer.texH;
            float X0 = -1f;
            float Y0 = 2f / ratio / 2;
            float picWidth = 2;
            float picHeight = 2 / ratio;

            for (int i = 0; i <= size; i++) {
                jOper = new JSONObject();
                op = editorActionQueue.getOperation(i);

                switch (op.getType()) {
                    case IActionQueue.IOperation.TYPE_VERT_FLIP:
                        jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
                        jOper.put(FLIP_PARAM_ORIENTATION, FLIP_VERT_ORIENTATION);
                        break;
                    case IActionQueue.IOperation.TYPE_HORIZ_FLIP:
                        jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
                        jOper.put(FLIP_PARAM_ORIENTATION, FLIP_HORIZ_ORIENTATION);
                        break;
                    case IActionQueue.IOperation.TYPE_CROP:
                        CropRect rect = ((IActionQueue.ICropOperation) op).getCurCropRect();
                        jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_CROP);
                        jOper.put(CROP_RECT_LEFT_BORDER, Float.toString(round((rect.leftBorder - X0) / picWidth, 4)));
                        jOper.put(CROP_RECT_RIGHT_BORDER, Float.toString(round((rect.rightBorder - X0) / picWidth, 4)));
                        jOper.put(CROP_RECT_BOTTOM_BORDER,
                                Float.toString(round((Y0 - rect.bottomBorder) / picHeight, 4)));
                        jOper.put(CROP_RECT_TOP_BORDER, Float.toString(round((Y0 - rect.topBorder) / picHeight, 4)));

                        // The next crop's fractions are taken against this crop, which stays
                        // where it was in the picture, as fillActionQueue reads them back.
                        picWidth = (float) Math.sqrt((rect.rightBorder - rect.leftBorder) *
                                (rect.rightBorder - rect.leftBorder));
                        picHeight = (float) Math.sqrt((rect.topBorder - rect.bottomBorder) *
                                (rect.topBorder - rect.bottomBorder));
                        X0 = rect.leftBorder;
                        Y0 = rect.topBorder;
                        break;
                    case IActionQueue.IOperation.TYPE_ROTATION:
                        jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_ROTATION);
                        float angle = 0 - ((IActionQueue.IRotationOperation) op).getAngle();
                        // The negated stored angle moved into (0, 360], which fillActionQueue
                        // negates back. Example: stored 90 gives "270", stored -90 gives "90",
                        // and stored 0 gives "360".
                        jOper.put(ROTATION_PARAM_ANGLE, Integer.toString(Math.round(angle > 0 ? angle : 360 + angle)));
                        break;
                    // Only the filter name is written, so filter options are not kept in JSON.
                    case IActionQueue.IOperation.TYPE_FILTER:
                        IActionQueue.IFilterOperation fop = (IActionQueue.IFilterOperation) op;
                        jOper.put(OPERATION_FIELD_NAME, fop.getFilterName());
                        break;
                    case IActionQueue.IOperation.TYPE_FRAME:
                        IActionQueue.IFrameOperation frmop = (IActionQueue.IFrameOperation) op;

                        jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FRAME);
                        jOper.put(FRAME_ID_PARAM_NAME, Integer.toString(frmop.getFrameID()));

                        // The stored frame angle is negated and moved into 0..360; fillActionQueue
                        // negates it back. Example: a stored 30 is written as "330", read as -330.
                        float pic_angle = 0 - frmop.getAngle();
                        if(!(pic_angle >= 0)) pic_angle += 360;
                        jOper.put(FRAME_ANGLE_PARAM_NAME, Integer.toString(Math.round(pic_angle)));
                        jOper.put(FRAME_SCALE_PARAM_NAME, Float.toString(round(frmop.getScale(), 2)));

                        // The current size comes from message 9 or 12, and the previous size from
                        // the picture before the frame.
                        RectF frame = frmop.getCurPictureSize();
                        RectF picture = frmop.getPrevPictureSize();

                        // The picture centre is taken relative to the frame's left and top and
                        // divided by the frame size; height() is negative here, hence the minus.
                        // For example a frame from -1 to 1 and 0.5 to -0.5, a matching picture and
                        // offset (0.5, 0) give x 1.5 / 2 = 0.75 and y 0.5 / 1 = 0.5.
                        float centerX = (picture.right + picture.left) / 2 +
                                frmop.getPictureOffset().x - frame.left;
                        float centerY = frame.top - ((picture.top + picture.bottom) / 2 +
                                frmop.getPictureOffset().y);

                        jOper.put(FRAME_CENTER_PARAM_X, Float.toString(round(centerX / frame.width(), 4)));
                        jOper.put(FRAME_CENTER_PARAM_Y, Float.toString(round(centerY / (-frame.height()), 4)));

                        if(frmop.getFrameType()) {
                            jOper.put(FRAME_TYPE_PARAM, FRAME_TYPE_PARAM_SQUARE_VAL);
                        }else{
                            jOper.put(FRAME_TYPE_PARAM, FRAME_TYPE_PARAM_STRETCH_VAL);
                        }


                        break;
                    // Writes the name and every option pair as strings; while a preview is being
                    // made the operation is skipped and nothing is put at its index. Types not
                    // listed in this switch, such as stickers, are written as empty objects.
                    case IActionQueue.IOperation.TYPE_ENHANCE:
                        if (!m_renderer.makingPreview) {
                            IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) op;
                            jOper.put(OPERATION_FIELD_NAME, eop.getFilterName());
                            Pair<String, Object>[] params = eop.getFilterOptionStr();

                            for (int j = 0; j < params.length; j++) {
                                jOper.put(params[j].first, params[j].second.toString());
                            }
                        } else {
                            continue;
                        }
                        break;
                }
                // Writing at index i keeps each JSON position equal to the queue index it came
                // from.
                operationList.put(i, jOper);

            }

            mainObject.put(FIELD_NAME_OPERATIONS, operationList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return mainObject;
    }

    /**
     * Passes the viewport origin and size straight into Rect's left, top, right and bottom.
     */
    public Rect getFrameHintRect() {
        return new Rect(m_renderer.viewPortX0, m_renderer.viewPortY0,
                m_renderer.viewPortWidth, m_renderer.viewPortHeight);
    }

    @Override
    public boolean isFrameProcessing() {
        return m_isFrameProcessing;
    }

    /**
     * Set by processImage and by PreviewCreator, and read when message 10 arrives.
     */
    private IImageProcessor.OnFinishBuildingImageListener m_finBldListener;
    private Bitmap m_previewImg;

    private class PreviewCreator implements Runnable {
        private IActionQueue m_actQueue;

        public PreviewCreator(IActionQueue actQueue) {
            m_actQueue = actQueue;
        }

        @Override
        public void run() {
            // Runs on the GL thread: the renderer enters preview mode, the separate queue is
            // replayed and rendered to a texture, and the result is kept for message 10 before
            // preview mode ends. The editor's own queue is not touched.
            m_renderer.startPreviewCreating(null);
            processActionQueue(m_actQueue);
            m_renderer.renderToTexture(true);
            m_previewImg = m_renderer.resultImage;
            m_renderer.stopPreviewCreating();
        }
    }

    /**
     * Starts image processing for preview creating
     * @param rule string that represents a sequence of user's operations
     * @param fl listener notified when the preview image is built
     */
    @Override
    public void processImage(String rule, OnFinishBuildingImageListener fl) {
        // The listener is stored before parsing; on invalid JSON the method returns without
        // queuing anything, and no preview is made.
        m_finBldListener = fl;
        try {
            JSONArray opArray;
            opArray = new JSONArray(rule);
            IActionQueue previewActQueue = new ActionQueue();
            fillActionQueue(previewActQueue, opArray);
            queueEvent(new PreviewCreator(previewActQueue));
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * True from applyRule until message 2, message 9 or a cancelled frame load ends it; while
     * true, applyRule ignores new rules and replay leaves frames open for the user.
     */
    private boolean isApplyingRule = false;

    @Override
    public void applyRule(final String rule) {
        // Replaces the editor queue with the parsed rule and closes any open frame, then flags a
        // history replay. A parse error resets the flag, but a failure inside fillActionQueue
        // leaves the queue already cleared and possibly partly filled.
        if (!isApplyingRule) {
            isApplyingRule = true;
            JSONArray opArray;
            try {
                opArray = new JSONArray(rule);
                editorActionQueue.clear();
                fillActionQueue(editorActionQueue, opArray);
                hideFrame();
            } catch (JSONException e) {
                isApplyingRule = false;
                return;
            }
            applyAllHistory();
            requestRender();
        }
    }



    @Override
    public void showGallery() {
        // The gallery methods do nothing until message 11 has built the gallery.
        if (m_prevGallery != null) m_prevGallery.show();
    }

    @Override
    public void hideGallery() {
        if (m_prevGallery != null) m_prevGallery.hide();
    }

    public void myShowGallery() {
        // Passes this view to the gallery's own show path.
        if (m_prevGallery != null) m_prevGallery.myShow(this);
    }

    public void myHideGallery() {
        if (m_prevGallery != null) m_prevGallery.myHide();
    }

    @Override
    public void requestRender() {
        // Every redraw in this class goes through here, so the caller of requestRender is logged
        // each time.
        Logs.callerMethod(LOG_LEVEL, TAG, 2);

        super.requestRender();
    }

    /**
     * Callback from showFrame: message 4 reports success, and Cancel in the message 13 dialog
     * reports the error.
     */
    private OnFrameShownResult m_frameShowRes;

    class tmtask extends TimerTask {
        /**
         * Runs on the Timer's own thread: the timer is cancelled so no further runs happen, then
         * the renderer folds in the applied filter.
         */
        public void run() {
            Log.i("DEBUG", "apply...");
            Log.i("DEBUG", "apply ok");
            m_timer.cancel();
            m_renderer.addAppliedFilter();
        }
    }

}
