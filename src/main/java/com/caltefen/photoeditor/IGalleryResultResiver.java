package com.caltefen.photoeditor;

/**
 * Receives the path of the picture picked in the gallery.
 */
public interface IGalleryResultResiver {

    void getGalleryResult(String path);
}
