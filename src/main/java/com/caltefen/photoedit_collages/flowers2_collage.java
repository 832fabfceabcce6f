/*
 * Describes the Flowers 2 collage by handing fixed constants to the BaseCollage constructor; it
 * adds no behaviour of its own.
 */
package com.caltefen.photoedit_collages;

import android.content.Context;

import com.caltefen.photoeditor.collage.BaseCollage;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor_filters.R;

/**
 *
 * Flowers 2
 */
public class flowers2_collage  extends BaseCollage implements ICollageDescription{
    static final int COLLAGE_ID = 50019;
    /**
     * Same text as the class name; package-private, so readable from other classes in this
     * package.
     */
    static final String COLLAGE_NAME = "flowers2_collage";
    static final int JSON_RES_ID = 0;
    static final int BUTTON_IMAGE_ID = R.drawable.flowers2_collage;

    public flowers2_collage(Context m_context) {
        super(m_context, COLLAGE_ID, COLLAGE_NAME, JSON_RES_ID, BUTTON_IMAGE_ID);
    }

}
