/*
 * Reuses all of FilterOperation's state and behaviour and changes only the type code it reports.
 */
package com.caltefen.photoeditor.renderer;

class StickerOperation extends FilterOperation implements IActionQueue.IStickerOperation {

    @Override
    public int getType() {
        return TYPE_STICKER;
    }

}
