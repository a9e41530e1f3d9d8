// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper), which the
// registry does not serve. It shows the image behind a URI fitted to the view, lets the user move
// the crop rectangle (drag inside it) and resize it (drag a corner), square while the aspect ratio
// is fixed, and crops the image to that rectangle off the main thread.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * This extends View and draws its own overlay, whereas the real CropImageView is a FrameLayout
 * holding an image view and a separate overlay view. This stub also lacks the real view's
 * rotation, flipping, guidelines and zoom.
 */
public class CropImageView extends View {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of getCroppedImageAsync: the cropped bitmap, or the error that prevented it. */
    public static class CropResult {

        private final Bitmap mBitmap;
        private final Exception mError;
        private final Uri mOriginalUri;

        CropResult(Bitmap bitmap, Exception error, Uri originalUri) {
            mBitmap = bitmap;
            mError = error;
            mOriginalUri = originalUri;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public Exception getError() {
            return mError;
        }

        public Uri getOriginalUri() {
            return mOriginalUri;
        }
    }

    /** Longest side a loaded image is sampled down to. */
    private static final int MAX_DECODE_SIZE = 2048;
    private static final String STATE_SUPER = "super";
    private static final String STATE_URI = "uri";
    private static final String STATE_CROP = "crop";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTouchRadius;

    private OnSetImageUriCompleteListener mSetImageUriListener;
    private OnCropImageCompleteListener mCropImageListener;
    private Uri mUri;
    private Bitmap mBitmap;
    /** The crop rectangle in bitmap pixels. */
    private RectF mCrop;
    private boolean mFixedAspectRatio;
    private boolean mShowCropOverlay = true;

    /** Bitmap-to-view mapping of the last layout: view = bitmap * mScale + offset. */
    private float mScale = 1f;
    private float mOffsetX;
    private float mOffsetY;

    /** Drag state: -1 none, 4 move, 0..3 the corner dragged (left-top, right-top, right-bottom, left-bottom). */
    private int mDragTarget = -1;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTouchRadius = 24 * density;
        mShadePaint.setColor(Color.argb(150, 0, 0, 0));
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mSetImageUriListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mCropImageListener = listener;
    }

