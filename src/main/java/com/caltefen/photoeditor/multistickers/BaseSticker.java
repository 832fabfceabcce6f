package com.caltefen.photoeditor.multistickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

/**
 * A sticker given by its id, name and two drawables. Images are read only when asked for, since
 * the collection builds every sticker at once.
 */
public abstract class BaseSticker implements ISticker {

	protected Context m_context;
	private int m_stickerID;
	private String m_stickerName;
	private int m_fullImageID;
	private int m_btnImgID;

	public BaseSticker(Context context, int ID, String name, int fullImageID, int btnImgID) {
		m_context = context;
		m_stickerID = ID;
		m_stickerName = name;
		m_fullImageID = fullImageID;
		m_btnImgID = btnImgID;
	}

	@Override
	public int getToolID() {
		return m_stickerID;
	}

	@Override
	public String getStickerName() {
		return m_stickerName;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(m_btnImgID);
	}

	@Override
	public Bitmap getFullImage() {
		return BitmapFactory.decodeResource(m_context.getResources(), m_fullImageID);
	}
}
