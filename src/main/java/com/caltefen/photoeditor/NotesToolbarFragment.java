/*
 * Hosts the notes tool. The enhance registered under the name label is taken from the activity's
 * enhancement collection, reset, applied to the GL picture renderer and asked for its toolbar. The
 * Done button is shown once the activity is created, and onDestroy discards any applied filter and
 * redraws.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public class NotesToolbarFragment extends Fragment {
	private PhotoEditorActivity mParentActivity;

	private final int COLOR_DIALOG_ID = 0;
	private final String NOTE_LABEL = "label";
	private ITouchManagedEnhance m_note;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.m_note = (ITouchManagedEnhance) this.mParentActivity.enhancesCollection.getFilterByName(NOTE_LABEL);
		// Connects the note to the renderer for updates and reinitializes it before applying, so
		// each new view starts from a freshly reset note.
		this.m_note.setUpdeter((IPictureUpdater) this.mParentActivity.pictureRenderer);
		m_note.reInitialize();
		this.mParentActivity.pictureRenderer.applyEnhance(m_note);
		((GLSurfaceView) this.mParentActivity.pictureRenderer).requestRender();
		return m_note.createToolBar();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mParentActivity.setDoneButtonVisible(true);
		this.mParentActivity.invalidateOptionsMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applied again on resume, even though onCreateView already applied it for the first
		// display.
		this.mParentActivity.pictureRenderer.applyEnhance(m_note);
		((GLSurfaceView) this.mParentActivity.pictureRenderer).requestRender();
	}

	@Override
	public void onDestroy() {
		if (mParentActivity.pictureRenderer.isAppliedFilter()) {
			mParentActivity.pictureRenderer.discardFilter();
			((GLSurfaceView) this.mParentActivity.pictureRenderer).requestRender();
		}
		super.onDestroy();
	}

}
