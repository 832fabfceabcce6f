package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

/**
 * Keep FILTER_ID apart from every other sticker's ID, since it tells stickers apart. The fsticker
 * classes use consecutive values 40038 to 40042, and this is the first.
 */
public class fsticker1 extends BaseSticker implements ISticker {

    private static final int FILTER_ID = 40038; // unical number for identification between stickers

    private static final String FILTER_NAME = "fsticker1"; // name for search sticker by name

    private static final int FULL_IMAGE_ID = R.drawable.fsticker1_full; // full-scale image - real size

    // preview size
    private static final int BTN_IMAGE_ID = R.drawable.photoeditor_fsticker1_btn;

    // Constructor new sticker with
    // Context m_context - current context
    public fsticker1(Context m_context) {
        super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
    }
}
