package com.caltefen.photoeditor;

import android.graphics.Bitmap;

/**
 * Builds pictures from rules: a rule is a JSON array of operations.
 */
public interface IImageProcessor {

    interface OnFinishBuildingImageListener {
        void onFinishBuilding(Bitmap image);
    }

    void processImage(String rule, OnFinishBuildingImageListener listener);

    void applyRule(String rule);

    void showGallery();

    void hideGallery();
}
