package com.caltefen.photoeditor;

/**
 * Saves the edited picture.
 */
public interface IPictureManager {

    void savePicture(boolean closeEditor);
}
