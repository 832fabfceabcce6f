/*
 * Defines a GL color filter whose fragment shader sets each pixel's red, green and blue to fixed
 * weighted sums of the input RGB, and passes its ID, name, button drawable and shader to
 * ColorFilter.
 */
package com.caltefen.photoedit_filters;

import android.content.Context;

import com.caltefen.photoeditor.R;

public class SepiaFilter extends ColorFilter {
    public static final int FILTER_ID = 10002;
    public static final String FILTER_NAME = "sepia";

    /**
     * The sums are clamped at 1.0 and alpha is kept: white (1,1,1) gives 1.351, 1.203 and 0.937,
     * so it becomes (1.0, 1.0, 0.937).
     */
    private static final String SHADER = "precision mediump float;"
            + "varying vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "void main()"
            + "{"
            + "vec4 c = texture2D(inputImageTexture, textureCoordinate);"
            + "vec3 s = vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)),"
            + " dot(c.rgb, vec3(0.349, 0.686, 0.168)),"
            + " dot(c.rgb, vec3(0.272, 0.534, 0.131)));"
            + "gl_FragColor = vec4(min(s, vec3(1.0)), c.a);"
            + "}";

    public SepiaFilter(Context context) {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_filter_sepia_btn, SHADER);
    }
}
