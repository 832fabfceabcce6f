/*
 * Stand-in for the almeros multitouch gesture library's MoveGestureDetector (not published on
 * Maven Central). A small working replacement written from its callers (TouchManagedEnhance):
 * it follows the focus point (the mean of the pointers) and reports how far it moved.
 */
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener mListener;
    private final PointF mFocusDelta = new PointF();
    private final PointF mPrevFocus = new PointF();
    private boolean mInProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFocusDelta.set(0, 0);
                focus(event, -1, mPrevFocus);
                mInProgress = mListener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // the focus jumps when a finger comes or goes: start measuring from the new one
                focus(event, -1, mPrevFocus);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                focus(event, event.getActionIndex(), mPrevFocus);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    PointF cur = new PointF();
                    focus(event, -1, cur);
                    mFocusDelta.set(cur.x - mPrevFocus.x, cur.y - mPrevFocus.y);
                    if (mListener.onMove(this))
                        mPrevFocus.set(cur);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress)
                    mListener.onMoveEnd(this);
                mInProgress = false;
                break;
        }
        return true;
    }

    /**
     * Movement of the focus point since the last accepted move, in screen pixels.
     */
    public PointF getFocusDelta() {
        return mFocusDelta;
    }

    private static void focus(MotionEvent event, int skipIndex, PointF out) {
        float x = 0, y = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex)
                continue;
            x += event.getX(i);
            y += event.getY(i);
            n++;
        }
        if (n > 0)
            out.set(x / n, y / n);
    }
}
