/*
 * Describes grid collage 200005 by handing fixed constants to the BaseCollage constructor; it adds
 * no behaviour of its own.
 */
package com.caltefen.photoedit_collages;

import android.content.Context;

import com.caltefen.photoeditor.collage.BaseCollage;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor_filters.R;

public class grid2_200005_full extends BaseCollage implements ICollageDescription{
    private static final int COLLAGE_ID = 200005;
    /**
     * Drops the _full suffix of the class name, while COLLAGE_ID repeats the number in it.
     */
    private static final String COLLAGE_NAME = "grid2_200005";
    private static final int JSON_RES_ID = 0;
    private static final int BUTTON_IMAGE_ID = R.drawable.photoeditor_grid2_200005_full_btn;

    public grid2_200005_full(Context m_context) {
        super(m_context, COLLAGE_ID, COLLAGE_NAME, JSON_RES_ID, BUTTON_IMAGE_ID);
    }

}
