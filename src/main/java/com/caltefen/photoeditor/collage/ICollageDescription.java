package com.caltefen.photoeditor.collage;

import android.graphics.drawable.Drawable;
import android.os.Handler;

/**
 * Describes one collage or grid: id, name, button and its data.
 */
public interface ICollageDescription {

    /**
     * Told how far the download of a collage has got.
     */
    interface IDownloadingInformer {
        void infoChange(int percent);
    }

    int getToolID();

    Drawable getButtonImage();

    String getCollageName();

    int getJSONResId();

    void setDownloadingInformer(IDownloadingInformer informer);

    void setDownloadingInformer(Handler handler);

    String getJsonString();

    int getMaskId();
}
