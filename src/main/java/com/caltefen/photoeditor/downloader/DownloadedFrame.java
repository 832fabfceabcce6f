/*
 * Frame backed by downloaded files: the main picture and the mask are decoded from their paths on
 * each call, so every call returns a new Bitmap, or null if the file is missing or unreadable. It
 * is never premium, takes its scalable flag from the constructor, and its two informer setters do
 * nothing.
 */
package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;

class DownloadedFrame extends BaseDownloadedResource implements IPicturesFrame, IGLPicturesFrame
{

	private String mMainPic;
	private String mMaskPic;
	private boolean m_isScalable;

	public DownloadedFrame(Context context, int id, String mainPic, String maskPic, String btnPic, boolean isScalable)
	{
		super(context, id, btnPic);
		m_context = context;
		mMainPic = mainPic;
		mMaskPic = maskPic;
		m_isScalable = isScalable;
	}

	@Override
	public boolean isPremium()
	{
		return false;
	}

	@Override
	public boolean isScalable()
	{
		return m_isScalable;
	}

	@Override
	public void setDownloadingInformer(IDownloadingInformer informer)
	{}

	@Override
	public Bitmap getBitmap()
	{
		// Each call decodes the file again, so callers that need the image more than once should
		// keep the returned Bitmap.
		return BitmapFactory.decodeFile(mMainPic);
	}

	@Override
	public Bitmap getMask()
	{
		return BitmapFactory.decodeFile(mMaskPic);
	}

	@Override
	public void setDownloadingInformer(Handler handler)
	{
	}

}
