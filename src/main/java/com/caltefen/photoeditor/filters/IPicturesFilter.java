package com.caltefen.photoeditor.filters;

import android.graphics.drawable.Drawable;
import android.util.Pair;

/**
 * A picture filter as the toolbars and the history see it: id, name, button and options.
 */
public interface IPicturesFilter {

    int getToolID();

    String getFilterName();

    /**
     * Array of Options, each option described as:
     *   String - name of the option
     *   Object - value of the option
     */
    Pair<String, Object>[] getFilterOptions();

    void setFilterOptions(Pair<String, Object>[] options);

    Drawable getButtonImage();
}
