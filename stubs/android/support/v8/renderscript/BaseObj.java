// Stand-in for the RenderScript support library's BaseObj: the common base of script objects.
package android.support.v8.renderscript;

public class BaseObj {

    final RenderScript mRS;

    BaseObj(RenderScript rs) {
        mRS = rs;
    }

    public void destroy() {
    }
}
