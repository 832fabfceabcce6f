/*
 * Shows a row of filter buttons and applies the chosen filter to the activity's picture renderer,
 * which the code casts to GLSurfaceView and PhotoGLSurfaceView to request redraws. The first
 * button is a cancel button tagged -1, and each filter button is tagged with its index in the
 * filters collection. onAttach must run before onCreateView because the view reads the renderer
 * and collection from the parent activity. The chosen index is saved across recreation and applied
 * again in onResume. Back press and onApplied both return to the cancel button by running the same
 * click path.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

import java.util.LinkedHashMap;

public class FiltersToolbarFragment extends CancelableFragment implements View.OnClickListener
{
	private IPicturesFiltersCollection m_filtersColl;
	/**
	 * Insertion order matches the loop order, so values().toArray()[i] is the filter tagged i;
	 * onResume relies on that.
	 */
	private LinkedHashMap<ImageView, IPicturesFilter> m_tolbarBottons;
	private PhotoEditorActivity mParentActivity;
	private View m_cancelFilterBtn;
	private View m_curView;
	private IPictureRenderer m_picRenderer;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mParentActivity =(PhotoEditorActivity) activity;
	}

    /**
     * Index of the selected filter, or -1 when the cancel button is selected. A click sets it from
     * the button tag.
     */
    private int appliedFilterNum = -1;
    private static final String KEY_CURRENT_FILTER = "cur_filter";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v =  inflater.inflate(R.layout.photoeditor_toolbar_fragment, container,false);
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);
		
		m_picRenderer =  mParentActivity.pictureRenderer;
		
		m_tolbarBottons = new LinkedHashMap<ImageView, IPicturesFilter>();
		m_filtersColl = mParentActivity.filtersCollection;
		// One LayoutParams is shared by every button and has no right margin, so neighbouring
		// buttons end up one margin apart.
		int margin = (int) getActivity().getResources().getDimension(R.dimen.photoeditor_buttons_margin_2);
		LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, 0, margin);

        // On a first creation there is no bundle, so the cancel button stays the default.
        if (savedInstanceState != null) {
            appliedFilterNum = savedInstanceState.getInt(KEY_CURRENT_FILTER, -1);
        }
		
		m_cancelFilterBtn = new ImageView(getActivity());
		// Tag -1 is how onClick tells the cancel button apart from filter buttons.
		m_cancelFilterBtn.setTag(new Integer(-1));
		((ImageView)m_cancelFilterBtn).setImageDrawable(getResources().getDrawable(R.drawable.photoeditor_cancel_filter_btn));
		m_cancelFilterBtn.setOnClickListener(this);
		btnsLo.addView(m_cancelFilterBtn,lp );
	
		int count = m_filtersColl.getToolCount();
		for(int i = 0; i< count; i++)
		{
			IPicturesFilter picFr = m_filtersColl.getFilterByNum(i);
			ImageView btn = new ImageView(getActivity());
            btn.setTag(new Integer(i));
			btn.setImageDrawable(picFr.getButtonImage());
			btn.setOnClickListener(this);
            // Puts the restored filter's button back into the selected state.
            if (i == appliedFilterNum) {
                m_curView = btn;
            }
			btnsLo.addView(btn,lp);
			m_tolbarBottons.put(btn, picFr);
		}

		// Nothing restored, or an index that matches no button, leaves the cancel button selected.
		if (m_curView == null) {
            m_curView = m_cancelFilterBtn;
        }
        m_curView.setSelected(true);

		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only after recreation. Example: with appliedFilterNum 2,
        // the third filter in map order is applied again.
        if (appliedFilterNum != -1) {
            Object[] fltArr = m_tolbarBottons.values().toArray();
            m_picRenderer.applyFilterWithDelay((IPicturesFilter)fltArr[appliedFilterNum]);
            // A filter picked before a recreation is pending again, so Done applies it.
            mParentActivity.setDoneButtonVisible(true);
            mParentActivity.invalidateOptionsMenu();
            ((GLSurfaceView) m_picRenderer).requestRender();
        }
    }

    @Override
    public void onDestroy() {
        // Drops a filter that is still only previewed, so it does not stay on the shared renderer
        // after the toolbar is gone.
        if (((PhotoGLSurfaceView)m_picRenderer).isAppliedFilter()) {
            m_picRenderer.discardFilter();
            ((GLSurfaceView)m_picRenderer).requestRender();
        }
        super.onDestroy();
    }

    @Override
	public void onClick(View v)
	{
		// A click on the selected button, or any click while the renderer is still processing a
		// filter, changes nothing.
		if(m_curView != v && !mParentActivity.pictureRenderer.isFilterProcessing())
        {
            if (m_curView  != null)
                m_curView .setSelected(false);

           appliedFilterNum = (Integer) v.getTag();
            if(appliedFilterNum == -1) //cancel
            {
                m_picRenderer.discardFilter();
                ((GLSurfaceView)m_picRenderer).requestRender();
                // Done is hidden only when the renderer reports no earlier operation.
                if (!((PhotoGLSurfaceView)m_picRenderer).isPrevOperation()){
                    mParentActivity.setDoneButtonVisible(false);
                }
                mParentActivity.invalidateOptionsMenu();
            }
            else
            {
                IPicturesFilter picFilter = m_tolbarBottons.get(v);
                // A null here leaves the picture as it is, but Done is still shown.
                if(picFilter != null)
                {
                    m_picRenderer.applyFilter(picFilter);
                    ((GLSurfaceView)m_picRenderer).requestRender();
                    Logs.getInstance().toolInstanceSelected("Filters", picFilter.getFilterName());
                }
                mParentActivity.setDoneButtonVisible(true);
                mParentActivity.invalidateOptionsMenu();
            }
            m_curView = v;
            m_curView.setSelected(true);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (m_curView != null) {
            // The current button's tag is saved, so cancel saves -1.
            appliedFilterNum = (Integer)m_curView.getTag();
            outState.putInt(KEY_CURRENT_FILTER, appliedFilterNum);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    final boolean  onBackPressed(){
        // With a filter selected, the first back press only returns to cancel and consumes the
        // event. The next one goes to the superclass.
        if (appliedFilterNum != -1) {
            reset();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    void onApplied(){
        // After the pending filter is applied, the selection goes back to cancel and
        // appliedFilterNum becomes -1.
        reset();
    }

    private final void reset(){
        // Because this goes through onClick, it does nothing when cancel is already selected or
        // while a filter is processing.
        onClick(m_cancelFilterBtn);
    }
}
