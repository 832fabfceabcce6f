// Stand-in for the HP print SDK's PrintJobData: the item and job name to print.
package com.hp.mss.hpprint.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;

public class PrintJobData {

    private final PrintItem mItem;
    private String mJobName = "";

    public PrintJobData(Context context, PrintItem item) {
        mItem = item;
    }

    public void setJobName(String jobName) {
        mJobName = jobName;
    }

    public String getJobName() {
        return mJobName;
    }

    /** The platform print dialog lets the user pick the page; the stand-in keeps no options. */
    public void setPrintDialogOptions(PrintAttributes attributes) {
    }

    public Bitmap getBitmap() {
        return mItem.mAsset.getBitmap();
    }
}
