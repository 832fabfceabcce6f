package com.caltefen.photoeditor.multistickers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * One sticker, found by its id or its name.
 */
public interface ISticker {

    int getToolID();

    String getStickerName();

    /**
     * Image of the sticker's button in the stickers toolbar.
     */
    Drawable getButtonImage();

    /**
     * Full-scale image placed on the picture, decoded on each call.
     */
    Bitmap getFullImage();
}
