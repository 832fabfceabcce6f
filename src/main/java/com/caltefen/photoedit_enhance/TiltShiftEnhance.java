package com.caltefen.photoedit_enhance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.View;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;

/**
 * Tilt shift: a band through the focus point stays sharp and the picture blurs more the farther
 * it lies from the band. One finger moves the band, two turn it, a pinch widens it. While the
 * focus is drawn the band's edges show as light lines.
 */
public class TiltShiftEnhance extends FocusableEnhance {
    public static final int FILTER_ID = 11004;
    public static final String FILTER_NAME = "tilt";
    public static final String PARAM_X = "x";
    public static final String PARAM_Y = "y";
    public static final String PARAM_ANGLE = "angle";
    public static final String PARAM_SCALE = "scale";

    /** Half width of the sharp band at scale 1, in GL units. */
    private static final float BAND = 0.15f;

    /** glPosition mirrors y: the pass's y runs down the screen, the offset's y up. */
    private static final String VERTEX_SHADER = "attribute vec4 position;"
            + "attribute vec4 inputTextureCoordinate;"
            + "uniform mat4 uMVPMatrix;"
            + "varying vec2 textureCoordinate;"
            + "varying vec2 glPosition;"
            + "void main()"
            + "{"
            + "gl_Position = uMVPMatrix * position;"
            + "textureCoordinate = inputTextureCoordinate.xy;"
            + "glPosition = vec2(position.x, -position.y);"
            + "}";

    private static final String FRAGMENT_SHADER = "precision mediump float;"
            + "varying vec2 textureCoordinate;"
            + "varying vec2 glPosition;"
            + "uniform sampler2D inputImageTexture;"
            + "uniform vec2 texel;"
            + "uniform vec2 focus;"
            + "uniform vec2 normal;"
            + "uniform float band;"
            + "uniform float lineWidth;"
            + "uniform float showFocus;"
            + "void main()"
            + "{"
            + "float d = abs(dot(glPosition - focus, normal));"
            + "float k = clamp((d - band) / band, 0.0, 1.0);"
            + "vec4 sum = vec4(0.0);"
            + "for (int i = -2; i <= 2; i++) {"
            + "for (int j = -2; j <= 2; j++) {"
            + "sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texel * 3.0 * k);"
            + "}"
            + "}"
            + "vec4 c = sum / 25.0;"
            + "if (showFocus > 0.5 && abs(d - band) < lineWidth) {"
            + "c = mix(c, vec4(1.0), 0.6);"
            + "}"
            + "gl_FragColor = c;"
            + "}";

    public TiltShiftEnhance(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        super.initialize();
    }

    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params) {
        setImageParams(params);
        super.applyFilter(params);
    }

    @Override
    protected void setUniforms(IGLBasePictureFilter.FilterParams params) {
        double a = Math.toRadians(getAngle());
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "texel"), 1f / params.texWidth, 1f / params.texHeight);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "focus"), getOffsetX(), getOffsetY());
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "normal"), (float) -Math.sin(a), (float) Math.cos(a));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "band"), BAND * getScale());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "lineWidth"), 2f * params.glWidth / params.texWidth);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "showFocus"), m_isFocusDrawing ? 1f : 0f);
    }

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

    @Override
    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_enhance_tilt_btn);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions() {
        return new Pair[]{new Pair<String, Object>(PARAM_X, getOffsetX()),
                new Pair<String, Object>(PARAM_Y, getOffsetY()),
                new Pair<String, Object>(PARAM_ANGLE, getAngle()),
                new Pair<String, Object>(PARAM_SCALE, getScale())};
    }

    /**
     * Recorded options are replayed without the focus lines. Null puts the band back through the
     * centre, level, at its first width; the focus is drawn again.
     */
    @Override
    public void setFilterOptions(Pair<String, Object>[] options) {
        float x = 0, y = 0, angle = 0, scale = 1;
        if (options != null) {
            forbidDrawingFocus();
            for (Pair<String, Object> option : options) {
                float v = Float.parseFloat(option.second.toString());
                if (PARAM_X.equals(option.first)) x = v;
                else if (PARAM_Y.equals(option.first)) y = v;
                else if (PARAM_ANGLE.equals(option.first)) angle = v;
                else if (PARAM_SCALE.equals(option.first)) scale = v;
            }
        } else {
            permitDrawingFocus();
        }
        setOffset(x, y);
        setAngle(angle);
        setScale(scale);
    }

    /** The band is set by touches only. */
    @Override
    public View getToolBar() {
        return null;
    }

    @Override
    public View createToolBar() {
        return null;
    }
}
