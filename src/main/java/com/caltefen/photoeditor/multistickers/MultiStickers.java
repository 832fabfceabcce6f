package com.caltefen.photoeditor.multistickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Places stickers of a collection on the picture. A toolbar button puts its sticker in the middle
 * of the picture and selects it; a tap selects the sticker under the finger; gestures move, scale
 * and turn the selected one, and its close icon removes it.
 */
public class MultiStickers extends FocusableEnhance implements IMultiStikers, View.OnClickListener {

    /**
     * One placed sticker: the sticker's id (getId), its offset and angle in GL units and degrees,
     * and its scale. Coordinates and texture are set on the GL thread when it is first drawn.
     */
    private static final class StickerPicture extends AnAppliedPictire {

        private static final float PICTURE_COORDS_SCALE = 2F;

        private boolean mHasCoordinates = false;

        StickerPicture(final int stickerID) {
            super(PICTURE_COORDS_SCALE);
            setId(stickerID);
        }

        /**
         * A copy with the same sticker and placement, but with no texture, since textures belong
         * to one GL context and one instance.
         */
        final StickerPicture copy() {
            final StickerPicture result = new StickerPicture(getId());
            result.setOffset(getOffsetX(), getOffsetY());
            result.setAngle(getAngle());
            result.setScale(getScale());
            return result;
        }

        final float halfWidth() {
            return getMainCoords()[6];
        }

        final float halfHeight() {
            return getMainCoords()[10];
        }

