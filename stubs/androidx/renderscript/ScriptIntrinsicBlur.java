// Stand-in for androidx.renderscript.ScriptIntrinsicBlur (not served by the registry): a Gaussian
// blur of the input allocation computed in Java, one horizontal and one vertical pass. Colours are
// blurred premultiplied by alpha, so transparent pixels do not darken their neighbours.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation mInput;
    private float mRadius = 5f;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored here, whereas the real create throws for elements other than U8_4 and
     * U8.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /** The radius in pixels, above 0 and at most 25. */
    public void setRadius(float radius) {
        // The real class throws RSIllegalArgumentException for this range, which is not a subclass
        // of IllegalArgumentException.
        if (radius <= 0f || radius > 25f) {
            throw new IllegalArgumentException("Blur radius out of range (0 < r <= 25): " + radius);
        }
        mRadius = radius;
    }

    public void forEach(Allocation output) {
        int width = mInput.getType().mWidth;
        int height = mInput.getType().mHeight;
        float[] kernel = kernel(mRadius);
        int[] premultiplied = new int[width * height];
        for (int i = 0; i < premultiplied.length; i++) {
            premultiplied[i] = premultiply(mInput.mPixels[i]);
        }
        int[] horizontal = new int[width * height];
        pass(premultiplied, horizontal, width, height, kernel, 1, 0);
        pass(horizontal, premultiplied, width, height, kernel, 0, 1);
        for (int i = 0; i < premultiplied.length; i++) {
            output.mPixels[i] = unpremultiply(premultiplied[i]);
        }
    }

    /** Normalised Gaussian weights from -ceil(radius) to ceil(radius), sigma = radius / 2. */
    private static float[] kernel(float radius) {
        int half = (int) Math.ceil(radius);
        double sigma = radius / 2.0;
        float[] kernel = new float[2 * half + 1];
        float sum = 0f;
        for (int i = -half; i <= half; i++) {
            kernel[i + half] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + half];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /** One 1D pass along (dx, dy) over packed pixels; pixels past an edge repeat the edge pixel. */
    private static void pass(int[] source, int[] target, int width, int height, float[] kernel, int dx, int dy) {
        int half = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0f, r = 0f, g = 0f, b = 0f;
                for (int k = -half; k <= half; k++) {
                    int sx = Math.min(width - 1, Math.max(0, x + k * dx));
                    int sy = Math.min(height - 1, Math.max(0, y + k * dy));
                    int pixel = source[sy * width + sx];
                    float weight = kernel[k + half];
                    a += (pixel >>> 24) * weight;
                    r += ((pixel >> 16) & 0xff) * weight;
                    g += ((pixel >> 8) & 0xff) * weight;
                    b += (pixel & 0xff) * weight;
                }
                target[y * width + x] = pack(Math.round(a), Math.round(r), Math.round(g), Math.round(b));
            }
        }
    }

    private static int premultiply(int pixel) {
        int alpha = pixel >>> 24;
        return pack(alpha, ((pixel >> 16) & 0xff) * alpha / 255, ((pixel >> 8) & 0xff) * alpha / 255,
                (pixel & 0xff) * alpha / 255);
    }

    private static int unpremultiply(int pixel) {
        int alpha = pixel >>> 24;
        if (alpha == 0) {
            return 0;
        }
        return pack(alpha, ((pixel >> 16) & 0xff) * 255 / alpha, ((pixel >> 8) & 0xff) * 255 / alpha,
                (pixel & 0xff) * 255 / alpha);
    }

    private static int pack(int a, int r, int g, int b) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value));
    }

    /**
     * This is empty here, whereas the real script releases its native object.
     */
    public void destroy() {
    }
}
