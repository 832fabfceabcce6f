/*
 * Wires four toolbar buttons to the activity's shared IPictureRotation object. onAttach must run
 * first so the parent activity is known; onCreateView then takes the rotation object from it, so
 * that field exists only once the view has been created. Each click changes the picture and shows
 * the activity's Done button.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.renderer.IPictureRotation;

/**
 * Toolbar fragment that turns and flips the picture. Done (in the activity) applies the change;
 * a change not applied is discarded when the toolbar closes.
 */
public class RotationToolbarFragment extends Fragment implements View.OnClickListener {

    private PhotoEditorActivity mParentActivity;
    private IPictureRotation m_pictureRotation;

    private View m_rotateCwBtn;
    private View m_rotateCcwBtn;
    private View m_vFlipBtn;
    private View m_hFlipBtn;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mParentActivity = (PhotoEditorActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photoeditor_rotationtoolbar_fragment, container, false);
        // The activity's field must be non-null by now, since it is dereferenced below with no
        // check.
        m_pictureRotation = mParentActivity.pictureRotation;
        m_rotateCwBtn = v.findViewById(R.id.phedt_rotate_cw_btn);
        m_rotateCwBtn.setOnClickListener(this);
        m_rotateCcwBtn = v.findViewById(R.id.phedt_rotate_ccw_btn);
        m_rotateCcwBtn.setOnClickListener(this);
        m_vFlipBtn = v.findViewById(R.id.phedt_vflip_btn);
        m_vFlipBtn.setOnClickListener(this);
        m_hFlipBtn = v.findViewById(R.id.phedt_hflip_btn);
        m_hFlipBtn.setOnClickListener(this);
        // When the toolbar is recreated while a change is still unapplied, Done is shown again so
        // that change can still be applied.
        if (m_pictureRotation.isRotationChanged()) {
            mParentActivity.setDoneButtonVisible(true);
            // Rebuilds the activity's options menu so the new Done visibility takes effect.
            mParentActivity.invalidateOptionsMenu();
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == m_rotateCwBtn) {
            m_pictureRotation.rotatePictureClockwise();
        } else if (v == m_rotateCcwBtn) {
            m_pictureRotation.rotatePictureAnticlockwise();
        } else if (v == m_vFlipBtn) {
            m_pictureRotation.vFlipPicture();
        } else if (v == m_hFlipBtn) {
            m_pictureRotation.hFlipPicture();
        }
        // Reached on every click, even for a view matching none of the four buttons, so Done is
        // shown whatever was pressed.
        mParentActivity.setDoneButtonVisible(true);
        mParentActivity.invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        // After Done the change is applied and isRotationChanged is false.
        if (m_pictureRotation != null && m_pictureRotation.isRotationChanged()) {
            // m_pictureRotation stays null if onCreateView never ran, which is why it is checked
            // first.
            m_pictureRotation.discardRotation();
        }
        super.onDestroy();
    }
}
