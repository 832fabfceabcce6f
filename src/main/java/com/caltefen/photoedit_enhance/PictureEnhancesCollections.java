package com.caltefen.photoedit_enhance;

import android.content.Context;

import com.caltefen.photoedit_notes.TextNote;
import com.caltefen.photoedit_resfactory.ResourcesBaseCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * The enhances of the enhances toolbar, in button order, and the text note, which the notes
 * toolbar finds by its name "label" and which has no button here.
 */
public class PictureEnhancesCollections extends ResourcesBaseCollection<IPictureEnhance>
        implements IPictureEnhancesCollections {

    private static PictureEnhancesCollections m_instance;

    /**
     * With reuse, one collection serves every caller with the same context; a new context, or
     * reuse false, builds a new one. The updater is handed to every enhance on each call, since the
     * editor asks first without one and then with its picture view.
     */
    public static IPictureEnhancesCollections getInstance(Context context, boolean reuse, IPictureUpdater updater) {
        if (!reuse || m_instance == null || m_instance.m_context != context)
            m_instance = new PictureEnhancesCollections(context, updater);
        for (IPictureEnhance enhance : m_instance.m_resourcesArrayByName.values())
            enhance.setUpdeter(updater);
        return m_instance;
    }

    private PictureEnhancesCollections(Context context, IPictureUpdater updater) {
        super(context, updater);
    }

    @Override
    protected void initialization() {
        add(new BrightnessContrastEnhance(m_context), true);
        add(new SharpEnhance(m_context), true);
        add(new TiltShiftEnhance(m_context), true);
        add(new TextNote(m_context), false);
    }

    private void add(IPictureEnhance enhance, boolean withButton) {
        if (withButton)
            m_resourcesArray.put(enhance.getToolID(), enhance);
        m_resourcesArrayByName.put(enhance.getFilterName(), enhance);
    }

    @Override
    public IPictureEnhance getFilterByNum(int num) {
        return getResourcesByNum(num);
    }

    @Override
    public IPictureEnhance getFilterByName(String name) {
        return getResorcesByName(name);
    }
}
