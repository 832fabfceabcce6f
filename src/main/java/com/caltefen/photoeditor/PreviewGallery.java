package com.caltefen.photoeditor;

import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

/**
 * Strip of previews built by the picture view (IImageProcessor.processImage). The view creates it
 * only when the resources factory asks for it (createPreviewGallery), which this app's factory
 * does not, so it holds just its shown/paused state: 0 processing, 1 shown, 2 paused, 3 hidden.
 */
public class PreviewGallery {

    private int m_state = 3;

    public PreviewGallery(PhotoEditorActivity activity, PhotoGLSurfaceView view) {
    }

    public int getState() {
        return m_state;
    }

    public void update() {
        m_state = 0;
    }

    public void pauseProcessing() {
        m_state = 2;
    }

    public void continueProcessing() {
        m_state = 0;
    }

    public void show() {
        m_state = 1;
    }

    public void hide() {
        m_state = 3;
    }

    public void myShow(PhotoGLSurfaceView view) {
        show();
    }

    public void myHide() {
        hide();
    }

    public void fullHide() {
        m_state = 3;
    }
}
