// Stand-in for androidx.renderscript.Type (not served by the registry): the size of a 2D
// allocation.
package androidx.renderscript;

public class Type {

    final int mWidth;
    final int mHeight;

    Type(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
