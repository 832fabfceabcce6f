package com.caltefen.photoedit_filters;

import android.content.Context;

import com.caltefen.photoedit_resfactory.ResourcesBaseCollection;
import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;

/**
 * The filters of the filters toolbar, in button order.
 */
public class PictureFiltersCollection extends ResourcesBaseCollection<IPicturesFilter>
        implements IPicturesFiltersCollection {

    private static PictureFiltersCollection m_instance;

    /**
     * With reuse, one collection serves every caller with the same context (the editor activity
     * and its GL view share the filters, and with them their GL programs); a new context, or reuse
     * false, builds a new one.
     */
    public static IPicturesFiltersCollection getInstance(Context context, boolean reuse) {
        if (!reuse || m_instance == null || m_instance.m_context != context)
            m_instance = new PictureFiltersCollection(context);
        return m_instance;
    }

    private PictureFiltersCollection(Context context) {
        super(context, null);
    }

    @Override
    protected void initialization() {
        add(new GrayscaleFilter(m_context));
        add(new SepiaFilter(m_context));
        add(new InvertFilter(m_context));
    }

    private void add(IPicturesFilter filter) {
        m_resourcesArray.put(filter.getToolID(), filter);
        m_resourcesArrayByName.put(filter.getFilterName(), filter);
    }

    @Override
    public IPicturesFilter getFilterByNum(int num) {
        return getResourcesByNum(num);
    }

    @Override
    public IPicturesFilter getFilterByName(String name) {
        return getResorcesByName(name);
    }
}
