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
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.util.Locale;

/**
 * Fragment with collage editing mode.
 *
 */
public class CollageFragment extends Fragment  {

    private static final String TAG = "Collage Fragment";
    private static final int LOG_LEVEL = 3;
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    private CollageEnhance mCollageEnhance = null;

    private IPictureRenderer m_picRenderer;

    private PhotoEditorActivity mParentActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity=(PhotoEditorActivity)activity;
        // The enhance is built here, before any view exists, because onCreateView takes its
        // toolbar from it and onStart applies it. onDetach closes it and drops the reference, so
        // each attach starts with a new one.
        mCollageEnhance = new CollageEnhance(mParentActivity, mParentActivity.collagesCollection, (IPictureUpdater)mParentActivity.pictureRenderer,false);
        mCollageEnhance.setGalleryExecutor(new IImageGalleryExecutor() {
            @Override
            public void openImageGallery() {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The activity receives the picked image under request code 5001 and passes it on
                // to whatever gallaryResultResiver holds, which is set below.
                mParentActivity.startActivityForResult(galleryIntent, 5001);
            }
        });
        mCollageEnhance.setOnEnchanceChangedStateListener(new IPictureEnhance.OnEnchanceChangedState() {
            @Override
            public void OnChangedState(boolean canBeApplyed) {
                // The Done button follows whether the collage can be applied.
                // invalidateOptionsMenu makes the menu be rebuilt with the new visibility.
                if (canBeApplyed){
                    mParentActivity.setDoneButtonVisible(true);
                    mParentActivity.invalidateOptionsMenu();
                }
                else {
                    mParentActivity.setDoneButtonVisible(false);
                    mParentActivity.invalidateOptionsMenu();
                }
            }
        });
        // Gallery results go to this collage from now on, replacing any receiver set before.
        mParentActivity.gallaryResultResiver = mCollageEnhance;

        m_picRenderer=mParentActivity.pictureRenderer;
        Logs.currentMethod(LOG_LEVEL, TAG);
    }

    @Override
    public void onDetach() {
        mCollageEnhance.close();
        mCollageEnhance = null;

        Logs.currentMethod(LOG_LEVEL, TAG);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        hasOptionsMenu();

        Logs.currentMethod(LOG_LEVEL, TAG);
    }

    @Override
    public void onDestroy() {
        // Leaving the collage discards any filter still applied to the renderer and redraws it.
        // pictureRenderer must also be a GLSurfaceView for the cast.
        if (mParentActivity.pictureRenderer.isAppliedFilter()) {
            mParentActivity.pictureRenderer.discardFilter();
            ((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return mCollageEnhance.createToolBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the collage is applied again when the fragment comes back
        // from the background.
        m_picRenderer.applyEnhance(mCollageEnhance);
        ((GLSurfaceView) mParentActivity.pictureRenderer).requestRender();
    }



    @Override
    public void onDestroyView() {
        mParentActivity.hideFrameHint();
        super.onDestroyView();
    }

}
