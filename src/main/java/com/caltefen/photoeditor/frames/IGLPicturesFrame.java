package com.caltefen.photoeditor.frames;

import android.graphics.Bitmap;

/**
 * The frame and mask pictures the renderer draws.
 */
public interface IGLPicturesFrame {

    Bitmap getBitmap();

    Bitmap getMask();
}
