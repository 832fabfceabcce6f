package com.caltefen.photoeditor.frames;

import android.graphics.drawable.Drawable;
import android.os.Handler;

/**
 * A frame as the frames toolbar and the renderer see it.
 */
public interface IPicturesFrame {

    /**
     * Told how far the download of a frame has got.
     */
    interface IDownloadingInformer {
        void infoChange(String name, int percent);
    }

    Drawable getButtonImage();

    int getToolID();

    boolean isPremium();

    boolean isScalable();

    void setDownloadingInformer(Handler handler);

    void setDownloadingInformer(IDownloadingInformer informer);
}
