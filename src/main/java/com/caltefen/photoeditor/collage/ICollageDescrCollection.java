package com.caltefen.photoeditor.collage;

import java.util.Iterator;

/**
 * The collages or grids offered by a collage toolbar.
 */
public interface ICollageDescrCollection {

    Iterator<ICollageDescription> iterator();

    ICollageDescription getCollageDescrByNum(int num);

    ICollageDescription getCollageDescrByID(int id);

    ICollageDescription getCollageDescrByName(String name);

    int getToolCount();
}
