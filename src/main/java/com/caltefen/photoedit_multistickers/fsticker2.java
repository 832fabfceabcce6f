package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

/**
 * Keep FILTER_ID apart from every other sticker's ID, since it tells stickers apart. 40039 follows
 * fsticker1's 40038 in the consecutive fsticker range.
 */
public class fsticker2 extends BaseSticker implements ISticker {

    private static final int FILTER_ID = 40039; // unical number for identification between stickers

    private static final String FILTER_NAME = "fsticker2"; // name for search sticker by name

    private static final int FULL_IMAGE_ID = R.drawable.fsticker2_full; // full-scale image - real size

    // preview size
    private static final int BTN_IMAGE_ID = R.drawable.photoeditor_fsticker2_btn;

    // Constructor new sticker with
    // Context m_context - current context
    public fsticker2(Context m_context) {
        super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
    }
}
