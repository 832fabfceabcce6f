/*
 * Shows an ad offer in a title-less dialog and can download frames or collages, swapping pages in
 * the child container appads_main_contaner. onCreateView puts AppAdsStartFragment there and hands
 * it two listeners. One listener opens a store or web link. The other shows
 * DownloadingProgressFragment and starts a download through the ResourcesDownloader singleton,
 * with this dialog registered as its finish listener. onDownloadingFinish then shows
 * DlgMsgFragment and turns the cancel button into a close button. Every setting comes from the
 * arguments bundle, and any dismissal calls MainActivity.showFullAD while the dialog is attached.
 */
package com.caltefen.flowercollage.adv;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

public class AppAdsDialog extends DialogFragment implements ResourcesDownloader.IDownloadingFinishListener {

	public static final String PACKAGE_NAME = "packagename";	
	Button cancelBtn;
	private View contentView;
	
	private View.OnClickListener m_appAdsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String packageName = getArguments().getString("pakege");
			Intent intent;
			if (packageName.contains("://")) {
			   intent = new Intent(Intent.ACTION_VIEW, 
			           Uri.parse(packageName));
			} else {
			  intent = new Intent(Intent.ACTION_VIEW, 
			           Uri.parse("market://details?id="+packageName));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent); 
			dismiss();
		}
	};
	
	/**
	 * Values go in through setArguments, so the framework keeps them when the fragment is
	 * recreated. Every key this dialog reads comes from this bundle.
	 */
	public static AppAdsDialog newInstance(Bundle args) {
		AppAdsDialog frag = new AppAdsDialog();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.app_ads_main_container, null);
		cancelBtn = (Button)contentView.findViewById(R.id.appads_cancel_frame_Btn);
		// The description and both listeners go to the start page directly. The page only holds
		// them in fields, not in its own arguments.
		Fragment df = AppAdsStartFragment.newInstance(getArguments().getString("frametext"), m_applyBtnListener, m_appAdsListener);
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.appads_main_contaner, df);
		transaction.addToBackStack(null);
		transaction.commit();	
		return contentView;
	}

	/**
	 * Shows the progress page and makes the hidden cancel button visible with a cancel-download
	 * action. The dialog becomes non-cancelable, so back presses and outside touches cannot close
	 * it mid-download. Registering as the finish listener before the download starts ensures the
	 * completion reaches this instance.
	 */
	private View.OnClickListener m_applyBtnListener = new View.OnClickListener(){
		public void onClick(View v) {		    	
			DownloadingProgressFragment df = new DownloadingProgressFragment();
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.appads_main_contaner, df);
			transaction.addToBackStack(null);
			transaction.commit();				
			cancelBtn = (Button)contentView.findViewById(R.id.appads_cancel_frame_Btn);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ResourcesDownloader.getInstance().cancelDownloading();
					dismiss();
				} 
			});			
			setCancelable(false);
			ResourcesDownloader.getInstance().setDownloadingFinishListener(AppAdsDialog.this);
			int size = getArguments().getInt("size");
			String domain = getArguments().getString("domain");
			// The "" default keeps isEmpty from failing when "frames" is absent. A non-empty value
			// selects frames; otherwise "collages" is downloaded.
			String data = getArguments().getString("frames","");
			if(data.isEmpty()){
				data = getArguments().getString("collages");
				// The informer is taken from the new progress fragment, so its bar receives the
				// percentages once its view exists.
				ResourcesDownloader.getInstance().downloadCollages(data, size, domain, df.collagesInformer);
			}else
				ResourcesDownloader.getInstance().downloadFrames(data, size, domain, df.framesInformer);
		}
	};

	/**
	 * Uses the cancelBtn reference stored by the apply listener. The button now only dismisses,
	 * because no download remains to cancel.
	 */
	@Override
	public void onDownloadingFinish() {
		// A download started before a rotation ends here in the destroyed dialog, which has
		// nothing left to update.
		if (!isAdded())
			return;
		Fragment df = new DlgMsgFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.appads_main_contaner, df);
		transaction.addToBackStack(null);
		transaction.commit();				
		cancelBtn.setText("Close");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			} 
		});	
	}

	/**
	 * A plain Dialog with no title bar; its content comes from onCreateView.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        return dialog;
	}


	/**
	 * Runs after every dismissal path: a link opened, a cancel, or the close button.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A dialog closed by its activity's recreation (a rotation) is no longer attached here.
		if (getActivity() != null)
			((MainActivity)getActivity()).showFullAD();
	}
	
	
}
