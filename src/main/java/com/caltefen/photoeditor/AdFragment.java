package com.caltefen.photoeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The editor's banner: an AdMob banner for the ad unit id passed as argument
 * PhotoEditorActivity.KEY_AD_ID.
 */
public class AdFragment extends Fragment {

    private AdView m_adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_adView = new AdView(getActivity());
        m_adView.setAdSize(AdSize.BANNER);
        m_adView.setAdUnitId(getArguments().getString(PhotoEditorActivity.KEY_AD_ID));
        m_adView.loadAd(new AdRequest.Builder().build());
        return m_adView;
    }

    @Override
    public void onPause() {
        m_adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_adView.resume();
    }

    @Override
    public void onDestroy() {
        // no view when the editor finishes in its onCreate (a missing photo)
        if (m_adView != null)
            m_adView.destroy();
        super.onDestroy();
    }
}
