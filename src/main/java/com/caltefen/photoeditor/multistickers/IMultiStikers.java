package com.caltefen.photoeditor.multistickers;

import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

/**
 * An enhance that places several stickers on the picture.
 */
public interface IMultiStikers extends ITouchManagedEnhance {
}
