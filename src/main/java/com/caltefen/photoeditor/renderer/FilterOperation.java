/*
 * Filter entry for the action queue: holds a filter ID, an optional name and an array of
 * name/value option pairs, and prints them through pairsToString.
 */
package com.caltefen.photoeditor.renderer;

import android.util.Pair;

class FilterOperation implements IActionQueue.IFilterOperation  {

    /**
     * Array of Options, each option described as:
     *   String - name of the option
     *   Object - value of the option
     */
    private Pair<String,Object>[] m_filterOpt;
    private int     m_filterID ;
    private String  m_filterName;

    @Override
    public int getType() {
        return TYPE_FILTER;
    }

    @Override
    public void setFilterOptionStr(Pair<String, Object>[] options) {
        // Keeps the caller's array itself, so later changes to its elements show in this
        // operation.
        m_filterOpt=options;
    }

    @Override
    public Pair<String,Object>[] getFilterOptionStr() {
        return m_filterOpt;
    }
    
    @Override
    public void setFilterID(int id) {
        m_filterID=id;
    }
    
    @Override
    public int getFilterID() {
        return m_filterID;
    }
 
    @Override
    public void setFilterName(String name) {
        m_filterName=name;
    }
    
    @Override
    public String getFilterName() {
        return m_filterName;
    }
    
    @Override
    public String  toString() {
        return "FilterOperation [m_filterOpt=" + pairsToString(m_filterOpt) + ", m_filterID=" + m_filterID + ", m_filterName=" + m_filterName
                + ", getType()=" + ActionQueue.getTypeName(getType()) + "]";
    }
    
    /**
     * Null gives "null", an empty array "[]", and the pairs ("size", 3) and ("mode", "soft") give
     * "[size: 3, mode: soft]".
     */
    public static String pairsToString(Pair<String,Object>[] array) {
        // Formatted like Arrays.toString(Object[]), each pair as "name: value"
        String s;
        if (array == null) {
            s="null";
        }else if (array.length == 0) {
            s="[]";
        }else {
            // Seven characters per pair is only a starting capacity; the builder grows as needed.
            StringBuilder sb = new StringBuilder(array.length * 7);
            sb.append('[');
            // The first pair is written alone so the ", " separator goes only between pairs.
            sb.append(array[0].first + ": "+array[0].second );
            for (int i = 1; i < array.length; i++) {
                sb.append(", ");
                sb.append(array[i].first + ": "+array[i].second );
            }
            sb.append(']');
            s=sb.toString();
        }

        return s;
    }

    /**
     * Same "name: value" form as one element of pairsToString.
     */
    public static String pairToString( Pair<String,Object> pair) {
    
        return pair.first + ": "+pair.second ;
        
    }

}
