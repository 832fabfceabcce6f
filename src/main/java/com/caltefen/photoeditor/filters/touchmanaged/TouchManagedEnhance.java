/*
 * Turns multitouch gestures into a picture transform of offset, angle and scale, expressed in
 * OpenGL units. Each MotionEvent passed to setMouseParams goes to the move, scale and rotate
 * detectors. Their listeners update the shared state and then call the abstract hooks that
 * subclasses implement, and a repaint is requested afterwards. The setImageParams overloads must
 * run before gestures arrive: they store the image and viewport placement and the GL-per-pixel
 * factors that move gestures use to convert finger deltas.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.customizable.PictureEnhance;

public abstract class TouchManagedEnhance extends PictureEnhance implements
		ITouchManagedEnhance {

	private float mAngle;
	private float mScale = 1.f;
	private float mOffsetX;
	private float mOffsetY;

	/**
	 * GL units per screen pixel. They are volatile because they are written from the pass
	 * parameters and read in the move listener.
	 */
	private volatile float mGl2ScrWidthFactor;
	private volatile float mGl2ScrHeightFactor;

	/**
	 * Set to true between onMoveBegin and onMoveEnd of a drag.
	 */
	private boolean mSelectionMode = false;

	protected float MAX_SCALE = 3f;
	protected float MIN_SCALE = 0.3f;

	protected int imgX0, imgY0, imgW, imgH;
	protected int viewPortW, viewPortH;// width and height of OpenGL surface

	protected boolean m_resizingMode = false;

	protected final float MIN_HEIGTH = 0.03f;
	protected final float MIN_WIDTH = 0.03f;

	/**
	 * Centre of the viewport in window pixels. For example, x0 = 10 and a viewport width of 400
	 * give 210. The division is on ints, so a width of 401 also gives 210.
	 */
	protected float m_glX0, m_glY0;
	protected volatile float m_width, m_height;

	/**
	 * Scale events handler.
	 */
	private final ScaleGestureDetector mScaleDetector;
	/**
	 * Rotate events handler.
	 */
	private final RotateGestureDetector mRotateDetector;
	/**
	 * Move events handler.
	 */
	private final MoveGestureDetector mMoveDetector;

	public TouchManagedEnhance(Context context) {
		super(context);

		mScaleDetector = new ScaleGestureDetector(m_context,
				new ScaleListener(this));
		mRotateDetector = new RotateGestureDetector(m_context,
				new RotateListener(this));
		mMoveDetector = new MoveGestureDetector(m_context,
				new MoveListener(this));
	}

	protected final float getOffsetX() {
		return mOffsetX;
	}

	protected final float getOffsetY() {
		return mOffsetY;
	}

	/**
	 * Fields change only when the value differs; the synchronized setters serialise writers.
	 */
	protected final synchronized void setOffset(final float offsetX,
			final float offsetY) {
		if (mOffsetX != offsetX || mOffsetY != offsetY) {
			mOffsetX = offsetX;
			mOffsetY = offsetY;
		}
	}

	protected final float getAngle() {
		return mAngle;
	}

	protected final synchronized void setAngle(final float angle) {
		if (mAngle != angle) {
			mAngle = angle;
		}
	}

	protected final float getScale() {
		return mScale;
	}

	protected final synchronized void setScale(final float scale) {
		if (mScale != scale) {
			mScale = scale;
		}
	}

	protected final float getGl2ScrWidthFactor() {
		return mGl2ScrWidthFactor;
	}

	protected final void setGl2ScrWidthFactor(final float gl2ScrWidthFactor) {
		mGl2ScrWidthFactor = gl2ScrWidthFactor;
	}

	protected final float getGl2ScrHeightFactor() {
		return mGl2ScrHeightFactor;
	}

	protected final void setGl2ScrHeightFactor(final float gl2ScrHeightFactor) {
		mGl2ScrHeightFactor = gl2ScrHeightFactor;
	}

	protected final boolean isSelectionMode() {
		return mSelectionMode;
	}

	final void setSelectionMode(final boolean selectionMode) {
		mSelectionMode = selectionMode;
	}

	/**
	 * Set additional initial parameters to transform input picture touch into
	 * OpenGL coordinates.
	 * 
	 * @param x0
	 *            - image offset in the OpenGL render.
	 * @param y0
	 *            - image offset in the OpenGL render.
	 * @param texWidth
	 *            - width of OpengGL render.
	 * @param texHeight
	 *            - height of OpengGL render.
	 * @param width
	 *            - image width.
	 * @param height
	 *            - image height.
	 * */
	protected void setImageParams(int x0, int y0, int texWidth, int texHeight,
			int width, int height) {
		imgX0 = x0;
		imgY0 = y0;

		viewPortW = texWidth;
		viewPortH = texHeight;

		imgW = width;
		imgH = height;

		m_glX0 = imgX0 + viewPortW / 2;
		m_glY0 = imgY0 + viewPortH / 2;
	}

	/**
	 * The same from a pass's parameters, with the GL-per-screen-pixel factors of its view port.
	 */
	protected void setImageParams(IGLBasePictureFilter.FilterParams params) {
		setImageParams(params.viewPortX0, params.viewPortY0, params.viewPortWidth, params.viewPortHeight,
				params.texWidth, params.texHeight);
		// The ratio of GL extent to viewport extent in pixels, so multiplying a pixel delta by it
		// yields GL units.
		setGl2ScrWidthFactor(params.glWidth / params.viewPortWidth);
		setGl2ScrHeightFactor(params.glHeight / params.viewPortHeight);
	}

	/**
	 * Writes the fields directly, without going through the synchronized setters, and leaves scale
	 * unchanged.
	 */
	protected void setBaseRectParams(float offsetX, float offsetY, float angle,
			float width, float height) {
		mOffsetX = offsetX;
		mOffsetY = offsetY;
		mAngle = angle;
		m_width = width;
		m_height = height;
	}

	@Override
	public void setMouseParams(final MotionEvent mouseParams, final int mode) {
		// All three detectors see every event in the same order, so a two-finger gesture can move,
		// scale and rotate at once. A repaint follows only if an updater is set.
		mMoveDetector.onTouchEvent(mouseParams);
		mScaleDetector.onTouchEvent(mouseParams);
		mRotateDetector.onTouchEvent(mouseParams);
		if (m_updater != null)
			m_updater.repaint();

	}

	@Override
	public void initialize() {
		// Only raises the inherited init flags and does not call the superclass initialize.
		m_isInit = true;
		m_needInit = true;
	}

	/**
	 * Shifts a window touch point into coordinates relative to the image origin, in place.
	 */
	protected final void touchToViewport(PointF p) {
		p.x -= imgX0;
		p.y -= imgY0;
	}

	protected abstract void onRectAngleChanged(final float angle);

	protected abstract void onRectangleMove(final float dX, final float dY);

	protected abstract void onScaleChanged(final float scale);

	/**
	 * Translations manager.
	 */
	private static final class MoveListener extends
			MoveGestureDetector.SimpleOnMoveGestureListener {
		private final TouchManagedEnhance mTouchManagedEnhance;

		MoveListener(final TouchManagedEnhance touchManagedEnhance) {
			mTouchManagedEnhance = touchManagedEnhance;
		}

		@Override
		public boolean onMoveBegin(final MoveGestureDetector detector) {
			mTouchManagedEnhance.setSelectionMode(true);
			return super.onMoveBegin(detector);
		}

		@Override
		public void onMoveEnd(final MoveGestureDetector detector) {
			mTouchManagedEnhance.setSelectionMode(false);
			super.onMoveEnd(detector);
		}

		@Override
		public boolean onMove(final MoveGestureDetector detector) {
			final PointF focusDelta = detector.getFocusDelta();
			final float currentScale = mTouchManagedEnhance.getScale();

			final float gl2ScrWidthFactor = mTouchManagedEnhance
					.getGl2ScrWidthFactor();
			final float gl2ScrHeightFactor = mTouchManagedEnhance
					.getGl2ScrHeightFactor();

			// The pixel delta is converted to GL units and divided by the current scale, so a drag
			// covers the same screen distance at any zoom. Example: 100 px, factor 0.005 and scale
			// 2 give 0.25. Y is subtracted because screen y grows downward.
			float offsetX = mTouchManagedEnhance.getOffsetX()
					+ (focusDelta.x * gl2ScrWidthFactor) / currentScale;
			float offsetY = mTouchManagedEnhance.getOffsetY()
					- (focusDelta.y * gl2ScrHeightFactor) / currentScale;

			mTouchManagedEnhance.setOffset(offsetX, offsetY);
			// The hook receives the raw pixel deltas, not the converted GL offset.
			mTouchManagedEnhance.onRectangleMove(focusDelta.x, focusDelta.y);
			return true;
		}
	}

	/**
	 * Rotation manager.
	 */
	private static final class RotateListener extends
			RotateGestureDetector.SimpleOnRotateGestureListener {
		private final TouchManagedEnhance mTouchManagedEnhance;

		RotateListener(final TouchManagedEnhance touchManagedEnhance) {
			mTouchManagedEnhance = touchManagedEnhance;
		}

		@Override
		public boolean onRotate(final RotateGestureDetector detector) {
			// Rotation accumulates the per-event delta, in degrees, onto the stored angle.
			final float angle = detector.getRotationDegreesDelta()
					+ mTouchManagedEnhance.getAngle();
			mTouchManagedEnhance.setAngle(angle);
			mTouchManagedEnhance.onRectAngleChanged(angle);
			return true;
		}
	}

	/**
	 * Scale manager.
	 */
	private static final class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		private final TouchManagedEnhance mTouchManagedEnhance;

		ScaleListener(final TouchManagedEnhance touchManagedEnhance) {
			mTouchManagedEnhance = touchManagedEnhance;
		}

		@Override
		public final boolean onScale(final ScaleGestureDetector detector) {
			float current_scale = mTouchManagedEnhance.getScale();

			// Scale compounds multiplicatively; for example, 1.5 times a factor of 1.2 gives 1.8.
			final float scale = current_scale * detector.getScaleFactor();
			mTouchManagedEnhance.setScale(scale);
			mTouchManagedEnhance.onScaleChanged(scale);

			return true;
		}
	}

}
