/*
 * Stand-in for the almeros multitouch gesture library's RotateGestureDetector (not published on
 * Maven Central). A small working replacement written from its callers (TouchManagedEnhance):
 * while two pointers are down it reports the change of the angle of the line between them,
 * counter-clockwise on screen being positive.
 */
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener mListener;
    private float mPrevAngle;
    private float mDelta;
    private boolean mInProgress;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                mInProgress = event.getPointerCount() - (skip < 0 ? 0 : 1) >= 2;
                if (mInProgress)
                    mPrevAngle = angle(event, skip);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    float cur = angle(event, -1);
                    float delta = mPrevAngle - cur;
                    while (delta > 180)
                        delta -= 360;
                    while (delta < -180)
                        delta += 360;
                    mDelta = delta;
                    if (mListener.onRotate(this))
                        mPrevAngle = cur;
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                break;
        }
        return true;
    }

    /**
     * Rotation since the last accepted event, in degrees.
     */
    public float getRotationDegreesDelta() {
        return mDelta;
    }

    /** Angle in degrees of the line from the first to the second pointer left down. */
    private static float angle(MotionEvent event, int skipIndex) {
        int a = skipIndex == 0 ? 1 : 0;
        int b = a + 1 == skipIndex ? a + 2 : a + 1;
        return (float) Math.toDegrees(Math.atan2(event.getY(b) - event.getY(a), event.getX(b) - event.getX(a)));
    }
}
