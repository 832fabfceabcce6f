// Stand-in for the HP print SDK's ImageLoaderUtil: decodes an image file.
package com.hp.mss.hpprint.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoaderUtil {

    public static Bitmap getImageBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
