/*
 * Provides the editor's resources: the main toolbar factory, a preview gallery flag, and the
 * frame, filter, enhance, collage, grid and sticker collections. A Context is handed in through
 * setContext.
 */
package com.caltefen.photoeditor;

import android.content.Context;

import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public interface IResourcesCollectionsFactory
{
	void setContext(Context context);
	
	IMainToolbarFactory getMainToolbarFactory();
	
	boolean createPreviewGallery();
	
	IPicturesFramesCollection getFramesCollection();
	
	IPicturesFiltersCollection getFilterCollection();
	
	/**
	 * Enhances and stickers are given an IPictureUpdater. The frame, filter and description
	 * collections are built without one.
	 */
	IPictureEnhancesCollections getEnhancesCollections(IPictureUpdater picUpd);
	
	ICollageDescrCollection getCollagesDescriptionCollection();

    ICollageDescrCollection getGridsDescriptionCollection();

    IStickersCollection getStickersCollection(IPictureUpdater picUpd);
}
