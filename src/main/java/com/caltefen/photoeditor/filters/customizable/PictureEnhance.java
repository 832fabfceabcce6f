/*
 * Abstract base for adjustable effects that holds state its subclasses share: a toolbar view, plus
 * an updater and a change listener set by callers. It also keeps two flags, which start as needing
 * init and not clearing base parameters.
 */
package com.caltefen.photoeditor.filters.customizable;

import android.content.Context;
import android.view.View;

import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.filters.SimplePictureFilter;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

abstract public class PictureEnhance extends SimplePictureFilter implements
		IGLPictureFilter, IPictureEnhance {
	protected View m_toolbar = null;
	protected boolean m_needInit = true;
	protected boolean m_clearBaseParams=false;
	protected IPictureEnhance.OnEnchanceChangedState mChngStateListener;
	protected IPictureUpdater m_updater;

	public PictureEnhance(Context context) {
		super(context);
	}

	
	public void setUpdeter(IPictureUpdater updater) {
		m_updater=updater;
	}
	
	public void setOnEnchanceChangedStateListener(
			IPictureEnhance.OnEnchanceChangedState listener) {
		mChngStateListener = listener;
	}


	/**
	 * This only raises the flags and does no work itself, so the actual reset waits for whatever
	 * code next checks them.
	 */
	public void reInitialize() {
		m_needInit=true;
		m_clearBaseParams=true;
	}

}
