/*
 * Renders a photo collage as an editor filter: a frame image with holes, where each hole shows a
 * picture cut by its own alpha mask and placed by a per-hole move, scale and rotate state. A
 * toolbar click starts a worker-thread load, which passes a static monitor, reports the collage
 * name to a main-thread Handler and queues the Collage to the GL thread as pending. On the GL
 * thread, applyFilter installs the pending collage once the texture size equals its background
 * size, uploading frame, mask and picture textures; later passes render the frame, hole pictures
 * and add or close icons into the destination texture. Taps select a hole, copy its transform into
 * the inherited gesture state and hit-test the icons, queueing texture changes to the GL thread.
 * An empty hole is marked by the add-icon texture id in mPictureTextures, and holes showing the
 * editor image share its texture, which is skipped when textures are freed.
 */
package com.caltefen.photoeditor.collage;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.caltefen.photoeditor.IGalleryResultResiver;
import com.caltefen.photoeditor.IImageGalleryExecutor;
import com.caltefen.photoeditor.Logs;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Three threads meet here: touches, toolbar clicks and Handler callbacks arrive on the thread that
 * delivers them, initialize, applyFilter and every message queued by sendMessageToGlThread run on
 * the GL thread, and LoadCollageTask runs on a worker. The tap and click paths change textures by
 * queueing messages rather than calling GL themselves.
 */
public final class CollageEnhance extends FocusableEnhance implements IGalleryResultResiver, View.OnClickListener, Closeable, Handler.Callback {

    /**
     * State of one hole's picture: the inherited offset, scale and angle set by gestures, the
     * image file name and the picture's aspect factors, turned into the texture coordinates the
     * blending shader samples.
     */
    private final static class CollagePicture extends AnAppliedPictire {

        private static final float PICTURE_COORDS_SCALE = 2F;

        /**
         * Index of the hole this picture fills; it indexes mPictureTextures, mCollageTextures and
         * the collage holes alike.
         */
        private final int mIndex;

        /**
         * Path of the picture's image; null or empty leaves the hole empty when the collage is
         * installed, and a value equal to the editor's file reuses the editor texture instead of
         * decoding a bitmap.
         */
        private String mFileName;

        /**
         * Aspect factors from setPictureSize, applied in texture space so the picture keeps its
         * proportions inside the hole.
         */
        private final PointF mRatio = new PointF();

        /**
         * Four mapped 2D points, eight floats, filled by getTextureCoordinates before being copied
         * into the caller's buffer.
         */
        private final float[] mTextureCoordinates = new float[8];

        /**
         * One matrix reused by each call to getTextureCoordinates; its reset drops the previous
         * call's steps.
         */
        private final android.graphics.Matrix mTransformMatrix = new android.graphics.Matrix();

        CollagePicture(final int index, final CollageEnhance collageEnhance) {
            super(PICTURE_COORDS_SCALE);
            clear();
            mIndex = index;
        }

        /**
         * Maps the quad's UV corners through the inverse of the picture transform: hole ratio,
         * then 1/scale, then the offset with y flipped, then rotation, then the picture aspect,
         * then a shift by 0.5. With ratio and aspect (1,1), angle and offset 0, a corner at (0.4,
         * 0) lands at 0.9 for scale 1 but at 0.7 for scale 2, so a larger scale samples a smaller
         * part of the texture and so enlarges it. The result is written at the buffer's position
         * and the buffer is rewound for glVertexAttribPointer.
         */
        final void getTextureCoordinates(final PointF ratio, final FloatBuffer buffer) {
            final float offsetX = -getOffsetX();
            final float offsetY = -getOffsetY();
            final float scale = 1F / getScale();
            final float angle = -getAngle();
            mTransformMatrix.reset();
            mTransformMatrix.postScale(ratio.x, ratio.y);
            mTransformMatrix.postScale(scale, scale);
            mTransformMatrix.postTranslate(offsetX, -offsetY);
            // The angle was negated above, so this rotates by the picture's own getAngle value.
            mTransformMatrix.postRotate(-angle, 0F, 0F);
            mTransformMatrix.postScale(mRatio.x, mRatio.y);
            mTransformMatrix.postTranslate(0.5F, 0.5F);
            mTransformMatrix.mapPoints(mTextureCoordinates, Utils.UV_COORDINATES);
            buffer.put(mTextureCoordinates);
            buffer.position(0);
        }

        /**
         * Stores the aspect so the longer side shrinks in texture space: 400 by 200 gives ratio 2
         * and factors (0.5, 1), 200 by 400 gives (1, 0.5), and a square reaches the else branch
         * and gives (1, 1). Callers pass sizes already multiplied by the GL-per-pixel factors.
         */
        final void setPictureSize(final float width, final float height) {
            final float ratio = width / height;
            if (width > height) {
                mRatio.set(1F / ratio, 1F);
            } else {
                mRatio.set(1F, ratio);
            }
        }

        /**
         * Empties the picture to no file and the identity transform, as the close icon requires
         * before its texture is freed.
         */
        private final void clear() {
            mFileName = null;
            setOffset(0, 0);
            setAngle(0);
            setScale(1F);
        }

        private final void setFileName(final String path) {
            if (!TextUtils.equals(mFileName, path)) {
                mFileName = path;
            }
        }

    }

    /**
     * Passes on only confirmed single taps, so a tap followed by a second tap does not select a
     * hole.
     */
    private static final class SingleTapConfirmedListener extends GestureDetector.SimpleOnGestureListener {

        private final CollageEnhance mCollageEnhance;

        SingleTapConfirmedListener(final CollageEnhance collageEnhance) {
            super();
            mCollageEnhance = collageEnhance;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return mCollageEnhance.onSingleTapConfirmed(e);
        }
    }

    /**
     * Loads one collage off the main thread and reports it twice: the name, or null on failure, to
     * the main Handler, and the Collage object to the GL thread. Handler and enhance are held
     * weakly, so a task that outlives them ends without reporting.
     */
    private static final class LoadCollageTask implements Runnable {

        private final WeakReference<Handler> mHandler;

        private final WeakReference<CollageEnhance> mCollageEnhance;

        private final String mName;

        private final Context mContext;

        private String mFilesPath;

        LoadCollageTask(final Handler handler, final String name, final Context context, final String filesPath, final CollageEnhance collageEnhance) {
            super();
            mHandler = new WeakReference<Handler>(handler);
            mCollageEnhance = new WeakReference<CollageEnhance>(collageEnhance);
            mName = name;
            mContext = context;
            mFilesPath = filesPath;
        }

        @Override
        public final void run() {

            // Waits for notifyForLoad and resets ready, so each call admits one task even though
            // notifyAll wakes every waiter; the others find ready false and wait again. The load
            // runs inside the monitor, so loads run one at a time and notifyForLoad waits until
            // the current one returns. An interrupt is printed and the wait resumes.
            synchronized (monitor) {
                while (!ready) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ready = false;

                traceMethod();

                // A Handler already collected ends the task before any loading.
                Handler handler = mHandler.get();
                if (handler == null) {
                    return;
                }
                // A null result is reported below as a null name, which makes the main thread show
                // the error toast, and nothing is queued to the GL thread.
                Collage collage = CollageProvider.loadCollage(mName, mContext, mFilesPath, handler);
                Log.e(TAG, "Collage Loaded");
                // Cancels a delayed SHOW_PROGRESS still waiting, so a load faster than
                // DELAY_BEFORE_PROGRESS shows no dialog at all.
                handler.removeMessages(SHOW_PROGRESS);
                Message.obtain(handler, HIDE_PROGRESS, collage != null ? mName : null).sendToTarget();
                CollageEnhance collageEnhance = mCollageEnhance.get();
                if (collage == null || collageEnhance == null) {
                    return;
                }
                collageEnhance.mLoadCollageTask = null;
                // setCollage runs on the GL thread, so the pictures are not cleared while a pass
                // draws them. It only parks the collage as pending; textures are created later on
                // the GL thread by applyFilter, which the redraw below triggers.
                collageEnhance.sendMessageToGlThread(Message.obtain(null, HIDE_PROGRESS, collage));
                collageEnhance.redraw();
            }
        }
    }

