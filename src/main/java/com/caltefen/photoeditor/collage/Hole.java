package com.caltefen.photoeditor.collage;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.caltefen.photoeditor.rs.ScriptC_mask;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.BitSet;

public final class Hole implements Serializable {

    private static final long serialVersionUID = 5372146704373322195L;

    /**
     * The bounds of the closed (main axis aligned) rectangle surrounding the hole region in its related collage
     */
    private transient Rect mBounds;

    /**
     * The mask to apply on the current related image, so that its displayed area will fully fit the related closed
     * hole
     */
    private transient Bitmap mBitmap;

    /**
     * the center position of the close button
     */
    private transient Point mClosePosition;

    /**
     * the position of the add image button
     */
    private transient Point mAddPosition;

    /**
     * The bitset storing the hole region to test touch events
     */
    private transient volatile BitSet mBitSet;

    private transient PointF mRatio;

    byte[] mBytes = null;

    // ///////////////////////////////////////////////////
    // / PUBLIC METHODS
    // ///////////////////////////////////////////////////

    @Override
    public final String toString() {
        return new StringBuilder().append("Hole [").append(mBounds != null ? "mBounds=" + mBounds : "").append("]")
                .toString();
    }

    // ///////////////////////////////////////////////////
    // / PACKAGE METHODS
    // ///////////////////////////////////////////////////

    final Point getClosePosition() {
        return mClosePosition;
    }

    final Point getAddPosition() {
        return mAddPosition;
    }

    final Bitmap getBitmap() {
        return mBitmap;
    }

    final Rect getBounds() {
        return mBounds;
    }

    final PointF getRatio() {
        return mRatio;
    }

    public Hole() {
    }

    Hole(byte[] bytes, Rect bounds, Point closePosition, Point addPosition, ScriptC_mask script) {

        mBytes = bytes;
        mBounds = bounds;
        mClosePosition = closePosition;
        mAddPosition = addPosition;
        
        invalidate();
    }

    private final void invalidate() {
        mBitmap = Bitmap.createBitmap(mBounds.width(), mBounds.height(), Bitmap.Config.ALPHA_8);
        mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mBytes));
        
        float ratio = (float) mBounds.width() / (float) mBounds.height();
        mRatio = mBounds.width() > mBounds.height() ? new PointF(1f, 1f / ratio) : new PointF(ratio, 1f);
    }

    /**
     * Tells whether the hole contains the distant point provided as a parameter.
     * 
     * @param distantPointF
     *            the position of the distant point
     * 
     * @return true if the hole contains the distant point, false otherwise
     * 
     * @throws NullPointerException
     *             if the distant point is null
     */
    /* package */boolean hasTouch(PointF distantPointF) {
        final int distantX = Math.round(distantPointF.x);
        final int distantY = Math.round(distantPointF.y);

        final int x = distantX - mBounds.left;
        final int y = distantY - mBounds.top;
        return mBounds.contains(distantX, distantY) && mBitSet != null ? mBitSet.get(mBounds.width() * y + x) : false;
    }

    final void recycle() {

        mBitmap.recycle();
    }

    final void setBits(long[] bits) {

        mBitSet = createBitSetByLongs(bits);
    }

    final void getGlPosition(PointF glCenter, PointF glToScreenFactor, PointF dst) {
    	final float x = (mBounds.left + mBounds.width() * Utils.HALF);
    	final float y = (mBounds.top + mBounds.height() * Utils.HALF);
        convertToGlPosition(x, y, glCenter, glToScreenFactor, dst);
    }

    final void getAddGlPosition(PointF glCenter, PointF glToScreenFactor, PointF dst) {
    	final float x = mAddPosition.x;
    	final float y = mAddPosition.y;
        convertToGlPosition(x, y, glCenter, glToScreenFactor, dst);
    }

    final void getCloseGlPosition(PointF glCenter, PointF glToScreenFactor, PointF dst) {
    	final float x = mClosePosition.x;
    	final float y = mClosePosition.y;
        convertToGlPosition(x, y, glCenter, glToScreenFactor, dst);
    }

    final void getGlSize(PointF glToScreenFactor, PointF dst) {
    	final float x = getBounds().width() * glToScreenFactor.x;
    	final float y = getBounds().height() * glToScreenFactor.y;
        dst.set(x, y);
    }

    private final void convertToGlPosition(float x, float y, PointF glCenter, PointF glToScreenFactor, PointF dst) {
        final float glX = (x - glCenter.x) * glToScreenFactor.x;
        final float glY = (glCenter.y - y) * glToScreenFactor.y;
        dst.set(glX, glY);
    }

    // ///////////////////////////
    // / SERIALIZATION
    // ///////////////////////////

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(mBounds.left);
        out.writeInt(mBounds.top);
        out.writeInt(mBounds.right);
        out.writeInt(mBounds.bottom);
        out.writeInt(mClosePosition.x);
        out.writeInt(mClosePosition.y);
        out.writeInt(mAddPosition.x);
        out.writeInt(mAddPosition.y);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mBounds = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        mClosePosition = new Point(in.readInt(), in.readInt());
        mAddPosition = new Point(in.readInt(), in.readInt());

        invalidate();
    }

    /**
     * Creates a new <code>BitSet</code> using <code>long[] bits</code> as its initial bit pattern, through the
     * non-public <code>BitSet(long[])</code> constructor.
     * 
     * @param bits
     *            the bit pattern for this <code>BitSet</code>
     * 
     * @return a <code>BitSet</code> initialized with <code>bits</code>, or null on failure
     */
    private static final BitSet createBitSetByLongs(long[] bits) {
        BitSet bitSet = null;
        try {
            Constructor<BitSet> bitSetConstructor = BitSet.class.getDeclaredConstructor(long[].class);
            bitSetConstructor.setAccessible(true);
            bitSet = bitSetConstructor.newInstance((Object) bits);
        } catch (IllegalAccessException | NoSuchMethodException | InstantiationException | IllegalArgumentException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        return bitSet;
    }
}
