package com.caltefen.photoeditor.multistickers;

/**
 * The stickers offered by the stickers toolbar.
 */
public interface IStickersCollection {

    int getToolCount();

    ISticker getStickerByNum(int num);

    ISticker getStickerByID(int id);

    ISticker getStickerByName(String name);
}
