// Stand-in for the RenderScript support library's Script: keeps the script globals in Java.
package android.support.v8.renderscript;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Script extends BaseObj {

    public static final class FieldID extends BaseObj {
        FieldID(RenderScript rs) {
            super(rs);
        }
    }

    public static final class KernelID extends BaseObj {
        KernelID(RenderScript rs) {
            super(rs);
        }
    }

    public static final class LaunchOptions {
    }

    /** Script globals by slot: Integer, Float, Float3 or a bound Allocation. */
    final Map<Integer, Object> mVars = new HashMap<Integer, Object>();

    Script(RenderScript rs) {
        super(rs);
    }

    protected void setVar(int index, int v) {
        mVars.put(index, v);
    }

    protected void setVar(int index, float v) {
        mVars.put(index, v);
    }

    protected void setVar(int index, FieldPacker v, Element e, int[] dims) {
        // Keeps only the first packed value, whereas the library passes the whole packed buffer to
        // the script.
        mVars.put(index, v.mValues.isEmpty() ? null : v.mValues.get(0));
    }

    protected void bindAllocation(Allocation va, int slot) {
        mVars.put(slot, va);
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID(mRS);
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID(mRS);
    }

    protected void invoke(int slot, FieldPacker v) {
        runInvokable(slot, v.mValues);
    }

    /**
     * The packer and launch options are ignored here, unlike in the library.
     */
    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
        runKernel(slot, ain, aout);
    }

    void runInvokable(int slot, List<Object> args) {
        throw new RSRuntimeException("No invokable " + slot);
    }

    void runKernel(int slot, Allocation ain, Allocation aout) {
        throw new RSRuntimeException("No kernel " + slot);
    }
}
