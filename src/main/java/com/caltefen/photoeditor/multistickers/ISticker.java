package com.caltefen.photoeditor.multistickers;

/**
 * One sticker, found by its id or its name.
 */
public interface ISticker {

    int getToolID();

    String getStickerName();
}
