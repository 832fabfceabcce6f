/*
 * Describes one collage, ID 50008 and name base8, with its button drawable; this final class
 * passes 0 for the JSON and mask resource IDs to BaseCollage's six-argument constructor and
 * inherits all behavior.
 */
package com.caltefen.photoedit_collages;

import android.content.Context;

import com.caltefen.photoeditor.collage.BaseCollage;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor_filters.R;

public final class base8 extends BaseCollage implements ICollageDescription {

	static final int COLLAGE_ID = 50008;
	static final String COLLAGE_NAME = "base8";
	static final int JSON_RES_ID = 0;
	static final int BUTTON_IMAGE_ID = R.drawable.photoeditor_base8_btn;
	private static final int MASK_IMAGE_ID = 0;
	
	public base8(Context context) {
		super(context, COLLAGE_ID, COLLAGE_NAME, JSON_RES_ID, BUTTON_IMAGE_ID, MASK_IMAGE_ID);
	}

}
