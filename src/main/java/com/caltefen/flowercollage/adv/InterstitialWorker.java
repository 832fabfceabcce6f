/*
 * Wraps a Google Mobile Ads interstitial. The constructor creates it for a context.
 * initInterstitialAd sets the ad unit, builds a reusable request and loads the first ad, and each
 * close loads the next one. initInterstitialAd must run before loadNextInterstitialAd, because it
 * creates the request builder. Ads are shown only once loaded; showInterstitialAdWithDelay also
 * limits shows per tag with timestamps kept in shared preferences.
 */
package com.caltefen.flowercollage.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialWorker {

    private InterstitialAd mInterstitial;
    private AdRequest.Builder mAdRequestBuilder;
    private String mAdUnitId;
    private Context m_Context;
    
    public InterstitialWorker(Context context, String adunitid){
    	m_Context = context;
    	mInterstitial = new InterstitialAd(m_Context);
    	mAdUnitId = adunitid;
    }
	  
	public void initInterstitialAd() {
        mInterstitial.setAdUnitId(mAdUnitId);
        
        mAdRequestBuilder = new AdRequest.Builder();
        mAdRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
        
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
            // Maps the four known codes to text; any other code logs an empty reason. No reload is
            // requested here.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                String errorReason = "";
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorReason = "Internal error";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorReason = "Invalid request";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorReason = "Network Error";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorReason = "No fill";
                        break;
                }
                Log.d("DEBUG", String.format("onAdFailedToLoad(%s)", errorReason));
            }
            @Override
            public void onAdClosed() {
                loadNextInterstitialAd();
            	Log.println(Log.INFO, "ADS", "onClosed");
            }
        });
        loadNextInterstitialAd();
    }
	  
	public void loadNextInterstitialAd() {
		mInterstitial.loadAd(mAdRequestBuilder.build());
	}
  
	/**
	 * Does nothing when no ad has loaded yet.
	 */
	public void showInterstitialAd(){
	   if (mInterstitial.isLoaded()) {
           mInterstitial.show();
       }	   
	}

	public void showInterstitialAdWithDelay(int showDelay, String tag){
	    // checkTime runs only when an ad is loaded, so the delay restarts only with an ad shown.
	    if (mInterstitial.isLoaded()&&checkTime(showDelay, tag)){
	    	mInterstitial.show();
	    }
	}

	/**
	 * Keeps one timestamp per tag under "LAST_START_"+tag. The first call for a tag stores the
	 * current time and returns true. Later calls return true and store a new time only when more
	 * than seconds*1000 ms have passed. With 60 seconds and a stored time t, a call at t+30000
	 * returns false and leaves t unchanged; a call at t+61000 returns true and stores it.
	 */
	private boolean checkTime(int seconds, String tag){
	    boolean result = true;
	    long currentTime = System.currentTimeMillis();

	    SharedPreferences prefs =  m_Context.getSharedPreferences("ADLISTDIALOG",Context.MODE_PRIVATE);
	    long lastStart = prefs.getLong("LAST_START_"+tag, 0);

	    if(lastStart == 0) {
	        // commit writes synchronously, so the stored time is already saved when the method
	        // returns.
	        prefs.edit().putLong("LAST_START_"+tag, currentTime).commit();
	    }else{
	        if (currentTime - lastStart > seconds * 1000){
	            prefs.edit().putLong("LAST_START_"+tag, currentTime).commit();
	        }else{
	            result = false;
	        }
	    }
	    return result;
	}
	
}
