// Stand-in for the HP print SDK's ImagePrintItem: an image to print.
package com.hp.mss.hpprint.model;

import com.hp.mss.hpprint.model.asset.ImageAsset;

public class ImagePrintItem extends PrintItem {

    public ImagePrintItem(ImageAsset asset) {
        super(asset);
    }
}
