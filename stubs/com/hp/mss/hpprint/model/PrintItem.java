// Stand-in for the HP print SDK's PrintItem: one thing to print.
package com.hp.mss.hpprint.model;

import com.hp.mss.hpprint.model.asset.ImageAsset;

public abstract class PrintItem {

    final ImageAsset mAsset;

    PrintItem(ImageAsset asset) {
        mAsset = asset;
    }
}
