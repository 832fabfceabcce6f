/*
 * Counts shown ads by the "onClosed" lines InterstitialWorker logs under the ADS tag, checking
 * that a show before any load does nothing and that each tag keeps its own delay.
 */
package com.caltefen.flowercollage.adv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialWorkerTest {

    /**
     * Counts every onClosed line under ADS since the last ShadowLog.clear.
     */
    private static int closedAds() {
        int closed = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADS")) {
            closed += "onClosed".equals(item.msg) ? 1 : 0;
        }
        return closed;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAdIsShownOncePerDelayAndTheNextOneLoadsWhenItCloses() {
        ShadowLog.clear();
        InterstitialWorker worker = new InterstitialWorker(RuntimeEnvironment.getApplication(), "unit");
        // Asking before initInterstitialAd has loaded an ad must show nothing.
        worker.showInterstitialAd();
        worker.initInterstitialAd();
        idle();
        assertEquals(0, closedAds());

        // First request for the tag push with a delay of 60: one ad is shown and closed.
        worker.showInterstitialAdWithDelay(60, "push");
        idle();
        assertEquals(1, closedAds());

        // the next ad has loaded after the close, but the delay for the tag has not passed
        worker.showInterstitialAdWithDelay(60, "push");
        idle();
        assertEquals(1, closedAds());

        // A different tag has its own delay, so it shows the ad loaded after the previous close.
        worker.showInterstitialAdWithDelay(60, "other");
        idle();
        assertEquals(2, closedAds());
    }
}
