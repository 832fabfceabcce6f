// Stand-in for Google+'s PlusOneButton: a plain view.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows no +1 button and ignores initialize.
 */
public class PlusOneButton extends FrameLayout {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String url, int activityRequestCode) {
    }
}
