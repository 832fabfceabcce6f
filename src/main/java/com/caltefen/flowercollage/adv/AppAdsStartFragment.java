/*
 * First page of the ad dialog: a description, a download button and up to two images from the
 * app's external pictures directory, scaled with Picasso to the screen width. newInstance hands
 * over the description and both click listeners through plain fields, not arguments, so they exist
 * only on the instance it built. An image whose file is missing or zero-length is skipped, and its
 * view keeps whatever the layout gives it.
 */
package com.caltefen.flowercollage.adv;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltefen.flowercollage.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class AppAdsStartFragment extends Fragment {
	
	private String m_descr;
	private View.OnClickListener m_applyListener;
	private View.OnClickListener m_adsListener;

	public static AppAdsStartFragment newInstance(String frameDescr, View.OnClickListener applyBtnListener, View.OnClickListener appAdsListener) {
		AppAdsStartFragment frag = new AppAdsStartFragment();
		frag.setListener(applyBtnListener, appAdsListener);
		frag.setFrameDescription(frameDescr);
		return frag;
	}
	
	/**
	 * The apply listener goes to the download button. The ads listener goes only to the app banner
	 * image.
	 */
	private void setListener(View.OnClickListener apply, View.OnClickListener ads){
		m_applyListener = apply;
		m_adsListener = ads;
	}
	
	private void setFrameDescription(String d){
		m_descr = d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.app_ads_start_popup, null);
		ImageButton downloadFrame = (ImageButton) v.findViewById(R.id.appads_frame_apply);
		downloadFrame.setOnClickListener(m_applyListener);
		
		TextView imageDescr = (TextView) v.findViewById(R.id.appads_frame_descr);
		imageDescr.setText(m_descr);
		
		// The default display's pixel width is the basis for both image sizes.
		DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		File src = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"adimg.jpg");
		// inJustDecodeBounds reads only the file's dimensions, without building a bitmap. The
		// small image is a fifth of the screen width, with its height following the aspect ratio:
		// on a 1080 px screen a 400x200 file becomes 216x108.
		if(src.exists()&&src.length()!=0) {	
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getAbsolutePath(),options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
			
			ImageView adImgView = (ImageView) v.findViewById(R.id.appads_frame_image);
			Picasso.with(getActivity())
	        .load(src)
	        .resize(metrics.widthPixels/5, (int) ((metrics.widthPixels/5)/((float) imageWidth/imageHeight)))
	        .into(adImgView);			
		}
		
		
		File appSrc = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"adAppimg.jpg");
		if(appSrc.exists()&&appSrc.length()!=0) {	
	            final BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(appSrc.getAbsolutePath(),options);
	            int imageHeight = options.outHeight;
	            int imageWidth = options.outWidth;
	            int width;
	            // At 120 dpi a tenth of the width is left as margin, otherwise a twentieth. A 480
	            // px screen gives 432 px at 120 dpi and 456 px otherwise.
	            if(metrics.densityDpi==120)
	            {
	            	width=metrics.widthPixels-metrics.widthPixels/10;
	            }else
	            	width = metrics.widthPixels-metrics.widthPixels/20;
	            	
				ImageView adAppView = (ImageView) v.findViewById(R.id.appads_appbanner_image);
				// The banner opens the store link only when its file exists, because the listener
				// is set only inside this branch.
				adAppView.setOnClickListener(m_adsListener);
				Picasso.with(getActivity())
		        .load(appSrc)
		        .resize(width, (int) ((width)/((float) imageWidth/imageHeight)))
		        .into(adAppView);			
			}

		return v;
	}
}
