// Stand-in for the RenderScript support library's Allocation: memory held as Java arrays.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation extends BaseObj {

    private final Type mType;
    /** ARGB pixels of a bitmap allocation, row by row (null for a sized one). */
    final int[] mPixels;
    /** Cells of a sized U8 allocation (null for a bitmap one). */
    final byte[] mBytes;

    private Allocation(RenderScript rs, Element e, int[] pixels, byte[] bytes) {
        super(rs);
        mType = new Type(rs, e);
        mPixels = pixels;
        mBytes = bytes;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        final int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new Allocation(rs, Element.U8_4(rs), pixels, null);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(rs, e, null, new byte[count]);
    }

    public Type getType() {
        return mType;
    }

    public void copyTo(byte[] d) {
        System.arraycopy(mBytes, 0, d, 0, Math.min(d.length, mBytes.length));
    }
}
