// Stand-in for the RenderScript support library's FieldPacker: keeps the packed values in order.
package android.support.v8.renderscript;

import java.util.ArrayList;
import java.util.List;

public class FieldPacker {

    final List<Object> mValues = new ArrayList<Object>();

    public FieldPacker(int len) {
    }

    public void addF32(float v) {
        mValues.add(v);
    }

    public void addF32(Float3 v) {
        mValues.add(v);
    }

    public void addI32(int v) {
        mValues.add(v);
    }

    public void addObj(BaseObj obj) {
        mValues.add(obj);
    }
}
