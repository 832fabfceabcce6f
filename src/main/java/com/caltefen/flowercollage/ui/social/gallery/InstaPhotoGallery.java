/*
 * Hosts two tabs of InstaGalleryGridFragment, the user's own media and their feed, both built with
 * the token from the launching intent. setColumns picks the grid column count and preview size
 * from the screen width, and the fragments read them back through getSpan and getImageSize. A
 * tapped photo arrives as a file path through startPhotoEditor. The path of the edited result is
 * then media-scanned and passed to ImageSharingActivity, and an interstitial ad is shown. A banner
 * ad is also loaded when the screen opens.
 */
package com.caltefen.flowercollage.ui.social.gallery;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.caltefen.flowercollage.ImageSharingActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.flowercollage.adv.InterstitialWorker;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class InstaPhotoGallery extends AppCompatActivity{
	
	public static final String KEY_INSTA_TOKEN = "token";

	private ViewPager mViewPager;
	private InterstitialWorker mIw;

	private int mSpan = 2;
	private int mPreviewSize = 0;
	private String mToken = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instagram_gallery);
		
		AdView mAdView = (AdView) findViewById(R.id.mainAdView);
		mIw = new InterstitialWorker(this, getString(R.string.admob_inter));
		mIw.initInterstitialAd();

		// This second worker is used only here: its interstitial is requested and shown as soon as
		// the gallery opens.
		InterstitialWorker mDownloadingIw = new InterstitialWorker(this, getString(R.string.admob_inter));
		mDownloadingIw.initInterstitialAd();
		mDownloadingIw.showInterstitialAd();
		
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		Toolbar toolbar = (Toolbar) findViewById(R.id.insta_gallery_toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(false);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mIw = new InterstitialWorker(this, getString(R.string.admob_inter));
		mIw.initInterstitialAd();

		// Runs before the pager is given its adapter, because the fragments' views read getSpan
		// and getImageSize.
		setColumns();

		// Create the adapter that will return a fragment for each of the two
		// tabs of the activity.
		SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.insta_galler_pager);
		mViewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.insta_gallery_tabs);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
        tabLayout.setupWithViewPager(mViewPager);
        
        mToken = getIntent().getExtras().getString(KEY_INSTA_TOKEN);
	}


	class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is the tab for the user's own media; every other position is the feed.
			switch (position) {
				case 0:
					return InstaGalleryGridFragment.newUserGreedInstance(mToken);
				default:
					return InstaGalleryGridFragment.newFeedGreedInstance(mToken);
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "Own";
				default:
					return "Feed";
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 432 is the request code startPhotoEditor passes to the editor.
		if(requestCode == 432){
			if(resultCode == RESULT_OK) {
				// The editor returns the saved file's path under this extra. Scanning it adds the
				// file to the media store, and the sharing screen receives twice the preview size
				// as its view size.
				String resFilePath = data.getExtras().getString("result_path_image_full");
				MediaScannerConnection.scanFile(this, new String[] {resFilePath}, null, null);
				Intent startIntent = new Intent(this, ImageSharingActivity.class);
				startIntent.putExtra(ImageSharingActivity.IMAGE_FULL_PATH, resFilePath);
				startIntent.putExtra(ImageSharingActivity.IMAGE_VIEW_SIZE, mPreviewSize * 2);
				startActivityForResult(startIntent, ImageSharingActivity.IMAGE_SHARING_RES_CODE);
				mIw.showInterstitialAd();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void startPhotoEditor(String imagePath){
		Intent intent = new Intent(this, PhotoEditorActivity.class);
		// key_source carries the path of the cached download, and the editor's result comes back
		// through onActivityResult.
		intent.putExtra("key_source", imagePath);
		intent.putExtra("resclassname", getString(R.string.photo_res_factory));
		intent.putExtra("adId", getString(R.string.admob_banner));
		startActivityForResult(intent, 432);
	}

	/**
	 * Uses two columns below 480 px of width, three from 480 px, and four from 720 px unless the
	 * density is 320 dpi. The preview size leaves 8 px of the width plus 10 px per cell: at 1080
	 * px and 480 dpi, span 4 gives (1080-8)/4-10 = 258, and at 720 px and 320 dpi, span 3 gives
	 * 712/3-10 = 227. Without a WindowManager the span stays 2 and the size stays 0.
	 */
	private void setColumns(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		if(wm != null){
			wm.getDefaultDisplay().getMetrics(metrics);
			
			if(metrics.widthPixels >= 480)
				mSpan = 3;
			if(metrics.widthPixels >= 720 && metrics.densityDpi != 320)
				mSpan = 4;
			mPreviewSize = (metrics.widthPixels - 8)/mSpan - 10;
		}
	}



	public int getImageSize() {
		return mPreviewSize;
	}



	public int getSpan() {
		return mSpan;
	}
}
