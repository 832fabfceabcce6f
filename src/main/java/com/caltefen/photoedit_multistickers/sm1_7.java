/*
 * Declares the sm1_7 sticker. Its constructor hands the shared sticker base class a fixed id of
 * 40033, the name "sm1_7", a full-size drawable and a button drawable, and it adds no behaviour of
 * its own.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class sm1_7 extends BaseSticker implements ISticker {
	private static final int FILTER_ID = 40033;
	private static final String FILTER_NAME = "sm1_7";
	private static final int FULL_IMAGE_ID = R.drawable.sm1_7_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_sm1_7_btn;

	public sm1_7(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
