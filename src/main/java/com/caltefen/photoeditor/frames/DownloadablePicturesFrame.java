/*
 * A frame whose picture and mask bitmaps come from a DownloadFrameTask. A new task runs on every
 * getBitmap or getMask call, with a file name built from the tool ID. Progress goes to the Handler
 * given through setDownloadingInformer(Handler), which must be set first or null is passed to the
 * task. The task gets 0 for a frame and 1 for a mask.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.caltefen.photoeditor.renderer.DownloadFrameTask;

public abstract class DownloadablePicturesFrame implements IPicturesFrame,
		IGLPicturesFrame {

	protected Bitmap m_frame;
	protected Bitmap m_mask;
	protected boolean m_scalable = false;
	

	protected boolean m_isPremium = false;
	protected Context m_context = null;
	protected boolean is_downloaded = false;

		
	public DownloadablePicturesFrame(Context context){
		m_context = context;
	}
	
	protected void downloadFrame(){
		DownloadFrameTask frameTask = new DownloadFrameTask(m_context,m_handler, 0);
		// For example, tool ID 5 gives "frame5_pic.jpg", and the mask is "frame5_mask_pic.jpg".
		m_frame = frameTask.get("frame" + getToolID() + "_pic.jpg");
	}
	
	protected void downloadMask(){
		DownloadFrameTask frameTask = new DownloadFrameTask(m_context,m_handler, 1);
		m_mask = frameTask.get("frame" + getToolID() + "_mask_pic.jpg");		
	}
	Handler m_handler;
	public void setDownloadingInformer(Handler handler){
		m_handler = handler;
	}
	
	/**
	 * The interface overload stores nothing; only the Handler overload sets m_handler.
	 */
	@Override
	public void setDownloadingInformer(IDownloadingInformer inf) {		
	}
	
	@Override
	public boolean isScalable() {		
		return m_scalable;
	}
	

	@Override
	public boolean isPremium() {
		return m_isPremium;
	}

	@Override
	public Bitmap getBitmap() {
		downloadFrame();
		return m_frame;
	}
	
	@Override
	public Bitmap getMask() {		
		downloadMask();
		return m_mask;
	}


}
