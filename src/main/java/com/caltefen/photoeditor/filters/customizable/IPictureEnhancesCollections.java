package com.caltefen.photoeditor.filters.customizable;

/**
 * The enhances offered by the enhances toolbar.
 */
public interface IPictureEnhancesCollections {

    int getToolCount();

    IPictureEnhance getFilterByNum(int num);

    IPictureEnhance getFilterByName(String name);
}
