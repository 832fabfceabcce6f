package com.caltefen.photoedit_enhance;

import android.content.Context;

import com.caltefen.photoeditor.R;

/**
 * Sharpness 0..100: the difference from the mean of the four neighbours is added back.
 */
public class SharpEnhance extends SliderEnhance {
    public static final int FILTER_ID = 11002;
    public static final String FILTER_NAME = "sharp";
    public static final String PARAM_VALUE = "value";

    private static final String SHADER = "precision mediump float;"
            + "varying vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "uniform vec2 texel;"
            + "uniform float value;"
            + "void main()"
            + "{"
            + "vec4 c = texture2D(inputImageTexture, textureCoordinate);"
            + "vec3 n = (texture2D(inputImageTexture, textureCoordinate + vec2(texel.x, 0.0)).rgb"
            + " + texture2D(inputImageTexture, textureCoordinate - vec2(texel.x, 0.0)).rgb"
            + " + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texel.y)).rgb"
            + " + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texel.y)).rgb) * 0.25;"
            + "gl_FragColor = vec4(clamp(c.rgb + (c.rgb - n) * value, 0.0, 1.0), c.a);"
            + "}";

    public SharpEnhance(Context context) {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_enhance_sharp_btn, SHADER,
                new String[]{PARAM_VALUE}, new int[]{R.string.enhance_sharpness}, 0, 100, 0);
    }

    @Override
    protected float toUniform(int option, int value) {
        return value / 25f;
    }
}
