package com.caltefen.photoeditor.renderer;

/**
 * Asks for the picture to be drawn again.
 */
public interface IPictureUpdater {

    void repaint();
}
