/*
 * Checks ActionQueue's undo and redo cursor. getCurrentPos is the index of the current operation,
 * and getPrevOperation and getNextOperation each return an operation and move the cursor. Adding
 * an operation after an undo drops everything past the cursor, and createOperation yields each
 * known type.
 */
package com.caltefen.photoeditor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionQueueTest {

    @Test
    public void undoThenNewOperationDropsTheRedoTail() {
        ActionQueue queue = new ActionQueue();
        IActionQueue.IOperation rotation = queue.createOperation(IActionQueue.IOperation.TYPE_ROTATION);
        IActionQueue.IOperation crop = queue.createOperation(IActionQueue.IOperation.TYPE_CROP);
        IActionQueue.IOperation flip = queue.createOperation(IActionQueue.IOperation.TYPE_HORIZ_FLIP);
        queue.addOperation(rotation);
        queue.addOperation(crop);
        assertEquals(1, queue.getCurrentPos());

        // Undo returns the operation at position 1, then moves the cursor back to 0.
        assertSame(crop, queue.getPrevOperation());
        assertEquals(0, queue.getCurrentPos());
        assertSame(crop, queue.getNextOperation());
        // Redo past the last operation gives null.
        assertNull(queue.getNextOperation());

        queue.setCurrentPos(0);
        queue.addOperation(flip);
        assertEquals(2, queue.getOperationsCount());
        assertEquals(1, queue.getCurrentPos());
        assertSame(flip, queue.getLastOperation());
    }

    @Test
    public void createOperationBuildsEachType() {
        ActionQueue queue = new ActionQueue();
        // The loop relies on the type constants from TYPE_ROTATION to TYPE_STICKER being
        // consecutive ints.
        for (int type = IActionQueue.IOperation.TYPE_ROTATION; type <= IActionQueue.IOperation.TYPE_STICKER; type++)
            assertEquals(type, queue.createOperation(type).getType());
    }
}
