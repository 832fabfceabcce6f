/*
 * Marks a filter operation as the enhance kind by returning TYPE_ENHANCE from getType.
 */
package com.caltefen.photoeditor.renderer;

class EnhanceOperation extends FilterOperation implements IActionQueue.IEnhanceOperation {

    @Override
    public int getType() {
        return TYPE_ENHANCE;
    }

}
