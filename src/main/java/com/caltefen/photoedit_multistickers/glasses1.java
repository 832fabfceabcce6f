/*
 * Declares a sticker whose only code is a constructor passing BaseSticker a fixed ID, a name, a
 * full-image drawable and a button drawable.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class glasses1 extends BaseSticker implements ISticker {
	/**
	 * Twelfth in the 40001-based ID sequence; glass1 holds 40011.
	 */
	private static final int FILTER_ID = 40012;
	private static final String FILTER_NAME = "glasses1";
	private static final int FULL_IMAGE_ID = R.drawable.glasses1_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_glasses1_btn;

	public glasses1(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
