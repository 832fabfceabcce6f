package com.caltefen.photoedit_filters;

import android.content.Context;

import com.caltefen.photoeditor.R;

public class InvertFilter extends ColorFilter {
    public static final int FILTER_ID = 10003;
    public static final String FILTER_NAME = "invert";

    private static final String SHADER = "precision mediump float;"
            + "varying vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "void main()"
            + "{"
            + "vec4 c = texture2D(inputImageTexture, textureCoordinate);"
            + "gl_FragColor = vec4(c.a - c.rgb, c.a);"
            + "}";

    public InvertFilter(Context context) {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_filter_invert_btn, SHADER);
    }
}