    /**
     * Milliseconds a load may take before the progress dialog appears.
     */
    private static final int DELAY_BEFORE_PROGRESS = 400;

    private static final String FILTER_NAME = "collages";

    private static final int LOG_LEVEL = Log.DEBUG;

    private static final String SYSPROP_KEY_LINE_SEPARATOR = "line.separator";

    private static final String SYSPROP_DEF_LINE_SEPARATOR = "\n"; // Unix (default)

    private static final String TAG = "Collage Enhance";

    /**
     * Line separator used by logMatrix, resolved once according to the API level.
     */
    private static final String LS = lineSeparator();

    /**
     * One builder for every logMatrix call, emptied after each log.
     */
    private static final StringBuilder LOG_STRING_BUILDER = new StringBuilder();

    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Signed with one decimal: 0.5 prints as +0.5 and -2 as -2.0.
     */
    private static final String FORMAT_FLOAT = "%+1.1f";

    private static final String FORMAT_COORDINATES = "[" + FORMAT_FLOAT + ", " + FORMAT_FLOAT + "]";

    /**
     * Four coordinate pairs in the order logRect passes them, separated by semicolons and closed
     * by a full stop.
     */
    private static final String FORMAT_RECT = FORMAT_COORDINATES + "; " + FORMAT_COORDINATES + "; " + FORMAT_COORDINATES + "; " + FORMAT_COORDINATES + ".";

    /**
     * Value returned by getToolID.
     */
    private static final int FILTER_ID = 50000;

    /**
     * Message codes. HIDE_PROGRESS carries a collage name on the main Handler, but when sent to
     * the GL thread it carries a Collage object and handleMessageGL treats it as a request to set
     * the pending collage.
     */
    private final static int HIDE_PROGRESS = 1;

    private final static int SHOW_PROGRESS = 0;

    /**
     * PROGRESS_STATUS puts arg1 into the dialog text through progressStatus; DELETE_TEXTURE and
     * USE_EDITOR_TEX carry a hole index in arg1 for the GL thread.
     */
    final static int PROGRESS_STATUS = 2;

    final static int RECYCLE_TEXTURES = 3;

    final static int DELETE_TEXTURE = 4;

    final static int USE_EDITOR_TEX = 5;

    /*** vertex shader that blend main image with collage mask */
    private static final String blendingVertexShader =
                    "attribute vec4 position;"
                    + "attribute vec4 inputImageCoordinate;"
                    + "attribute vec4 inputMaskCoordinate;"

                    + "uniform mat4 uMVPMatrix;"

                    + "varying vec2 imageCoordinate;"
                    + "varying vec2 maskCoordinate;"

                    + "void main() {"
                    + "gl_Position =  uMVPMatrix * position;"
                    + "imageCoordinate = inputImageCoordinate.xy;"
                    + "maskCoordinate = inputMaskCoordinate.xy;"
                    + "}"
    ;

    /*** fragment shader that blend main image with collage mask */
    private static final String blendingFragmentShader =
                    "precision highp float;"
                    + "varying highp vec2 imageCoordinate;"
                    + "varying highp vec2 maskCoordinate;"

                    + "uniform sampler2D inputImageTexture;"
                    + "uniform sampler2D inputMaskTexture;"
                    + "void main() {"
                    + "vec4 resColor = vec4(0.0, 0.0, 0.0, 0.0);"
                    + "vec2 texPos = imageCoordinate;"
                    + "if ((texPos.x >= 0.0) && (texPos.x <= 1.0) && (texPos.y >= 0.0) && (texPos.y <= 1.0)) {"
                    + "resColor = texture2D(inputImageTexture, imageCoordinate);"
                    + "resColor = resColor * texture2D(inputMaskTexture, maskCoordinate).a;"
                    + "};"
                    + "gl_FragColor = resColor;"
                    + "}"
    ;

    /**
     * Plain textured quad, used for the base photo, the frame and both icons.
     */
    protected static final String normalDrawingVertexShader = "attribute vec4 position;"
            + "attribute vec4 inputTextureCoordinate;"
            + "uniform mat4 uMVPMatrix;"
            + "varying vec2 textureCoordinate;"
            + "void main()"
            + "{"
            + "gl_Position =  uMVPMatrix * position;"
            + "textureCoordinate = inputTextureCoordinate.xy;"
            + "}";

    /**
     * Copies the sampled color unchanged, so blending alone decides how it covers what is below.
     */
    protected static final String normalDrawingFragmentShader =
            "precision highp float;"
            + "varying highp vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "void main()"
            + "{"
            + "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);"
            + "}";
    /*** id of main collage texture  */
    private int mCollageTextureID = -1;

    /**
     * Id of the editor's source texture as seen by the last applyFilter; holes showing the editor
     * image store this same id, and it is skipped whenever picture textures are deleted.
     */
    private int mEditorTextureID = -1;

    /**
     * File name reported with the editor texture; pictures whose file name equals it reuse
     * mEditorTextureID instead of a decoded bitmap.
     */
    private String mEditorTextureFile;

    /*** last loaded editor texture size */
    private final Point mEditorTextureSize = new Point();

    private final Point mLastTextureSize = new Point();

    /**
     * Id of the thread that ran initialize, read by traceMethod to pick a log level; being static,
     * the last instance initialized sets it.
     */
    private static long mGLThreadId;

    /**
     * Twelve floats, four 3D corners, built lazily by invalidateIconsCoordsBuf; the hit tests read
     * its corners.
     */
    private float[] mCloseIconCoordsArray;

    private FloatBuffer mCloseIconCoordsBuffer;

    /**
     * -1 until initialize uploads the icon.
     */
    private int mCloseIconTexture = -1;

    private Point mCloseIconSize = new Point();

    private float[] mAddIconCoordsArray;

    private FloatBuffer mAddIconCoordsBuffer;

    /**
     * Also the marker for an empty hole: a slot in mPictureTextures holding this id draws the add
     * icon instead of a picture.
     */
    private int mAddIconTexture = -1;

    private Point mAddIconSize = new Point();

    /**
     * Set on the GL thread by setCollage or initialize, then installed and cleared by applyFilter
     * once the sizes agree.
     */
    private Collage mPendingCollage;

    /*** currently displaying collage */
    private Collage mCollage;

    /*** collection of collage descriptions */
    private final ICollageDescrCollection mCollageDescriptions;

    /*** button like View for enhance toolbar */
    private View mToolBarView;

    /**
     * The updater cast in the constructor; requestRender and queueEvent go through it.
     */
    private final GLSurfaceView mGlSurfaceView;

    /*** name of current collage, that is also a used by collages provider */
    private String mCollageName;

    /*** pictures that applies to a collage */
    private final List<CollagePicture> mAppliedPictures = new ArrayList<CollagePicture>();

    /*** mask textures, one for each collage hole */
    private int[] mCollageTextures;

    /*** textures of the pictures placed into the collage holes */
    private int[] mPictureTextures;

    private Bitmap mAddedImage;

    /**
     * Opened from onSingleTapConfirmed; the chosen image returns through getGalleryResult.
     */
    private IImageGalleryExecutor mGalleryExecutor;

    /*** Handler for loading collage status */
    private Handler mHandler;

    /**
     * Created lazily by showProgress and dropped by hideProgress.
     */
    private ProgressDialog mProgressDialog;

    /*** Collage Enhance's toolbar buttons container */
    private LinkedHashMap<ImageView, ICollageDescription> mToolbarButtons = new LinkedHashMap<ImageView, ICollageDescription>();

    /**
     * Taken from each FilterParams; invalidateMatrixCreator asks it to rebuild the filter matrix
     * for a collage's background size.
     */
    private IGLBasePictureFilter.IFiltersMatrixCreator mFiltersMatrixCreator;

    /**
     * Fed every touch in setMouseParams to detect confirmed single taps.
     */
    private GestureDetectorCompat mTapDetector;

    /**
     * Set by a toolbar click and consumed by setCollage, so a newly chosen collage starts with
     * fresh pictures while gallery results and context restores keep theirs.
     */
    private boolean mClearPictures;

    /*** index of the selected collage hole, -1 if none */
    private int m_selectedArea = -1;

