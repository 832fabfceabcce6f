/*
 * Identifies the editor's toolbars by integer constants and declares how the main toolbar view is
 * built. It also declares whether a preview gallery is shown.
 */
package com.caltefen.photoeditor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IMainToolbarFactory
{
    int TOOLBAR_MAIN         = 1000;
    int TOOLBAR_ROTATION     = 1001;
    int TOOLBAR_CROP         = 1002;
    int TOOLBAR_FILTERS      = 1003;
    int TOOLBAR_FRAMES       = 1004;
    int TOOLBAR_ENHANCES     = 1006;
    int TOOLBAR_NOTES        = 1007;
    int TOOLBAR_STICKERS     = 1008;
    int TOOLBAR_MULTI_STICKERS     = 1009;
    int TOOLBAR_COLLAGES     = 1010;
    int TOOLBAR_GRIDS     = 1011;

    /**
     * Together the twelve constants use each value from 1000 to 1011 once. PROPERTIES fills the
     * gap at 1005.
     */
    int TOOLBAR_PROPERTIES   = 1005;

    View getMainToolBarLayout(LayoutInflater inflater, ViewGroup parent, View.OnClickListener oclListener);

    boolean showPreviewGallery();
}