    /**
     * This always makes the crop square and resets it, whereas the real view keeps the ratio given
     * through setAspectRatio, which is 1:1 by default.
     */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        if (mBitmap != null) {
            mCrop = initialCrop(mBitmap);
            invalidate();
        }
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        mShowCropOverlay = showCropOverlay;
        invalidate();
    }

    /** Loads the image off the main thread and reports to the OnSetImageUriCompleteListener. */
    public void setImageUriAsync(Uri uri) {
        loadAsync(uri, null);
    }

    private void loadAsync(final Uri uri, final RectF restoredCrop) {
        mUri = uri;
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    bitmap = decode(context, uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap loaded = bitmap;
                final Exception failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri != mUri) {
                            return;
                        }
                        mBitmap = loaded;
                        mCrop = loaded == null ? null
                                : restoredCrop != null ? restoredCrop : initialCrop(loaded);
                        invalidate();
                        if (mSetImageUriListener != null) {
                            mSetImageUriListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                        }
                    }
                });
            }
        }, "CropImageView-load").start();
    }

    /** Crops the image to the rectangle chosen, off the main thread; the OnCropImageCompleteListener gets the result. */
    public void getCroppedImageAsync() {
        final Bitmap bitmap = mBitmap;
        final RectF crop = mCrop == null ? null : new RectF(mCrop);
        final Uri uri = mUri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = null;
                Exception error = null;
                try {
                    if (bitmap == null || crop == null) {
                        throw new IllegalStateException("No image loaded to crop");
                    }
                    int left = Math.max(0, Math.round(crop.left));
                    int top = Math.max(0, Math.round(crop.top));
                    int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width())));
                    int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height())));
                    // The crop is cut from the decoded bitmap at its sampled size. The real view
                    // crops again from the URI at full resolution when it had sampled the image
                    // down.
                    cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
                } catch (Exception e) {
                    error = e;
                }
                final CropResult result = new CropResult(cropped, error, uri);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCropImageListener != null) {
                            mCropImageListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        }, "CropImageView-crop").start();
    }

    /** Decodes the image sampled down to MAX_DECODE_SIZE and turned upright by its EXIF orientation. */
    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size here depends only on MAX_DECODE_SIZE, whereas the real view samples for
        // the display size scaled by density.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            // Without readable EXIF data the image is shown as decoded.
        }
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /** The largest centred square when the aspect ratio is fixed, else the whole image. */
    private RectF initialCrop(Bitmap bitmap) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (!mFixedAspectRatio) {
            return new RectF(0, 0, width, height);
        }
        float side = Math.min(width, height);
        return new RectF((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        mScale = Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
        mOffsetX = (getWidth() - mBitmap.getWidth() * mScale) / 2;
        mOffsetY = (getHeight() - mBitmap.getHeight() * mScale) / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(mScale, mScale);
        matrix.postTranslate(mOffsetX, mOffsetY);
        canvas.drawBitmap(mBitmap, matrix, mBitmapPaint);

        if (mShowCropOverlay && mCrop != null) {
            RectF image = new RectF(mOffsetX, mOffsetY,
                    mOffsetX + mBitmap.getWidth() * mScale, mOffsetY + mBitmap.getHeight() * mScale);
            RectF crop = toView(mCrop);
            Path shade = new Path();
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(image, Path.Direction.CW);
            shade.addRect(crop, Path.Direction.CW);
            canvas.drawPath(shade, mShadePaint);
            canvas.drawRect(crop, mBorderPaint);
        }
    }

    private RectF toView(RectF rect) {
        return new RectF(mOffsetX + rect.left * mScale, mOffsetY + rect.top * mScale,
                mOffsetX + rect.right * mScale, mOffsetY + rect.bottom * mScale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mCrop == null || !mShowCropOverlay || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragTarget = dragTargetAt(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                if (mDragTarget >= 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return mDragTarget >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mDragTarget < 0) {
                    return false;
                }
                drag((event.getX() - mLastX) / mScale, (event.getY() - mLastY) / mScale);
                mLastX = event.getX();
                mLastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragTarget = -1;
                return true;
            default:
                return mDragTarget >= 0;
        }
    }

    private int dragTargetAt(float x, float y) {
        RectF crop = toView(mCrop);
        float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top},
                {crop.right, crop.bottom}, {crop.left, crop.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= mTouchRadius) {
                return i;
            }
        }
        return crop.contains(x, y) ? 4 : -1;
    }

    /** Applies a drag of (dx, dy) bitmap pixels to the crop rectangle, kept inside the image. */
    private void drag(float dx, float dy) {
        float width = mBitmap.getWidth();
        float height = mBitmap.getHeight();
        if (mDragTarget == 4) {
            float moveX = Math.max(-mCrop.left, Math.min(width - mCrop.right, dx));
            float moveY = Math.max(-mCrop.top, Math.min(height - mCrop.bottom, dy));
            mCrop.offset(moveX, moveY);
            return;
        }
        float minSide = Math.min(Math.min(width, height), mTouchRadius * 2 / mScale);
        // The corner opposite the dragged one stays where it is.
        boolean right = mDragTarget == 1 || mDragTarget == 2;
        boolean bottom = mDragTarget == 2 || mDragTarget == 3;
        float anchorX = right ? mCrop.left : mCrop.right;
        float anchorY = bottom ? mCrop.top : mCrop.bottom;
        float cornerX = (right ? mCrop.right : mCrop.left) + dx;
        float cornerY = (bottom ? mCrop.bottom : mCrop.top) + dy;
        float maxWidth = right ? width - anchorX : anchorX;
        float maxHeight = bottom ? height - anchorY : anchorY;
        float newWidth = Math.min(maxWidth, Math.max(minSide, right ? cornerX - anchorX : anchorX - cornerX));
        float newHeight = Math.min(maxHeight, Math.max(minSide, bottom ? cornerY - anchorY : anchorY - cornerY));
        if (mFixedAspectRatio) {
            float side = Math.min(Math.max(newWidth, newHeight), Math.min(maxWidth, maxHeight));
            newWidth = side;
            newHeight = side;
        }
        mCrop.set(right ? anchorX : anchorX - newWidth, bottom ? anchorY : anchorY - newHeight,
                right ? anchorX + newWidth : anchorX, bottom ? anchorY + newHeight : anchorY);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putParcelable(STATE_URI, mUri);
        state.putParcelable(STATE_CROP, mCrop);
        return state;
    }

    /** After recreation the image is loaded again from its URI, with the crop rectangle it had. */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        Uri uri = bundle.getParcelable(STATE_URI);
        if (uri != null) {
            loadAsync(uri, (RectF) bundle.getParcelable(STATE_CROP));
        }
    }
}
