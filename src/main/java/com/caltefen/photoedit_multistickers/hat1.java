/*
 * Declares the hat1 sticker. Its constructor hands the shared sticker base class a fixed id of
 * 40015, the name "hat1", a full-size drawable and a button drawable, and it adds no behaviour of
 * its own.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class hat1 extends BaseSticker implements ISticker {
	private static final int FILTER_ID = 40015;
	private static final String FILTER_NAME = "hat1";
	private static final int FULL_IMAGE_ID = R.drawable.hat1_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_hat1_btn;

	public hat1(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
