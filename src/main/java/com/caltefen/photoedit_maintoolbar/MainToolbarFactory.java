/*
 * Supplies the editor's main toolbar by inflating its layout and wiring nine image buttons to one
 * click listener. Each button is tagged with a toolbar constant from IMainToolbarFactory, and the
 * tag is the only thing that tells the buttons apart for the shared listener. It also reports that
 * no preview gallery is shown.
 */
package com.caltefen.photoedit_maintoolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.photoeditor.IMainToolbarFactory;
import com.caltefen.photoeditor_filters.R;

public class MainToolbarFactory implements IMainToolbarFactory {
	
    @Override
    public boolean showPreviewGallery() {
        return false;
    }
		
	@Override
	public View getMainToolBarLayout(LayoutInflater inflater, ViewGroup container, View.OnClickListener listener) {
		// With attachToRoot false, container only supplies layout parameters, and the returned
		// view is not attached to it.
		View v = inflater.inflate(R.layout.photoeditor_maintoolbar_fragment, container, false);

		View.OnClickListener m_listener = listener;

        // Each findViewById result is cast and used at once, so a layout lacking any of these IDs
        // causes a NullPointerException here.
        ImageView m_showRotationToolbar = (ImageView)v.findViewById(R.id.phedt_show_rotationtb_btn);
        m_showRotationToolbar.setOnClickListener(m_listener);
        // The listener receives this view, so the tag set here is what identifies the rotation
        // button to it.
        m_showRotationToolbar.setTag(TOOLBAR_ROTATION);

        ImageView m_showFramesToolbar = (ImageView)v.findViewById(R.id.phedt_show_framestb_btn);
        m_showFramesToolbar.setOnClickListener(m_listener);
        m_showFramesToolbar.setTag(TOOLBAR_FRAMES);
        
        ImageView m_showFilterToolbar = (ImageView)v.findViewById(R.id.phedt_show_filterstb_btn);
        m_showFilterToolbar.setOnClickListener(m_listener);
        m_showFilterToolbar.setTag(TOOLBAR_FILTERS);
                
        ImageView m_showCropFrame = (ImageView)v.findViewById(R.id.phedt_show_cropframe_btn);
        m_showCropFrame.setOnClickListener(m_listener);
        m_showCropFrame.setTag(TOOLBAR_CROP);
        
        ImageView m_showEnhancesToolbar = (ImageView)v.findViewById(R.id.phedt_show_enchance_btn);
        m_showEnhancesToolbar.setOnClickListener(m_listener);
        m_showEnhancesToolbar.setTag(TOOLBAR_ENHANCES);

        ImageView m_showNotesToolbar = (ImageView)v.findViewById(R.id.phedt_show_notestb_btn);
        m_showNotesToolbar.setOnClickListener(m_listener);
        m_showNotesToolbar.setTag(TOOLBAR_NOTES);        
        
        ImageView m_showStickersToolbar = (ImageView)v.findViewById(R.id.phedt_show_stickerstb_btn);
        m_showStickersToolbar.setOnClickListener(m_listener);
        m_showStickersToolbar.setTag(TOOLBAR_STICKERS);

        ImageView m_showCollagesToolbar = (ImageView)v.findViewById(R.id.phedt_show_collagestb_btn);
        m_showCollagesToolbar.setOnClickListener(m_listener);
        m_showCollagesToolbar.setTag(TOOLBAR_COLLAGES);

        ImageView m_showGridToolbar = (ImageView)v.findViewById(R.id.phedt_show_gridstb_btn);
        m_showGridToolbar.setOnClickListener(m_listener);
        m_showGridToolbar.setTag(TOOLBAR_GRIDS);

		return v;
	}
}
