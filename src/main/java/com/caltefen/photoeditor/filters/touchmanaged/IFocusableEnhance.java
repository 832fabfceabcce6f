package com.caltefen.photoeditor.filters.touchmanaged;

/**
 * A touch managed enhance that draws focus markers, which are switched off before it is applied.
 */
public interface IFocusableEnhance extends ITouchManagedEnhance {

    void forbidDrawingFocus();

    boolean isFocusDrawing();

    void permitDrawingFocus();
}
