/*
 * Declares the say_blue sticker. Its constructor hands the shared sticker base class a fixed id of
 * 40028, the name "say_blue", a full-size drawable and a button drawable, and it adds no behaviour
 * of its own.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class say_blue extends BaseSticker implements ISticker {
	private static final int FILTER_ID = 40028;
	private static final String FILTER_NAME = "say_blue";
	private static final int FULL_IMAGE_ID = R.drawable.say_blue_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_say_blue_btn;

	public say_blue(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
