/*
 * Generic store for a subclass's resources, keyed by numeric id and by name in two
 * insertion-ordered maps. The constructor creates both maps, then hands them empty to the
 * subclass's initialization to fill.
 */
package com.caltefen.photoedit_resfactory;

import android.content.Context;

import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class ResourcesBaseCollection<Resorces>
{

    protected LinkedHashMap<String, Resorces> m_resourcesArrayByName;
    protected LinkedHashMap<Integer, Resorces> m_resourcesArray;
    protected IPictureUpdater m_updater;
    protected Context m_context;

    protected ResourcesBaseCollection(final Context context, IPictureUpdater updater)
    {
        m_updater = updater;
        m_context = context;

        m_resourcesArray = new LinkedHashMap<Integer, Resorces>();
        m_resourcesArrayByName = new LinkedHashMap<String, Resorces>();
        // Called last, so the maps, context and updater are already set. It runs before any
        // subclass constructor body or field initializer, so values those would set are not yet
        // available inside it.
        initialization();
    }

    public int getToolCount()
    {
        return m_resourcesArray.size();
    }

    /**
     * Position follows insertion order, not id: with ids added as 7, 3, 9, position 1 yields the
     * resource for id 3. A negative position or one past the end returns null.
     */
    protected Resorces getResourcesByNum(int resource_num)
    {
        if(resource_num > m_resourcesArray.size() - 1)
            return null;
        // Walk the insertion order up to the requested position
        Resorces resorces = null;
        Set< Integer> keys = m_resourcesArray.keySet();
        Iterator< Integer> keyIterator = keys.iterator();
        for(int i = 0; i <= resource_num ; i++)
            resorces = m_resourcesArray.get(keyIterator.next());
        return  resorces;
    }

    protected  Resorces getResorcesByID(int id)
    {
        return m_resourcesArray.get(id);
    }

    protected Resorces getResorcesByName(String resourceName)
    {
        return m_resourcesArrayByName.get(resourceName);
    }

    protected abstract void initialization();
}
