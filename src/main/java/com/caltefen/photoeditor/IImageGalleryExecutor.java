package com.caltefen.photoeditor;

/**
 * Opens the gallery to pick a picture.
 */
public interface IImageGalleryExecutor {

    void openImageGallery();
}
