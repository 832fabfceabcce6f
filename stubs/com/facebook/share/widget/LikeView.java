// Stand-in for the Facebook SDK's LikeView: a plain view.
package com.facebook.share.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws nothing and ignores every setter, where the SDK's view shows a like button.
 */
public class LikeView extends FrameLayout {

    public enum ObjectType { PAGE }

    public enum Style { STANDARD }

    public enum AuxiliaryViewPosition { INLINE }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
    }

    public void setLikeViewStyle(Style likeViewStyle) {
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
    }

    public void setFragment(Fragment fragment) {
    }
}
