// Stand-in for androidx.renderscript.Element (not served by the registry): the one element kind
// the app asks for, four unsigned bytes per pixel.
package androidx.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
