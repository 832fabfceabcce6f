/*
 * Wraps the RenderScript script built into the raw resource named "mask", giving Java access to
 * its globals, one invokable function and its root kernel. Each setter writes a value into the
 * script global at a fixed slot index and caches it in a field. The matching getter returns only
 * that cached copy, so it gives 0 or null until a setter runs. The kernel takes an input of four
 * unsigned bytes per cell, and the Element objects built in the constructor describe these values.
 */
package com.caltefen.photoeditor.rs;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.Float3;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_mask  extends ScriptC {
    
	private static final String __rs_resource_name = "mask";
	
    private static final int mExportVarIdx_in_width = 0;
    private int mExportVar_in_width;
    /**
     * The value is pushed to the script first, then cached, so the getter reflects the last value
     * sent.
     */
    public synchronized void set_in_width(int v) {
        setVar(mExportVarIdx_in_width, v);
        mExportVar_in_width = v;
    }

    public int get_in_width() {
        return mExportVar_in_width;
    }

    public FieldID getFieldID_in_width() {
        return createFieldID(mExportVarIdx_in_width, null);
    }
    private static final int mExportVarIdx_in_color = 1;
    private Float3 mExportVar_in_color;
    public synchronized void set_in_color(Float3 v) {
        mExportVar_in_color = v;
        // Sized for 16 bytes, the space a float3 takes once it is padded and aligned.
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 4;
        setVar(mExportVarIdx_in_color, fp, __F32_3, __dimArr);
    }

    public Float3 get_in_color() {
        return mExportVar_in_color;
    }

    public FieldID getFieldID_in_color() {
        return createFieldID(mExportVarIdx_in_color, null);
    }

    private static final int mExportVarIdx_in_sensivity = 2;
    private float mExportVar_in_sensivity;
    public synchronized void set_in_sensivity(float v) {
        setVar(mExportVarIdx_in_sensivity, v);
        mExportVar_in_sensivity = v;
    }

    public float get_in_sensivity() {
        return mExportVar_in_sensivity;
    }

    public FieldID getFieldID_in_sensivity() {
        return createFieldID(mExportVarIdx_in_sensivity, null);
    }

    private static final int mExportVarIdx_out_bytes = 3;
    private Allocation mExportVar_out_bytes;
    public void bind_out_bytes(Allocation v) {
        mExportVar_out_bytes = v;
        // Passing null detaches slot 3 in the script as well as clearing the cached reference.
        if (v == null) bindAllocation(null, mExportVarIdx_out_bytes);
        else bindAllocation(v, mExportVarIdx_out_bytes);
    }

    public Allocation get_out_bytes() {
        return mExportVar_out_bytes;
    }

    private static final int mExportFuncIdx_process = 0;
    public void invoke_process(Script script, Allocation alloc_in,
                                            int width, int color, float sensivity) {
        // The script reads the bytes back by position, so the packing order must match the
        // parameter order of process.
        FieldPacker process_fp = new FieldPacker(20);
        process_fp.addObj(script);
        process_fp.addObj(alloc_in);
        process_fp.addI32(width);
        process_fp.addI32(color);
        process_fp.addF32(sensivity);
        invoke(mExportFuncIdx_process, process_fp);
    }

    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_F32_3;
    private FieldPacker __rs_fp_F32;
    private static final int mExportForEachIdx_root = 0;
    
    private Element __I32;
    private Element __F32_3;
    private Element __F32;
    private Element __U8_4;

    public ScriptC_mask(RenderScript rs) {
        // Looks up the resource ID by the name "mask" and the type raw in the app's own package;
        // getIdentifier returns 0 if there is no such resource.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_mask(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        // Built after super so each Element belongs to the same RenderScript context as the
        // script.
        __I32 = Element.I32(rs);
       
        __F32_3 = Element.F32_3(rs);
      
        __F32 = Element.F32(rs);
      
        __U8_4 = Element.U8_4(rs);
      
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 25, null, null);
    }

    public void forEach_root(Allocation ain) {
        // Null launch options make the kernel cover every cell of ain.
        forEach_root(ain, null);
    }

    public void forEach_root(Allocation ain, Script.LaunchOptions sc) {
        
        // Input whose element is not four unsigned bytes is rejected before launch; a null ain
        // fails here with a NullPointerException.
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        
        // Only an input is passed; the output and user-data arguments are null.
        forEach(mExportForEachIdx_root, ain, null, null, sc);
    }
}
