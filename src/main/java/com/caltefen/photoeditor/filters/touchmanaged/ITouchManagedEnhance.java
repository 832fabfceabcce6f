package com.caltefen.photoeditor.filters.touchmanaged;

import android.view.MotionEvent;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;

/**
 * An enhance that the user moves, turns and scales with touches on the picture.
 */
public interface ITouchManagedEnhance extends IPictureEnhance {

    void setMouseParams(MotionEvent mouseParams, int mode);
}
