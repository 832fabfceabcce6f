/*
 * Frame 35 of the downloadable frames: tool id 35, button drawable photoeditor_frame35_btn; all
 * other behaviour comes from DownloadablePicturesFrame.
 */
package com.caltefen.photoedit_frames;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.frames.DownloadablePicturesFrame;
import com.caltefen.photoeditor_filters.R;

public class DownloadableFrame35 extends DownloadablePicturesFrame {
	private static final int FRAME_ID = 35;
	
	public DownloadableFrame35(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		// Loaded from the app resources on each call through the inherited m_context.
		return (m_context.getResources().getDrawable(R.drawable.photoeditor_frame35_btn));
	}
	
	@Override
	public int getToolID() {
		return (FRAME_ID);
	}
}
