/*
 * Shared base for downloaded tools: it keeps a context, a numeric id and the path of a button
 * picture, and turns that picture into a drawable on request.
 */
package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

abstract class BaseDownloadedResource
{
	protected Context	m_context;
	protected int		m_id;
	protected String	m_buttonPic;

	public BaseDownloadedResource(Context context, int id, String btnPic)
	{
		m_context = context;
		m_id = id;
		m_buttonPic = btnPic;
	}

	public Drawable getButtonImage()
	{
		Drawable res = null;
		// The file is decoded again on every call; a missing or unreadable file leaves res null.
		Bitmap bitmapImage = BitmapFactory.decodeFile(m_buttonPic);
		if (bitmapImage != null)
		{
			res = new BitmapDrawable(m_context.getResources(), bitmapImage);
		}
		return res;
	}

	public int getToolID()
	{
		return m_id;
	}
}
