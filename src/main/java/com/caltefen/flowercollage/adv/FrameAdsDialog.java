/*
 * Offers a frame or collage download through three pages in the child container banner_flo:
 * banner, progress, then message. One positive button keeps its state in its view tag, and its
 * single listener acts on that tag: start the download, cancel it, or close. newInstance and
 * onCreateView register the dialog as the ResourcesDownloader singleton's finish listener, and
 * onDownloadingFinish moves to the message page. The window width is measured in onCreateDialog
 * and applied in onResume. Settings come from the arguments bundle, and a dismissal calls
 * MainActivity.showFullAD while the dialog is attached.
 */
package com.caltefen.flowercollage.adv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.photoeditor.Logs;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;
import com.google.android.gms.ads.AdView;

@SuppressLint("ValidFragment")
public class FrameAdsDialog extends DialogFragment implements ResourcesDownloader.IDownloadingFinishListener {

	private Button positiveButton;
	private Button negativeButton;
	private View contentView;
	/**
	 * Tag values on positiveButton. Each click and each configuration change reads them to decide
	 * what happens.
	 */
	private static final int BANNER_STATE = 1;
	private static final int DOWNLOADING_STATE = 2;
	private static final int MESSAGE_STATE = 3;
	
	/**
	 * Filled in onCreateDialog and read in onResume, which runs later, so the width is known when
	 * it is applied.
	 */
	DisplayMetrics metrics = new DisplayMetrics();
	
	public static FrameAdsDialog newInstance(Bundle args) {
		FrameAdsDialog frag = new FrameAdsDialog();
		frag.setArguments(args);
		// Registering at creation lets a finish reach this instance; onDownloadingFinish returns
		// early if the dialog is not yet added.
		ResourcesDownloader.getInstance().setDownloadingFinishListener(frag);
		return frag;
	}
	
	 private AdView adView;

	public void loadContent() {
		getDialog().findViewById(R.id.bannerBtn);
	}

	/**
	 * Runs from onCreateView and again on a configuration change before the download starts.
	 * Each run adds a new BannerFragment and resets the button to BANNER_STATE with fresh
	 * listeners.
	 */
	private void setupUI(final View v) {
		BannerFragment banner = new BannerFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.banner_flo, banner);
		transaction.addToBackStack(null);
		transaction.commit();

		positiveButton = (Button) v.findViewById(R.id.bannerBtn);
		positiveButton.setTag(BANNER_STATE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the Integer tag set by setupUI, by this listener and by
				// onDownloadingFinish.
				final int buttonState = (Integer)v.getTag();
				if(buttonState == BANNER_STATE) {
					// Any exception in this branch is printed, and the dialog stays in whatever
					// state it reached.
					try{					
						// 1. Open the downloadFragment
						DownloadingProgressFragment df = new DownloadingProgressFragment();
						FragmentManager fm = getChildFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.replace(R.id.banner_flo, df);
						transaction.addToBackStack(null);
						transaction.commit();
						// 2. change the button
						negativeButton.setVisibility(View.GONE);
						positiveButton.setTag(DOWNLOADING_STATE);
						positiveButton.setText("Cancel");
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
						params.weight = 1.0f;
						positiveButton.setLayoutParams(params);
						// Makes the dialog non-cancelable so back presses and outside touches
						// cannot close it while the download runs.
						setCancelable(false);
						int size = getArguments().getInt("size");
						String domain = getArguments().getString("domain");
						String data = getArguments().getString("frames","");
						// A non-empty "frames" value selects frames. Otherwise "collages" is read,
						// and the same value is logged with false before the download starts.
						if(data.isEmpty()){
							data = getArguments().getString("collages");
							Logs.getInstance().framePushDialog(false, data);
							ResourcesDownloader.getInstance().downloadCollages(data, size, domain, df.collagesInformer);
						}else{
							Logs.getInstance().framePushDialog(false, data);
							ResourcesDownloader.getInstance().downloadFrames(data, size, domain, df.framesInformer);
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				} else if(buttonState == DOWNLOADING_STATE){
					ResourcesDownloader.getInstance().cancelDownloading();
					FrameAdsDialog.this.dismiss();
				}else if (buttonState == MESSAGE_STATE) {
					FrameAdsDialog.this.dismiss();
				}
			}
		});
		// Skip logs with true and null, then closes without downloading.
		negativeButton = (Button) v.findViewById(R.id.skipBtn);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		    	
				Logs.getInstance().framePushDialog(true, null);
				FrameAdsDialog.this.dismiss();
			} 
		});
		// Hides lo_adview on every setupUI run, including rebuilds after rotation.
		v.findViewById(R.id.lo_adview).setVisibility(View.GONE);
	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept in contentView so onConfigurationChanged can rebuild onto the same view tree.
		contentView = inflater.inflate(R.layout.popup_banner, null);
		setupUI(contentView);			
		// A dialog recreated by a rotation takes over from the one newInstance registered.
		ResourcesDownloader.getInstance().setDownloadingFinishListener(this);
		return contentView;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	    
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return dialog;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds onto the existing contentView and resets the texts while the offer is shown;
		// a running download or its message keeps its page and button.
		if ((Integer) positiveButton.getTag() == BANNER_STATE) {
			setupUI(contentView);
			positiveButton.setText(getResources().getString(R.string.dnwld_frame_apply_btn));
			negativeButton.setText(getResources().getString(R.string.dnwld_frame_skip_btn));
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A dialog closed by its activity's recreation (a rotation) is no longer attached here.
		if (getActivity() != null)
			((MainActivity)getActivity()).showFullAD();
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Full display width with content height, using the metrics measured in onCreateDialog.
		getDialog().getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDownloadingFinish() {
		// A download started before a rotation ends here in the destroyed dialog; the recreated
		// one shows the offer again.
		if (!isAdded())
			return;
		// The tag changes before the page swap, so the next click only dismisses.
		positiveButton.setText("Close");
		positiveButton.setTag(MESSAGE_STATE);
		Fragment df = new DlgMsgFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.banner_flo, df);
		transaction.addToBackStack(null);
		transaction.commit();	
	}

}
