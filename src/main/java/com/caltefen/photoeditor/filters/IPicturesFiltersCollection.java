package com.caltefen.photoeditor.filters;

/**
 * The filters offered by the filters toolbar.
 */
public interface IPicturesFiltersCollection {

    int getToolCount();

    IPicturesFilter getFilterByNum(int num);

    IPicturesFilter getFilterByName(String name);
}
