// Stand-in for Facebook Audience Network's NativeAdsManager: loadAds() loads the requested count at once.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Context mContext;
    private final int mCount;
    private Listener mListener;
    private int mLoaded;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        mContext = context;
        mCount = numAdsRequested;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = mCount;
                if (mListener != null) {
                    mListener.onAdsLoaded();
                }
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return mLoaded;
    }

    public NativeAd nextNativeAd() {
        if (mLoaded == 0) {
            return null;
        }
        return new NativeAd(mContext, "manager");
    }
}
