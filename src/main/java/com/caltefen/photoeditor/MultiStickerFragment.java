/*
 * Hosts the multi-sticker tool. It builds a MultiStickers enhance from the host activity's sticker
 * collection and renderer, shows its toolbar, and keeps the enhance applied on the GL picture
 * renderer while the fragment is resumed. The enhance's state callback toggles the activity's Done
 * button, and onStop discards any applied filter so the picture is redrawn without it.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.multistickers.IMultiStikers;
import com.caltefen.photoeditor.multistickers.MultiStickers;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public class MultiStickerFragment extends Fragment {
	private IMultiStikers m_multiStickers;
	private PhotoEditorActivity mParentActivity;
	private IPictureRenderer m_picRenderer;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity = (PhotoEditorActivity) activity;
		// The activity's picture renderer must also implement IPictureUpdater, because the
		// stickers send their updates through it.
		m_multiStickers = new MultiStickers(mParentActivity, mParentActivity.stickersCollection, (IPictureUpdater) mParentActivity.pictureRenderer);
		m_picRenderer = mParentActivity.pictureRenderer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		m_multiStickers.setOnEnchanceChangedStateListener(new IPictureEnhance.OnEnchanceChangedState() {
			
			@Override
			public void OnChangedState(boolean canBeApplyed) {
				// Both branches call invalidateOptionsMenu so the menu is rebuilt with the new
				// Done button visibility.
				if (canBeApplyed) {
					mParentActivity.setDoneButtonVisible(true);
					mParentActivity.invalidateOptionsMenu();
				}else {
					mParentActivity.setDoneButtonVisible(false);
					mParentActivity.invalidateOptionsMenu();
				}
			}
		});
		return m_multiStickers.createToolBar();
	}
	

	@Override
	public void onResume() {		
		super.onResume();
		// Applied again on every resume; the renderer object must be a GLSurfaceView for the
		// render request that follows.
		m_picRenderer.applyEnhance(m_multiStickers);
		((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
	}
	
	@Override
	public void onStop() {
		if (mParentActivity.pictureRenderer.isAppliedFilter()) {
			mParentActivity.pictureRenderer.discardFilter();			
			((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
		}		
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		mParentActivity.hideFrameHint();
		super.onDestroyView();
	}
}
