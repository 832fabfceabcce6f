/*
 * Keeps a note's text, font and colour and rebuilds a text bitmap on the calling thread at every
 * change, then asks the updater to repaint. On the GL thread, applyFilter first runs the base pass
 * with the finisher held back. It then uploads the bitmap to a texture if the bitmap object
 * changed, and alpha-blends a transformed quad of it, plus an optional frame, into the destination
 * texture. initialize must have built both GL programs before applyFilter runs. getFilterOptions
 * and setFilterOptions record and replay the same seven keys, and createToolBar wires the UI
 * widgets to setText, setFont and setColor.
 */
package com.caltefen.photoedit_notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;

import java.nio.FloatBuffer;

/**
 * The text note ("label"): a line or lines of text in a chosen font and colour, drawn over the
 * picture, moved, turned and scaled by touch. While the focus is drawn a frame shows around it.
 */
public class TextNote extends FocusableEnhance {
    public static final int FILTER_ID = 11003;
    public static final String FILTER_NAME = "label";
    /**
     * These keys are written by getFilterOptions and matched by setFilterOptions, so renaming one
     * stops recorded notes from replaying that value.
     */
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_FONT = "font";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_X = "x";
    public static final String PARAM_Y = "y";
    public static final String PARAM_ANGLE = "angle";
    public static final String PARAM_SCALE = "scale";

    /**
     * The first entry is the default colour, and createToolBar makes one swatch per entry in this
     * order.
     */
    static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
    /**
     * The quad size in applyFilter comes from the bitmap's pixel size, so this value also sets how
     * large a new note appears on the picture.
     */
    private static final float TEXT_SIZE = 64f;

    /**
     * Samples the text texture unchanged. applyFilter looks up position, inputTextureCoordinate
     * and uMVPMatrix in the program built from it and BASE_VERTEX_SHADER.
     */
    private static final String COPY_FRAGMENT_SHADER = "precision mediump float;"
            + "varying vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "void main()"
            + "{"
            + "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);"
            + "}";

    /**
     * Uses the same mvp as the text quad, so the frame follows every move, turn and scale of the
     * note.
     */
    private static final String LINE_VERTEX_SHADER = "attribute vec4 position;"
            + "uniform mat4 uMVPMatrix;"
            + "void main()"
            + "{"
            + "gl_Position = uMVPMatrix * position;"
            + "}";

    /**
     * The frame's colour comes from a uniform that applyFilter sets just before drawing.
     */
    private static final String LINE_FRAGMENT_SHADER = "precision mediump float;"
            + "uniform vec4 color;"
            + "void main()"
            + "{"
            + "gl_FragColor = color;"
            + "}";

    /** Texture coordinates of the text quad in strip order (-,-), (-,+), (+,-), (+,+). */
    private static final float[] TEXT_TEX_COORDS = {0, 1, 0, 0, 1, 1, 1, 0};

    private String m_text;
    /**
     * Used only as the recorded font option. When the font list is empty it stays null, and
     * m_typeface then stays null too, so updateBitmap falls back to Typeface.DEFAULT.
     */
    private String m_fontName;
    private Typeface m_typeface;
    private int m_color = COLORS[0];
    /**
     * Replaced each time the font dialog opens; setFont and setFilterOptions index whichever
     * adapter is current.
     */
    private FontListAdapter m_fonts;
    /**
     * Null until createToolBar runs, which is why setFilterOptions checks it before posting to it.
     */
    private EditText m_textEdit;

    /** Made on the UI thread whenever text, font or colour change; uploaded on the GL thread. */
    volatile Bitmap m_textBitmap;
    /**
     * Touched only on the GL thread; applyFilter compares it by reference with m_textBitmap to
     * decide whether to upload again.
     */
    private Bitmap m_uploadedBitmap;
    /**
     * -1 means no texture name has been generated yet.
     */
    private int m_textTexture = -1;
    private int m_lineProgram;

