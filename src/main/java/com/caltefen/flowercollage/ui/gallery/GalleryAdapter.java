/*
 * Binds photo file paths from a cursor to a grid of square image tiles, and can splice full-row
 * native ad cards in between them. Until setLookUpEnabled supplies ads, bind positions are used
 * unshifted. After that, one ad follows each block of mCountOfPeriod photos. getItemViewType,
 * onBindViewHolderCursor and getItemCount all use that same period arithmetic to tell ad slots
 * from photo slots and to shift photo positions back to cursor rows. setImageSize must run before
 * holders are created, because each photo holder fixes its image size when built. Tapping a photo
 * hands its file path to MainActivity's photo editor.
 */
package com.caltefen.flowercollage.ui.gallery;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.squareup.picasso.Picasso;

import java.io.File;

class GalleryAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private final LayoutInflater mLayoutInflater;
    /**
     * Supplies the activity, both as Picasso's context and as the MainActivity that opens the
     * editor.
     */
    private Fragment mFragment;
    /**
     * Edge length in pixels of each square preview. It is read when a photo holder is built and on
     * every image load, so it stays 0 until setImageSize is called.
     */
    private int mPreviewSize;
    /**
     * Ads in display order. It starts empty, so getItemCount adds nothing and no ad slots exist
     * until setLookUpEnabled runs.
     */
    private // Ads
    NativeAd[] mNativeAds = new NativeAd[0];
    private int mLookUpPeriod = 0;
    private int mSpanCount = 0;
    /**
     * Photos between two ads, the product of the row period and the column count; e.g. 2 rows of 3
     * columns gives 6. A value of 0 turns off the position shift in bind.
     */
    private int mCountOfPeriod = 0;

    public GalleryAdapter(Cursor cursor, Fragment fragment, LayoutInflater layoutInflater) {
        super(cursor);
        mFragment = fragment;
        mLayoutInflater = layoutInflater;
    }

    /**
     * Must run before the adapter is attached, since GalleryViewHolder sizes its image in its
     * constructor and existing holders are not resized.
     */
    public void setImageSize (int previewSize){
        mPreviewSize = previewSize;
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        if (holder instanceof GalleryViewHolder) {
            if (mCountOfPeriod > 0) {
                // Each ad follows mCountOfPeriod rows, so the position is shifted back by the ads
                // before it, position / (mCountOfPeriod + 1) but no more than the ads there are;
                // e.g. with period 2 and span 3 (6), position 7 reads row 6 and position 12 reads
                // row 11.
                position = position - Math.min(position / (mCountOfPeriod + 1), mNativeAds.length);
            }
            // Throws instead of binding stale data when the shifted position lies beyond the
            // cursor.
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            GalleryViewHolder galleryHolder = (GalleryViewHolder)holder;
            // The path is stored in the holder on each bind, so a click opens the photo currently
            // shown.
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            galleryHolder.picturePath = cursor.getString(columnIndex);

            File img = new File(galleryHolder.picturePath);
            // Loads the file scaled and center-cropped to the square preview, showing a
            // placeholder while loading and a different drawable if the load fails.
            Picasso.with(mFragment.getActivity())
                    .load(img)
                    .resize(mPreviewSize, mPreviewSize)
                    .centerCrop()
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.fab_item_add)
                    .into(galleryHolder.image);
        } else {
            // Any holder that is not a photo holder is taken as an ad holder, matching the split
            // on view type in onCreateViewHolder.
            AdsViewHolder viewHolder = ((AdsViewHolder) holder);
            // Ad index from position; e.g. with mCountOfPeriod 6, position 13 gives 13 / 7 = 1.
            viewHolder.bind(mNativeAds[position / (mCountOfPeriod + 1)]);
        }
    }

    @Override
    public final int getItemCount() {
        // Each ad adds one slot on top of the superclass count; e.g. 40 photos and 5 ads give 45
        // positions.
        return super.getItemCount() + mNativeAds.length;
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        String picturePath;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.gallery_item_image);
            // The square size is taken from mPreviewSize at construction, which is why
            // setImageSize must come before holder creation.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mPreviewSize, mPreviewSize);
            image.setLayoutParams(lp);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ((MainActivity) mFragment.getActivity()).startPhotoEditor(picturePath);
        }
    }


    //ADS

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 is a photo tile. Any other type becomes an ad card, inflated with the inflater
        // passed to the constructor.
        if (viewType == 0) {
            holder = new GalleryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false));
        } else {
            holder = new AdsViewHolder(mLayoutInflater.inflate(R.layout.ad_unit, parent, false));
        }
        return holder;
    }

    @Override
    public final int getItemViewType(int position) {
        if (mNativeAds != null && mNativeAds.length > 0) {
            // A position is an ad when it is the last of a block of mCountOfPeriod + 1 and fewer
            // ads come before it than exist. E.g. with 6 photos per block, positions 6 and 13 are
            // ads; with only 2 ads, position 20 is a photo (20 / 7 = 2).
            return (position / (mCountOfPeriod + 1) < mNativeAds.length
                    && (position + 1) % (mCountOfPeriod + 1) == 0) ? 1 : 0;
        }
        return super.getItemViewType(position);
    }

    /**
     * Announces the ads one at a time in ascending order, each at its final slot, so every insert
     * lands after the earlier ones are counted; e.g. period 6 inserts at 6, then 13. The layout
     * manager needs the same count and period so these slots span the full row.
     */
    public final void setLookUpEnabled(NativeAd[] value, int lookUpPeriod, int spanCount) {
        mNativeAds = value;
        mLookUpPeriod = lookUpPeriod;
        mSpanCount = spanCount;
        mCountOfPeriod = mLookUpPeriod * mSpanCount;
        for (int i = 0; i < value.length; ++i) {
            notifyItemInserted((mCountOfPeriod + 1) * (i + 1) - 1);
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    final static class AdsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mIcon;
        private final TextView mTitle;
        private final TextView mBody;
        private final MediaView mMediaView;
        private final TextView mContext;
        private final Button mCallToAction;

        /**
         * itemView must be the FrameLayout root of ad_unit, because bind casts it to add the
         * AdChoices badge.
         */
        AdsViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.native_ad_icon);
            mTitle = (TextView) itemView.findViewById(R.id.native_ad_title);
            mBody = (TextView) itemView.findViewById(R.id.native_ad_body);
            mMediaView = (MediaView) itemView.findViewById(R.id.native_ad_media);
            mContext = (TextView) itemView.findViewById(R.id.native_ad_social_context);
            mCallToAction = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
        }

        /**
         * Fills the texts, icon and media from the ad, then registers the whole card for the ad's
         * interaction handling.
         */
        final void bind(NativeAd nativeAd) {
            mTitle.setText(nativeAd.getAdTitle());
            mBody.setText(nativeAd.getAdBody());
            mContext.setText(nativeAd.getAdSocialContext());
            mCallToAction.setText(nativeAd.getAdCallToAction());
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), mIcon);
            mMediaView.setNativeAd(nativeAd);

            final FrameLayout container = (FrameLayout) itemView;
            // The previous badge is kept in the container's tag, so a recycled card drops the old
            // ad's badge instead of stacking a second one.
            AdChoicesView oldAdChoicesView = (AdChoicesView) container.getTag();
            if (oldAdChoicesView != null) {
                container.removeView(oldAdChoicesView);
            }
            AdChoicesView adChoicesView = new AdChoicesView(itemView.getContext(), nativeAd, true);
            // The badge is 48 by 36 pixels, pinned to the right edge.
            container.addView(adChoicesView, new FrameLayout.LayoutParams(48, 36, Gravity.RIGHT));
            container.setTag(adChoicesView);
            nativeAd.registerViewForInteraction(itemView);
        }

    }
}