    /**
     * Gate for LoadCollageTask, shared by every instance because it is static; notifyForLoad sets
     * it and the task that passes resets it.
     */
    private static boolean ready = false;

    private static final Object monitor = new Object();

    /**
     * The filterMatrices of the last render; onSingleTapConfirmed reads the blocks at offsets 16
     * and 32 to unproject taps.
     */
    private float[] mMatricesArray;

    /**
     * Y offset passed with the last touch, used to flip touch y into GL window coordinates.
     */
    private float mScreenOffsetY;

    /**
     * Selectors passed to drawButton to choose the icon, its position and its rotation.
     */
    private final int ADD_BTN = 100;

    private final int CLOSE_BTN = 200;

    /**
     * Set by setFilterOptions; makes initialize load the collage synchronously on the GL thread,
     * and while set drawButton draws no icons.
     */
    private boolean m_loadingFromParams = false;

    /**
     * Chooses grid wording for the progress text and the selection log.
     */
    private boolean mIsGrid = false;
    private int mPashal = 0;

    /**
     * Program running the blending shaders, used only by drawHolePicture.
     */
    private int m_visableRectProgram = -1;

    /**
     * Z offsets of the icons; the hit tests apply the same translation as drawButton, so both
     * places depend on these values.
     */
    private static final float BASE_ADD_BTN_DIST = -0.01f;

    private static final float BASE_CLOSE_BTN_DIST = -0.01f;

    /**
     * Divisor of the icon half-extent: a 48-pixel icon spans 32 pixels' worth of GL units each way
     * from its centre.
     */
    private final static float ICON_SCALE = 1.5f;

    /**
     * Task started by initialize; LoadCollageTask clears it after a successful load.
     */
    private LoadCollageTask mLoadCollageTask = null;

    /**
     * Keys shared by getFilterOptions and setFilterOptions; the editor size and grid flag use
     * literal keys instead.
     */
    private static final String FILTER_OPTION_PARAM_APPLIED_COLLAGE = "appliedCollage";
    private static final String FILTER_OPTION_PARAM_APPLIED_PICTURES_ARRAY = "appliedPictures";

    /**
     * Returns the field itself, so a caller's changes affect later aspect calculations.
     */
    public Point getEditorTextureSize() {
        return mEditorTextureSize;
    }

    /**
     * Frees the collage textures and forgets the collage, so a later initialize reloads it by
     * name.
     */
    public final void onSurfaceDestroyed() {
        recycleCollage();
        traceMethod();
    }

    @Override
    public void close() {
        traceMethod();
    }

    public final void setGalleryExecutor(final IImageGalleryExecutor galleryExecutor) {
        mGalleryExecutor = galleryExecutor;
    }

    /**
     * The updater must be a GLSurfaceView, as it is cast for render requests and queued events.
     * The Handler takes the constructing thread's Looper, so progress messages run on that thread.
     */
    public CollageEnhance(Context context, ICollageDescrCollection collDescriptions, IPictureUpdater updater, boolean isgrid) {

        super(context);

        super.setUpdeter(updater);

        mIsGrid = isgrid;
        mHandler = new Handler(this);
        mCollageDescriptions = collDescriptions;
        mGlSurfaceView = (GLSurfaceView) updater;
        mTapDetector = new GestureDetectorCompat(context, new SingleTapConfirmedListener(this));

        traceMethod();
    }

