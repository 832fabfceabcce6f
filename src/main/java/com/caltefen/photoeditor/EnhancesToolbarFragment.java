/*
 * Presents the activity's enhance tools as a single row of icon buttons. The index of each tool is
 * stored in its button's tag. Clicking a different button applies that tool to the renderer, shows
 * the tool's own option bar in a popup above the toolbar, and shows the Done button. The chosen
 * index is saved with the instance state. It is restored in onCreateView to mark the button and
 * reapplied to the renderer in onResume. On destroy the renderer's applied filter is discarded,
 * and the popup is dismissed along with the view.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

import java.util.LinkedHashMap;

/**
 * 
 * Toolbar fragment with picture enhance options.
 * 
 *
 */
public class EnhancesToolbarFragment extends Fragment implements View.OnClickListener {
	private static final String 	KEY_CURRENT_FILTER = "cur_filter";
	
	private PhotoEditorActivity mParentActivity;
		
	private IPictureEnhancesCollections m_enhancesColl;
	/**
	 * Insertion order matches tool index, so values().toArray()[i] is the tool at index i.
	 * onResume relies on this.
	 */
	private LinkedHashMap<ImageView, IPictureEnhance> m_tolbarBottons;
	
	private IPictureRenderer m_picRenderer;
	
	/**
	 * Index of the selected tool, or -1 when none is selected.
	 */
	private int appliedFilterNum = -1;
	
	private View m_curView;

	/**
	 * The popup showing the current tool's option bar. It is replaced on each new selection and
	 * dismissed when the view is destroyed.
	 */
	private PopupWindow m_popUp;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity=(PhotoEditorActivity)activity;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_toolbar_fragment, container, false);
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);
		TableLayout tableLayout = new TableLayout(getActivity());
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayout.setLayoutParams(tableParams);
		tableLayout.setStretchAllColumns(true);
		btnsLo.addView(tableLayout);
		
		int margin = (int)getActivity().getResources().getDimension(R.dimen.photoeditor_buttons_margin_2);
		TableRow tableRow = new TableRow(getActivity());
		tableRow.setLayoutParams(tableParams);
		tableParams.gravity = Gravity.CENTER_HORIZONTAL;
		tableParams.setMargins(margin, 0, 0, 0); 
		tableLayout.addView(tableRow);
		
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		rowParams.gravity = Gravity.CENTER;
		rowParams.setMargins(margin, margin, 0, 0); 
		m_picRenderer = mParentActivity.pictureRenderer;
		m_tolbarBottons = new LinkedHashMap<ImageView, IPictureEnhance>();
		m_enhancesColl = mParentActivity.enhancesCollection;
		
		if (savedInstanceState != null){
			// Restored before the buttons are built, so the loop can mark the matching button as
			// selected.
			appliedFilterNum = savedInstanceState.getInt(KEY_CURRENT_FILTER, -1);
		}
		int count = m_enhancesColl.getToolCount();
		for (int i = 0; i < count; ++i) {
			
			IPictureEnhance picFr = m_enhancesColl.getFilterByNum(i);
			ImageView btn = new ImageView(getActivity());
			btn.setPadding(0, 0, 0, margin);
			// The tag holds the tool index, which onClick and onSaveInstanceState read back.
			btn.setTag(new Integer(i));
			btn.setImageDrawable(picFr.getButtonImage());
			btn.setOnClickListener(this);
			if (i == appliedFilterNum){
				m_curView = btn;
				m_curView.setSelected(true);
			}
			tableRow.addView(btn, rowParams);
			m_tolbarBottons.put(btn, picFr);
		}
		return v;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Reapplies the restored tool after the view is rebuilt. The index must be below the
        // number of tools, or the array lookup throws.
        if (appliedFilterNum != -1){
        	Object[] fltArr = m_tolbarBottons.values().toArray();
			IPictureEnhance  curEn = (IPictureEnhance)fltArr[appliedFilterNum];
			m_picRenderer.applyEnhance(curEn);
			((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
        }
    }
	
	
	@Override
	public void onClick(View v) {
		// A click on the button that is already selected does nothing, so the tool is not reset
		// and its popup is not reopened.
		if (m_curView!=v) {
			if (m_curView!=null){
				m_curView.setSelected(false);
			}
			appliedFilterNum= ((Integer)v.getTag()).intValue();
			IPictureEnhance picEnhance = m_tolbarBottons.get(v);
			//LOGGING
			if(picEnhance != null)
				Logs.getInstance().toolInstanceSelected("Enhances", picEnhance.getFilterName());
			
			// Only one option popup is shown at a time.
			if (m_popUp!=null)
				m_popUp.dismiss();
			if (picEnhance!=null){
				View filterTb = picEnhance.getToolBar();
				if (filterTb!=null){
					filterTb.measure(200, 100);
					m_popUp = new PopupWindow(getActivity());
					m_popUp.setTouchable(true);
					m_popUp.setFocusable(false);
					// The popup is as wide as the toolbar and as tall as the measured option bar.
					// It is anchored at the bottom-left and raised by 1.5 times the toolbar's
					// height, which places it above the toolbar.
					m_popUp.setWidth(getView().getWidth());
					m_popUp.setHeight(filterTb.getMeasuredHeight());
					m_popUp.setContentView(filterTb);
					m_popUp.showAtLocation(getView(), Gravity.BOTTOM | Gravity.LEFT, 0,
							Math.round(getView().getHeight() * 1.5f));
				}
			}
			// Passes null options before applying the tool to the renderer and redrawing.
			picEnhance.setFilterOptions(null);
			m_picRenderer.applyEnhance(picEnhance);
			((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
			mParentActivity.setDoneButtonVisible(true);
			mParentActivity.invalidateOptionsMenu();
			m_curView = v;
			m_curView.setSelected(true);

            // tilt tool
            if (picEnhance.getToolID() == 11004)
                mParentActivity.showPhotoeditorTiltHint();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (m_curView != null){
			// The tag holds the index, so the saved value always matches the highlighted button.
			appliedFilterNum = ((Integer)m_curView.getTag()).intValue();
			outState.putInt(KEY_CURRENT_FILTER, appliedFilterNum);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Removes the enhance left applied by this toolbar and redraws the GLSurfaceView.
		if (mParentActivity.pictureRenderer.isAppliedFilter()) {
			mParentActivity.pictureRenderer.discardFilter();
			((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Dismisses the popup here because it is anchored to this fragment's view, which is about
		// to go away.
		if (m_popUp!=null){
			m_popUp.dismiss();
			m_popUp = null;
		}
		mParentActivity.hideFrameHint();
		super.onDestroyView();
	}
}
