/*
 * Holds the fixed data of one collage choice (its ID, display name, JSON resource ID, button image
 * resource and optional mask resource) and answers the ICollageDescription queries from those
 * values. The downloading-informer setters do nothing here, and getJsonString returns null.
 */
package com.caltefen.photoeditor.collage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public abstract class BaseCollage implements ICollageDescription {

	private IDownloadingInformer m_downloadingInformer;
	protected Context m_context;
	private int m_jsonResId;
	private String m_jsonData;
	private String m_collageName;
	private int m_collageID;
	private int m_btnImgID;
	private int mMaskId;

	/**
	 * Delegates the shared fields to the five-argument constructor, then records the mask resource
	 * ID.
	 */
	public BaseCollage(Context context, int ID, String name, int jsonResId, int btnImgID, int maskID) {
		this(context, ID, name, jsonResId, btnImgID);
		mMaskId = maskID;
	}

	/**
	 * Leaves mMaskId at its default of 0, which getMaskId then returns.
	 */
	public BaseCollage(Context context, int ID, String name, int jsonResId, int btnImgID) {
		m_context = context;
		m_collageID = ID;
		m_collageName = name;
		m_jsonResId = jsonResId;
		m_btnImgID = btnImgID;
	}

	@Override
	public int getToolID() {
		return m_collageID;
	}

	@Override
	public Drawable getButtonImage() {
		// Resolves the drawable from the stored context on every call rather than keeping it.
		return m_context.getResources().getDrawable(m_btnImgID);
	}

	@Override
	public String getCollageName() {
		return m_collageName;
	}

	@Override
	public int getJSONResId() {
		return m_jsonResId;
	}

	@Override
	public void setDownloadingInformer(IDownloadingInformer dwnlInformer) {
	}

	@Override
	public String getJsonString() {
		return null;
	}

	@Override
	public void setDownloadingInformer(Handler handler) {
	}

	/**
	 * @return the mMaskId
	 */
	@Override
	public final int getMaskId() {
		return mMaskId;
	}

}
