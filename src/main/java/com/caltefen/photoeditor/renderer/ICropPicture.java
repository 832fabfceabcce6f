/*
 * Declares the crop frame laid over a picture: callers show or hide it, choose square, 3:4, 9:16,
 * 4:3, 16:9 or free framing, and read or set its four borders through the mutable CropRect holder
 * before calling cropPicture.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.Bitmap;

/**
 * Crop frame over the picture, with its framing modes.
 */
public interface ICropPicture {

    /**
     * Borders of the crop frame.
     */
    public static class CropRect {
        /**
         * All four borders are public floats with no range check here, so the class that applies a
         * CropRect decides what values it accepts.
         */
        public float topBorder;
        public float bottomBorder;
        public float leftBorder;
        public float rightBorder;
    }

    void showCropFrame();

    void hideCropFrame();

    void cropPicture();

    void setCornerIcon(Bitmap icon);

    void setSquareFraming();

    void set3x4RectangleFraming();

    void set9x16RectangleFraming();

    void set4x3RectangleFraming();

    void set16x9RectangleFraming();

    void setFreeFraming();

    void setCropRect(CropRect rect);

    CropRect getCropRect();
}
