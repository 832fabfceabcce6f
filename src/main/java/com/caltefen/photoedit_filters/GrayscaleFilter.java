package com.caltefen.photoedit_filters;

import android.content.Context;

import com.caltefen.photoeditor.R;

public class GrayscaleFilter extends ColorFilter {
    public static final int FILTER_ID = 10001;
    public static final String FILTER_NAME = "grayscale";

    private static final String SHADER = "precision mediump float;"
            + "varying vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;"
            + "void main()"
            + "{"
            + "vec4 c = texture2D(inputImageTexture, textureCoordinate);"
            + "float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));"
            + "gl_FragColor = vec4(l, l, l, c.a);"
            + "}";

    public GrayscaleFilter(Context context) {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_filter_grayscale_btn, SHADER);
    }
}
