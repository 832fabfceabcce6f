// Stand-in for the RenderScript support library's Element: the data kind of an allocation cell.
package android.support.v8.renderscript;

public class Element extends BaseObj {

    private final String mKind;

    private Element(RenderScript rs, String kind) {
        super(rs);
        mKind = kind;
    }

    /**
     * Each call makes a new Element here, whereas the library returns one cached per RenderScript.
     */
    public static Element I32(RenderScript rs) {
        return new Element(rs, "I32");
    }

    public static Element F32(RenderScript rs) {
        return new Element(rs, "F32");
    }

    public static Element F32_3(RenderScript rs) {
        return new Element(rs, "F32_3");
    }

    public static Element U8(RenderScript rs) {
        return new Element(rs, "U8");
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(rs, "U8_4");
    }

    public boolean isCompatible(Element e) {
        return e != null && mKind.equals(e.mKind);
    }
}
