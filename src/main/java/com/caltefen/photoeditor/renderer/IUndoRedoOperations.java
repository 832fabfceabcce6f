package com.caltefen.photoeditor.renderer;

/**
 * Moves back and forward through the history of operations.
 */
public interface IUndoRedoOperations {

    void undoOperation();

    void redoOperation();

    boolean isNextOperation();

    boolean isPrevOperation();
}
