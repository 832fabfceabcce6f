/*
 * Grid layout manager whose span lookup makes ad slots fill a whole row while photos take one
 * column each. The lookup applies the same slot rule as GalleryAdapter.getItemViewType. It is
 * driven by the ad count and row period passed to setLookUpEnabled, and reads the live column
 * count from the manager through a weak reference.
 */
package com.caltefen.flowercollage.ui.gallery;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

final class GalleryLookupLayoutManager extends GridLayoutManager {

    /**
     * The field initializer runs only after the superclass constructor returns, so each
     * constructor installs the lookup through init afterwards.
     */
    private final SpanSizeLookup mSpanSizeLookup = new SpanSizeLookup(this);

    public GalleryLookupLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        init();
    }

    @SuppressWarnings("unused")
    public GalleryLookupLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        init();
    }

    /**
     * RecyclerView builds a layout manager named in XML through this constructor form.
     */
    @SuppressWarnings("unused")
    public GalleryLookupLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private final void init() {
        setSpanSizeLookup(mSpanSizeLookup);
    }

    public final void setLookUpEnabled(int count, int period) {
        mSpanSizeLookup.setLookUpEnabled(count, period);
    }

    private static final class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private static final int DEFAULT_SPAN = 1;

        private final WeakReference<GalleryLookupLayoutManager> mGalleryLookupLayoutManager;
        private int mLookUpCount = 0;
        private int mLookUpPeriod = 0;

        SpanSizeLookup(GalleryLookupLayoutManager galleryLookUpManager) {
            mGalleryLookupLayoutManager = new WeakReference<>(galleryLookUpManager);
        }

        public final void setLookUpEnabled(int count, int period) {
            // The span cache is cleared only on a real change; repeating the same count and period
            // keeps it.
            if (mLookUpCount != count || mLookUpPeriod != period) {
                mLookUpCount = count;
                mLookUpPeriod = period;
                invalidateSpanIndexCache();
            }
        }

        @Override
        public final int getSpanSize(int position) {
            final GalleryLookupLayoutManager galleryLookupLayoutManager = mGalleryLookupLayoutManager.get();
            if (galleryLookupLayoutManager == null) {
                // Returns -1 once the manager has been collected, since there is no column count
                // to work from.
                return -1;
            }
            final int spanCount = galleryLookupLayoutManager.getSpanCount();
            // E.g. 3 columns with a period of 2 rows gives 6 photos per block, so with two ads
            // set, positions 6 and 13 span all 3 columns.
            final int countOfPeriod = spanCount * mLookUpPeriod;
            // ad items take the full row, gallery items one column
            return (mLookUpCount > 0 && position / (countOfPeriod + 1) < mLookUpCount
                    && (position + 1) % (countOfPeriod + 1) == 0) ? spanCount : DEFAULT_SPAN;
        }
    }
}
