/*
 * Collage description backed by downloaded files: the constructor reads the whole JSON description
 * file into memory and getJsonString returns that text. Both resource id getters return -1 and the
 * two informer setters do nothing.
 */
package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.os.Handler;

import com.caltefen.photoeditor.collage.ICollageDescription;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class DownloadedCollage extends BaseDownloadedResource implements ICollageDescription
{
	private String					m_data;
	private static final String		COLLAGE_NAME_BASE	= "collage_";
	private String					m_collageName;

	public DownloadedCollage(Context context, int id, String btnPicFileName, String dataFileName)
	{
		super(context, id, btnPicFileName);

		// For example, id 7 gives the name "collage_7".
		m_collageName = COLLAGE_NAME_BASE + id;
		StringBuilder text = new StringBuilder();

		try
		{
			BufferedReader br = new BufferedReader(new FileReader(dataFileName));
			String line;

			while ((line = br.readLine()) != null)
			{
				// readLine drops line breaks, so the text is the file's lines joined with no
				// separator.
				text.append(line);
			}
		}
		catch (IOException e)
		{
			// On a read failure m_data keeps whatever lines were read before it, which may be none
			// and leave an empty string.
			e.printStackTrace();
		}
		m_data = text.toString();
	}

	@Override
	public String getCollageName()
	{
		return m_collageName;
	}

	@Override
	public int getJSONResId()
	{
		return -1;
	}

	@Override
	public void setDownloadingInformer(IDownloadingInformer informer)
	{}

	@Override
	public void setDownloadingInformer(Handler handler)
	{}

	@Override
	public String getJsonString()
	{
		return m_data;
	}

	@Override
	public int getMaskId()
	{
		return -1;
	}

}
