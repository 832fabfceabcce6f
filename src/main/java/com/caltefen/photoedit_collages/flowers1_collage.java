/*
 * Describes the Flowers 1 collage by handing fixed constants to the BaseCollage constructor; it
 * adds no behaviour of its own.
 */
package com.caltefen.photoedit_collages;

import android.content.Context;

import com.caltefen.photoeditor.collage.BaseCollage;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor_filters.R;

/**
 *
 * Flowers 1
 */
public class flowers1_collage extends BaseCollage implements ICollageDescription{
    static final int COLLAGE_ID = 50018;
    /**
     * Same text as the class name; package-private, so readable from other classes in this
     * package.
     */
    static final String COLLAGE_NAME = "flowers1_collage";
    static final int JSON_RES_ID = 0;
    static final int BUTTON_IMAGE_ID = R.drawable.flowers1_collage;

    public flowers1_collage(Context m_context) {
        super(m_context, COLLAGE_ID, COLLAGE_NAME, JSON_RES_ID, BUTTON_IMAGE_ID);
    }

}
