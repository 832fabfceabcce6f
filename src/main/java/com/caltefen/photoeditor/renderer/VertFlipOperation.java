/*
 * Marks a vertical flip in the action history; it holds no data beyond its type code, which
 * toString prints by name.
 */
package com.caltefen.photoeditor.renderer;

class VertFlipOperation implements IActionQueue.IVertFlipOperation {

    @Override
    public int getType() {
        return TYPE_VERT_FLIP;
    }

    @Override
    public String toString() {
        return "VertFlipOperation [getType()=" + ActionQueue.getTypeName(getType()) + "]";
    }

}
