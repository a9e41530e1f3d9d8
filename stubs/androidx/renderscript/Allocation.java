// Stand-in for androidx.renderscript.Allocation (not served by the registry): a 2D buffer of
// ARGB pixels, filled from a bitmap and copied back to one.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    private final Type mType;
    final int[] mPixels;

    private Allocation(Type type) {
        mType = type;
        mPixels = new int[type.mWidth * type.mHeight];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.mPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(mPixels, 0, mType.mWidth, 0, 0, mType.mWidth, mType.mHeight);
    }

    /**
     * This does nothing here, whereas the real Allocation frees its native memory.
     */
    public void destroy() {
    }
}
