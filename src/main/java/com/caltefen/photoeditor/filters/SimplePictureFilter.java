package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the GL filters: holds the context and the shader program, compiles shaders, makes the
 * framebuffer a pass draws into, and draws one textured quad with the pass parameters.
 */
public abstract class SimplePictureFilter implements IGLPictureFilter {

    private static final String TAG = "SimplePictureFilter";

    /**
     * Vertex shader shared by the one-pass filters: the quad goes through uMVPMatrix and hands the
     * texture coordinate on.
     */
    protected static final String BASE_VERTEX_SHADER = "attribute vec4 position;"
            + "attribute vec4 inputTextureCoordinate;"
            + "uniform mat4 uMVPMatrix;"
            + "varying vec2 textureCoordinate;"
            + "void main()"
            + "{"
            + "gl_Position = uMVPMatrix * position;"
            + "textureCoordinate = inputTextureCoordinate.xy;"
            + "}";

    protected Context m_context;
    protected int m_vertexShader;
    protected int m_fragmentShader;
    protected int m_glProgram;
    protected boolean m_isInit = false;
    /** the GL context generation (GLRenderer counts them) the filter was last asked about */
    private long m_glGeneration;

    public SimplePictureFilter(Context context) {
        m_context = context;
    }

    /**
     * A newer GL context holds none of the programs and textures made before, so the filter is
     * then set up again.
     */
    @Override
    public boolean isInitialized(long parms) {
        if (parms > m_glGeneration) {
            m_glGeneration = parms;
            m_isInit = false;
        }
        return m_isInit;
    }

    /**
     * Filters draw into a framebuffer bound to the destination texture.
     */
    @Override
    public boolean isRenderingToTexRequred() {
        return true;
    }

    /**
     * Compiles one shader; returns 0 (and logs why) when it does not compile.
     */
    protected int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader not compiled: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Builds m_glProgram from the two shader sources.
     */
    protected void createProgram(String vertexShader, String fragmentShader) {
        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        m_glProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_glProgram, m_vertexShader);
        GLES20.glAttachShader(m_glProgram, m_fragmentShader);
        GLES20.glLinkProgram(m_glProgram);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(m_glProgram, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e(TAG, "Program not linked: " + GLES20.glGetProgramInfoLog(m_glProgram));
        }
    }

    /**
     * Makes a framebuffer with the texture as its colour attachment and leaves it bound. The caller
     * deletes it with glDeleteFramebuffers(1, result, 0).
     */
    protected int[] createFrameBufer(int texId) {
        int[] frameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texId, 0);
        return frameBuffer;
    }

    /**
     * Sets the filter's own uniforms; called with m_glProgram in use, before the draw.
     */
    protected void setUniforms(IGLBasePictureFilter.FilterParams params) {
    }

    /**
     * One pass: the source texture is drawn through m_glProgram into the destination texture, then
     * the finisher is told.
     */
    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params) {
        int[] frameBuffer = createFrameBufer(params.texArray.get(params.destTexture));
        GLES20.glUseProgram(m_glProgram);

        int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, params.canvasCoords);

        int textureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray.get(params.srcTexture));
        GLES20.glUniform1i(textureHandle, params.srcTexture);

        int texCoordHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

        int mvpHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, params.mvpMatrix, 0);

        setUniforms(params);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glFinish();
        if (params.finisher != null)
            params.finisher.finished();
    }

    /** A direct buffer in native order holding the values, read from the start. */
    public static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
