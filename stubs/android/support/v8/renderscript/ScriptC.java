// Stand-in for the RenderScript support library's ScriptC: runs the app's one script, "mask", in Java.
package android.support.v8.renderscript;

import android.content.res.Resources;
import android.graphics.Color;

import java.util.List;

/**
 * The script is picked by the generated class name (ScriptC_&lt;name&gt;), since no compiled
 * script resource exists here. The "mask" script has the globals in_width (slot 0), in_color
 * (slot 1, RGB in 0..1), in_sensivity (slot 2) and out_bytes (slot 3, a U8 allocation), the
 * invokable process(script, in, width, color, sensitivity) (slot 0) and the kernel root (slot 0).
 * process sets the globals from its arguments and runs root over every pixel of in; root writes
 * out_bytes one byte per pixel, row by row: 255 where the pixel is within in_sensivity of in_color, else 0.
 * Distance: the Euclidean distance of the R, G and B channels, each scaled to 0..1 (so 0 to
 * sqrt(3)); alpha is ignored. A pixel matches when distance &lt;= sensitivity.
 */
public class ScriptC extends Script {

    private final String mName;

    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        super(rs);
        final String cls = getClass().getSimpleName();
        mName = cls.startsWith("ScriptC_") ? cls.substring(8) : cls;
        if (!"mask".equals(mName)) {
            throw new RSRuntimeException("No Java version of script " + mName);
        }
    }

    @Override
    void runInvokable(int slot, List<Object> args) {
        if (slot != 0) {
            super.runInvokable(slot, args);
        }
        final int color = (Integer) args.get(3);
        mVars.put(0, args.get(2));
        mVars.put(1, new Float3(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f));
        mVars.put(2, args.get(4));
        ((Script) args.get(0)).runKernel(0, (Allocation) args.get(1), null);
    }

    @Override
    void runKernel(int slot, Allocation ain, Allocation aout) {
        if (slot != 0) {
            super.runKernel(slot, ain, aout);
        }
        final Float3 c = (Float3) mVars.get(1);
        final float sensitivity = (Float) mVars.get(2);
        final byte[] out = ((Allocation) mVars.get(3)).mBytes;
        final int[] in = ain.mPixels;
        for (int i = 0; i < in.length; i++) {
            final float dr = Color.red(in[i]) / 255f - c.x;
            final float dg = Color.green(in[i]) / 255f - c.y;
            final float db = Color.blue(in[i]) / 255f - c.z;
            out[i] = (byte) (Math.sqrt(dr * dr + dg * dg + db * db) <= sensitivity ? 255 : 0);
        }
    }
}
