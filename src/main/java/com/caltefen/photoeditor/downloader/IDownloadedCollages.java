package com.caltefen.photoeditor.downloader;

import com.caltefen.photoeditor.collage.ICollageDescription;

/**
 * Collages downloaded earlier and kept on the device.
 */
public interface IDownloadedCollages {

    int getResourcesCount();

    ICollageDescription getCollageDescrByNum(int num);
}