    /**
     * Picks the first font if there is one and builds the first bitmap here, so m_textBitmap is
     * set before any applyFilter call.
     */
    public TextNote(Context context) {
        super(context);
        m_text = context.getString(R.string.note_default_text);
        m_fonts = new FontListAdapter(context, m_text);
        if (m_fonts.getCount() > 0) {
            m_fontName = m_fonts.getFontName(0);
            m_typeface = m_fonts.getFont(0);
        }
        updateBitmap();
    }

    /**
     * Rebuilds the whole bitmap for every change. While m_updater is null the new bitmap is only
     * stored, and the next applyFilter still sees that the reference changed.
     */
    private void updateBitmap() {
        m_textBitmap = Text2Bitmap.drawMultilineText(m_text, m_color, m_typeface != null ? m_typeface : Typeface.DEFAULT, TEXT_SIZE);
        if (m_updater != null)
            m_updater.repaint();
    }

    /**
     * The text must not be null. The equality check makes the TextWatcher call that follows
     * setFilterOptions' setText on the field a no-op instead of a second redraw.
     */
    void setText(String text) {
        if (!text.equals(m_text)) {
            m_text = text;
            updateBitmap();
        }
    }

    /**
     * pos indexes the current m_fonts adapter; this always redraws, even when the same font is
     * picked again.
     */
    void setFont(int pos) {
        m_fontName = m_fonts.getFontName(pos);
        m_typeface = m_fonts.getFont(pos);
        updateBitmap();
    }

    /**
     * Always redraws, even when the colour is unchanged.
     */
    void setColor(int color) {
        m_color = color;
        updateBitmap();
    }

