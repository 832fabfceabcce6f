/*
 * Base for frame collections, holding the context and a list of frames filled from the shared
 * downloader's frames.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;

import com.caltefen.photoeditor.downloader.IDownloadedFrames;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePictureFramesCollection implements IPicturesFramesCollection{

	protected Context m_context = null;
	protected boolean m_frmsBought = false;
	protected List<IPicturesFrame> m_framesArray = new ArrayList<IPicturesFrame>();

	public BasePictureFramesCollection(Context context) {
		m_context = context;
	}
	
	protected void initFrames(){
		// Appends frames in index order. When no frames are available the list stays as it is, and
		// calling this twice adds each frame again.
		IDownloadedFrames frms = ResourcesDownloader.getInstance().getFrames();
		if (frms!=null){
			for (int i = 0; i < frms.getResourcesCount(); i++) {
				m_framesArray.add(frms.getFrameByNum(i));
			}		
		}
	}

}
