/*
 * Supplies one sticker's constant id, name and two drawable resource ids, for the full image and
 * the button, to BaseSticker, adding no behavior.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class sticker400228 extends BaseSticker implements ISticker {
	private static final int FILTER_ID = 400212;
	private static final String FILTER_NAME = "sticker400228";
	private static final int FULL_IMAGE_ID = R.drawable.sticker400228_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_sticker400228_btn; 
	
	/**
	 * All instances carry the same sticker description; only the context passed to the superclass
	 * changes between them.
	 */
	public sticker400228(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