        /**
         * Model matrix: scaled, then turned, then moved to its offset.
         */
        final void getModelMatrix(final float[] modelMatrix) {
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, getOffsetX(), getOffsetY(), 0f);
            Matrix.rotateM(modelMatrix, 0, getAngle(), 0f, 0f, 1f);
            Matrix.scaleM(modelMatrix, 0, getScale(), getScale(), 1f);
        }
    }

    private static final class SingleTapConfirmedListener extends GestureDetector.SimpleOnGestureListener {

        private final MultiStickers mMultiStickers;

        SingleTapConfirmedListener(final MultiStickers multiStickers) {
            super();
            mMultiStickers = multiStickers;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return mMultiStickers.onSingleTapConfirmed(e);
        }
    }

    private static final int FILTER_ID = 60000;

    private static final String FILTER_NAME = "multistickers";

    private static final String FILTER_OPTION_PARAM_APPLIED_STICKERS = "appliedStickers";

    /**
     * A new sticker's longer side takes this part of the picture's shorter side.
     */
    private static final float STICKER_SIZE_PART = 0.4f;

    /**
     * The close icon's side takes this part of the picture's shorter side.
     */
    private static final float CLOSE_ICON_SIZE_PART = 0.1f;

    private static final String fragmentShader = "precision mediump float;"
            + "varying highp vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "void main() {"
            + "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);"
            + "}";

    private final IStickersCollection mStickersCollection;

    /**
     * Placed stickers in drawing order, the last on top. Touched by the UI thread and the GL
     * thread, so every use locks it.
     */
    private final ArrayList<StickerPicture> mStickers = new ArrayList<StickerPicture>();

    /**
     * Textures of removed stickers, deleted on the GL thread by the next pass.
     */
    private final ArrayList<Integer> mTexturesToDelete = new ArrayList<Integer>();

    private StickerPicture mSelected = null;

    private View mToolBarView;

    private final GestureDetectorCompat mTapDetector;

    private float mScreenOffsetY;

    private float[] mMatricesArray;

    private volatile float mGlWidth, mGlHeight;

    private int mCloseIconTexture = -1;

    private FloatBuffer mCloseIconCoordsBuffer;

    public MultiStickers(Context context, IStickersCollection stickersCollection, IPictureUpdater updater) {
        super(context);
        super.setUpdeter(updater);
        mStickersCollection = stickersCollection;
        mTapDetector = new GestureDetectorCompat(context, new SingleTapConfirmedListener(this));
    }

    @Override
    public View createToolBar() {
        mToolBarView = View.inflate(m_context, R.layout.photoeditor_toolbar_fragment, null);
        LinearLayout toolbarButtonsContainer = (LinearLayout) mToolBarView.findViewById(R.id.phedt_toolbar_buttons_lo);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin_2 = (int) m_context.getResources().getDimension(R.dimen.photoeditor_buttons_margin_2);
        lp.setMargins(margin_2, margin_2, 0, margin_2);
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, m_context.getResources().getDisplayMetrics());

        for (int i = 0; i < mStickersCollection.getToolCount(); i++) {
            ISticker sticker = mStickersCollection.getStickerByNum(i);
            ImageView button = new ImageView(m_context);
            TypedValue outValue = new TypedValue();
            m_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            button.setBackgroundResource(outValue.resourceId);
            button.setImageDrawable(sticker.getButtonImage());
            button.setPadding(padding, 0, padding, 0);
            button.setTag(sticker.getToolID());
            button.setOnClickListener(this);
            toolbarButtonsContainer.addView(button, lp);
        }
        return mToolBarView;
    }

    @Override
    public View getToolBar() {
        return mToolBarView;
    }

    @Override
    public void onClick(View view) {
        placeSticker((Integer) view.getTag());
    }

    /**
     * Puts the sticker in the middle of the picture, on top of the others, and selects it.
     */
    private void placeSticker(final int stickerID) {
        StickerPicture picture = new StickerPicture(stickerID);
        synchronized (mStickers) {
            mStickers.add(picture);
        }
        select(picture);
        if (mChngStateListener != null) {
            mChngStateListener.OnChangedState(true);
        }
        redraw();
    }

    private void removeSticker(final StickerPicture picture) {
        boolean empty;
        synchronized (mStickers) {
            mStickers.remove(picture);
            if (picture.getTextureID() != -1) {
                mTexturesToDelete.add(picture.getTextureID());
            }
            empty = mStickers.isEmpty();
        }
        if (mSelected == picture) {
            mSelected = null;
        }
        if (empty && mChngStateListener != null) {
            mChngStateListener.OnChangedState(false);
        }
        redraw();
    }

    /**
     * Hands the sticker's scale and angle to the gesture state, so that pinch and turn go on from
     * where this sticker was left.
     */
    private void select(final StickerPicture picture) {
        mSelected = picture;
        if (picture != null) {
            setOffset(picture.getOffsetX(), picture.getOffsetY());
            setScale(picture.getScale());
            setAngle(picture.getAngle());
        }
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
     * One option: a list of copies of the placed stickers, so that later changes of this instance
     * do not reach the saved operation.
     */
    @Override
    public Pair<String, Object>[] getFilterOptions() {
        ArrayList<StickerPicture> stickers = new ArrayList<StickerPicture>();
        synchronized (mStickers) {
            for (StickerPicture picture : mStickers) {
                stickers.add(picture.copy());
            }
        }
        Pair<String, Object>[] options = new Pair[1];
        options[0] = new Pair<String, Object>(FILTER_OPTION_PARAM_APPLIED_STICKERS, stickers);
        return options;
    }

    /**
     * A null array removes every sticker; otherwise the given stickers are placed on top of the
     * current ones.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setFilterOptions(Pair<String, Object>[] option) {
        synchronized (mStickers) {
            if (option == null) {
                for (StickerPicture picture : mStickers) {
                    if (picture.getTextureID() != -1) {
                        mTexturesToDelete.add(picture.getTextureID());
                    }
                }
                mStickers.clear();
                mSelected = null;
            }
            for (int i = 0; option != null && i < option.length; i++) {
                if (option[i].first.equals(FILTER_OPTION_PARAM_APPLIED_STICKERS)) {
                    ArrayList<StickerPicture> stickers = (ArrayList<StickerPicture>) option[i].second;
                    for (int j = 0; stickers != null && j < stickers.size(); j++) {
                        mStickers.add(stickers.get(j).copy());
                    }
                }
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        createProgram(BASE_VERTEX_SHADER, fragmentShader);

        Bitmap image = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.sticker_close_icon);
        mCloseIconTexture = createTexture(image);
        image.recycle();
        mCloseIconCoordsBuffer = null;

        // A new GL context holds none of the old textures, so every sticker uploads its image
        // again.
        synchronized (mStickers) {
            for (StickerPicture picture : mStickers) {
                picture.setTextureID(-1);
            }
            mTexturesToDelete.clear();
        }
    }

    @Override
    public void setMouseParams(MotionEvent ev, int ScreenOffsetY) {
        mScreenOffsetY = ScreenOffsetY;
        mTapDetector.onTouchEvent(ev);
        super.setMouseParams(ev, ScreenOffsetY);
    }

    /**
     * A tap on the selected sticker's close icon removes it; otherwise the topmost sticker under
     * the finger is selected, or none.
     */
    final boolean onSingleTapConfirmed(final MotionEvent e) {
        if (mMatricesArray == null) {
            return true;
        }
        final float[] p = touchToGL(e.getX(), e.getY());

        if (mSelected != null && m_isFocusDrawing && isCloseIconPressed(mSelected, p[0], p[1])) {
            removeSticker(mSelected);
            return true;
        }

        StickerPicture hit = null;
        synchronized (mStickers) {
            for (int i = mStickers.size() - 1; i >= 0 && hit == null; i--) {
                if (isStickerPressed(mStickers.get(i), p[0], p[1])) {
                    hit = mStickers.get(i);
                }
            }
        }
        select(hit);
        redraw();
        return true;
    }

    /**
     * Window point to GL picture coordinates through the matrices and viewport of the last pass.
     * Touch y grows downward, window y upward.
     */
    private float[] touchToGL(final float x, final float y) {
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, mMatricesArray, IGLBasePictureFilter.FilterParams.VIEW_OFFSET, modelMatrix, 0);
        float[] projMatrix = new float[16];
        System.arraycopy(mMatricesArray, IGLBasePictureFilter.FilterParams.PROJ_OFFSET, projMatrix, 0, 16);

        int[] viewport = new int[]{imgX0, imgY0, viewPortW, viewPortH};
        final float winX = x;
        final float winY = mScreenOffsetY - y;
        final float winZ = getWinZ(winX, winY, projMatrix, modelMatrix);

        float[] p = new float[4];
        GLU.gluUnProject(winX, winY, winZ, modelMatrix, 0, projMatrix, 0, viewport, 0, p, 0);
        if (p[3] != 0f) {
            p[0] /= p[3];
            p[1] /= p[3];
        }
        return p;
    }

    private static boolean isStickerPressed(final StickerPicture picture, final float glX, final float glY) {
        if (!picture.mHasCoordinates) {
            return false;
        }
        // The point is taken back into the sticker's own frame: moved, turned back and unscaled.
        final double rad = Math.toRadians(-picture.getAngle());
        final float dx = glX - picture.getOffsetX();
        final float dy = glY - picture.getOffsetY();
        final float lx = (float) (dx * Math.cos(rad) - dy * Math.sin(rad)) / picture.getScale();
        final float ly = (float) (dx * Math.sin(rad) + dy * Math.cos(rad)) / picture.getScale();
        return Math.abs(lx) <= picture.halfWidth() && Math.abs(ly) <= picture.halfHeight();
    }

    private boolean isCloseIconPressed(final StickerPicture picture, final float glX, final float glY) {
        if (!picture.mHasCoordinates) {
            return false;
        }
        final float[] center = getCloseIconCenter(picture);
        final float half = getCloseIconHalfSize();
        return Math.abs(glX - center[0]) <= half && Math.abs(glY - center[1]) <= half;
    }

    /**
     * The close icon sits on the sticker's top right corner.
     */
    private static float[] getCloseIconCenter(final StickerPicture picture) {
        float[] modelMatrix = new float[16];
        picture.getModelMatrix(modelMatrix);
        float[] corner = {picture.halfWidth(), picture.halfHeight(), 0f, 1f};
        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, modelMatrix, 0, corner, 0);
        return result;
    }

    private float getCloseIconHalfSize() {
        return Math.min(mGlWidth, mGlHeight) * CLOSE_ICON_SIZE_PART / 2f;
    }

    @Override
    protected void onScaleChanged(final float scale) {
        if (mSelected != null) {
            mSelected.setScale(scale);
        }
    }

    @Override
    protected void onRectAngleChanged(final float angle) {
        if (mSelected != null) {
            mSelected.setAngle(angle);
        }
    }

    /**
     * The sticker follows the finger: the screen delta in GL units, y turned upward.
     */
    @Override
    protected void onRectangleMove(final float dX, final float dY) {
        if (mSelected != null) {
            mSelected.setOffset(mSelected.getOffsetX() + dX * getGl2ScrWidthFactor(),
                    mSelected.getOffsetY() - dY * getGl2ScrHeightFactor());
        }
    }

    private void redraw() {
        if (m_updater != null) {
            m_updater.repaint();
        }
    }

    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params) {
        setImageParams(params);
        mGlWidth = params.glWidth;
        mGlHeight = params.glHeight;
        mMatricesArray = params.filterMatrices;

        int[] frameBuffer = createFrameBufer(params.texArray.get(params.destTexture));

        GLES20.glEnable(GLES20.GL_BLEND);
        // The bitmaps are uploaded with premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        drawQuad(params.texArray.get(params.srcTexture), params.canvasCoords, params.texCoords, params.mvpMatrix);

        synchronized (mStickers) {
            for (Integer texture : mTexturesToDelete) {
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
            mTexturesToDelete.clear();

            float[] modelMatrix = new float[16];
            float[] mvpMatrix = new float[16];
            // image tops (t=0) on the quads' tops, which the mirror turns up on screen
            FloatBuffer texCoords = floatBuffer(new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f});
            for (StickerPicture picture : mStickers) {
                if (picture.getTextureID() == -1) {
                    loadSticker(picture);
                }
                picture.getModelMatrix(modelMatrix);
                multiplyByFilterMatrices(mvpMatrix, modelMatrix, params.filterMatrices);
                drawQuad(picture.getTextureID(), floatBuffer(picture.getMainCoords()), texCoords, mvpMatrix);
            }

            if (mSelected != null && m_isFocusDrawing && mStickers.contains(mSelected)) {
                float[] center = getCloseIconCenter(mSelected);
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, center[0], center[1], 0f);
                multiplyByFilterMatrices(mvpMatrix, modelMatrix, params.filterMatrices);
                if (mCloseIconCoordsBuffer == null) {
                    final float half = getCloseIconHalfSize();
                    AnAppliedPictire icon = new AnAppliedPictire(1f);
                    icon.setCoordinates(half, half, 0f);
                    mCloseIconCoordsBuffer = floatBuffer(icon.getMainCoords());
                }
                drawQuad(mCloseIconTexture, mCloseIconCoordsBuffer, texCoords, mvpMatrix);
            }
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glFinish();
        if (params.finisher != null)
            params.finisher.finished();
    }

    /**
     * Runs on the GL thread: uploads the sticker's image and sizes its quad from the picture.
     */
    private void loadSticker(final StickerPicture picture) {
        ISticker sticker = mStickersCollection.getStickerByID(picture.getId());
        Bitmap image = sticker.getFullImage();
        final float side = Math.min(mGlWidth, mGlHeight) * STICKER_SIZE_PART;
        final float longer = Math.max(image.getWidth(), image.getHeight());
        picture.setCoordinates(side * image.getWidth() / longer, side * image.getHeight() / longer, 0f);
        picture.mHasCoordinates = true;
        picture.setTextureID(createTexture(image));
        image.recycle();
    }

    /**
     * result = projection (offset 32) x view (offset 16) x y mirror x model: the pass's y runs
     * down the screen, the stickers' y up, as the touches and the unprojected taps give it.
     */
    private static void multiplyByFilterMatrices(final float[] result, final float[] modelMatrix, final float[] filterMatrices) {
        float[] temp = new float[16];
        Matrix.setIdentityM(temp, 0);
        Matrix.scaleM(temp, 0, 1f, -1f, 1f);
        Matrix.multiplyMM(result, 0, temp, 0, modelMatrix, 0);
        Matrix.multiplyMM(temp, 0, filterMatrices, IGLBasePictureFilter.FilterParams.VIEW_OFFSET, result, 0);
        Matrix.multiplyMM(result, 0, filterMatrices, IGLBasePictureFilter.FilterParams.PROJ_OFFSET, temp, 0);
    }

    private void drawQuad(final int texture, final FloatBuffer coords, final FloatBuffer texCoords, final float[] mvpMatrix) {
        GLES20.glUseProgram(m_glProgram);

        coords.position(0);
        int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, coords);

        texCoords.position(0);
        int textureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);

        int textureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureHandle, 6);

        int mvpHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);
    }

    private static int createTexture(final Bitmap bitmap) {
        final int[] textures = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }

}
