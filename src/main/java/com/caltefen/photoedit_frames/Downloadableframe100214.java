/*
 * Declares one downloadable picture frame whose toolbar button comes from a drawable resource and
 * whose tool ID is the fixed value 100214.
 */
package com.caltefen.photoedit_frames;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.frames.DownloadablePicturesFrame;
import com.caltefen.photoeditor_filters.R;

public class Downloadableframe100214 extends DownloadablePicturesFrame {
	private static final int FRAME_ID = 100214; 
	
	public Downloadableframe100214(Context context) {
		super(context);
        
	}
	
	@Override
	public Drawable getButtonImage() {
		 // The drawable is resolved through the inherited context on each call, and nothing is
		 // cached here.
		 return m_context.getResources().getDrawable(R.drawable.photoeditor_frame100214_btn);
	}
	 
	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}
