/*
 * Test helpers that build one draw pass's FilterParams and send synthetic MotionEvent gestures to
 * an ITouchManagedEnhance through setMouseParams. drag and twoFingers build their events with
 * event(), which gives each pointer its index as its id and marks each event 10 ms after the last
 * one, using the static time counter. The counters are static, so they carry over from one test to
 * the next.
 */
package com.caltefen.photoedit_enhance;

import android.view.MotionEvent;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Test help: one draw pass's parameters, and touch gestures fed through setMouseParams. */
public final class Touches {
    /**
     * Counts calls of the finish callback in the params; nothing in this class resets it.
     */
    public static int finished;

    /** An 800x600 picture shown in an 800x600 viewport, 2 x 1.5 GL units. */
    public static IGLBasePictureFilter.FilterParams params() {
        // A 4x4 identity matrix, as 16 floats.
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // The buffers are direct and in native byte order. 48 bytes hold 12 floats, and 32 bytes
        // hold 8.
        return new IGLBasePictureFilter.FilterParams(0, 0, 800, 600, 800, 600, 2f, 1.5f,
                Arrays.asList(1, 2), 0, 1, identity,
                ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer(),
                ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer(),
                true, new float[48], null, new IGLBasePictureFilter.IFinishOK() {
                    @Override
                    public void finished() {
                        finished++;
                    }
                }, "pic.jpg");
    }

    /** One finger from (x0,y0) to (x1,y1) in four steps. */
    public static void drag(ITouchManagedEnhance e, float x0, float y0, float x1, float y1) {
        e.setMouseParams(event(MotionEvent.ACTION_DOWN, x0, y0), 0);
        // Four equal steps: a drag from x 300 to 400 moves through 325, 350, 375 and 400.
        for (int i = 1; i <= 4; i++)
            e.setMouseParams(event(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4), 0);
        e.setMouseParams(event(MotionEvent.ACTION_UP, x1, y1), 0);
    }

    /**
     * Two fingers about (400,300): each step sets their distance and the angle of the line between
     * them (degrees, counter-clockwise on screen).
     */
    public static void twoFingers(ITouchManagedEnhance e, float[] distances, float[] angles) {
        // The first finger goes down alone. The second then joins as pointer index 1, encoded in
        // the action bits by ACTION_POINTER_INDEX_SHIFT.
        e.setMouseParams(event(MotionEvent.ACTION_DOWN, pos(distances[0], angles[0], -1)), 0);
        e.setMouseParams(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                pos(distances[0], angles[0], -1), pos(distances[0], angles[0], 1)), 0);
        for (int i = 1; i < distances.length; i++)
            e.setMouseParams(event(MotionEvent.ACTION_MOVE, pos(distances[i], angles[i], -1), pos(distances[i], angles[i], 1)), 0);
        int last = distances.length - 1;
        // The fingers are lifted in the reverse order: index 1 first, then the last one with
        // ACTION_UP.
        e.setMouseParams(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                pos(distances[last], angles[last], -1), pos(distances[last], angles[last], 1)), 0);
        e.setMouseParams(event(MotionEvent.ACTION_UP, pos(distances[last], angles[last], -1)), 0);
    }

    /**
     * Sides -1 and 1 put the fingers at opposite ends of a line centred on (400,300). y is
     * subtracted because screen y grows downward, which makes a positive angle counter-clockwise.
     * For example, distance 300 at angle 0 gives (250,300) and (550,300).
     */
    public static float[] pos(float distance, float angle, int side) {
        double a = Math.toRadians(angle);
        return new float[]{400 + side * distance / 2 * (float) Math.cos(a), 300 - side * distance / 2 * (float) Math.sin(a)};
    }

    private static MotionEvent event(int action, float x, float y) {
        return event(action, new float[]{x, y});
    }

    public static MotionEvent event(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event's time is 10 ms after the last; the down time stays 0. The counter is not
        // reset, so event times keep rising across tests.
        return MotionEvent.obtain(0, time += 10, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static long time;

    private Touches() {
    }
}
