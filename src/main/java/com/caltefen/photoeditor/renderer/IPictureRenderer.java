/*
 * Declares the renderer's editing steps. A frame is shown with a callback that reports whether it
 * loaded, then committed with applyCurrentFrame. A filter is previewed with applyFilter,
 * applyFilterWithDelay or applyEnhance, then either dropped with discardFilter or kept with
 * addAppliedFilterToChain. The remaining methods expose the filter, frame, enhance and sticker
 * collections to draw from, along with flags that tell callers whether work is still in progress.
 */
package com.caltefen.photoeditor.renderer;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;

/**
 * Shows the picture with frames, filters and enhances, and adds the applied ones to the history.
 */
public interface IPictureRenderer {

    /**
     * Told whether a frame passed to showFrame could be loaded.
     */
    interface OnFrameShownResult {
        void successful();

        void errorOccurred();
    }

    /**
     * The result callback exists because loading a frame can fail, and callers learn the outcome
     * through successful or errorOccurred.
     */
    void showFrame(IPicturesFrame picturesFrame, OnFrameShownResult res);

    void hideFrame();

    IPicturesFrame getCurrentFrame();

    void applyCurrentFrame();

    boolean isFrameProcessing();

    void applyFilter(IPicturesFilter filter);

    void applyFilterWithDelay(IPicturesFilter filter);

    void applyEnhance(IPictureEnhance enhance);

    void discardFilter();

    /**
     * Per the interface comment, this is the step that puts the applied filter into the history,
     * so a preview that is neither added nor discarded stays out of it.
     */
    void addAppliedFilterToChain();

    boolean isFilterProcessing();

    boolean isAppliedFilter();

    void showSourcePicture();

    void applyRotation();

    IPicturesFiltersCollection getFiltersCollection();

    IPicturesFramesCollection getFramesCollections();

    IPictureEnhancesCollections getEnhancesCollections();

    IStickersCollection getStickersCollections();
}
