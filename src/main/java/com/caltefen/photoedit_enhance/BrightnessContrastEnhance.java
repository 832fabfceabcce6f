package com.caltefen.photoedit_enhance;

import android.content.Context;

import com.caltefen.photoeditor.R;

/**
 * Brightness and contrast, each -100..100 (0 leaves the picture as it is).
 */
public class BrightnessContrastEnhance extends SliderEnhance {
    public static final int FILTER_ID = 11001;
    public static final String FILTER_NAME = "brightness_contrast";
    public static final String PARAM_BRIGHTNESS = "value_brightness";
    public static final String PARAM_CONTRAST = "value_contrast";

    private static final String SHADER = "precision mediump float;"
            + "varying vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "uniform float value_brightness;"
            + "uniform float value_contrast;"
            + "void main()"
            + "{"
            + "vec4 c = texture2D(inputImageTexture, textureCoordinate);"
            + "vec3 rgb = (c.rgb - 0.5) * value_contrast + 0.5 + value_brightness;"
            + "gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), c.a);"
            + "}";

    public BrightnessContrastEnhance(Context context) {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_enhance_bc_btn, SHADER,
                new String[]{PARAM_BRIGHTNESS, PARAM_CONTRAST},
                new int[]{R.string.enhance_brightness, R.string.enhance_contrast}, -100, 100, 0);
    }

    @Override
    protected float toUniform(int option, int value) {
        // brightness shifts by up to half the range; contrast scales by 0..2
        return option == 0 ? value / 200f : (100 + value) / 100f;
    }
}
