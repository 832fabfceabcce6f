/*
 * Checks that FocusableEnhance.getWinZ, on a TiltShiftEnhance built from the Robolectric
 * application, gives a window depth of 0 for a touch at (100, 300). The projection is an
 * orthographic -1..1 box on every axis and the model matrix is the identity.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import com.caltefen.photoedit_enhance.TiltShiftEnhance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FocusableEnhanceTest {

    /** A touch on a 400x400 view port whose projection is the editor's -1..1 box. */
    @Test
    public void getWinZIsWhereTheTouchRayMeetsThePicturePlane() {
        FocusableEnhance enhance = new TiltShiftEnhance(RuntimeEnvironment.getApplication());
        enhance.setImageParams(0, 0, 400, 400, 400, 400);
        float[] proj = new float[16];
        Matrix.orthoM(proj, 0, -1f, 1f, -1f, 1f, -1f, 1f);
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        assertEquals(0f, enhance.getWinZ(100, 300, proj, model), 1e-4f);
    }
}