    /**
     * Builds one image button per collage description in a single stretched table row; the
     * view-to-description map filled here is what onClick uses to find the chosen collage.
     */
    @Override
    public View createToolBar() {

        mToolBarView = View.inflate(m_context, R.layout.photoeditor_toolbar_fragment, null);

        HorizontalScrollView toolbarScrollView = (HorizontalScrollView) mToolBarView.findViewById(R.id.phedt_toolbar_lo);
        LinearLayout toolbarButtonsContainer = (LinearLayout) mToolBarView.findViewById(R.id.phedt_toolbar_buttons_lo);

        TableLayout tl = new TableLayout(m_context);
        TableLayout.LayoutParams tll = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tl.setLayoutParams(tll);
        tl.setStretchAllColumns(true);

        toolbarButtonsContainer.addView(tl);
        TableRow tr = new TableRow(m_context);

        tr.setLayoutParams(tll);
        tl.addView(tr);

        ICollageDescription collDescr;

        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int margin_2 = (int) m_context.getResources().getDimension(R.dimen.photoeditor_buttons_margin_2);
        lp.setMargins(margin_2, margin_2, 0, margin_2);

        Iterator<ICollageDescription> iterator = mCollageDescriptions.iterator();

        while (iterator.hasNext()) {
            collDescr = iterator.next();
            ImageView button = new ImageView(m_context);
            // Replaced at once by the theme's selectable background below.
            button.setBackgroundResource(android.R.drawable.list_selector_background);

            TypedValue outValue = new TypedValue();
            m_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            button.setBackgroundResource(outValue.resourceId);
            button.setImageDrawable(collDescr.getButtonImage());
            button.setOnClickListener(this);

            // 2 dp converted to pixels for the side padding.
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, m_context.getResources().getDisplayMetrics());
            button.setPadding(padding, 0, padding, 0);

            tr.addView(button, lp);
            mToolbarButtons.put(button, collDescr);
        }
        return mToolBarView;
    }

    @Override
    public View getToolBar() {
        return mToolBarView;
    }

    @Override
    public String getFilterName() {
        return FILTER_NAME;
    }

    @Override
    public int getToolID() {
        return FILTER_ID;
    }

    @Override
    public Drawable getButtonImage() {
        return null;
    }

    /**
     * Returns the live picture list and size Point rather than copies, plus the collage name and
     * grid flag, under the keys setFilterOptions reads.
     */
    @Override
    public Pair<String, Object>[] getFilterOptions() {
        Pair<String, Object>[] options = new Pair[4];

        options[0] = new Pair<String, Object>(FILTER_OPTION_PARAM_APPLIED_COLLAGE, mCollageName);
        options[1] = new Pair<String, Object>(FILTER_OPTION_PARAM_APPLIED_PICTURES_ARRAY, mAppliedPictures);
        options[2] = new Pair<String, Object>("editorTextureSize", mEditorTextureSize);
        options[3] = new Pair<String, Object>("isGrid", mIsGrid);
        Logs.currentMethod(LOG_LEVEL, "Collage Enhance");
        return options;

    }

    /**
     * Restores state from getFilterOptions: a null array clears the pictures, otherwise pictures
     * are appended to the current list rather than replacing it, and unknown keys are ignored. The
     * pictures value must be an ArrayList of CollagePicture or the cast fails. Either way
     * m_loadingFromParams is set, which makes initialize load the named collage synchronously.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setFilterOptions(Pair<String, Object>[] option) {
        Logs.currentMethod(LOG_LEVEL, "Collage Enhance");
        if (option == null) {
            mAppliedPictures.clear();
        }
        for (int i = 0; option != null && i < option.length; i++) {
            if (option[i].first.equals(FILTER_OPTION_PARAM_APPLIED_COLLAGE)) {
                mCollageName = (String) option[i].second;
            } else if (option[i].first.equals(FILTER_OPTION_PARAM_APPLIED_PICTURES_ARRAY)) {
                ArrayList<CollagePicture> pictures = (ArrayList<CollagePicture>) option[i].second;
                if (pictures != null) {
                    mAppliedPictures.addAll(pictures);
                }
            } else if (option[i].first.equals("editorTextureSize")) {
                Point size = ((Point)option[i].second);
                mEditorTextureSize.set(size.x, size.y);
            } else if (option[i].first.equals("isGrid")) {
                mIsGrid = (Boolean) option[i].second;
            }
        }

        m_loadingFromParams = true;

    }

    /**
     * Runs on the GL thread: records its id, links the plain and blending programs, uploads the
     * two icon textures, then arranges for a collage to become pending.
     */
    @Override
    public void initialize() {
        super.initialize();

        mGLThreadId = Thread.currentThread().getId();

        String vertexShader = normalDrawingVertexShader;
        String fragmentShader = normalDrawingFragmentShader;

        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        m_glProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_glProgram, m_vertexShader);
        GLES20.glAttachShader(m_glProgram, m_fragmentShader);
        GLES20.glLinkProgram(m_glProgram);

        // From here the shader fields hold the blending shaders; the plain program stays reachable
        // through m_glProgram.
        vertexShader = blendingVertexShader;
        fragmentShader = blendingFragmentShader;

        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        m_visableRectProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_visableRectProgram, m_vertexShader);
        GLES20.glAttachShader(m_visableRectProgram, m_fragmentShader);
        GLES20.glLinkProgram(m_visableRectProgram);

        // Dropped so invalidateIconsCoordsBuf rebuilds them with the current GL factors.
        mAddIconCoordsBuffer = null;
        mCloseIconCoordsBuffer = null;

        // Both icons are uploaded from the same drawable; drawButton turns the add icon by 45
        // degrees.
        Bitmap image = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.close_icon);
        mAddIconTexture = createTexture(image);
        mAddIconSize.set(image.getWidth(), image.getHeight());
        mCloseIconTexture = createTexture(image);
        mCloseIconSize.set(image.getWidth(), image.getHeight());
        image.recycle();

        if (mCollage != null) {
            // A new GL context: the collage held is installed again, with textures of this one.
            // Its old textures went with the old context, so their ids are dropped, not deleted.
            mCollageTextureID = -1;
            mCollageTextures = null;
            mPictureTextures = null;
            if (mPendingCollage == null) mPendingCollage = mCollage;
        } else if (!TextUtils.isEmpty(mCollageName)) {
            if (m_loadingFromParams) {
                // No Handler is passed, and the result is parked as pending directly, so the next
                // applyFilter can install it.
                mPendingCollage = CollageProvider.loadCollage(mCollageName, m_context, m_context.getFilesDir().getAbsolutePath(), null);
            } else {
                mLoadCollageTask = new LoadCollageTask(mHandler, mCollageName, m_context, m_context.getFilesDir().getAbsolutePath(), this);
                new Thread(mLoadCollageTask, "Load Collage Thread").start();
            }
        }
        traceMethod();
    }

    @Override
    public void setMouseParams(MotionEvent ev, int ScreenOffsetY) {
        mScreenOffsetY = ScreenOffsetY;
        mTapDetector.onTouchEvent(ev);
        super.setMouseParams(ev, ScreenOffsetY);
        redraw();
    }

    /**
     * Returns true in every case. It unprojects the tap into GL coordinates for the icon hit tests
     * and separately maps it into mask space to find the hole; a found hole's transform is copied
     * into the inherited gesture state, so later gestures continue from it.
     */
    final boolean onSingleTapConfirmed(final MotionEvent e) {
        if (mCollage == null) {
            return true;
        }
        traceMethod();

        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        // Scaling by 1 leaves the identity, so the product below is the filter model-view block
        // itself.
        Matrix.scaleM(modelMatrix, 0, 1f * 1f, 1f * 1f, 1f);
        // The 4x4 block at offset 16 of the filter matrices serves as the model-view matrix and
        // the one at offset 32 as the projection, the same pair drawHolePicture and drawButton
        // multiply.
        Matrix.multiplyMM(modelMatrix, 0, mMatricesArray, 16, modelMatrix, 0);

        float[] combMatrix = new float[16];
        System.arraycopy(mMatricesArray, 32, combMatrix, 0, 16);

        int[] viewport = new int[]{imgX0, imgY0, viewPortW, viewPortH};

        final float winX = e.getX();
        // Window y counts from the bottom: with an offset of 1000, a touch at y 200 becomes 800.
        final float winY = mScreenOffsetY - e.getY();
        final float winZ = getWinZ(winX, winY, combMatrix, modelMatrix);

        float[] p = new float[4];

        GLU.gluUnProject(winX, winY, winZ,
                modelMatrix, 0,
                combMatrix, 0,
                viewport, 0,
                p, 0);


        // Hole selection uses mask coordinates, independent of the unprojected point.
        PointF touch = new PointF(e.getX(), e.getY());
        touchToViewport(touch);
        mCollage.touchToMask(touch, viewPortW, viewPortH);

        m_selectedArea = getSelectedArea(touch);

        if (m_selectedArea != -1) {
            CollagePicture picture = mAppliedPictures.get(m_selectedArea);

            setOffset(picture.getOffsetX(), picture.getOffsetY());
            setScale(picture.getScale());
            setAngle(picture.getAngle());

            // An empty hole shows only the add icon, so only that icon is tested; a filled one
            // tests the close icon.
            if (mPictureTextures[picture.mIndex] == mAddIconTexture) {
                if (isAddButtonPressed(p[0], p[1])) {
                    // True once any hole holds a picture. If none does, the add icon puts the
                    // editor image back into this hole instead of opening the gallery.
                    boolean added = false;
                    for (final CollagePicture p1 : mAppliedPictures) {
                        if (mPictureTextures[p1.mIndex] != mAddIconTexture) {
                            added = true;
                            break;
                        }
                    }
                    if (added) {
                        mGalleryExecutor.openImageGallery();
                    } else {
                        sendMessageToGlThread(Message.obtain(null, USE_EDITOR_TEX, picture.mIndex, 0));
                    }
                }
            } else {
                if (isCloseButtonPressed(p[0], p[1])) {
                    // The state is reset at once on this thread, while the texture is freed later
                    // on the GL thread.
                    picture.clear();
                    sendMessageToGlThread(Message.obtain(null, DELETE_TEXTURE, picture.mIndex, 0));
                    m_selectedArea = -1;
                }

            }
        }

        redraw();
        return true;
    }

    /**
     * Tests the point against an axis-aligned box centred on the add position with the icon's
     * half-extents: with half-width and half-height 0.1 and position (0.5, 0.3), x must lie in 0.4
     * to 0.6 and y in 0.2 to 0.4. Indexes 0 and 6 of the icon array are x values and 1 and 4 are y
     * values.
     */
    private boolean isAddButtonPressed(float glX, float glY) {
        if (m_selectedArea == -1) {
            return false;
        }

        CollagePicture pic = mAppliedPictures.get(m_selectedArea);

        float[] modelMatrix = new float[16];
        boolean result = false;
        PointF position = new PointF();
        PointF stretch = new PointF(this.getGl2ScrWidthFactor(), this.getGl2ScrHeightFactor());

        mCollage.getAddPosition(pic.mIndex, stretch, position);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, position.x, -position.y, BASE_ADD_BTN_DIST);

        float[] tl = mAddIconCoordsArray;

        float[] posBL = {tl[0], tl[4], 1f, 1f};
        float[] posTR = {tl[6], tl[1], 1f, 1f};

        Matrix.multiplyMV(posBL, 0, modelMatrix, 0, posBL, 0);
        Matrix.multiplyMV(posTR, 0, modelMatrix, 0, posTR, 0);

        result = (glX >= posBL[0]) && (glX <= posTR[0]);
        if (result) {
            result = (glY <= -posTR[1]) && (glY >= -posBL[1]);
        }

        return result;
    }

    /**
     * Same box test as isAddButtonPressed, around the close position with the close icon's size.
     */
    private boolean isCloseButtonPressed(float glX, float glY) {
        if (m_selectedArea == -1) {
            return false;
        }
        CollagePicture pic = mAppliedPictures.get(m_selectedArea);

        float[] modelMatrix = new float[16];

        boolean result = false;
        PointF position = new PointF();
        PointF stretch = new PointF(this.getGl2ScrWidthFactor(), this.getGl2ScrHeightFactor());

        mCollage.getClosePosition(pic.mIndex, stretch, position);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, position.x, -position.y, BASE_CLOSE_BTN_DIST);

        float[] tl = mCloseIconCoordsArray;

        float[] posBL = {tl[0], tl[4], 1f, 1f};
        float[] posTR = {tl[6], tl[1], 1f, 1f};

        Matrix.multiplyMV(posBL, 0, modelMatrix, 0, posBL, 0);
        Matrix.multiplyMV(posTR, 0, modelMatrix, 0, posTR, 0);

        result = (glX >= posBL[0]) && (glX <= posTR[0]);
        if (result) {
            result = (glY <= -posTR[1]) && (glY >= -posBL[1]);
        }

        return result;
    }

    /**
     * Returns the first hole whose mask contains the point, so the lowest index wins where holes
     * overlap, or -1 when none does.
     */
    private int getSelectedArea(PointF touch) {
        int selectedArea = -1;

        for (int i = 0; i < mCollage.getHoles().length; i++)
            if (mCollage.getHoles()[i].hasTouch(touch)) {
                selectedArea = i;
                break;
            }
        return selectedArea;
    }

    /**
     * Asks the surface for a frame; GLSurfaceView accepts this from any thread.
     */
    final void redraw() {
        mGlSurfaceView.requestRender();
    }

    /**
     * Called on the GL thread for each render pass. It updates the GL-per-pixel factors, follows
     * changes of the editor source texture, installs a pending collage, and otherwise renders. A
     * pass whose texture size differs from the collage background, and the pass that installs a
     * collage, draw nothing and do not call the finisher; the install asks for a repaint instead.
     */
    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams filterParams) {

        setImageParams(filterParams.viewPortX0, filterParams.viewPortY0, filterParams.viewPortWidth, filterParams.viewPortHeight,
                filterParams.texWidth, filterParams.texHeight);

        // GL units per texture pixel: a GL width of 2 over a 1000-pixel texture gives 0.002.
        float factorGl2ScrWidth = filterParams.glWidth / filterParams.texWidth;
        float factorGl2ScrHeight = filterParams.glHeight / filterParams.texHeight;
        this.setGl2ScrWidthFactor(factorGl2ScrWidth);
        this.setGl2ScrHeightFactor(factorGl2ScrHeight);

        mFiltersMatrixCreator = filterParams.matrixCreator;

        mLastTextureSize.set(filterParams.texWidth, filterParams.texHeight);

        // When the editor hands over a new source texture, the first hole showing the old one is
        // switched to the new id and its aspect recomputed.
        if (mEditorTextureID != filterParams.texArray.get(filterParams.srcTexture)) {

            if (mPictureTextures != null) {
                for (int i = 0; i < mPictureTextures.length; i++) {
                    if (mPictureTextures[i] == mEditorTextureID) {
                        CollagePicture picture = mAppliedPictures.get(i);
                        picture.setPictureSize(((float) mEditorTextureSize.x) * factorGl2ScrWidth, ((float) mEditorTextureSize.y) * factorGl2ScrHeight);
                        mPictureTextures[i] = filterParams.texArray.get(filterParams.srcTexture);
                        break;
                    }
                }
            }
            mEditorTextureID = filterParams.texArray.get(filterParams.srcTexture);

        }

        logTextures(filterParams.texArray.toArray(new Integer[filterParams.texArray.size()]));

        mEditorTextureFile = filterParams.mBitmapFileName;
        // A pending collage is installed only once the texture size equals its background size;
        // until then the filter matrix is rebuilt for that size and the collage stays pending.
        if (mPendingCollage != null) {
            if (!invalidateMatrixCreator(mPendingCollage, filterParams)) {
                invalidateCollageInternal(mPendingCollage, filterParams);
                mPendingCollage = null;
                m_updater.repaint();
            }

        } else {
            if (mCollage != null) {
                if (invalidateMatrixCreator(mCollage, filterParams)) {
                    return;
                }
                invalidateIconsCoordsBuf(factorGl2ScrWidth, factorGl2ScrHeight);
            } else {
                // With no collage, the editor image's size is recorded for later aspect
                // calculations.
                mEditorTextureSize.set(filterParams.texWidth, filterParams.texHeight);
            }
            render(filterParams);
        }
    }

    /**
     * Builds each icon's vertex array once, sized from its pixel size times the GL factors;
     * initialize resets the buffers to null to force a rebuild.
     */
    private final void invalidateIconsCoordsBuf(final float glWidthFactor, final float glHeightFactor) {
        if (mAddIconCoordsBuffer == null) {
            mAddIconCoordsArray = createIconCoords(((float) mAddIconSize.x) * glWidthFactor, ((float) mAddIconSize.y) * glHeightFactor, 0f);
            mAddIconCoordsBuffer = createCoordsFloatBuffer(mAddIconCoordsArray);
        }
        if (mCloseIconCoordsBuffer == null) {
            mCloseIconCoordsArray = createIconCoords(((float) mCloseIconSize.x) * glWidthFactor, ((float) mCloseIconSize.y) * glHeightFactor, 0f);
            mCloseIconCoordsBuffer = createCoordsFloatBuffer(mCloseIconCoordsArray);
        }
    }

    /**
     * Four corners centred on the origin in triangle-strip order, (-w,-h), (-w,h), (w,-h), (w,h),
     * each divided by ICON_SCALE, all at depth z.
     */
    private final float[] createIconCoords(final float w, final float h, final float z) {
        final float[] result = new float[12];

        result[11] = z;
        result[8] = z;
        result[5] = z;
        result[2] = z;

        result[0] = -w / ICON_SCALE;
        result[1] = -h / ICON_SCALE;

        result[3] = -w / ICON_SCALE;
        result[4] = h / ICON_SCALE;

        result[6] = w / ICON_SCALE;
        result[7] = -h / ICON_SCALE;

        result[9] = w / ICON_SCALE;
        result[10] = h / ICON_SCALE;

        return result;
    }

    /**
     * Draws into the destination texture through a temporary framebuffer: the base photo when no
     * collage is installed, else the frame, then each hole's picture, with the close icon over the
     * selected hole and the add icon over empty holes while focus drawing is on. The finisher is
     * told after glFinish.
     */
    private final void render(final IGLBasePictureFilter.FilterParams params) {

        int[] frameBuffer = createFrameBufer(params.texArray.get(params.destTexture));

        // Kept for onSingleTapConfirmed, which unprojects taps with these matrices.
        mMatricesArray = params.filterMatrices;

        if (mCollage == null) {
            drawBasePhoto(params);
        } else {
            drawFrame(params);
            // иначе рендерим рамочки
            for (int i = 0; i < mAppliedPictures.size(); i++) {
                CollagePicture picture = mAppliedPictures.get(i);
                // Pictures and texture slots share indexes, so each picture reads the slot at its
                // own position.
                if (mPictureTextures[i] != mAddIconTexture) {
                    if ((i == m_selectedArea) && (m_isFocusDrawing)) {
                        drawHolePicture(picture, params, true, i);
                        drawButton(picture, params, CLOSE_BTN);
                    } else {
                        drawHolePicture(picture, params, false, i);
                    }

                } else {
                    if (m_isFocusDrawing) {
                        drawButton(picture, params, ADD_BTN);
                    }
                }
            }
        }
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glFinish();
        params.finisher.finished();
        if (mPictureTextures != null) {
            logTextures(mPictureTextures);
        }
        System.out.println(
                mCollage != null ? "Coll: " + mCollage : "Coll: null"
        );
    }

    /**
     * Passes the source texture through the plain program unchanged, sampling it on the unit
     * numbered by srcTexture.
     */
    private void drawBasePhoto(final IGLBasePictureFilter.FilterParams params) {
        GLES20.glUseProgram(m_glProgram);

        int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");

        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                false,
                3 * 4,
                params.canvasCoords);

        int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0+params.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray.get(params.srcTexture));

        GLES20.glUniform1i(mTextureHandle, params.srcTexture);

        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
                GLES20.GL_FLOAT, false,
                0,
                params.texCoords);

        int mvpMatFl = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mvpMatFl, 1, false, params.mvpMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);

        GLES20.glFinish();

        GLES20.glUseProgram(0);
    }

    /**
     * Draws the frame over the whole canvas with GL_ONE source blending, the factor for
     * premultiplied color, and restores SRC_ALPHA blending afterwards as the other draw methods
     * do.
     */
    private void drawFrame(final IGLBasePictureFilter.FilterParams params) {

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(m_glProgram);

        int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");

        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                false,
                3 * 4,
                params.canvasCoords);

        int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        // Unit 6 is the shared unit for the frame, pictures and icons, while unit 7 holds the
        // hole mask of the picture drawn.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCollageTextureID);

        GLES20.glUniform1i(mTextureHandle, 6);

        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
                GLES20.GL_FLOAT, false,
                0,
                params.texCoords);

        int mvpMatFl = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mvpMatFl, 1, false, params.mvpMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);

        GLES20.glFinish();

        GLES20.glUseProgram(0);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    }

    /**
     * Draws an icon centred at its hole's add or close position, with the add icon turned 45
     * degrees about z; the MVP is the block at offset 32 times the one at offset 16 times the
     * model matrix. Nothing is drawn while m_loadingFromParams is set.
     */
    private void drawButton(final CollagePicture picture, final IGLBasePictureFilter.FilterParams params, final int button) {
        if (!m_loadingFromParams) {
            int textureID = -1;

            // Default for an unknown selector, which also leaves textureID at -1.
            FloatBuffer btnCoordsBuff = mAddIconCoordsBuffer;

            float[] modelMatrix = new float[16];
            float[] mvpMatrix = new float[16];

            Matrix.setIdentityM(modelMatrix, 0);

            PointF stretch = new PointF(this.getGl2ScrWidthFactor(), this.getGl2ScrHeightFactor());
            PointF position = new PointF();

            switch (button) {
                case ADD_BTN:
                    textureID = mAddIconTexture;
                    btnCoordsBuff = mAddIconCoordsBuffer;
                    mCollage.getAddPosition(picture.mIndex, stretch, position);
                    Matrix.translateM(modelMatrix, 0, position.x, -position.y, BASE_ADD_BTN_DIST);
                    Matrix.rotateM(modelMatrix, 0, 45f, 0f, 0f, 1f);
                    Matrix.multiplyMM(mvpMatrix, 0, params.filterMatrices, 16, modelMatrix, 0);
                    Matrix.multiplyMM(mvpMatrix, 0, params.filterMatrices, 32, mvpMatrix, 0);
                    break;
                case CLOSE_BTN:
                    textureID = mCloseIconTexture;
                    btnCoordsBuff = mCloseIconCoordsBuffer;
                    mCollage.getClosePosition(picture.mIndex, stretch, position);
                    Matrix.translateM(modelMatrix, 0, position.x, -position.y, BASE_CLOSE_BTN_DIST);
                    Matrix.multiplyMM(mvpMatrix, 0, params.filterMatrices, 16, modelMatrix, 0);
                    Matrix.multiplyMM(mvpMatrix, 0, params.filterMatrices, 32, mvpMatrix, 0);
                    break;
            }

            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glUseProgram(m_glProgram);

            int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");

            GLES20.glEnableVertexAttribArray(mPositionHandle);

            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                    false,
                    3 * 4,
                    btnCoordsBuff);

            int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
            // This is unit 6, as in drawFrame.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

            GLES20.glUniform1i(mTextureHandle, 6);

            // Rewound so the attribute reads from the first float of the shared coordinates.
            params.texCoords.position(0);
            int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
                    GLES20.GL_FLOAT, false,
                    0,
                    params.texCoords);

            int mvpMatFl = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(mvpMatFl, 1, false, mvpMatrix, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glFinish();

            GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
            GLES20.glDisableVertexAttribArray(mPositionHandle);

            GLES20.glUseProgram(0);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        }

    }


    /**
     * Draws one hole: the quad from the picture's main coordinates at the hole position, sampling
     * the picture through getTextureCoordinates and the hole mask through the canvas coordinates.
     * The blending shader returns transparent outside the picture's 0 to 1 range and otherwise
     * scales the color by the mask alpha, giving premultiplied output for the GL_ONE blend.
     */
    private final void drawHolePicture(final CollagePicture picture, final IGLBasePictureFilter.FilterParams params, final boolean selected, final int pictureIndex) {
        final float factorGl2ScrWidth = params.glWidth / params.texWidth;
        final float factorGl2ScrHeight = params.glHeight / params.texHeight;

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(m_visableRectProgram);
            FloatBuffer mainCoordsBuf = createCoordsFloatBuffer(picture.getMainCoords());

            int mPositionHandle = GLES20.glGetAttribLocation(m_visableRectProgram, "position");
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                                         false,
                                         3 * 4,
                                         mainCoordsBuf);
            // Reading for the log moves the buffer's position by eight floats.
            logRect("Main coords " + pictureIndex, mainCoordsBuf);

        params.texCoords.position(0);

            int mInputMaskCoordsHandle = GLES20.glGetAttribLocation(m_visableRectProgram, "inputMaskCoordinate");
            GLES20.glEnableVertexAttribArray(mInputMaskCoordsHandle);
            GLES20.glVertexAttribPointer(mInputMaskCoordsHandle, 2,
                                         GLES20.GL_FLOAT, false,
                                         0,
                                         params.texCoords);

            FloatBuffer mTextureCoordsBuffer = Utils.create2DCoordinatesBuffer();
            picture.getTextureCoordinates(mCollage.getHoles()[picture.mIndex].getRatio(), mTextureCoordsBuffer);

            int mTextureCoordsHandle = GLES20.glGetAttribLocation(m_visableRectProgram, "inputImageCoordinate");
            GLES20.glEnableVertexAttribArray(mTextureCoordsHandle);

            GLES20.glVertexAttribPointer(mTextureCoordsHandle, 2,
                    GLES20.GL_FLOAT, false,
                    0,
                    mTextureCoordsBuffer);

            logRect("Texture coords", mTextureCoordsBuffer);


        PointF stretch = new PointF(factorGl2ScrWidth, factorGl2ScrHeight);

        float[] modelMatrix = new float[16];
        float[] mvpMatrix = new float[16];

            PointF position = new PointF();
            mCollage.getHolePosition(picture.mIndex, stretch, position);

            Matrix.setIdentityM(modelMatrix, 0);
            // Hole y is negated into GL's upward axis, as for the icons.
            Matrix.translateM(modelMatrix, 0, position.x, -position.y, 0f);

            Matrix.multiplyMM(mvpMatrix, 0, params.filterMatrices, 16, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, params.filterMatrices, 32, mvpMatrix, 0);

            int modelMatrixHandle = GLES20.glGetUniformLocation(m_visableRectProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(modelMatrixHandle, 1, false, mvpMatrix, 0);

        int textureNo = 6;

        int imgTexture = GLES20.glGetUniformLocation(m_visableRectProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureNo);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPictureTextures[picture.mIndex]);
        GLES20.glUniform1i(imgTexture, textureNo);

        // The hole mask goes on unit 7, next to the picture's, whatever the hole's index.
        int mask = GLES20.glGetUniformLocation(m_visableRectProgram, "inputMaskTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureNo + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCollageTextures[picture.mIndex]);
        GLES20.glUniform1i(mask, textureNo + 1);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glFinish();


        GLES20.glDisableVertexAttribArray(mTextureCoordsHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);

        GLES20.glUseProgram(0);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    }

    /**
     * Sets ready before anything else so the task started below passes the monitor at once; when
     * the chosen collage is already current no task starts and ready stays set for the next one. A
     * different collage schedules the delayed dialog, requests fresh pictures and loads on a
     * worker thread.
     */
    @Override
    public void onClick(View view) {

        notifyForLoad();

        view.setSelected(true);

        ICollageDescription newCollage = mToolbarButtons.get(view);
        String newCollageName = newCollage.getCollageName();

        if (!TextUtils.equals(mCollageName, newCollageName)) {

            Logs.getInstance().toolInstanceSelected(mIsGrid ? "Grids" : "Collages", newCollageName);

            showProgress(DELAY_BEFORE_PROGRESS);
            mClearPictures = true;
            new Thread(new LoadCollageTask(mHandler, newCollageName, m_context, m_context.getFilesDir().getAbsolutePath(), this), "Load Collage Thread").start();
        }
    }

    @Override
    public void getGalleryResult(final String uri) {
        // The file name is stored, and the collage is installed again on the GL thread, keeping
        // its pictures, so invalidateCollageInternal creates a texture for it. A hole must be
        // selected.
        mAppliedPictures.get(m_selectedArea).setFileName(uri);
        // Pictures are kept here unless a toolbar click has requested clearing, so the new file
        // name survives the reinstall.
        sendMessageToGlThread(Message.obtain(null, HIDE_PROGRESS, mCollage));
        redraw();
    }

    /**
     * Gesture callbacks copy the inherited state into the selected picture; with no hole selected
     * the change is not stored.
     */
    @Override
    protected final void onScaleChanged(final float scale) {
        if (m_selectedArea != -1) {
            mAppliedPictures.get(m_selectedArea).setScale(scale);
        }
    }

    @Override
    protected final void onRectAngleChanged(final float angle) {
        if (m_selectedArea != -1) {
            mAppliedPictures.get(m_selectedArea).setAngle(angle);
        }
    }

    /**
     * The arguments go unread; the absolute offset comes from the inherited state instead.
     */
    @Override
    protected final void onRectangleMove(final float xoffset, final float yoffset) {
        if (m_selectedArea != -1) {
            mAppliedPictures.get(m_selectedArea).setOffset(getOffsetX(), getOffsetY());
        }
    }

    /**
     * Runs the message on the GL thread through queueEvent, ahead of a later frame; nothing is
     * queued when the surface view is null.
     */
    final void sendMessageToGlThread(final Message msg) {
        if (mGlSurfaceView != null)
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    handleMessageGL(msg);
                }
            });
    }

    /**
     * Dispatches GL-thread messages; other codes are ignored.
     */
    final void handleMessageGL(final Message msg) {
        switch (msg.what) {
            case HIDE_PROGRESS:
                setCollage((Collage) msg.obj);
                break;
            case DELETE_TEXTURE:
                deleteTexture(msg.arg1);
                break;
            case USE_EDITOR_TEX:
                useEditorTexture(msg.arg1);
                break;
        }
    }

    private final void setCollage(final Collage collage) {
        // This runs on the GL thread and only parks the collage, and applyFilter installs it.
        mPendingCollage = collage;

        if (mAppliedPictures != null) {
            // Consumes the flag, so only the first collage after a click clears the pictures.
            if (mClearPictures) {
                mAppliedPictures.clear();
                mClearPictures = false;
            }
        }
    }

    /**
     * Installs a collage on the GL thread: reports the change to the state listener, frees the old
     * textures, uploads frame and masks, marks every slot empty, then attaches pictures. With no
     * pictures yet, hole 0 gets the editor image and is selected, and one empty picture is added
     * for each remaining hole.
     */
    private final void invalidateCollageInternal(final Collage collage, final IGLBasePictureFilter.FilterParams params) {

        if (mChngStateListener != null) {
            this.mChngStateListener.OnChangedState(true);
        }
        final float factorGl2ScrWidth = params.glWidth / params.texWidth;
        final float factorGl2ScrHeight = params.glHeight / params.texHeight;

        // From here the order is: the textures of the collage shown so far freed, frame texture,
        // one mask per hole, every slot preset to the add-icon marker, then the pictures
        // re-attached.
        recycleCollage();
        mCollage = collage;

        mCollageTextureID = createTexture(mCollage.getBitmap());

        mCollageTextures = new int[mCollage.getHoles().length];
        // one mask texture for each hole
        for (int i = 0; i < mCollageTextures.length; i++) {
            mCollageTextures[i] = createAlphaTexture(mCollage.getHoles()[i].getBitmap(), i);
        }

        mPictureTextures = new int[mCollage.getHoles().length];
        for (int i = 0; i < mPictureTextures.length; i++) {
            mPictureTextures[i] = mAddIconTexture;
        }

        boolean isNew = false;
        PointF scale = new PointF(factorGl2ScrWidth, factorGl2ScrHeight);
        if (mAppliedPictures.size() == 0) {
            isNew = true;
            CollagePicture picture = new CollagePicture(0, this);
            m_selectedArea = 0;
            picture.setPictureSize(mEditorTextureSize.x * scale.x, mEditorTextureSize.y * scale.y);
            picture.setFileName(mEditorTextureFile);
            mPictureTextures[0] = mEditorTextureID;
            mAppliedPictures.add(picture);

            for (int i = 1; i < mCollage.getHoles().length; i++) {
                mAppliedPictures.add(new CollagePicture(i, this));
            }
        }

        // holes and pictures share indexes
        PointF coords = new PointF();
        for (int i = 0; i < mAppliedPictures.size(); i++) {
            CollagePicture picture = mAppliedPictures.get(i);
            // Each picture takes its hole's GL size before its texture is chosen.
            mCollage.getGLSize(i, scale, coords);
            picture.setCoordinates(coords.x, coords.y, 0f);
            // A picture with no file name stays empty. One naming the editor file shares the
            // editor texture; any other is decoded from disk on this thread, passing 1200 to
            // loadBitmap, then uploaded and recycled.
            if (!TextUtils.isEmpty(picture.mFileName)) {
                if (TextUtils.equals(picture.mFileName, mEditorTextureFile)) {
                    picture.setPictureSize(mEditorTextureSize.x * scale.x, mEditorTextureSize.y * scale.y);
                    mPictureTextures[i] = mEditorTextureID;
                } else {
                    Bitmap bmp = PhotoEditorActivity.loadBitmap(m_context, picture.mFileName, 1200);
					picture.setPictureSize(bmp.getWidth() * scale.x, bmp.getHeight() * scale.y);
                    mPictureTextures[i] = createTexture(bmp);
                    bmp.recycle();
                }
            }
        }

        traceMethod();
        logTextures(mPictureTextures);

    }

    /**
     * Returns true and rebuilds the filter matrix for the collage background when the texture size
     * differs from it, for example a 1024 by 768 texture against a 1000 by 1000 background,
     * telling the caller to skip the pass. Equal sizes return false and change nothing.
     */
    final boolean invalidateMatrixCreator(final Collage collage, final IGLBasePictureFilter.FilterParams filterParams) {
        boolean modified = (filterParams.texWidth != collage.getBgWidth()) || ((filterParams.texHeight != collage.getBgHeight()));

        if (modified) {
            mFiltersMatrixCreator.createFilterMatrix(collage.getBgWidth(), collage.getBgHeight());
            traceMethod();
            return true;
        }

        return false;
    }

    /**
     * Frees the frame and mask textures and every picture texture except the add-icon marker and
     * the shared editor texture, then forgets the collage and asks the VM to collect garbage and
     * run finalizers.
     */
    private final void recycleCollage() {
        if (mCollageTextureID != -1) {
            IntBuffer textures = IntBuffer.allocate(1);
            textures.put(0, mCollageTextureID);
            GLES20.glDeleteTextures(1, textures);
            mCollageTextureID = -1;
        }

        if (mCollageTextures != null) {
            GLES20.glDeleteTextures(mCollageTextures.length, mCollageTextures, 0);
            mCollageTextures = null;
        }

        if (mPictureTextures != null) {
            for (int i = 0; i < mPictureTextures.length; i++) {
                // The add-icon texture stands for empty holes and the editor texture is shared
                // with the editor, so neither goes with the collage.
                if (mPictureTextures[i] == mAddIconTexture) {
                    continue;
                }
                if (mPictureTextures[i] == mEditorTextureID) {
                    continue;
                }
                GLES20.glDeleteTextures(1, mPictureTextures, i);
                continue;
            }
            mPictureTextures = null;
        }
        mCollage = null;
        System.gc();
        System.runFinalization();
        System.gc();
        traceMethod();
    }

    /**
     * Empties one hole: its own texture is freed, the shared editor texture is left alone, and the
     * slot gets the add-icon marker.
     */
    private final void deleteTexture(final int index) {
        if (mPictureTextures[index] != mEditorTextureID) {
            GLES20.glDeleteTextures(1, mPictureTextures, index);
        }
        mPictureTextures[index] = mAddIconTexture;

        redraw();
    }

    /**
     * Puts the editor image into a hole, with the file name set so a later reinstall attaches the
     * editor texture again.
     */
    private final void useEditorTexture(final int index) {
        CollagePicture picture = mAppliedPictures.get(index);
        picture.setPictureSize(((float) mEditorTextureSize.x) * getGl2ScrWidthFactor(), ((float) mEditorTextureSize.y) * getGl2ScrHeightFactor());
        picture.mFileName = mEditorTextureFile;
        mPictureTextures[index] = mEditorTextureID;

        redraw();
    }

    /**
     * Main-thread side of loading. Returning false for other codes leaves them to the Handler's
     * own handleMessage.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case SHOW_PROGRESS:
                showProgress();
                break;
            case HIDE_PROGRESS:
                hideProgress();
                String collageName = (String) msg.obj;
                if (!TextUtils.isEmpty(collageName)) {
                    mCollageName = collageName;
                } else {
                    Toast.makeText(m_context, "Can't load collage", Toast.LENGTH_SHORT).show();
                }
                break;
            case PROGRESS_STATUS:
                progressStatus(msg.arg1);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Replaces any waiting request, so the dialog shows only if the load outlasts the delay;
     * LoadCollageTask removes the request when it ends.
     */
    private final void showProgress(final int delay) {
        if (mHandler != null) {
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendMessageDelayed(Message.obtain(mHandler, SHOW_PROGRESS), delay);
        }
    }

    /**
     * Reuses an open dialog and only updates its text; the user cannot cancel it.
     */
    private final void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(m_context);
        }
        mProgressDialog.setMessage(m_context.getString(mIsGrid ? R.string.grid_downloading_step_text : R.string.collage_downloading_step_text));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Drops the dialog so the next show builds a new one.
     */
    private final void hideProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Replaces the dialog text with the number; nothing happens when no dialog is showing.
     */
    private final void progressStatus(final int i) {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.setMessage("" + i);
            }
        }
    }

    /**
     * Uploads the bitmap to a new texture on unit 6 with linear filtering and edge clamping and
     * returns its id; the caller keeps the bitmap and recycles it.
     */
    private static final int createTexture(final Bitmap bitmap) {
        final IntBuffer texBuf = IntBuffer.allocate(1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
        GLES20.glGenTextures(1, texBuf);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texBuf.get(0));
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);

        // Set wrapping mode
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        GLES20.glFinish();

        return texBuf.get(0);
    }

    /**
     * Same upload as createTexture, bound on the unit numbered by the hole, and with unpack
     * alignment set to 1, a pixel-store setting that stays in effect for later uploads.
     */
    private final int createAlphaTexture(final Bitmap bitmap, final int id) {
        final IntBuffer texBuf = IntBuffer.allocate(1);
        // The texture is bound for the upload on the unit whose number matches the hole;
        // drawHolePicture binds it again on its mask unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + id);
        GLES20.glGenTextures(1, texBuf);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texBuf.get(0));
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);

        // Set wrapping mode
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);


        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glFinish();

        return texBuf.get(0);
    }

    /**
     * Direct and in native order, as GL needs for client arrays; more than 12 floats overflows it.
     */
    private static final FloatBuffer createCoordsFloatBuffer(final float[] coords) {
        // room for four 3D vertices
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(12 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        final FloatBuffer result = byteBuffer.asFloatBuffer();

        result.put(coords);
        result.position(0);

        return result;
    }

    private static final void logTextures(final int[] slot) {
        Log.d(TAG, "picTexts: " + Arrays.toString(slot));
    }

    private static final void logTextures(final Integer[] slot) {
        Log.d(TAG, Arrays.toString(slot));
    }

    /**
     * Logs the method name at index 3 of the stack trace, at DEBUG on the main thread, VERBOSE on
     * the GL thread recorded by initialize, and INFO on any other.
     */
    private static final void traceMethod() {
        int level;
        long threadID = Thread.currentThread().getId();
        if (Looper.getMainLooper().getThread().getId() == threadID) {
            level = Log.DEBUG;
        } else if (mGLThreadId == threadID) {
            level = Log.VERBOSE;
        } else {
            level = Log.INFO;
        }
        Log.println(level, TAG, Thread.currentThread().getStackTrace()[3].getMethodName());
    }

    /**
     * System.lineSeparator exists from KitKat on; older releases read the property, with a newline
     * as fallback.
     */
    private static final String lineSeparator() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? lineSeparator_Kitkat() : lineSeparator_Base();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static final String lineSeparator_Kitkat() {
        return System.lineSeparator();
    }

    @TargetApi(Build.VERSION_CODES.BASE)
    private static final String lineSeparator_Base() {
        return System.getProperty(SYSPROP_KEY_LINE_SEPARATOR, SYSPROP_DEF_LINE_SEPARATOR);
    }

    /**
     * Relative read of the first eight floats from the current position, which needs eight floats
     * remaining and advances the buffer.
     */
    private static final void logRect(final String name, final FloatBuffer floatBuffer) {
        final float[] coordinates = new float[8];
        floatBuffer.get(coordinates);
        logRect(name, coordinates);
    }

    private static final void logRect(final String name, final float[] coordinates) {
        logRect(name,
                coordinates[0], coordinates[1],
                coordinates[2], coordinates[3],
                coordinates[4], coordinates[5],
                coordinates[6], coordinates[7]);
    }

    /**
     * Prints the matrix four values per row inside box-drawing borders 23 characters wide; the
     * title is padded to odd length so pseudoLine centres it exactly.
     */
    private static final void logMatrix(final String title, final float[] matrix) {
        final int startOffset = 23;

        String paddedTitle = " " + title + ": ";
        if (paddedTitle.length() % 2 == 0) {
            paddedTitle = paddedTitle + " ";
        }

        LOG_STRING_BUILDER.append(pseudoLine(paddedTitle, "┏", "━", "┓", startOffset));
        LOG_STRING_BUILDER.append(LS);

        for (int i = 0; i < matrix.length; i++) {
            if (i % 4 == 0) {
                LOG_STRING_BUILDER.append("┃ ");
            }
            LOG_STRING_BUILDER.append(String.format(DEFAULT_LOCALE, FORMAT_FLOAT + " ", matrix[i]));

            if ((i + 1) % 4 == 0) {
                LOG_STRING_BUILDER.append("┃" + LS);
            }

        }
        LOG_STRING_BUILDER.append(pseudoLine(null, "┗", "━", "┛", startOffset));
        LOG_STRING_BUILDER.append(LS);

        Log.println(Log.DEBUG, TAG, LOG_STRING_BUILDER.toString());

        LOG_STRING_BUILDER.setLength(0);
    }

    /**
     * With length 23 and a seven-character title, dLength is (23 - 2 - 7) / 2 = 7, giving 1 + 7 +
     * 7 + 7 + 1 = 23 characters; with no title the fill is length - 2.
     */
    private static final String pseudoLine(final String title, final String begin, final String repeat, final String end, final int length) {
        int dLength = -1;
        if (!TextUtils.isEmpty(title)) {
            dLength = (length - 2 - title.length()) / 2;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(begin);

        if (dLength != -1) {
            concatRepStr(stringBuilder, repeat, dLength);
            stringBuilder.append(title);
            concatRepStr(stringBuilder, repeat, dLength);
        } else {
            concatRepStr(stringBuilder, repeat, length - 2);
        }

        stringBuilder.append(end);
        return stringBuilder.toString();
    }

    /**
     * Appends nothing for a count of zero or less.
     */
    private static final void concatRepStr(final StringBuilder stringBuilder, final String rep, final int count) {
        for (int i = 0; i < count; i++) {
            stringBuilder.append(rep);
        }
    }

    /**
     * The name is left-aligned in 16 columns, followed by the four corners in the order they are
     * passed.
     */
    private static final void logRect(final String name,
                                      final float bl_x, final float bl_y,
                                      final float tl_x, final float tl_y,
                                      final float br_x, final float br_y,
                                      final float tr_x, final float tr_y) {

        String title = String.format(DEFAULT_LOCALE, "%-" + "16" + "s", name + ":");
        Log.println(Log.DEBUG, TAG,
                title
                        + String.format(DEFAULT_LOCALE,
                        FORMAT_RECT,
                        bl_x, bl_y,
                        tl_x, tl_y,
                        br_x, br_y,
                        tr_x, tr_y
                ));
    }

    /**
     * Lets one waiting or next LoadCollageTask proceed; it enters the monitor, so it waits while a
     * load is running.
     */
    public void notifyForLoad() {
        synchronized (monitor) {
            ready = true;
            monitor.notifyAll();
        }
    }
}
