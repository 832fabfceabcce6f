/*
 * Defines one frame for the downloadable collection, which reports the fixed tool ID 100213 and
 * loads its button image from the photoeditor_frame100213_btn drawable through the inherited
 * m_context.
 */
package com.caltefen.photoedit_frames;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.frames.DownloadablePicturesFrame;
import com.caltefen.photoeditor_filters.R;

public class Downloadableframe100213 extends DownloadablePicturesFrame {
	private static final int FRAME_ID = 100213;
	
	public Downloadableframe100213(Context context) {
		super(context);
	}
	
	@Override
	public Drawable getButtonImage() {
		return (m_context.getResources().getDrawable(R.drawable.photoeditor_frame100213_btn));
	}
	
	@Override
	public int getToolID() {
		return (FRAME_ID);
	}
}
