// Stand-in for the Facebook SDK's ShareDialog: hands the first photo on to the platform as ACTION_SEND.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the SDK posts to Facebook, this saves only the first photo as a JPEG and offers it to any
 * ACTION_SEND handler.
 */
public class ShareDialog {

    public static void show(Activity activity, SharePhotoContent content) {
        if (content.getPhotos().isEmpty() || content.getPhotos().get(0).getBitmap() == null) {
            return;
        }
        final File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        final File file = new File(dir, "facebook_share.jpg");
        try {
            final FileOutputStream out = new FileOutputStream(file);
            content.getPhotos().get(0).getBitmap().compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            activity.startActivity(send);
        } catch (IOException | ActivityNotFoundException e) {
            Log.e("ShareDialog", "share failed", e);
        }
    }
}