    /**
     * Must run on the GL thread with a current context. The text program goes through
     * createProgram, while the line program is compiled and linked here, and the superclass
     * initialisation follows both.
     */
    @Override
    public void initialize() {
        createProgram(BASE_VERTEX_SHADER, COPY_FRAGMENT_SHADER);
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, LINE_VERTEX_SHADER);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, LINE_FRAGMENT_SHADER);
        m_lineProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_lineProgram, vs);
        GLES20.glAttachShader(m_lineProgram, fs);
        GLES20.glLinkProgram(m_lineProgram);
        super.initialize();
    }

    /**
     * Copies the picture into the destination, then draws the text quad (and its frame) on top.
     */
    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params) {
        setImageParams(params);
        // setFilterOptions clears this flag, so only a note that was not replayed from options is
        // reset here.
        if (m_clearBaseParams) {
            // a new note starts in the middle, level, at its own size, with its frame shown
            setBaseRectParams(0, 0, 0, 0, 0);
            setScale(1f);
            permitDrawingFocus();
            m_clearBaseParams = false;
        }
        // The finisher is held back so the base pass cannot report completion before the text is
        // drawn. It is restored so the caller's params look unchanged, and it is called at the
        // end.
        final IGLBasePictureFilter.IFinishOK finisher = params.finisher;
        params.finisher = null;
        super.applyFilter(params);
        params.finisher = finisher;

        // Reading the volatile field once means the upload and the size below use the same bitmap
        // even if the UI thread swaps it in the meantime.
        Bitmap bitmap = m_textBitmap;
        if (m_needInit || bitmap != m_uploadedBitmap) {
            // After m_needInit a fresh name is generated instead of reusing the earlier one.
            if (m_textTexture == -1 || m_needInit) {
                int[] tex = new int[1];
                GLES20.glGenTextures(1, tex, 0);
                m_textTexture = tex[0];
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            m_uploadedBitmap = bitmap;
            m_needInit = false;
        }

        // the quad: bitmap pixels at the picture's scale, then scaled, turned and moved
        float w = bitmap.getWidth() * params.glWidth / params.texWidth / 2f;
        // These are half sizes because the quad spans -w..w and -h..h. For example, a 400x100
        // bitmap with glWidth 2 and texWidth 1000 gives w = 400*2/1000/2 = 0.4, and with glHeight
        // 2 and texHeight 800 gives h = 100*2/800/2 = 0.125.
        float h = bitmap.getHeight() * params.glHeight / params.texHeight / 2f;
        // The vertices are in triangle-strip order, matching TEXT_TEX_COORDS pair by pair.
        FloatBuffer quad = floatBuffer(new float[]{-w, -h, 0, -w, h, 0, w, -h, 0, w, h, 0});
        float[] model = new float[16];
        float[] mvp = new float[16];
        // android.opengl.Matrix multiplies each operation on the right, so a vertex is first
        // scaled by getScale, then turned by getAngle degrees about z, then moved by the offset,
        // and mirrored in y last.
        Matrix.setIdentityM(model, 0);
        // the pass's y runs down the screen (GLRenderer): mirrored, offset and angle read as on screen
        Matrix.scaleM(model, 0, 1, -1, 1);
        Matrix.translateM(model, 0, getOffsetX(), getOffsetY(), 0);
        Matrix.rotateM(model, 0, getAngle(), 0, 0, 1);
        Matrix.scaleM(model, 0, getScale(), getScale(), 1);
        Matrix.multiplyMM(mvp, 0, params.mvpMatrix, 0, model, 0);

        // Renders into the destination texture after the base pass; the framebuffer is deleted
        // again at the end of this method.
        int[] frameBuffer = createFrameBufer(params.texArray.get(params.destTexture));
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard source-over blending, so transparent pixels of the text bitmap leave the
        // picture visible.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(m_glProgram);
        int position = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(position);
        // Three floats per vertex, a 12-byte stride.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 3 * 4, quad);
        int texCoord = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(TEXT_TEX_COORDS));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textTexture);
        // The sampler reads texture unit 0, the unit the text texture was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glDisableVertexAttribArray(position);

        // The frame is drawn only while focus drawing is permitted. A new note permits it in the
        // reset above, and setFilterOptions forbids it for replayed notes.
        if (m_isFocusDrawing) {
            GLES20.glUseProgram(m_lineProgram);
            int linePos = GLES20.glGetAttribLocation(m_lineProgram, "position");
            GLES20.glEnableVertexAttribArray(linePos);
            // The loop walks the rectangle's edge, (-,-) (+,-) (+,+) (-,+); the quad's strip order
            // would draw a crossed line instead.
            GLES20.glVertexAttribPointer(linePos, 3, GLES20.GL_FLOAT, false, 3 * 4,
                    floatBuffer(new float[]{-w, -h, 0, w, -h, 0, w, h, 0, -w, h, 0}));
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_lineProgram, "uMVPMatrix"), 1, false, mvp, 0);
            // White at 0.8 alpha, still blended over the picture.
            GLES20.glUniform4f(GLES20.glGetUniformLocation(m_lineProgram, "color"), 1f, 1f, 1f, 0.8f);
            GLES20.glLineWidth(3f);
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
            GLES20.glDisableVertexAttribArray(linePos);
        }
        // Blending, the program and the framebuffer binding are all reset so that later passes
        // start from default GL state.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        // Waits for the GPU to finish, so the destination texture is complete when the finisher is
        // told.
        GLES20.glFinish();
        if (finisher != null)
            finisher.finished();
    }

    /**
     * These three hooks are empty because applyFilter reads offset, angle and scale afresh on
     * every draw.
     */
    @Override
    protected void onRectAngleChanged(float angle) {
    }

    @Override
    protected void onRectangleMove(float dX, float dY) {
    }

    @Override
    protected void onScaleChanged(float scale) {
    }

    @Override
    public int getToolID() {
        return FILTER_ID;
    }

    @Override
    public String getFilterName() {
        return FILTER_NAME;
    }

    /** The note has its own tool button in the main toolbar. */
    @Override
    public Drawable getButtonImage() {
        return null;
    }

    /**
     * The values are boxed. setFilterOptions reads each one through String.valueOf, so both boxed
     * values and strings replay.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions() {
        return new Pair[]{new Pair<String, Object>(PARAM_TEXT, m_text),
                new Pair<String, Object>(PARAM_FONT, m_fontName),
                new Pair<String, Object>(PARAM_COLOR, m_color),
                new Pair<String, Object>(PARAM_X, getOffsetX()),
                new Pair<String, Object>(PARAM_Y, getOffsetY()),
                new Pair<String, Object>(PARAM_ANGLE, getAngle()),
                new Pair<String, Object>(PARAM_SCALE, getScale())};
    }

    /**
     * Takes the named options of a recorded note, which is drawn without its frame; null leaves
     * text, font and colour and puts the note back in the middle.
     */
    @Override
    public void setFilterOptions(Pair<String, Object>[] options) {
        // Any key that is missing falls back to these values: centre, level and scale 1.
        float x = 0, y = 0, angle = 0, scale = 1;
        if (options != null) {
            forbidDrawingFocus();
            for (Pair<String, Object> option : options) {
                // A value that fails to parse makes Integer.parseInt or Float.parseFloat throw
                // NumberFormatException.
                String v = String.valueOf(option.second);
                if (PARAM_TEXT.equals(option.first)) {
                    m_text = v;
                } else if (PARAM_FONT.equals(option.first)) {
                    // An unknown font name leaves the current font in place, and if names repeat
                    // the last match wins because the loop does not stop early.
                    for (int i = 0; i < m_fonts.getCount(); i++)
                        if (m_fonts.getFontName(i).equals(v)) {
                            m_fontName = v;
                            m_typeface = m_fonts.getFont(i);
                        }
                } else if (PARAM_COLOR.equals(option.first)) {
                    // The int round-trips through its string form, including negative ARGB values:
                    // Color.WHITE is -1, which is recorded as "-1" and parsed back to -1.
                    m_color = Integer.parseInt(v);
                } else if (PARAM_X.equals(option.first)) {
                    x = Float.parseFloat(v);
                } else if (PARAM_Y.equals(option.first)) {
                    y = Float.parseFloat(v);
                } else if (PARAM_ANGLE.equals(option.first)) {
                    angle = Float.parseFloat(v);
                } else if (PARAM_SCALE.equals(option.first)) {
                    scale = Float.parseFloat(v);
                }
            }
        }
        setOffset(x, y);
        setAngle(angle);
        setScale(scale);
        // Cleared so that the next applyFilter keeps the replayed position instead of recentring
        // the note.
        m_clearBaseParams = false;
        if (m_textEdit != null) {
            // the history is replayed on the GL thread; the field belongs to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // This fires the TextWatcher, whose setText call finds the text equal and does
                    // nothing.
                    m_textEdit.setText(m_text);
                }
            });
        }
        // Text, font and colour may all have changed, so the bitmap is rebuilt once after every
        // option is read.
        updateBitmap();
    }

    @Override
    public View getToolBar() {
        return m_toolbar;
    }

    /**
     * The text field, a font button opening the font list, and one button per colour.
     */
    @Override
    public View createToolBar() {
        LinearLayout toolbar = new LinearLayout(m_context);
        m_textEdit = new EditText(m_context);
        m_textEdit.setText(m_text);
        m_textEdit.setHint(R.string.note_text_hint);
        // Every edit goes through setText, which rebuilds the bitmap.
        m_textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setText(s.toString());
            }
        });
        // Zero width with weight 1 gives the text field all the width the buttons leave over.
        toolbar.addView(m_textEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Button font = new Button(m_context);
        font.setText(R.string.note_font);
        font.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the list shows the note's own text in each font
                m_fonts = new FontListAdapter(m_context, m_text);
                new AlertDialog.Builder(m_context)
                        .setTitle(R.string.note_font)
                        .setAdapter(m_fonts, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setFont(which);
                            }
                        })
                        .show();
            }
        });
        toolbar.addView(font);

        int size = (int) m_context.getResources().getDimension(R.dimen.note_color_button_size);
        int margin = (int) m_context.getResources().getDimension(R.dimen.photoeditor_buttons_margin_2);
        // color is final so each listener keeps its own swatch's value.
        for (final int color : COLORS) {
            View swatch = new View(m_context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor(color);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // The margins are left, top and bottom only, so the swatches are spaced out by their
            // left margins.
            lp.setMargins(margin, margin, 0, margin);
            toolbar.addView(swatch, lp);
        }
        // Stored so that getToolBar can return the same view later.
        m_toolbar = toolbar;
        return toolbar;
    }
}
