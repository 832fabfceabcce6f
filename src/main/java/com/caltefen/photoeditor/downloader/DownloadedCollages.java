/*
 * Lists downloaded collages from pairs whose first value is the id, and builds a DownloadedCollage
 * for an index from file paths under the external "collages" folder. The static suffix helper is
 * also used by the download task, so names read here match the names written there when the screen
 * density is the same.
 */
package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.caltefen.photoeditor.collage.ICollageDescription;

import java.util.ArrayList;

public class DownloadedCollages implements IDownloadedCollages
{

	/**
	 * Only the first value of each pair, the collage id, is read here.
	 */
	private ArrayList<Pair<Integer, Integer>>	m_collages	= null;
	private String								m_fullDir;
	private Context								m_context;

	public DownloadedCollages(Context context, ArrayList<Pair<Integer, Integer>> collages)
	{
		m_context = context;
		m_collages = collages;
		m_fullDir = m_context.getExternalFilesDir(null).getAbsolutePath();
	}

	public static enum FileTypes
	{
		BUTTON_IMAGE, BACKGROUND_IMAGE, BACKGROUND_DESCR
	}

	static public String getFileSuffix(Context context, FileTypes type)
	{
		String suffix = "";
		int densityDpi;

		switch (type)
		{
		case BUTTON_IMAGE:
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			densityDpi = metrics.densityDpi;
			// For example, densityDpi 320 is DENSITY_XHIGH and gives "_xh.png"; a density with no
			// case here, such as DENSITY_TV at 213, falls back to "_h.png".
			switch (densityDpi)
			{
			case DisplayMetrics.DENSITY_XXXHIGH:
				suffix = "_xxxh.png";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				suffix = "_xxh.png";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				suffix = "_xh.png";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				suffix = "_h.png";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				suffix = "_m.png";
				break;
			case DisplayMetrics.DENSITY_LOW:
				suffix = "_l.png";
				break;
			default:
				suffix = "_h.png";
				break;
			}
			break;
		case BACKGROUND_IMAGE:
			suffix = ".png";
			break;
		case BACKGROUND_DESCR:
			suffix = ".json";
			break;

		}
		return suffix;
	}

	public String getFileSuffix(FileTypes type)
	{
		return getFileSuffix(m_context, type);
	}

	@Override
	public int getResourcesCount()
	{
		return m_collages.size();
	}

	@Override
	public ICollageDescription getCollageDescrByNum(int num)
	{
		DownloadedCollage descr = null;
		// An index that is negative or past the end returns null instead of throwing.
		if ((num < 0) || (num > m_collages.size() - 1))
		{
			return descr;
		}

		Pair<Integer, Integer> item = m_collages.get(num);

		StringBuilder nameLink = new StringBuilder(m_fullDir);
		nameLink.append("/");
		nameLink.append("collages");
		nameLink.append("/");
		nameLink.append(item.first.toString());
		// For id 7 on a high-density screen this gives <external files>/collages/7_h.png and
		// <external files>/collages/7.json; the ".png" background file is not passed on.
		String btnPicFileName = nameLink.toString() + getFileSuffix(FileTypes.BUTTON_IMAGE);
		String dataFileName = nameLink.toString() + getFileSuffix(FileTypes.BACKGROUND_DESCR);

		descr = new DownloadedCollage(m_context, item.first, btnPicFileName, dataFileName);

		return descr;

	}

}
