// Stand-in for the HP print SDK's ImageAsset: a bitmap and its printed size.
package com.hp.mss.hpprint.model.asset;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageAsset {

    public enum MeasurementUnits { INCHES }

    private final Bitmap mBitmap;

    public ImageAsset(Context context, Bitmap bitmap, MeasurementUnits units, float width, float height) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
