/*
 * Models one collage: a background bitmap, the mask size and the holes cut from the mask, with
 * helpers that map touch points into mask space and place holes and their add and close buttons in
 * GL coordinates. It serializes itself with the background written as JPEG bytes. A CountDownLatch
 * holds back recycle until pending work on the object ends: a newly built collage expects a cache
 * save and a bitset unpacking, while a deserialized one expects only the unpacking. Derived sizes
 * and centres are transient and are rebuilt by invalidate after construction or reading.
 */
package com.caltefen.photoeditor.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Collage implements Serializable {
	
	private static final long serialVersionUID = -5199725822523977439L;
	private static final int BITMAP_COMPRESS_QUALITY = 90;
	private static final Bitmap.CompressFormat BITMAP_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

	private String mID;
	private int mMaskWidth;
	private int mMaskHeight;
	/**
	 * Transient because a Bitmap is not written by default serialization; writeObject and
	 * readObject carry it as compressed bytes instead.
	 */
	private transient Bitmap mBitmap;
	private Hole[] mHoles;
	private transient PointF mCenter;
	private transient PointF mMaskCenter;
	private transient int mBgWidth;
	private transient int mBgHeight;
	/**
	 * Counted down by writeObject and bitSetsLoaded; recycle waits on it.
	 */
	private transient CountDownLatch mCountDownLatch;
	
	/**
	 * The fields stay unset here and invalidate is not called, so the derived sizes are only valid
	 * after deserialization fills the object.
	 */
	public Collage() {
	}
	
	public Collage(String ID, int maskWidth, int maskHeight, Bitmap bitmap, Hole[] holes) {
		super();
		mID = ID;
		mMaskWidth = maskWidth;
		mMaskHeight = maskHeight;
		mBitmap = bitmap;
		mHoles = holes;
		// Two counts: one for the cache save through writeObject and one for the bitset unpacking
		// through bitSetsLoaded.
		mCountDownLatch = new CountDownLatch(2);
		
		invalidate();
	}
	
	final String getID() {
		return mID;
	}
	
	final int getMaskWidth() {
		return mMaskWidth;
	}
	
	final int getMaskHeight() {
		return mMaskHeight;
	}
	
	final Bitmap getBitmap() {
		return mBitmap;
	}
	
	final Hole[] getHoles() {
		return mHoles;
	}
	
	final int getBgWidth() {
		return mBgWidth;
	}
	
	final int getBgHeight() {
		return mBgHeight;
	}
	
	/**
	 * Needs mBitmap set. Each centre is half of its size, so a 1080x1920 background gives a centre
	 * of (540, 960).
	 */
	private final void invalidate() {
		mBgWidth = mBitmap.getWidth();
		mBgHeight = mBitmap.getHeight();
		mCenter = new PointF(mBgWidth * 0.5f, mBgHeight * 0.5f);
		mMaskCenter = new PointF(mMaskWidth * 0.5f, mMaskHeight * 0.5f);
	}
	
	public void touchToMask(PointF touchPos, int viewPortW, int viewPortH) {
		// Scales a view position into mask pixels in place; for example, x 540 in a 1080-wide view
		// with a 720-wide mask becomes 360.
		touchPos.set(interpolate(touchPos.x, viewPortW, mMaskWidth), interpolate(touchPos.y, viewPortH, mMaskHeight));
	}
	
	/**
	 * Calculates hole position in GL coordinates
	 * @param index
	 * @param glScreenPosition
	 * @param dst
	 */
	final void getHolePosition(int index, PointF glScreenPosition, PointF dst) {
		// Holes are placed relative to the mask centre, while the add and close buttons below use
		// the background centre.
		mHoles[index].getGlPosition(mMaskCenter, glScreenPosition, dst);
	}
	
	/**
	 * Calculates add button position in GL coordinates
	 * @param index
	 * @param glScreenPosition
	 * @param dst
	 */
	final void getAddPosition(int index, PointF glScreenPosition, PointF dst) {
		mHoles[index].getAddGlPosition(mCenter, glScreenPosition, dst);
	}
	
	/**
	 * Calculates close button position in GL coordinates
	 * @param index
	 * @param glScreenPosition
	 * @param dst
	 */
	final void getClosePosition(int index, PointF glScreenPosition, PointF dst) {
		mHoles[index].getCloseGlPosition(mCenter, glScreenPosition, dst);
	}
	
	final void getGLSize(int index, PointF glScreenPosition, PointF dst) {
		mHoles[index].getGlSize(glScreenPosition, dst);
	}

	private static final float interpolate(float pos, int viewPortSize, int bitmapSize) {
		return bitmapSize * pos / viewPortSize;
	}
	
	private void writeObject(ObjectOutputStream o) throws IOException {
		o.defaultWriteObject();
		
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // If compression fails, no byte array follows the default fields.
        if(mBitmap.compress(BITMAP_COMPRESS_FORMAT, BITMAP_COMPRESS_QUALITY, stream)) {
            o.writeObject(stream.toByteArray());
        }
		System.out.println("Collage saved");

        mCountDownLatch.countDown();
	}

	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
		o.defaultReadObject();
        
        byte[] temparray = (byte[]) o.readObject();
        if(temparray != null && temparray.length > 0) {
            mBitmap = BitmapFactory.decodeByteArray(temparray, 0, temparray.length);
        }

		// After reading, only the bitset unpacking remains to count down, since no save is
		// pending.
		mCountDownLatch = new CountDownLatch(1);
		
		invalidate();
	}

	final void recycle() {
		boolean done = false;
		try {
			// Waits at most one second for the outstanding countdowns.
			done = mCountDownLatch.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A save or bitset unpacking still running keeps the bitmaps; the collector frees them.
		if (!done) {
			return;
		}
		
		mBitmap.recycle();
		for (int i = 0; i < mHoles.length; i++) {
			mHoles[i].recycle();
		}
		System.out.println("Collage.recycle()");
	}
	
	final void bitSetsLoaded() {
		System.out.println("Collage.bitSetsLoaded()");
		mCountDownLatch.countDown();
	}
}
