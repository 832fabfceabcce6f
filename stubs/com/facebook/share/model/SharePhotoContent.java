// Stand-in for the Facebook SDK's SharePhotoContent: the photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * build copies the list, so later addPhoto calls leave built content unchanged.
 */
public final class SharePhotoContent {

    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(List<SharePhoto> photos) {
        mPhotos = photos;
    }

    public List<SharePhoto> getPhotos() {
        return mPhotos;
    }

    public static final class Builder {

        private final List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

        public Builder addPhoto(SharePhoto photo) {
            mPhotos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<SharePhoto>(mPhotos));
        }
    }
}
