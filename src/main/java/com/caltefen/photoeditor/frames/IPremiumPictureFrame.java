package com.caltefen.photoeditor.frames;

import android.graphics.drawable.Drawable;

/**
 * A frame that has to be bought; until then its button shows a coin.
 */
public interface IPremiumPictureFrame extends IPicturesFrame {

    boolean hasBeenBought();

    Drawable getCoinIcon();
}
