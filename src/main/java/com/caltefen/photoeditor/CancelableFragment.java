package com.caltefen.photoeditor;

import android.support.v4.app.Fragment;

/**
 * A tool fragment that the editor tells about Back and Done.
 */
public class CancelableFragment extends Fragment {

    /**
     * Called on Back; true means the fragment handled it and the editor does nothing more.
     */
    boolean onBackPressed() {
        return false;
    }

    /**
     * Called when Done has applied the tool's result.
     */
    void onApplied() {
    }
}
