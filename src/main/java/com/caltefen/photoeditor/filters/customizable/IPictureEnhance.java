package com.caltefen.photoeditor.filters.customizable;

import android.view.View;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * A picture filter with user-adjustable parameters: it owns a toolbar view, reports when its
 * parameters become locked, and can be forced to initialize again.
 */
public interface IPictureEnhance extends IPicturesFilter {

	public interface OnEnchanceChangedState {
		/**
		 * Called when state of "effect" object changed.
		 * 
		 * @param state
		 *            "immutable" == true - for now, user can't change anything
		 *            in it,
		 */
		void OnChangedState(boolean state);

	}

	View getToolBar();

	/**
	 * Filter creates tool bar for that.
	 * 
	 * @return View Returns created tool bar for control effect parameters.
	 */
	View createToolBar();

	/**
	 * 
	 * @param listener
	 *            Effects properties State Change Listener.
	 */
	void setOnEnchanceChangedStateListener(IPictureEnhance.OnEnchanceChangedState listener);

	/**
	 * Force initialize object.
	 */
	void reInitialize();
	
	/**
	 * Pass updater observer to effect to allow configure update final result if required processing has finished.
	 * @param updater Updater Object
	 */
	void setUpdeter(IPictureUpdater updater);

}
