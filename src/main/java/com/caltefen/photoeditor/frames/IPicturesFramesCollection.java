package com.caltefen.photoeditor.frames;

/**
 * The frames offered by the frames toolbar.
 */
public interface IPicturesFramesCollection {

    int getToolCount();

    IPicturesFrame getFrameByNum(int index);

    IPicturesFrame getFrameByID(int id);

    void updateFrames();
}
