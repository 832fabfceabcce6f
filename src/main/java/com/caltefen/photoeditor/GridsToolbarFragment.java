/*
 * Runs the grid collage tool: a CollageEnhance built over the activity's grids collection supplies
 * this fragment's whole toolbar view. onAttach creates the enhance and registers it to receive
 * gallery results. It also gives the enhance a launcher that opens the system image picker. The
 * enhance's state changes turn the activity's Done button on and off. onResume applies the enhance
 * to the renderer, onDestroy discards it, and onDetach closes it.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.collage.CollageEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.IFocusableEnhance;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public class GridsToolbarFragment extends Fragment
{
    private PhotoEditorActivity mParentActivity;

    private IFocusableEnhance m_collages;

    private IPictureRenderer m_picRenderer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity = (PhotoEditorActivity) activity;

        // The same activity renderer is passed in as the IPictureUpdater the enhance draws
        // through.
        CollageEnhance enh = new CollageEnhance(mParentActivity, mParentActivity.gridsCollection,  (IPictureUpdater)mParentActivity.pictureRenderer,true);

        // The activity forwards picked-image results to this enhance.
        mParentActivity.gallaryResultResiver = enh;

        enh.setGalleryExecutor(new IImageGalleryExecutor() {
            @Override
            public void openImageGallery() {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // request code for picking a collage image
                mParentActivity.startActivityForResult(galleryIntent, PhotoEditorActivity.RESULT_GALLERY);
            }
        });
        // onCreateView and onResume use this field, so they depend on onAttach having run first.
        m_collages = enh;

        m_picRenderer = mParentActivity.pictureRenderer;

    }

    @Override
    public void onDetach() {
        // Releases the enhance when the fragment leaves the activity.
        if (m_collages != null )
        {
            CollageEnhance enh = (CollageEnhance)m_collages;
            enh.close();
        }
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Done is visible exactly when the enhance reports it can be applied.
        m_collages.setOnEnchanceChangedStateListener(new IPictureEnhance.OnEnchanceChangedState() {
            @Override
            public void OnChangedState(boolean canBeApplyed) {
                if(canBeApplyed)
                {
                    mParentActivity.setDoneButtonVisible(true);
                    mParentActivity.invalidateOptionsMenu();
                }else
                {
                    mParentActivity.setDoneButtonVisible(false);
                    mParentActivity.invalidateOptionsMenu();
                }

            }
        });

        return m_collages.createToolBar();
    }
    @Override
    public void onResume() {
        super.onResume();

        // Applies the enhance on every resume, so it is active again after the fragment returns to
        // the foreground.
        m_picRenderer.applyEnhance(m_collages);
        ((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
    }

    @Override
    public void onDestroy()
    {
        // Discards the collage from the renderer if it is still applied when the fragment goes
        // away.
        if(mParentActivity.pictureRenderer.isAppliedFilter())
        {
            mParentActivity.pictureRenderer.discardFilter();

            ((GLSurfaceView)mParentActivity.pictureRenderer).requestRender();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        mParentActivity.hideFrameHint();
        super.onDestroyView();
    }
}
