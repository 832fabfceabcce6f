/*
 * Draws the picture being edited on a GLSurfaceView and commits each editing step (turn and flip,
 * crop, filter, frame) by rendering the current picture through an offscreen framebuffer into a
 * new texture, which then becomes the current picture. onDrawFrame first loads a pending bitmap
 * and runs any applied filter and frame composition into their own textures. It then shows one of
 * those textures fitted into the surface and lays the crop tool over it. The current picture's
 * texture, its pixel size and its rectangle in editor coordinates are shared state that every
 * commit replaces together. m_curTex is either the source texture or one the renderer owns and
 * frees when it is replaced. Results and progress go back to the view as numbered empty messages
 * through msgSender.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.filters.SimplePictureFilter;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 2.0 renderer of PhotoGLSurfaceView. The picture lies in editor coordinates: x -1..1 and
 * y -1/ratio..1/ratio for the source picture (ratio = texW/texH), y up; a crop keeps the cropped
 * part where it was. Each committed step renders into a new texture. Members without a note run
 * on the GL thread; the ones the view calls on the UI thread only change state.
 */
class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Passes the texture coordinates through and places each vertex by uMVPMatrix, which each draw
     * through drawQuad sets.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * position;\n" +
            "  textureCoordinate = inputTextureCoordinate;\n" +
            "}\n";
    /**
     * Samples the texture when uUseTexture is set, else fills with uColor; with uUseMask set, the
     * whole colour, alpha included, is scaled by one minus the mask's red channel, so a red of 1
     * gives transparent black.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputMaskTexture;\n" +
            "uniform vec4 uColor;\n" +
            "uniform float uUseTexture;\n" +
            "uniform float uUseMask;\n" +
            "void main() {\n" +
            "  gl_FragColor = uUseTexture > 0.5 ? texture2D(inputImageTexture, textureCoordinate) : uColor;\n" +
            "  if (uUseMask > 0.5) gl_FragColor *= 1.0 - texture2D(inputMaskTexture, textureCoordinate).r;\n" +
            "}\n";

    /** width:height of the crop framing modes 0-5 (0 free) */
    private static final float[] FRAMING_RATIOS = {0f, 1f, 3f / 4f, 9f / 16f, 4f / 3f, 16f / 9f};
    /**
     * Factor of one zoom step of the picture inside a frame; two steps in give 1.05 * 1.05 =
     * 1.1025.
     */
    private static final float FRAME_SCALE_STEP = 1.05f;

    /**
     * Receives the numbered empty messages from send; while it is null, messages are dropped.
     */
    Handler msgSender;

    boolean canShowFrame;
    boolean isHistory;
    boolean frameLoadingError;
    boolean showCropFrame;
    boolean applyFrame;
    boolean makingPreview;
    /**
     * Volatile so a write made on one thread is seen on the other; the filter's finish callback
     * clears it.
     */
    volatile boolean makingCollage;
    boolean isHorizFlipped;
    boolean isVertFlipped;
    /**
     * When set, the next drawn frame reads the current picture into resultImage and clears the
     * flag; volatile so a flag set on one thread is seen by the GL thread.
     */
    volatile boolean savePicture;
    Bitmap resultImage;

    /** pending turn of the picture, degrees anticlockwise */
    float totalAngle;
    /**
     * Turn, zoom and offset of the picture inside a shown frame; composeFrame applies them, and
     * resetFrameParams puts them back to no change.
     */
    float pictureInFrameAngle;
    float pictureInFrameScale = 1f;
    float pictureInFrameOffsetX;
    float pictureInFrameOffsetY;

    /** size of the source picture */
    int texW;
    int texH;
    /** where the picture is shown on the surface, in pixels from the bottom left */
    int viewPortX0;
    int viewPortY0;
    int viewPortWidth;
    int viewPortHeight;

    /** Flags a filter may share with the renderer; no filter here uses them, so it stays null. */
    boolean[] m_flagsHolder;
    boolean m_changeTexture;
    int[] m_sizes = new int[4];
    /** size of the current picture in pixels */
    int m_curTexW;
    int m_curTexH;

    /**
     * Crop frame state: the UI thread moves its borders, and the GL thread draws it while
     * showCropFrame is set.
     */
    final CropTool cropTool = new CropTool();

    /**
     * A bitmap waiting to become the source texture; setBitmap sets it and loadTexture consumes it
     * on the GL thread.
     */
    private Bitmap m_newBitmap;
    /**
     * Handed to filters in their parameters.
     */
    private String m_bitmapFileName;
    /**
     * Source picture's texture; the current picture shares it until the first commit, so every
     * free of m_curTex here skips it.
     */
    private int m_srcTex;
    private int m_curTex;
    /** the current picture in editor coordinates, top above bottom */
    private float m_left, m_top, m_right, m_bottom;

    /**
     * Filter shown over the current picture; m_fltTex is its output at m_fltW x m_fltH pixels,
     * spanning m_fltGlW x m_fltGlH editor units around the picture's centre.
     */
    private IGLBasePictureFilter m_filter;
    private int m_fltTex;
    private int m_fltW, m_fltH;
    private float m_fltGlW, m_fltGlH;

    /**
     * Frame shown around the picture; m_frameTex and m_maskTex hold its pictures, and m_composeTex
     * holds the composed result at m_composeW x m_composeH pixels.
     */
    private IGLPicturesFrame m_frame;
    private int m_frameTex, m_maskTex, m_composeTex;
    private int m_composeW, m_composeH;
    /**
     * Set for a non-scalable frame, which cuts the composition to a square on the picture's short
     * side.
     */
    private boolean m_squareFrame;

    private int m_program;
    private int m_fbo;
    /**
     * Raised on each new GL context so that filters know to initialize again in it.
     */
    private int m_glGeneration;
    private int m_surfaceW, m_surfaceH;
    /** editor units per surface pixel as last shown */
    private float m_pixelSize;
    private boolean m_historyStarted;
    /**
     * Editor state kept by startPreviewCreating and read back by index in stopPreviewCreating;
     * null outside a preview.
     */
    private Object[] m_savedState;

    /**
     * Scratch matrices, overwritten by each pass that uses them.
     */
    private final float[] m_proj = new float[16];
    private final float[] m_model = new float[16];
    private final float[] m_mvp = new float[16];

    /**
     * Run by the filter when its work ends: clears makingCollage and sends message 8.
     */
    private final IGLBasePictureFilter.IFinishOK m_finisher = new IGLBasePictureFilter.IFinishOK() {
        @Override
        public void finished() {
            makingCollage = false;
            send(8);
        }
    };

    /**
     * Given to filters so they can change the size of their output; for example, a 1200 x 900
     * request on a picture 2 units wide gives 2 x 1.5 units and a new 1200 x 900 texture.
     */
    private final IGLBasePictureFilter.IFiltersMatrixCreator m_matrixCreator =
            new IGLBasePictureFilter.IFiltersMatrixCreator() {
        @Override
        public void createFilterMatrix(int width, int height) {
            // The filter asks for another working size: keep the picture width, follow its ratio.
            m_fltW = width;
            m_fltH = height;
            m_fltGlW = m_right - m_left;
            m_fltGlH = m_fltGlW * height / width;
            deleteTexture(m_fltTex);
            m_fltTex = newTexture(width, height);
        }
    };

    // ------------------------------------------------------------------ Renderer callbacks

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context makes the old handles dead, so they are zeroed rather than deleted, the
        // generation goes up for the filters, and the crop icon is marked for upload again.
        m_glGeneration++;
        m_program = createProgram();
        m_srcTex = m_curTex = m_fltTex = m_frameTex = m_maskTex = m_composeTex = m_fbo = 0;
        cropTool.m_iconTex = 0;
        cropTool.m_newIcon = true;
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Message 11 lets the view react to the new size; the viewport is worked out again on the
        // next draw.
        m_surfaceW = width;
        m_surfaceH = height;
        send(11);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Order matters: a pending bitmap loads first, the history start message goes once per
        // replay, and the filter and frame passes fill their textures before the screen pass picks
        // one.
        loadTexture();
        if (isHistory && !m_historyStarted) {
            m_historyStarted = true;
            send(1);
        }
        if (m_filter != null) renderCurentFilter();
        if (m_frame != null) composeFrame();

        // Viewport and clear are set again because the passes above leave their own target's
        // viewport set.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, m_surfaceW, m_surfaceH);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The shown texture decides the size: a filter's output wins over a frame's composition,
        // which wins over the current picture; all are centred on the picture's centre.
        float cx = (m_left + m_right) / 2, cy = (m_top + m_bottom) / 2;
        float w = m_right - m_left, h = m_top - m_bottom;
        int tex = m_curTex;
        if (m_filter != null) {
            tex = m_fltTex;
            w = m_fltGlW;
            h = m_fltGlH;
        } else if (m_frame != null) {
            tex = m_composeTex;
            float[] fr = frameRect();
            w = fr[2] - fr[0];
            h = fr[1] - fr[3];
        }
        // Odd quarter turns swap width and height: 90 and -90 round to odd counts (1 and -1, and
        // -1 % 2 is -1), while 180 rounds to 2.
        boolean turned = Math.round(totalAngle / 90) % 2 != 0;
        float dw = turned ? h : w, dh = turned ? w : h;
        // Fits the shown, turned size into the surface and centres it; for example, 2 x 1.5 units
        // on a 1080 x 1920 surface give scale min(540, 1280) = 540, a 1080 x 810 viewport at y 555
        // and m_pixelSize 1/540. With a zero size the last viewport stays.
        if (dw > 0 && dh > 0 && m_surfaceW > 0 && m_surfaceH > 0) {
            float scale = Math.min(m_surfaceW / dw, m_surfaceH / dh);
            viewPortWidth = Math.round(dw * scale);
            viewPortHeight = Math.round(dh * scale);
            viewPortX0 = (m_surfaceW - viewPortWidth) / 2;
            viewPortY0 = (m_surfaceH - viewPortHeight) / 2;
            m_pixelSize = 1f / scale;
        }
        GLES20.glViewport(viewPortX0, viewPortY0, viewPortWidth, viewPortHeight);
        // The projection covers the turned size, while the quad is drawn at its own size and
        // turned by the model matrix, so a quarter turn fills it exactly.
        Matrix.orthoM(m_proj, 0, cx - dw / 2, cx + dw / 2, cy - dh / 2, cy + dh / 2, -1f, 1f);
        turnMatrix(m_model, cx, cy);
        Matrix.multiplyMM(m_mvp, 0, m_proj, 0, m_model, 0);
        drawQuad(tex, null, m_mvp, cx - w / 2, cy + h / 2, cx + w / 2, cy - h / 2);
        // The crop frame uses the projection alone, without the turn or the flips.
        if (showCropFrame) cropTool.draw(m_proj);

        // Reads m_curTex, the committed picture, so a filter or frame that is only shown is not in
        // resultImage.
        if (savePicture) {
            resultImage = readTexture(m_curTex, m_curTexW, m_curTexH);
            savePicture = false;
        }
    }

    /** Called through PhotoGLSurfaceView's release task before the surface goes. */
    void onSurfaceDestroyed() {
        // The check keeps a shared source texture from being deleted twice; all names are then
        // zeroed so nothing frees them again.
        deleteTexture(m_srcTex);
        if (m_curTex != m_srcTex) deleteTexture(m_curTex);
        deleteTexture(m_fltTex);
        deleteTexture(m_frameTex);
        deleteTexture(m_maskTex);
        deleteTexture(m_composeTex);
        deleteTexture(cropTool.m_iconTex);
        if (m_fbo != 0) GLES20.glDeleteFramebuffers(1, new int[]{m_fbo}, 0);
        if (m_program != 0) GLES20.glDeleteProgram(m_program);
        m_srcTex = m_curTex = m_fltTex = m_frameTex = m_maskTex = m_composeTex = m_fbo = m_program = 0;
        cropTool.m_iconTex = 0;
        cropTool.m_newIcon = true;
    }

    // ------------------------------------------------------------------ source and defaults

    /** UI thread: the picture to edit; the GL thread loads it on the next draw. */
    void setBitmap(Bitmap bitmap, String fileName) {
        // Only stores the bitmap and its size, so the UI thread sees texW and texH at once; the
        // texture itself must be made on the GL thread.
        m_newBitmap = bitmap;
        m_bitmapFileName = fileName;
        texW = bitmap.getWidth();
        texH = bitmap.getHeight();
    }

    private void loadTexture() {
        if (m_newBitmap != null) {
            // Frees the old current and source textures; the new texture then serves as both.
            if (m_curTex != m_srcTex) deleteTexture(m_curTex);
            deleteTexture(m_srcTex);
            m_srcTex = m_curTex = bitmapTexture(m_newBitmap);
            // Cleared before setDefaultValues, whose own loadTexture call then finds nothing to
            // do.
            m_newBitmap = null;
            setDefaultValues();
        }
    }

    /** Back to the source picture with nothing applied. */
    void setDefaultValues() {
        loadTexture();
        if (m_curTex != m_srcTex) deleteTexture(m_curTex);
        m_curTex = m_srcTex;
        m_curTexW = texW;
        m_curTexH = texH;
        // Fits the picture's width to -1..1; for example, 4000 x 3000 gives ratio 1.333, top 0.75
        // and bottom -0.75. A zero height uses ratio 1.
        float ratio = texH > 0 ? (float) texW / texH : 1f;
        m_left = -1f;
        m_right = 1f;
        m_top = 1f / ratio;
        m_bottom = -1f / ratio;
        totalAngle = 0;
        isHorizFlipped = isVertFlipped = false;
        m_filter = null;
        m_frame = null;
        applyFrame = false;
        resetFrameParams();
    }

    // ------------------------------------------------------------------ rotation

    /** UI or GL thread. While a frame is shown, turns the picture inside the frame. */
    void rotate(float angle) {
        // The remainder keeps totalAngle between -360 and 360; the in-frame angle is not wrapped.
        if (m_frame != null) pictureInFrameAngle += angle;
        else totalAngle = (totalAngle + angle) % 360;
    }

    void vFlip() {
        isVertFlipped = !isVertFlipped;
    }

    /**
     * Flips act at draw time through turnMatrix and go into the pixels with applyRotation.
     */
    void hFlip() {
        isHorizFlipped = !isHorizFlipped;
    }

    /** UI thread. */
    void discardRotation() {
        // Drops the pending turn and flips without touching pixels, since they live only in the
        // matrices.
        totalAngle = 0;
        isHorizFlipped = isVertFlipped = false;
    }

    /** Renders the turned and flipped picture into a new current picture. */
    void applyRotation() {
        // Only quarter turns keep the rectangle aligned; for example, a 4000 x 3000 picture of 2 x
        // 1.5 units turned 90 renders into a 3000 x 4000 texture spanning 1.5 x 2 units about the
        // same centre.
        float cx = (m_left + m_right) / 2, cy = (m_top + m_bottom) / 2;
        boolean turned = Math.round(totalAngle / 90) % 2 != 0;
        float w = m_right - m_left, h = m_top - m_bottom;
        float nw = turned ? h : w, nh = turned ? w : h;
        int pw = turned ? m_curTexH : m_curTexW, ph = turned ? m_curTexW : m_curTexH;
        turnMatrix(m_model, cx, cy);
        replaceCurrent(pw, ph, cx - nw / 2, cy + nh / 2, cx + nw / 2, cy - nh / 2, m_model,
                m_left, m_top, m_right, m_bottom);
        // The turn is now in the pixels, so the pending state goes back to none; keeping it would
        // turn the shown picture twice.
        totalAngle = 0;
        isHorizFlipped = isVertFlipped = false;
    }

    /** The pending turn, then the flips, about (cx, cy). */
    private void turnMatrix(float[] m, float cx, float cy) {
        // translateM, scaleM and rotateM post-multiply, so the last call acts first on a vertex:
        // move the centre to the origin, turn, flip, then move back.
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, cx, cy, 0);
        Matrix.scaleM(m, 0, isHorizFlipped ? -1 : 1, isVertFlipped ? -1 : 1, 1);
        Matrix.rotateM(m, 0, totalAngle, 0, 0, 1);
        Matrix.translateM(m, 0, -cx, -cy, 0);
    }

    // ------------------------------------------------------------------ crop

    /** UI thread: shows the crop frame in the current framing mode. */
    void showCropFrame() {
        // Borders start as the largest frame of the mode's ratio.
        cropTool.reset();
        showCropFrame = true;
    }

    /** Crops the current picture to the crop tool's borders. */
    void crop() {
        // The frame is clamped to the picture; if nothing is left, the picture stays unchanged.
        float l = Math.max(cropTool.m_leftBorder, m_left), r = Math.min(cropTool.m_rightBorder, m_right);
        float t = Math.min(cropTool.m_topBorder, m_top), b = Math.max(cropTool.m_bottomBorder, m_bottom);
        if (r <= l || t <= b) return;
        // The pixel size keeps the current density; for example, a crop 1 unit wide of a 2-unit,
        // 4000-pixel picture gives 2000 pixels, and never fewer than 1.
        int pw = Math.max(1, Math.round((r - l) / (m_right - m_left) * m_curTexW));
        int ph = Math.max(1, Math.round((t - b) / (m_top - m_bottom) * m_curTexH));
        // No turn here: the crop is only a smaller rectangle to render into.
        Matrix.setIdentityM(m_model, 0);
        replaceCurrent(pw, ph, l, t, r, b, m_model, m_left, m_top, m_right, m_bottom);
    }

    /** UI thread. */
    void showSrcPic() {
        // Only hides the filter; its output texture stays allocated until the next filter pass
        // replaces it.
        m_filter = null;
    }

    // ------------------------------------------------------------------ filters

    /** UI or GL thread: the filter is rendered over the current picture on each draw. */
    void applyFilter(IGLBasePictureFilter filter) {
        m_filter = filter;
        // A zero width makes the next pass allocate an output sized to the current picture.
        m_fltW = m_fltH = 0;
    }

    /**
     * Enhance takes the same path as any filter.
     */
    void applyEnhance(IGLBasePictureFilter enhance) {
        applyFilter(enhance);
    }

    /** One pass of the applied filter from the current picture into the filter texture. */
    void renderCurentFilter() {
        IGLBasePictureFilter filter = m_filter;
        if (filter == null) return;
        loadTexture();
        // A new output is made when the filter was just set, the context was new or the last
        // output was committed; it matches the current picture's pixels and editor size.
        if (m_fltW == 0 || m_fltTex == 0) {
            deleteTexture(m_fltTex);
            m_fltW = m_curTexW;
            m_fltH = m_curTexH;
            m_fltGlW = m_right - m_left;
            m_fltGlH = m_top - m_bottom;
            m_fltTex = newTexture(m_fltW, m_fltH);
        }
        // After a new context the filter's GL objects are gone; the generation number tells it to
        // build them again.
        if (!filter.isInitialized(m_glGeneration)) filter.initialize();
        List<Integer> textures = new ArrayList<Integer>();
        textures.add(m_curTex);
        textures.add(m_fltTex);
        // A pass draws y-up (identity view) with t growing up the canvas quad, as CollageEnhance
        // expects: the picture's top row (t=0) lands in the target's first row, so the result
        // keeps a bitmap's orientation, and the screen shows the pass's y downward.
        float[] matrices = new float[48];
        // Three 4x4 matrices share the 48 floats at the FilterParams offsets; model and view are
        // identity, so the filter's mvp equals the projection.
        Matrix.setIdentityM(matrices, IGLBasePictureFilter.FilterParams.MODEL_OFFSET);
        Matrix.setIdentityM(matrices, IGLBasePictureFilter.FilterParams.VIEW_OFFSET);
        Matrix.orthoM(matrices, IGLBasePictureFilter.FilterParams.PROJ_OFFSET,
                -m_fltGlW / 2, m_fltGlW / 2, -m_fltGlH / 2, m_fltGlH / 2, -1f, 1f);
        float[] mvp = new float[16];
        System.arraycopy(matrices, IGLBasePictureFilter.FilterParams.PROJ_OFFSET, mvp, 0, 16);
        IGLBasePictureFilter.FilterParams params = new IGLBasePictureFilter.FilterParams(
                viewPortX0, viewPortY0, viewPortWidth, viewPortHeight, m_fltW, m_fltH, m_fltGlW, m_fltGlH,
                textures, 0, 1, mvp,
                SimplePictureFilter.floatBuffer(quad(-m_fltGlW / 2, m_fltGlH / 2, m_fltGlW / 2, -m_fltGlH / 2)),
                SimplePictureFilter.floatBuffer(new float[]{0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f}), true, matrices,
                m_matrixCreator, m_finisher, m_bitmapFileName);
        // The output is cleared on each pass and blending is on, so a filter that draws with alpha
        // composites over transparent black.
        bindTarget(m_fltTex, m_fltW, m_fltH);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        ((IGLPictureFilter) filter).applyFilter(params);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Makes the applied filter's result the current picture. */
    void addAppliedFilter() {
        // Nothing is committed without a filter.
        if (m_filter == null) return;
        // One more pass, so the output matches the current picture before it takes that picture's
        // place.
        renderCurentFilter();
        float cx = (m_left + m_right) / 2, cy = (m_top + m_bottom) / 2;
        if (m_curTex != m_srcTex) deleteTexture(m_curTex);
        // The output becomes the current picture; m_fltTex is then zeroed so that the next filter
        // allocates its own texture and this one is not freed with it.
        m_curTex = m_fltTex;
        m_curTexW = m_fltW;
        m_curTexH = m_fltH;
        // The rectangle keeps its centre but takes the output's editor size, which a filter may
        // have changed through m_matrixCreator.
        m_left = cx - m_fltGlW / 2;
        m_right = cx + m_fltGlW / 2;
        m_top = cy + m_fltGlH / 2;
        m_bottom = cy - m_fltGlH / 2;
        m_fltTex = 0;
        m_filter = null;
    }

    void discardFilter() {
        // Message 7, the same one renderRequest sends.
        m_filter = null;
        send(7);
    }

    // ------------------------------------------------------------------ frames

    /** Loads the frame's pictures (they may download) and shows the picture in it. */
    void addFrame(IGLPicturesFrame frame) {
        Bitmap bmp = frame != null ? frame.getBitmap() : null;
        Bitmap mask = frame != null ? frame.getMask() : null;
        // A frame with a missing picture or mask is not shown; message 13 goes out only when a
        // frame was given.
        if (bmp == null || mask == null) {
            frameLoadingError = true;
            m_frame = null;
            if (frame != null) send(13);
            return;
        }
        loadTexture();
        deleteTexture(m_frameTex);
        deleteTexture(m_maskTex);
        m_frameTex = bitmapTexture(bmp);
        m_maskTex = bitmapTexture(mask);
        // Only a non-scalable IPicturesFrame forces the square.
        m_squareFrame = frame instanceof IPicturesFrame && !((IPicturesFrame) frame).isScalable();
        // Earlier move, zoom and turn are dropped before the frame shows.
        resetFrameParams();
        m_frame = frame;
        send(4);
    }

    /** UI thread. */
    void deleteFrame() {
        // The frame's textures stay until the next addFrame replaces them.
        m_frame = null;
        resetFrameParams();
    }

    /** UI thread: dx, dy in surface pixels, y up. */
    void moveFrame(float dx, float dy) {
        // m_pixelSize turns pixels into editor units; at 1/540 a 54-pixel drag moves 0.1 units. It
        // stays 0 until a draw with a nonzero size.
        pictureInFrameOffsetX += dx * m_pixelSize;
        pictureInFrameOffsetY += dy * m_pixelSize;
    }

    void incFrameScale() {
        pictureInFrameScale *= FRAME_SCALE_STEP;
    }

    void decFrameScale() {
        pictureInFrameScale /= FRAME_SCALE_STEP;
    }

    /** Makes the picture in the frame the current picture; tells the view with 9 (12 in history). */
    void applyFrame() {
        // The caller must have set applyFrame; otherwise only the flag is cleared and the message
        // sent.
        if (m_frame != null && applyFrame) {
            // Composes once more, so the result reflects the latest move, zoom and turn.
            composeFrame();
            float[] fr = frameRect();
            if (m_curTex != m_srcTex) deleteTexture(m_curTex);
            m_curTex = m_composeTex;
            m_curTexW = m_composeW;
            m_curTexH = m_composeH;
            // The current rectangle becomes the frame's (a square on the short side for a square
            // frame), so later steps work on the composed size.
            m_left = fr[0];
            m_top = fr[1];
            m_right = fr[2];
            m_bottom = fr[3];
            // Zeroed so the next composition makes a new texture and this one, now current, is not
            // freed with it.
            m_composeTex = 0;
            m_frame = null;
            resetFrameParams();
        }
        applyFrame = false;
        send(isHistory ? 12 : 9);
    }

    private void resetFrameParams() {
        pictureInFrameAngle = 0;
        pictureInFrameScale = 1f;
        pictureInFrameOffsetX = pictureInFrameOffsetY = 0;
    }

    /** left, top, right, bottom of the frame: the picture's size, or a square on its short side */
    private float[] frameRect() {
        float cx = (m_left + m_right) / 2, cy = (m_top + m_bottom) / 2;
        float w = m_right - m_left, h = m_top - m_bottom;
        // For example, a 2 x 1.5 picture gives a 1.5 x 1.5 square frame about the same centre.
        if (m_squareFrame) w = h = Math.min(w, h);
        return new float[]{cx - w / 2, cy + h / 2, cx + w / 2, cy - h / 2};
    }

    /** The moved, scaled and turned picture, the frame over it where the frame's mask is dark. */
    private void composeFrame() {
        float[] fr = frameRect();
        // The pixel size follows the current picture, using the short side for a square; the
        // texture is made again only when that size changes.
        int pw = m_squareFrame ? Math.min(m_curTexW, m_curTexH) : m_curTexW;
        int ph = m_squareFrame ? pw : m_curTexH;
        if (m_composeTex == 0 || pw != m_composeW || ph != m_composeH) {
            deleteTexture(m_composeTex);
            m_composeTex = newTexture(pw, ph);
            m_composeW = pw;
            m_composeH = ph;
        }
        bindTarget(m_composeTex, pw, ph);
        // Projection over the frame rectangle with top and bottom swapped, so the picture's top
        // lands in row 0, as in replaceCurrent.
        Matrix.orthoM(m_proj, 0, fr[0], fr[2], fr[1], fr[3], -1f, 1f);
        float cx = (m_left + m_right) / 2, cy = (m_top + m_bottom) / 2;
        Matrix.setIdentityM(m_model, 0);
        // On a vertex: move the centre to the origin, scale, turn, then move back plus the offset,
        // so zoom and turn pivot on the picture's centre.
        Matrix.translateM(m_model, 0, cx + pictureInFrameOffsetX, cy + pictureInFrameOffsetY, 0);
        // the view's angle is clockwise on screen (y down); this pass turns anticlockwise (y up)
        Matrix.rotateM(m_model, 0, -pictureInFrameAngle, 0, 0, 1);
        Matrix.scaleM(m_model, 0, pictureInFrameScale, pictureInFrameScale, 1);
        Matrix.translateM(m_model, 0, -cx, -cy, 0);
        Matrix.multiplyMM(m_mvp, 0, m_proj, 0, m_model, 0);
        drawQuad(m_curTex, null, m_mvp, m_left, m_top, m_right, m_bottom);
        // the frame weighed by 1 - mask (premultiplied) over it: the picture stays where the mask
        // is light, the frame shows where it is dark
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // The mask goes on texture unit 1 because drawQuad binds the frame on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_maskTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(m_program, "inputMaskTexture"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_program, "uUseMask"), 1f);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The frame uses the projection alone, so it stays fixed while the picture moves under it.
        drawQuad(m_frameTex, null, m_proj, fr[0], fr[1], fr[2], fr[3]);
        // uUseMask is reset so that later draws with the same program are not masked.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_program, "uUseMask"), 0f);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** The current picture in editor coordinates (UI thread too). */
    float getLeft() {
        return m_left;
    }

    float getTop() {
        return m_top;
    }

    float getRight() {
        return m_right;
    }

    float getBottom() {
        return m_bottom;
    }

    // ------------------------------------------------------------------ messages, collage, preview

    void renderRequest() {
        send(7);
    }

    void sendStopProcHistoryMsg() {
        // Ends a replay: clears both flags so that the next replay sends message 1 again, then
        // sends 2.
        isHistory = false;
        m_historyStarted = false;
        send(2);
    }

    /** After a replay: a collage still applied loads its pictures with one more pass. */
    void loadCollage() {
        // Does nothing without an applied filter.
        if (m_filter != null) {
            renderCurentFilter();
            send(7);
        }
    }

    /**
     * Keeps the editor's picture aside and starts from the source picture (or from the given
     * one), so that a preview can be built with the same operations.
     */
    void startPreviewCreating(Bitmap source) {
        // Indexes 0 to 11 are read back by stopPreviewCreating in the same order; changing one
        // side needs the other changed too.
        m_savedState = new Object[]{m_curTex, m_curTexW, m_curTexH, new float[]{m_left, m_top, m_right, m_bottom},
                m_filter, m_frame, totalAngle, isHorizFlipped, isVertFlipped, m_srcTex, texW, texH};
        makingPreview = true;
        // A given source gets a new source texture; the editor's own source stays in the saved
        // state.
        if (source != null) {
            m_srcTex = bitmapTexture(source);
            texW = source.getWidth();
            texH = source.getHeight();
        }
        // m_curTex points at the source first, so setDefaultValues does not free the editor's
        // current texture, which the saved state still needs.
        m_curTex = m_srcTex;
        setDefaultValues();
    }

    /** Reads the current picture into resultImage when asked to. */
    void renderToTexture(boolean readPixels) {
        // A pending filter is committed first, so the read includes it.
        if (m_filter != null) addAppliedFilter();
        // resultImage becomes null for an empty current picture.
        if (readPixels) resultImage = readTexture(m_curTex, m_curTexW, m_curTexH);
    }

    /** Puts the editor's picture back and tells the view the preview is ready (10). */
    void stopPreviewCreating() {
        Object[] s = m_savedState;
        if (s == null) return;
        // Frees what the preview made: its current picture and, when a source was given, its
        // source texture.
        if (m_curTex != m_srcTex) deleteTexture(m_curTex);
        if (m_srcTex != (Integer) s[9]) deleteTexture(m_srcTex);
        texW = (Integer) s[10];
        texH = (Integer) s[11];
        m_curTex = (Integer) s[0];
        m_curTexW = (Integer) s[1];
        m_curTexH = (Integer) s[2];
        float[] rect = (float[]) s[3];
        m_left = rect[0];
        m_top = rect[1];
        m_right = rect[2];
        m_bottom = rect[3];
        m_filter = (IGLBasePictureFilter) s[4];
        m_frame = (IGLPicturesFrame) s[5];
        totalAngle = (Float) s[6];
        isHorizFlipped = (Boolean) s[7];
        isVertFlipped = (Boolean) s[8];
        m_srcTex = (Integer) s[9];
        m_savedState = null;
        makingPreview = false;
        frameLoadingError = false;
        send(10);
    }

    private void send(int what) {
        if (msgSender != null) msgSender.sendEmptyMessage(what);
    }

    // ------------------------------------------------------------------ GL helpers

    /** Renders the current picture (drawn over l,t,r,b with the model matrix) into a new one. */
    private void replaceCurrent(int pw, int ph, float nl, float nt, float nr, float nb, float[] model,
                                float l, float t, float r, float b) {
        // Draws the old current picture into a new pw x ph texture that spans the new rectangle;
        // the old texture is then freed unless it is the source.
        int tex = newTexture(pw, ph);
        bindTarget(tex, pw, ph);
        // y runs down in texture rows, so the top of the picture goes to row 0 as in a Bitmap
        Matrix.orthoM(m_proj, 0, nl, nr, nt, nb, -1f, 1f);
        Matrix.multiplyMM(m_mvp, 0, m_proj, 0, model, 0);
        drawQuad(m_curTex, null, m_mvp, l, t, r, b);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (m_curTex != m_srcTex) deleteTexture(m_curTex);
        m_curTex = tex;
        m_curTexW = pw;
        m_curTexH = ph;
        m_left = nl;
        m_top = nt;
        m_right = nr;
        m_bottom = nb;
    }

    /** A quad over l,t,r,b with the whole texture, or in one colour when color is given. */
    private void drawQuad(int tex, float[] color, float[] mvp, float l, float t, float r, float b) {
        // Locations are looked up on every call; the program, matrix and colour flag stay set
        // after the call returns, which CropTool.draw relies on.
        GLES20.glUseProgram(m_program);
        int pos = GLES20.glGetAttribLocation(m_program, "position");
        int coord = GLES20.glGetAttribLocation(m_program, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(pos);
        // Each vertex takes 3 floats: x, y and 0.
        GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 3 * 4, SimplePictureFilter.floatBuffer(quad(l, t, r, b)));
        GLES20.glEnableVertexAttribArray(coord);
        // The quad's top edge samples t = 0, the texture's first row: a Bitmap's top row, or the
        // top row written by the swapped projections in replaceCurrent and composeFrame.
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0,
                SimplePictureFilter.floatBuffer(new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f}));
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_program, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_program, "uUseTexture"), color == null ? 1f : 0f);
        if (color != null) {
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(m_program, "uColor"), 1, color, 0);
        } else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(m_program, "inputImageTexture"), 0);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(coord);
    }

    private static float[] quad(float l, float t, float r, float b) {
        // Bottom left, top left, bottom right, top right: the order a triangle strip needs to
        // cover the rectangle with two triangles.
        return new float[]{l, b, 0f, l, t, 0f, r, b, 0f, r, t, 0f};
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int genTexture() {
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[0]);
        // Linear filtering without mipmaps and clamp-to-edge wrapping are what GLES 2.0 allows for
        // textures whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return t[0];
    }

    private static int newTexture(int w, int h) {
        int tex = genTexture();
        // Null data leaves the storage undefined; bindTarget clears it before use.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        return tex;
    }

    private static int bitmapTexture(Bitmap bitmap) {
        int tex = genTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return tex;
    }

    private static void deleteTexture(int tex) {
        if (tex != 0) GLES20.glDeleteTextures(1, new int[]{tex}, 0);
    }

    private void bindFramebuffer(int tex) {
        // One framebuffer is made on first use and shared by all passes; each bind attaches the
        // target texture anew.
        if (m_fbo == 0) {
            int[] fb = new int[1];
            GLES20.glGenFramebuffers(1, fb, 0);
            m_fbo = fb[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tex, 0);
    }

    /** Draws from now on into the texture, cleared. */
    private void bindTarget(int tex, int w, int h) {
        bindFramebuffer(tex);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    private Bitmap readTexture(int tex, int w, int h) {
        if (w <= 0 || h <= 0) return null;
        bindFramebuffer(tex);
        // Four RGBA bytes per pixel; rows come out first row first, which holds the picture's top,
        // and ARGB_8888 bitmaps keep bytes in the same R, G, B, A order.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pixels.position(0);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /**
     * The crop frame: borders in editor coordinates, a corner icon, framing modes 0-5
     * (free, 1:1, 3:4, 9:16, 4:3, 16:9) and dragging of a corner or of the whole frame.
     */
    class CropTool {
        /**
         * Borders in editor units, top above bottom; the setters leave the drawn lines unchanged
         * until setLinesCoords runs.
         */
        float m_topBorder, m_bottomBorder, m_leftBorder, m_rightBorder;
        private int m_framingMode;
        private Bitmap m_icon;
        private int m_iconTex;
        /**
         * Set when the icon changes or the context is new, so that draw uploads the icon again.
         */
        private boolean m_newIcon;
        /** 0 top left, 1 top right, 2 bottom right, 3 bottom left, 4 the whole frame */
        private int m_dragged = -1;
        private float m_dragX, m_dragY;
        /**
         * Corner vertices of the border line loop, rebuilt by setLinesCoords.
         */
        private float[] m_lines;

        void setTopBorder(float v) {
            m_topBorder = v;
        }

        void setBottomBorder(float v) {
            m_bottomBorder = v;
        }

        void setLeftBorder(float v) {
            m_leftBorder = v;
        }

        void setRightBorder(float v) {
            m_rightBorder = v;
        }

        void setIcon(Bitmap icon) {
            m_icon = icon;
            m_newIcon = true;
        }

        void setFramingMode(int mode) {
            m_framingMode = mode;
        }

        void setLinesCoords() {
            m_lines = new float[]{m_leftBorder, m_topBorder, 0f, m_rightBorder, m_topBorder, 0f,
                    m_rightBorder, m_bottomBorder, 0f, m_leftBorder, m_bottomBorder, 0f};
        }

        /** The largest frame of the mode's ratio, centred on the picture. */
        void reset() {
            // For example, on 2 x 1.5 units, mode 1 (1:1) first gives 2 units high, too tall, so
            // it ends at 1.5 x 1.5; mode 5 (16:9) gives 2 x 1.125; mode 0 takes the whole picture.
            float w = m_right - m_left, h = m_top - m_bottom;
            float ratio = FRAMING_RATIOS[m_framingMode];
            float cw = w, ch = h;
            if (ratio > 0) {
                ch = cw / ratio;
                if (ch > h) {
                    ch = h;
                    cw = ch * ratio;
                }
            }
            float cx = (m_left + m_right) / 2, cy = (m_top + m_bottom) / 2;
            m_leftBorder = cx - cw / 2;
            m_rightBorder = cx + cw / 2;
            m_topBorder = cy + ch / 2;
            m_bottomBorder = cy - ch / 2;
            setLinesCoords();
        }

        /**
         * Maps a surface pixel to editor units across the viewport; for example, x 540 in a
         * 1080-wide viewport at 0 over -1..1 gives 0. Math.max(1, ...) avoids dividing by zero
         * before the first draw.
         */
        private float toX(float x) {
            return m_left + (x - viewPortX0) * (m_right - m_left) / Math.max(1, viewPortWidth);
        }

        private float toY(float y) {
            return m_bottom + (y - viewPortY0) * (m_top - m_bottom) / Math.max(1, viewPortHeight);
        }

        /** x, y in surface pixels, y up. */
        void beginDrag(float x, float y) {
            float px = toX(x), py = toY(y);
            // 48 surface pixels in editor units; corners are tried from 0 to 3 and the first
            // within reach wins, else a touch inside the frame drags it whole, else nothing is
            // dragged.
            float reach = 48f * (m_right - m_left) / Math.max(1, viewPortWidth);
            float[][] corners = {{m_leftBorder, m_topBorder}, {m_rightBorder, m_topBorder},
                    {m_rightBorder, m_bottomBorder}, {m_leftBorder, m_bottomBorder}};
            m_dragged = -1;
            for (int i = 0; i < 4; i++) {
                if (Math.abs(px - corners[i][0]) < reach && Math.abs(py - corners[i][1]) < reach) {
                    m_dragged = i;
                    break;
                }
            }
            if (m_dragged < 0 && px > m_leftBorder && px < m_rightBorder && py > m_bottomBorder && py < m_topBorder)
                m_dragged = 4;
            m_dragX = px;
            m_dragY = py;
        }

        void setBorders(float x, float y) {
            float px = toX(x), py = toY(y);
            if (m_dragged == 4) {
                // The shift is clamped so that no border passes the picture's edge; the drag point
                // then follows the finger.
                float dx = Math.max(m_left - m_leftBorder, Math.min(m_right - m_rightBorder, px - m_dragX));
                float dy = Math.max(m_bottom - m_bottomBorder, Math.min(m_top - m_topBorder, py - m_dragY));
                m_leftBorder += dx;
                m_rightBorder += dx;
                m_topBorder += dy;
                m_bottomBorder += dy;
                m_dragX = px;
                m_dragY = py;
            } else if (m_dragged >= 0) {
                boolean left = m_dragged == 0 || m_dragged == 3, top = m_dragged < 2;
                // The opposite corner stays fixed; width and height stay between a tenth of the
                // picture width and the room left to the picture's edge.
                float fx = left ? m_rightBorder : m_leftBorder, fy = top ? m_bottomBorder : m_topBorder;
                float maxW = left ? fx - m_left : m_right - fx, maxH = top ? m_top - fy : fy - m_bottom;
                float min = (m_right - m_left) / 10;
                float w = Math.max(min, Math.min(maxW, Math.abs(px - fx)));
                float h = Math.max(min, Math.min(maxH, Math.abs(py - fy)));
                float ratio = FRAMING_RATIOS[m_framingMode];
                // A fixed ratio takes the width and derives the height, shrinking both when that
                // is too tall; for example, 1:1 with maxH 0.4 and w 0.6 ends at 0.4 x 0.4.
                if (ratio > 0) {
                    h = w / ratio;
                    if (h > maxH) {
                        h = maxH;
                        w = h * ratio;
                    }
                }
                if (left) m_leftBorder = fx - w;
                else m_rightBorder = fx + w;
                if (top) m_topBorder = fy + h;
                else m_bottomBorder = fy - h;
            }
            // Lines are rebuilt on every call, even when nothing is dragged.
            setLinesCoords();
        }

        void stopDrag() {
            m_dragged = -1;
        }

        /** The picture outside the frame darkened, the border lines and an icon on each corner. */
        private void draw(float[] proj) {
            // Lines are built on first use if no border change has built them yet.
            if (m_lines == null) setLinesCoords();
            float[] shade = {0f, 0f, 0f, 0.5f};
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Four half-transparent bands cover the picture outside the frame: full width above
            // and below, then left and right between the borders.
            drawQuad(0, shade, proj, m_left, m_top, m_right, m_topBorder);
            drawQuad(0, shade, proj, m_left, m_bottomBorder, m_right, m_bottom);
            drawQuad(0, shade, proj, m_left, m_topBorder, m_leftBorder, m_bottomBorder);
            drawQuad(0, shade, proj, m_rightBorder, m_topBorder, m_right, m_bottomBorder);
            // The line loop reuses the program, the matrix and the uUseTexture of 0 left by the
            // shade quads, and draws in white.
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(m_program, "uColor"), 1, new float[]{1f, 1f, 1f, 1f}, 0);
            int pos = GLES20.glGetAttribLocation(m_program, "position");
            GLES20.glEnableVertexAttribArray(pos);
            GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 3 * 4, SimplePictureFilter.floatBuffer(m_lines));
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
            GLES20.glDisableVertexAttribArray(pos);
            // The icon texture is made here on the GL thread after setIcon or a new context has
            // marked it.
            if (m_newIcon && m_icon != null) {
                deleteTexture(m_iconTex);
                m_iconTex = bitmapTexture(m_icon);
                m_newIcon = false;
            }
            if (m_iconTex != 0) {
                // One surface pixel in editor units, so each icon shows at its bitmap's pixel
                // size, centred on a corner.
                float unit = (m_right - m_left) / Math.max(1, viewPortWidth);
                float hw = m_icon.getWidth() * unit / 2, hh = m_icon.getHeight() * unit / 2;
                for (int i = 0; i < 4; i++) {
                    float x = i == 0 || i == 3 ? m_leftBorder : m_rightBorder;
                    float y = i < 2 ? m_topBorder : m_bottomBorder;
                    drawQuad(m_iconTex, null, proj, x - hw, y + hh, x + hw, y - hh);
                }
            }
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
