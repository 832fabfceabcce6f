package com.caltefen.photoeditor.downloader;

import com.caltefen.photoeditor.frames.IPicturesFrame;

/**
 * Frames downloaded earlier and kept on the device.
 */
public interface IDownloadedFrames {

    int getResourcesCount();

    IPicturesFrame getFrameByNum(int index);
}
