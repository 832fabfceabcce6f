/*
 * Shows the editor's main toolbar and routes taps on its icons to the host activity's toolbar
 * manager. onAttach takes the toolbar manager and the layout factory from the host, which must be
 * a PhotoEditorActivity. onCreateView asks the factory for the layout and passes this fragment as
 * the click listener. Each tapped ImageView carries an Integer tag naming a toolbar, and that tag
 * selects both the toolbar to show and the tool name reported through Logs. Lifecycle callbacks
 * write their own names to logcat through Logs.currentMethod.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

public class MaintToolbarFragment extends Fragment implements View.OnClickListener {

	private PhotoEditorActivity m_parentActivity;
	private PhotoEditorActivity.IToolbarsManager m_toolbarsMng;
	private IMainToolbarFactory m_mtbFactory;
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();
	private static final int LOG_LEVEL = Log.DEBUG;

	static final String TAG = "Main Toolbar";

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
		m_toolbarsMng = m_parentActivity.toolbarsManager;
		m_mtbFactory = m_parentActivity.mainTbFactory;
		Logs.currentMethod(LOG_LEVEL, TAG);
	}

	public void onDetach() {
		Logs.currentMethod(LOG_LEVEL, TAG);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logs.currentMethod(LOG_LEVEL, TAG);
		super.onCreate(savedInstanceState);
	}

	public void onDestroy() {
		Logs.currentMethod(LOG_LEVEL, TAG);
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logs.currentMethod(LOG_LEVEL, TAG);
		// Reads the factory from the activity again rather than using the one stored in onAttach,
		// so the activity's current field value is used.
		this.m_mtbFactory = m_parentActivity.mainTbFactory;
		return this.m_mtbFactory.getMainToolBarLayout(inflater, container, this);
	}

	@Override
	public void onClick(View v) {
		// Views other than ImageView are ignored, and an ImageView's tag must hold an Integer
		// toolbar id.
		if (v instanceof ImageView) {

			int curId = (Integer) v.getTag();
			String tool = null;
			switch (curId) {
				case IMainToolbarFactory.TOOLBAR_ROTATION:
					tool = Logs.TOOL_ROTATION;
					m_toolbarsMng.showRotationToolbar();
					break;
				case IMainToolbarFactory.TOOLBAR_CROP:
					tool = Logs.TOOL_CROP;
					m_toolbarsMng.showCropToolbar();					
					break;
				case IMainToolbarFactory.TOOLBAR_FILTERS:
					tool = Logs.TOOL_FILTERS;
					m_toolbarsMng.showFiltersToolbar();
					break;
				case IMainToolbarFactory.TOOLBAR_FRAMES:
					tool = Logs.TOOL_FRAMES;
					m_toolbarsMng.showFramesToolbar();
					break;
				case IMainToolbarFactory.TOOLBAR_NOTES:
					tool = Logs.TOOL_NOTES;
					m_toolbarsMng.showNotesToolbar();
					break;
				case IMainToolbarFactory.TOOLBAR_GRIDS:
					tool = Logs.TOOL_GRIDS;
					m_toolbarsMng.showGridsFragment();
					break;
				case IMainToolbarFactory.TOOLBAR_ENHANCES:
					tool = Logs.TOOL_ENHANCES;
					m_toolbarsMng.showEnhancesToolbar();
					break;
				case IMainToolbarFactory.TOOLBAR_STICKERS:
					tool = Logs.TOOL_STICKERS;
					m_toolbarsMng.showMultiStickersToolbar();
					break;
				case IMainToolbarFactory.TOOLBAR_COLLAGES:
					tool = Logs.TOOL_COLLAGES;
					m_toolbarsMng.showCollagesFragment();					
					break;
				default:
					break;
			}
			// An id with no matching case leaves tool null, so nothing is reported.
			if (!TextUtils.isEmpty(tool)) {
				Logs.getInstance().toolSelected(tool);
			}
		}
	}

	@Override
	public void onDestroyView() {
		Logs.currentMethod(LOG_LEVEL, TAG);
		// Hides the image processor's gallery when the toolbar view goes away; this step is
		// skipped when the activity has no processor.
		if (m_parentActivity.imageProcessor != null) {
			m_parentActivity.imageProcessor.hideGallery();
		}
		super.onDestroyView();
	}
}
