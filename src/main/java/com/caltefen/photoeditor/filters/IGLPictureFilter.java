package com.caltefen.photoeditor.filters;

/**
 * A GL filter that draws one pass with the given parameters.
 */
public interface IGLPictureFilter extends IGLBasePictureFilter {

    void applyFilter(IGLBasePictureFilter.FilterParams filterParams);
}
