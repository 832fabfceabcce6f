/*
 * Describes one collage, ID 300073 and name collage300073, with its button drawable and a JSON
 * resource ID of 0, through BaseCollage's five-argument constructor;
 * CollagesCollections.initCollages places it at a shuffled position.
 */
package com.caltefen.photoedit_collages;

import android.content.Context;

import com.caltefen.photoeditor.collage.BaseCollage;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor_filters.R;

public class collage300073 extends BaseCollage implements ICollageDescription {

	private static final int COLLAGE_ID = 300073;
	private static final String COLLAGE_NAME = "collage300073";
	private static final int JSON_RES_ID = 0;
	private static final int BUTTON_IMAGE_ID = R.drawable.photoeditor_collage300073_btn;


	public collage300073(Context context) {
		super(context, COLLAGE_ID, COLLAGE_NAME, JSON_RES_ID, BUTTON_IMAGE_ID);
	}
}
