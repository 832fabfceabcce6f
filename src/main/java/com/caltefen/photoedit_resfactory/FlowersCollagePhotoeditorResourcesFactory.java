/*
 * Hands out resource collections through one lazily created shared instance. setContext stores a
 * Context that every getter except getMainToolbarFactory passes on, so it must be set before those
 * getters are used; until then the field is null. Filters, enhances, stickers and collages come
 * from their classes' getInstance methods, while frames, grids and the toolbar factory are
 * constructed anew on each call.
 */
package com.caltefen.photoedit_resfactory;

import android.content.Context;

import com.caltefen.photoedit_collages.CollagesCollections;
import com.caltefen.photoedit_enhance.PictureEnhancesCollections;
import com.caltefen.photoedit_filters.PictureFiltersCollection;
import com.caltefen.photoedit_frames.DownloadablePicturesFramesCollection;
import com.caltefen.photoedit_grides.GridsCollections;
import com.caltefen.photoedit_maintoolbar.MainToolbarFactory;
import com.caltefen.photoedit_multistickers.MultiStickersCollection;
import com.caltefen.photoeditor.IMainToolbarFactory;
import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public final class FlowersCollagePhotoeditorResourcesFactory implements IResourcesCollectionsFactory
{
    protected static FlowersCollagePhotoeditorResourcesFactory m_instance;
    private Context m_context;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the context is
     * not supplied here, only through setContext.
     */
    public static IResourcesCollectionsFactory getInstance()
    {
        if (m_instance == null)
            m_instance = new FlowersCollagePhotoeditorResourcesFactory();
        return m_instance;
    }

    public IPicturesFiltersCollection getFilterCollection()
    {
        return PictureFiltersCollection.
                getInstance(m_context, true);
    }

    public IPictureEnhancesCollections getEnhancesCollections(IPictureUpdater updater)
    {
        return PictureEnhancesCollections.
                getInstance(m_context, true, updater);
    }

    public IPicturesFramesCollection getFramesCollection()
    {
        return new DownloadablePicturesFramesCollection(m_context);
    }

    public IStickersCollection getStickersCollection(IPictureUpdater updater)
    {
        return MultiStickersCollection.getInstance(m_context, updater);
    }

    public IMainToolbarFactory getMainToolbarFactory()
    {
        return new MainToolbarFactory();
    }

    public ICollageDescrCollection getCollagesDescriptionCollection()
    {
        return CollagesCollections.getInstance(m_context);
    }

    @Override
    public ICollageDescrCollection getGridsDescriptionCollection()
    {
        return new GridsCollections(m_context);
    }

    /**
     * Fixed answer for this factory: false, whatever the context or call order.
     */
    public boolean createPreviewGallery()
    {
        return false;
    }

    /**
     * Only affects getters called afterwards; the setter does not pass the context to collections
     * already returned.
     */
    public void setContext(Context context)
    {
        m_context = context;
    }
}
