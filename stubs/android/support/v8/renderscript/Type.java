// Stand-in for the RenderScript support library's Type: element and size of an allocation.
package android.support.v8.renderscript;

public class Type extends BaseObj {

    private final Element mElement;

    Type(RenderScript rs, Element e) {
        super(rs);
        mElement = e;
    }

    public Element getElement() {
        return mElement;
    }
}
