/*
 * Keeps a list of collage descriptions for one context and fills it from the downloader
 * singleton's set of downloaded collages.
 */
package com.caltefen.photoeditor.collage;

import android.content.Context;

import com.caltefen.photoeditor.downloader.IDownloadedCollages;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

import java.util.ArrayList;
import java.util.List;

public class BaseCollagesCollection {
	protected List<ICollageDescription> m_collagesArray;
	protected Context m_context;

	public BaseCollagesCollection(Context context) {
		m_collagesArray = new ArrayList<ICollageDescription>();
		m_context = context;
	}

	/**
	 * Appends each downloaded description in index order. A null collection from the downloader
	 * leaves the list as it is, and calling this twice adds every entry again because nothing
	 * checks for duplicates.
	 */
	protected void initCollages() {
		IDownloadedCollages dnldColl = ResourcesDownloader.getInstance().getCollages();
		if (dnldColl != null) {
			for (int i = 0; i < dnldColl.getResourcesCount(); i++)
				m_collagesArray.add(dnldColl.getCollageDescrByNum(i));
		}
	}

}
