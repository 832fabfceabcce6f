package com.caltefen.photoeditor;

/**
 * Stickers tool (toolbar 1008): the same stickers toolbar and enhance as MultiStickerFragment.
 */
public class StickersToolbarFragment extends MultiStickerFragment {
}
