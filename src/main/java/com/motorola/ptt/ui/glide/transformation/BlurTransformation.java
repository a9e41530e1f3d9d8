/*
 * A Glide transformation that replaces each loaded bitmap with a blurred copy from ImageUtils and
 * ignores the requested output size. All instances are equal to each other and share one hash code
 * and one disk-cache key. Glide therefore treats every blur request as the same transformation
 * when caching.
 */
package com.motorola.ptt.ui.glide.transformation;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.motorola.ptt.media.image.ImageUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class BlurTransformation implements Transformation<Bitmap> {

  private static final String TAG = "BlurTransformation";
  /**
   * Class-name bytes used as the disk-cache key; they must stay consistent with equals and
   * hashCode so cached results match.
   */
  private static final byte[] ID_BYTES = BlurTransformation.class.getSimpleName().getBytes(Charset.forName("UTF-8"));

  @Override
  public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
    BitmapPool bPool = Glide.get(context).getBitmapPool();

    Bitmap source = resource.get();
    Bitmap blurred = ImageUtils.getBlurredBitmap(context, source);
    // The blurred bitmap is wrapped with the pool so that Glide can return it to the pool when the
    // resource is released.
    return BitmapResource.obtain(blurred, bPool);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return obj instanceof BlurTransformation;
  }

  @Override
  public int hashCode() {
    return TAG.hashCode();
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
  }
}
