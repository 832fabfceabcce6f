/*
 * Keeps a drawing-focus flag on top of the touch-driven transform state inherited from
 * TouchManagedEnhance, and adds a helper that unprojects a window point through the image
 * viewport. Subclasses toggle the flag through forbidDrawingFocus and permitDrawingFocus and read
 * it with isFocusDrawing. The nested AnAppliedPictire class holds one picture's quad vertices,
 * texture and id, and its own offset, angle and scale. setCoordinates must run before the vertex
 * array is used.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.opengl.GLU;

public abstract class FocusableEnhance extends TouchManagedEnhance implements IFocusableEnhance {

	/**
	 * Starts true; only forbidDrawingFocus and permitDrawingFocus change it.
	 */
	protected boolean m_isFocusDrawing = true;

	public FocusableEnhance(Context context) {
		super(context);

	}

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Unprojects the window point at depths -10 and 10 through the image viewport and returns the z
	 * where the ray between the two points meets the plane z = 0. If both points share the same z,
	 * s is zero and the result is NaN.
	 */
	protected float getWinZ(float x, float y, float[] m_projMatrix,
			float[] m_mMatrix) {
		float nearPos[] = new float[4];
		float farPos[] = new float[4];
		// The viewport starts at the image origin and spans the whole GL surface, so x and y are
		// window coordinates in that frame.
		int m_viewport[] = { imgX0, imgY0, viewPortW, viewPortH };

		GLU.gluUnProject(x, y, -10, m_mMatrix, 0, m_projMatrix, 0, m_viewport,
				0, nearPos, 0);

		GLU.gluUnProject(x, y, 10, m_mMatrix, 0, m_projMatrix, 0, m_viewport,
				0, farPos, 0);

		float p[] = new float[4];
		for (int i = 0; i < 4; i++) {
			// The ray direction runs from the near point to the far point; only the first three
			// components are used below.
			p[i] = farPos[i] - nearPos[i];
		}

		float planeNormal[] = new float[3];
		planeNormal[0] = 0;
		planeNormal[1] = 0;
		planeNormal[2] = 1;

		// With the normal (0, 0, 1) this sum is just -nearPos.z, the numerator of the ray-plane
		// parameter.
		float veryfyFormula = 0;
		for (int i = 0; i < 3; i++)
			veryfyFormula += planeNormal[i] * -nearPos[i];

		float s = 0;
		for (int i = 0; i < 3; i++)
			s += p[i] * planeNormal[i];

		// Example: near z = -2 and far z = 2 give p.z = 4, numerator 2, s = 4, so alpha = 0.5, the
		// midpoint of the ray.
		float alpha = veryfyFormula / s;

		float secPoint[] = new float[3];
		for (int i = 0; i < 3; i++)
			secPoint[i] = nearPos[i] + p[i] * alpha;

		return secPoint[2];
	}

	/**
	 * Four xyz vertices, in the order (-w,-h), (-w,h), (w,-h), (w,h), are kept in mainCoords,
	 * which has PICTURE_COORDS_SIZE floats. Offset, angle and scale start at 0, 0 and 1, and both
	 * ids start at -1.
	 */
	public static class AnAppliedPictire {
		private final float[] mainCoords = new float[12];
		private int mId = -1;
		private int mTextureID = -1;
		private float mOffsetX = 0.0f;
		private float mOffsetY = 0.0f;
		private float mAngle = 0.0f;
		private float mScale = 1.0f;

		private float mWidth;
		private float mHeight;
		private final float mCoordsScale;

		/**
		 * 
		 * @param scale
		 *            - coords scale
		 */
		public AnAppliedPictire(final float scale) {
			mCoordsScale = scale;
		}

		public void setCoordinates(float imgWidth, float imgHeight, float zer) {
			/*
			 * scale to normal coord.
			 */
			mWidth = imgWidth;
			mHeight = imgHeight;

			float[] mc = mainCoords;

			// All four vertices share the depth zer.
			mc[11] = mc[8] = mc[5] = mc[2] = zer;

			// Half-extents are divided by the coords scale. For example, width 200 with scale 100
			// puts x at -2 and 2.
			mc[0] = -imgWidth / mCoordsScale;
			mc[1] = -imgHeight / mCoordsScale;

			mc[3] = -imgWidth / mCoordsScale;
			mc[4] = imgHeight / mCoordsScale;

			mc[6] = imgWidth / mCoordsScale;
			mc[7] = -imgHeight / mCoordsScale;

			mc[9] = imgWidth / mCoordsScale;
			mc[10] = imgHeight / mCoordsScale;

		}

		public final int getId() {
			return mId;
		}

		public final void setId(final int id) {
			mId = id;
		}

		public final int getTextureID() {
			return mTextureID;
		}

		public final void setTextureID(final int textureID) {
			mTextureID = textureID;
		}

		public final float getAngle() {
			return mAngle;
		}

		public final void setAngle(final float angle) {
			mAngle = angle;
		}

		/**
		 * Returns the internal array itself, so writes by the caller change this picture's
		 * vertices.
		 */
		public final float[] getMainCoords() {
			return mainCoords;
		}

		public final float getOffsetX() {
			return mOffsetX;
		}

		public final float getOffsetY() {
			return mOffsetY;
		}

		public final void setOffset(final float offsetX, final float offsetY) {
			mOffsetX = offsetX;
			mOffsetY = offsetY;
		}

		public final float getScale() {
			return mScale;
		}

		public final void setScale(final float scale) {
			mScale = scale;
		}
	}

	public static final int PICTURE_COORDS_SIZE = 12;

	@Override
	public void forbidDrawingFocus() {
		m_isFocusDrawing = false;

	}

	@Override
	public boolean isFocusDrawing() {
		return m_isFocusDrawing;
	}

	@Override
	public void permitDrawingFocus() {
		m_isFocusDrawing = true;
	}
}
