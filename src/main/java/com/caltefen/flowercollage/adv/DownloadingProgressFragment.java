/*
 * Progress page shown during a download. It exposes two informers, one for frames and one for
 * collages, that write the percentage ResourcesDownloader reports into a progress bar.
 */
package com.caltefen.flowercollage.adv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.caltefen.flowercollage.R;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor.frames.IPicturesFrame;

public class DownloadingProgressFragment extends Fragment {

	private ProgressBar m_progress;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.downloadin_fragment, container, false);
		m_progress = (ProgressBar) v.findViewById(R.id.downloading_pb);
        return v;
    }
    
    /**
     * The informers are created with the fragment, so the dialogs can pass them to the downloader
     * right after committing the transaction, before onCreateView runs. The null check drops
     * updates that arrive before the bar exists. The frame name is not used.
     */
    public IPicturesFrame.IDownloadingInformer framesInformer = new IPicturesFrame.IDownloadingInformer(){
		@Override
		public void infoChange(String name, int percent) {
			if(m_progress != null){
				m_progress.setProgress(percent);
				Log.d("FRAME", "Downloaded: "+m_progress);
			}
		}
    };
    

    public ICollageDescription.IDownloadingInformer collagesInformer = new ICollageDescription.IDownloadingInformer(){

		@Override
		public void infoChange(int percent) {
			if(m_progress != null){
				m_progress.setProgress(percent);
				Log.d("COLLAGE", "Downloaded: "+m_progress);
			}		
		}

    };
}
