/*
 * Describes one fixed sticker by handing its numeric id, name, full-size drawable and button
 * drawable to BaseSticker, adding no behavior of its own.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class fsticker6 extends BaseSticker implements ISticker {
	private static final int FILTER_ID = 40043;
	private static final String FILTER_NAME = "fsticker6";
	private static final int FULL_IMAGE_ID = R.drawable.fsticker6_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_fsticker6_btn; 
	
	/**
	 * The context is forwarded unchanged, and all four constants are compile-time values, so every
	 * instance describes the same sticker.
	 */
	public fsticker6(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
