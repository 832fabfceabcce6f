package com.caltefen.photoeditor.renderer;

/**
 * Turns and flips the picture; applyRotation adds the change to the history.
 */
public interface IPictureRotation {

    void rotatePictureClockwise();

    void rotatePictureAnticlockwise();

    void vFlipPicture();

    void hFlipPicture();

    void applyRotation();

    boolean isRotationChanged();

    void discardRotation();
}
