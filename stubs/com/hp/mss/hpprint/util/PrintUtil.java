// Stand-in for the HP print SDK's PrintUtil: hands the bitmap on to the platform print service (PrintHelper).
package com.hp.mss.hpprint.util;

import android.app.Activity;
import android.support.v4.print.PrintHelper;

import com.hp.mss.hpprint.model.PrintJobData;

public class PrintUtil {

    private static PrintJobData sJobData;

    public static void setPrintJobData(PrintJobData printJobData) {
        sJobData = printJobData;
    }

    public static void print(Activity activity) {
        if (sJobData == null || sJobData.getBitmap() == null) {
            return;
        }
        final PrintHelper helper = new PrintHelper(activity);
        helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        helper.printBitmap(sJobData.getJobName(), sJobData.getBitmap());
    }
}
