/*
 * Marks a horizontal flip in the action history; it holds no data beyond its type code, which
 * toString prints by name.
 */
package com.caltefen.photoeditor.renderer;

class HorizFlipOperation implements IActionQueue.IHorizFlipOperation {

    @Override
    public int getType() {
        return TYPE_HORIZ_FLIP;
    }

    @Override
    public String toString() {
        return "HorizFlipOperation [getType()=" + ActionQueue.getTypeName(getType()) + "]";
    }

}
