// Stand-in for androidx.renderscript (RenderScript support mode, which the registry does not
// serve): the context that the blur in ImageUtils creates. Every computation runs in Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * This is empty here, unlike the real context's destroy, which tears the context down.
     */
    public void destroy() {
    }
}
