package com.motorola.ptt.media.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public final class ImageUtils extends MediaUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    private static final int COMPRESS_QUALITY = 60;

    /**
     * "1920x1080@60" means a 1920x1080 limit and JPEG quality 60, matching the fallback constants.
     */
    public static final String DEFAULT_IMAGE_QUALITY = "1920x1080@60";

    private static final int MAX_IMAGE_WIDTH = 1920;
    private static final int MAX_IMAGE_HEIGHT = 1080;

    /**
     * 2e6 is 2,000,000 decimal bytes, about 1.9 MiB.
     */
    private static final Double MAX_PHOTO_BYTES = 2e6;

	private static final int BLUR_RADIUS = 5;

    /**
     * Parses the "<width>x<height>@<jpeg quality>" preference; a fresh instance rereads it, so a
     * changed setting applies on the next call.
     */
    private static class ImageQuality {
        private int mCompressQuality;
        private int mWidth;
        private int mHeight;

        private ImageQuality() {
            Context appContext = MainApp.getInstance().getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
            String quality = sp.getString("preference_image_quality", DEFAULT_IMAGE_QUALITY);
            try {
                // Any malformed value, such as "800x600" with no '@' or a non-numeric part, resets
                // all three fields to the constants, never just one.
                String[] qualityInfo = quality.split("@");
                mCompressQuality = Integer.parseInt(qualityInfo[1]);
                //width and height
                String[] wxh = qualityInfo[0].split("x");
                mWidth = Integer.parseInt(wxh[0]);
                mHeight = Integer.parseInt(wxh[1]);
            } catch (Exception e) {
                OLog.e(TAG, "Fail to get image quality from preference: " + quality);
                mCompressQuality = COMPRESS_QUALITY;
                mWidth = MAX_IMAGE_WIDTH;
                mHeight = MAX_IMAGE_HEIGHT;
            }
        }

        int getWidth() {
            return mWidth;
        }

        int getHeight() {
            return mHeight;
        }

        int getCompressQuality() {
            return mCompressQuality;
        }
    }

    /**
     * Perform a resize on the image
     *
     * @param uri    uri of image
     * @param ctx    context
     */
    public static Bitmap getBitmapFromUri(Context ctx, Uri uri) throws IOException {
        // Width and height come from the current preference on every call.
        ImageQuality imageQuality = new ImageQuality();
        int maxWidth = imageQuality.getWidth();
        int maxHeight = imageQuality.getHeight();
        InputStream input = ctx.getContentResolver().openInputStream(uri);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the dimensions, without allocating pixels; this consumes the stream, so
            // Glide reloads from the uri below.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, bounds);

            float targetWidth;
            float targetHeight;
            float originalWidth = bounds.outWidth;
            float originalHeight = bounds.outHeight;

            // An unreadable image leaves non-positive bounds; then Glide is never called and null
            // is returned.
            if ((originalWidth > 0) && (originalHeight > 0)) {
                if (originalWidth > originalHeight) {
                    // Fits landscape images in a maxWidth x maxHeight box using the larger rate:
                    // 4000x2000 in 1920x1080 gives rates 2.08 and 1.85, so 1920x960.
                    if (originalWidth > maxWidth || originalHeight > maxHeight) {
                        // maximum width flattened and calculate the height to respect the ratio
                        float widthRate = originalWidth / (float) maxWidth;
                        float heightRate = originalHeight / (float) maxHeight;

                        if (widthRate > heightRate) {
                            targetHeight = originalHeight / widthRate;
                            targetWidth = maxWidth;
                        } else {
                            targetWidth = originalWidth / heightRate;
                            targetHeight = maxHeight;
                        }
                    } else {
                        // keep original size
                        targetWidth = originalWidth;
                        targetHeight = originalHeight;
                    }
                } else if (originalHeight > originalWidth) {
                    // Portrait images use the box turned sideways, long side against maxWidth:
                    // 2000x4000 becomes 960x1920.
                    if (originalHeight > maxWidth || originalWidth > maxHeight) {
                        // maximum width flattened and calculate the height to respect the ratio
                        float heightRate = originalHeight / (float) maxWidth;
                        float widthRate = originalWidth / (float) maxHeight;

                        if (heightRate > widthRate) {
                            targetWidth = originalWidth / heightRate;
                            targetHeight = maxWidth;
                        } else {
                            targetHeight = originalHeight / widthRate;
                            targetWidth = maxHeight;
                        }
                    } else {
                        // keep original size
                        targetWidth = originalWidth;
                        targetHeight = originalHeight;
                    }
                } else {
                    // Square images are bounded by maxHeight on both sides: 3000x3000 becomes
                    // 1080x1080.
                    if (originalHeight > maxHeight) {
                        targetWidth = targetHeight = maxHeight;
                    } else {
                        // keep original size
                        targetWidth = originalWidth;
                        targetHeight = originalHeight;
                    }
                }
                // The casts truncate, so 960.7 becomes 960; fitCenter keeps the aspect ratio
                // inside the override box.
                RequestOptions options = new RequestOptions()
                        .override((int) targetWidth, (int) targetHeight)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .fitCenter();

                // get() blocks the calling thread until Glide has decoded the bitmap.
                bitmap = Glide.with(ctx)
                        .asBitmap()
                        .load(uri)
                        .apply(options)
                        .submit()
                        .get();
            }
        } catch (InterruptedException | ExecutionException e) {
            OLog.e(TAG, "Fail to load bitmap", e);
            // Callers only need to handle IOException.
            throw new IOException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore error
                }
            }
        }
        // Null when the bounds could not be read.
        return bitmap;
    }

    /**
     * Generates an filename based on a parameter passed by the caller.
     *
     * @param contactNumber Number associated with the filename
     *
     * @return Absolute file name
     */
    public static String generateFileName(final Context context,
      final String contactNumber, final ConversationEvent.EventDirection eventDirection) {
        return generateFilePath(context, contactNumber, eventDirection, "jpg");
    }

    /**
     * True only after the bitmap is written or the data copied and a scan is requested; a missing
     * folder that cannot be created, any exception, or a failed close gives false.
     */
    public static boolean storeImage(final Uri data, Bitmap mFinalBitmap, final String imageFilePath) {
        boolean result = false;

        FileOutputStream sfile = null;
        try {
            final File file = new File(imageFilePath);
            final File parentFile = file.getParentFile();

            // A path without a parent gives null here; the exception is caught below and yields
            // false.
            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    OLog.e(TAG, "Fail to create target folders.");
                    return result;
                }
            }

            Context context = MainApp.getInstance().getApplicationContext();
            sfile = new FileOutputStream(imageFilePath);
            // A recycled bitmap cannot be compressed, so the bytes at data are copied instead,
            // without recompression.
            if (!mFinalBitmap.isRecycled()) {
                ImageQuality imageQuality = new ImageQuality();
                mFinalBitmap.compress(
                        Bitmap.CompressFormat.JPEG, imageQuality.getCompressQuality(), sfile);
            } else {
                FileUtils.copy(context, data, imageFilePath);
            }

            requestMediaScan(context, imageFilePath);
            result = true;
        } catch (Exception e) {
            OLog.e(TAG,"Fail to write image on path: " + imageFilePath);
        } finally {
            if (sfile != null) {
                try {
                    sfile.close();
                } catch (IOException e) {
                    OLog.e(TAG,"Fail to write image on path: " + imageFilePath);
                    // A close failure turns an otherwise successful write into false.
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Create blurred bitmap.
     *
     * @param bitmap     Bitmap to be blurred
     * @return blurred   blurred bitmap
     */
    public static Bitmap getBlurredBitmap(Context ctx, Bitmap bitmap) {
        // A mutable ARGB_8888 copy leaves the input untouched and matches the four-byte U8_4
        // element the blur uses.
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        RenderScript rs = RenderScript.create(ctx);

        Allocation inputAlloc = Allocation.createFromBitmap(rs, output);
        Allocation outputAlloc = Allocation.createTyped(rs, inputAlloc.getType());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setInput(inputAlloc);
        // ScriptIntrinsicBlur accepts a radius above 0 and up to 25 pixels.
        blur.setRadius(BLUR_RADIUS);
        blur.forEach(outputAlloc);
        outputAlloc.copyTo(output);
        blur.destroy();
        inputAlloc.destroy();
        outputAlloc.destroy();
        rs.destroy();
        return output;
    }

    /**
     * Obtains a temporary File to store a profile photo or picture.
     *
     * @param context
     *            Context
     *
     * @return File for the temporary image.
     */
    public static File getProfileImageTempFile(Context context) {
        File photoFile = null;

        // The name has one-second resolution, so two calls within the same second return the same
        // path.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = timeStampFormat.format(new Date());
        String imageFileName = timeStamp + ".jpg";
        photoFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
          imageFileName);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk asynchronously, but the new path is readable from this process at
        // once.
        sharedPref.edit()
          .putString("preference_last_profile_picture_file_path",
            photoFile.getAbsolutePath()).apply();

        return photoFile;
    }


    /**
     * Get a unique image temp path from from a destination path
     * @param dirImages - directory of where to place the file
     * @return Newly created temporary file. Can be NULL.
     */
    public static File createImageTempFile(File dirImages) {
        File image = null;
        String imageFileName = "";
        if ((dirImages != null) && (!dirImages.exists())) {
            // mkdir creates only the last directory level; if that fails, createTempFile throws
            // and null is returned.
            dirImages.mkdir();
        }
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = timeStampFormat.format(new Date());
        String suffix = ".jpg";
        try {
            // The prefix is at least the 15-character timestamp, above createTempFile's
            // 3-character minimum; random digits added to it keep names unique within one second.
            image = File.createTempFile(imageFileName + timeStamp, suffix, dirImages);

        } catch (IOException e) {
            image = null;
            OLog.e(TAG, "Fail to create image temp file");
        }
        return image;
    }

    /**
     * Get a URI from a file. Below API level 24 the file URI is
     * returned.
     *
     * @param file File to wrap as URI.
     * @return URI using the file method below API level 24, otherwise a content
     *   provided URI.
     */
    public static Uri getUriFromFile(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Authority must be the same with XMl file
            uri = FileProvider.getUriForFile(context,
              "com.motorola.mototalk.file.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Compress image and check it against a maximum file size
     *
     * @param sourcePath
     *          Absolute path of image.
     * @param currentImageSize
     *          maximum allowed image size in bytes
     * @throws ImageException
     *             Any exception caught during processing image.
     */
    public static Double compressImage(final String sourcePath, final Double currentImageSize)
      throws ImageException {
        // Rewrites sourcePath in place and returns the new size in bytes; any failure, including
        // an out-of-memory decode, surfaces as ImageException.
        final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        Bitmap bitmap;

        // Decodes image from a file and sets technical details about it to
        // outOptions
        BitmapFactory.decodeFile(sourcePath, bitmapFactoryOptions);
        final int imageHeight = bitmapFactoryOptions.outHeight;
        final int imageWidth = bitmapFactoryOptions.outWidth;
        final float imageRatio = (float)imageWidth / (float)imageHeight;
        int destinationHeight = imageHeight;
        int destinationWidth = imageWidth;

        // The target box is 612 wide by 816 tall, a 0.75 ratio; an image within both limits keeps
        // its size.
        final float maximumSide = 816.0f;

        // get the height resized to don't lose the quality
        if (imageHeight > maximumSide || imageWidth > 612.0f) {
            // 1000x3000 (ratio 0.33) becomes 272x816, 4000x3000 (1.33) becomes 612x459, and
            // exactly 0.75 maps straight to 612x816.
            if (imageRatio < 0.75f) {
                destinationHeight = (int) maximumSide;
                destinationWidth = (int) ((maximumSide / imageHeight) * imageWidth);
            } else if (imageRatio > 0.75f) {
                destinationWidth = (int) 612.0f;
                destinationHeight = (int) ((612.0f / imageWidth) * imageHeight);
            } else {
                destinationHeight = (int) maximumSide;
                destinationWidth = (int) 612.0f;
            }
        }

        // prevent from OutOfMemoryError
        bitmapFactoryOptions.inSampleSize = calculateInSampleSize(bitmapFactoryOptions,
          destinationWidth, destinationHeight);

        // The decoder rounds the sample size set above down to a power of two, so a computed 7
        // decodes at 1/4 size (4000x3000 becomes 1000x750) before the full decode that follows.
        bitmapFactoryOptions.inJustDecodeBounds = false;
        bitmapFactoryOptions.inPurgeable = true;
        bitmapFactoryOptions.inInputShareable = true;
        bitmapFactoryOptions.inTempStorage = new byte[16 * 1024];

        try {
            bitmap = BitmapFactory
              .decodeFile(sourcePath, bitmapFactoryOptions);
        } catch (final OutOfMemoryError exception) {
            OLog.e(TAG, exception.toString());
            throw new ImageException("Error: loading image");
        }

        Bitmap scaledBitmap;
        try {
            OLog.w(TAG, "ActualWidth: " + destinationWidth + " ActualHeight: " + destinationHeight);
            scaledBitmap = Bitmap.createBitmap(destinationWidth, destinationHeight,
              Bitmap.Config.ARGB_8888);
        } catch (final OutOfMemoryError exception) {
            OLog.e(TAG, exception.toString());
            throw new ImageException("Error: Low memory");
        }

        //get the resized width proportion to apply to the new bitmap
        final float ratioX = (float) destinationWidth / bitmapFactoryOptions.outWidth;
        // After the full decode, outWidth and outHeight hold the sampled bitmap's size, so these
        // ratios map it onto the destination: 1000x750 into 612x459 gives 0.612 on both axes.
        final float ratioY = (float) destinationHeight / bitmapFactoryOptions.outHeight;
        //get the middle position of the resized's height and width
        final float middleX = destinationWidth / 2.0f;
        // Scaling about the centre, together with drawing the bitmap centred on the same point,
        // makes the sampled image fill the destination bitmap exactly.
        final float middleY = destinationHeight / 2.0f;
        //create a transformation to scale the bitmap
        final Matrix scaleMatrix = new Matrix();
        //apply transformation
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        if (scaledBitmap == null) {
            OLog.e(TAG, "Bitmap not created!");
            throw new ImageException("Error: bitmap not created!");
        }

        //Reduces quality (to reduce size)
        final int quality = 80;
        //Creates a canvas object to apply the transformation in the scaled bitmap
        final Canvas scaledCanvas = new Canvas(scaledBitmap);
        // scale the canvas base on the transformation
        scaledCanvas.setMatrix(scaleMatrix);
        OLog.w(TAG, "OriginalBitmap Width: " + bitmap.getWidth() + " OriginalBitmapHeight: " + bitmap.getHeight());
        // Draw the resized image over the bitmap
        scaledCanvas.drawBitmap(bitmap,
          middleX - bitmap.getWidth() / 2.0f,
          middleY - bitmap.getHeight() / 2.0f,
          new Paint(Paint.FILTER_BITMAP_FLAG));

        try {
            // Transformation matrix to set the image's rotation
            final Matrix rotateMatrix = new Matrix();

            // Get exif orientation in order to rotate the image properly
            final int exif = new ExifInterface(sourcePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // EXIF 6, 3 and 8 are the plain 90, 180 and 270 degree rotations; a missing tag reads
            // as 0, and 0, 1 and the mirrored values leave the image unrotated.
            OLog.d(TAG, "Exif: " + exif);

            // Transform matrix to apply the rotation
            if (exif == 6) {
                rotateMatrix.postRotate(90);
                OLog.d(TAG, "Exif: " + exif);
            } else if (exif == 3) {
                rotateMatrix.postRotate(180);
                OLog.d(TAG, "Exif: " + exif);
            } else if (exif == 8) {
                rotateMatrix.postRotate(270);
                OLog.d(TAG, "Exif: " + exif);
            }

            // Create a new bitmap with the rotated image
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
              rotateMatrix, true);
        } catch (final IOException exception) {
            OLog.e(TAG, exception.toString());
            throw new ImageException("Error: rotating image");
        }

        // The JPEG overwrites the source file before its size is checked, so an oversized result
        // still replaces the original on disk.
        try {
            //OutputStream - Allows compress the file
            final FileOutputStream filePathStream = new FileOutputStream(sourcePath);
            // Saves the bitmap in the OutputStream
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, filePathStream);

            //OutputFile object - The file where the data will be stored
            final File file = new File(sourcePath);
            //Get the current file size
            final Double compressedSize = (double)file.length();
            OLog.d(TAG, "Compressed file size: " + compressedSize);
            OLog.d(TAG, "Maximum photo size: " + currentImageSize);

            //Check if the file fits to the maximum size, if it does not fit throw exception
            if (compressedSize > currentImageSize) {
                // The handler below also catches this, so callers see "Error: compress image" for
                // an oversized file as well.
                throw new ImageException("Error: File exceed to maximum photo size");
            } else {
                return compressedSize;
            }
        } catch (final Exception exception) {
            OLog.e(TAG, exception.toString());
            throw new ImageException("Error: compress image");
        }
    }

    /**
     * Picks the smaller rounded ratio, then raises it until the decoded pixel count is at most
     * twice the requested area. Example: 4000x3000 requested as 612x459 gives round(6.54) = 7 on
     * both axes; 12,000,000 / 49 = 244,898 is under the 561,816 cap, so 7 is returned.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options,
      final int reqWidth, final int reqHeight) {

        // Raw height and width of image
        final int oHeight = options.outHeight;
        final int oWidth = options.outWidth;
        int inSampleSize = 1;

        if (oHeight > reqHeight || oWidth > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) oHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) oWidth / (float) reqWidth);

            // Choose the smaller of the two to guarantee a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // This offers some additional logic in case the image has a strange aspect ratio.
        final float totalPixels = oWidth * oHeight;

        // Anything twice more than the requested pixel amount is clearly too large and shall be minimized.
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Catches extreme aspect ratios where one side's ratio alone leaves far too many pixels;
        // each step only increases the sample size.
        while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Get a specific bitmap from file path
     * @param path - image path
     * @param newDirectory - new directory to get image
     * @param newFileName - new filename to get image
     * @param context -  application context
     * @return Pair<Uri,Bitmap> bitmap from file
     */
    public static Pair<Uri,Bitmap> fileToBitmap(String path, String newDirectory, String newFileName,
                                                Context context, Boolean bStore, Boolean bCompress){
        // Returns null on any failure, including an oversized result from compressImage.
        Bitmap bmp;
        try {
            File fpath = new File(path);
            float angle = getImageOrientation(path);
            bmp = (Bitmap)MediaStore.Images.Media.getBitmap(context.getContentResolver(),Uri.fromFile(fpath));
            if (angle > 0){
                try {
                    // If rotation fails, the unrotated bitmap is kept.
                    bmp = rotateImage(bmp, angle);
                } catch (Exception e) {
                    OLog.e(TAG, e.getMessage());
                }
            }
            // File drops a trailing separator from newDirectory and none is added here, so
            // newFileName needs its own leading one: "/a/b/" with "/c.jpg" gives "/a/b/c.jpg",
            // while "c.jpg" gives "/a/bc.jpg".
            Uri mUri = Uri.parse(new File(newDirectory) + newFileName);
            if (bStore) {
                storeImage(mUri, bmp, mUri.toString());
            }
            // Check maximum file size allowed
            if (bCompress) {
                // This rewrites the stored file; the returned bitmap stays the uncompressed one.
                compressImage(mUri.getPath(), MAX_PHOTO_BYTES);
            }
            return new Pair<>(mUri, bmp);
        } catch (Exception e) {
            OLog.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Gets image orientation angle from exif tags.
     * @param mCurrentPhotoPath
     * @return  float image orientation angle
     */
    private static float getImageOrientation(String mCurrentPhotoPath) {
        // Returns 0 for a read error, a missing tag, or the mirrored orientations.
        int angle = 0;
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            orientation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                default:
                    angle = 0;
                    break;
            }

        } catch (IOException error) {
            OLog.e(TAG, "Error to get Exit tags");
        }
        return angle;
    }

    /**
     * Rotate image according to orientation angle.
     * @param originalBitmap
     * @param orientationAngle
     * @return Bitmap   rotated image bitmap
     */
    private static Bitmap rotateImage(Bitmap originalBitmap,float orientationAngle) {
        Matrix matrix;
        matrix = new Matrix();
        matrix.postRotate(orientationAngle);
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                originalBitmap.getHeight(), matrix, true);
    }

    /**
     * Get a specific drawable from resources
     * @param context   - current context
     * @param resId   - id of the resource
     * @return bitmap from drawable resource
     */
    public static Bitmap getBitmapFromDrawable(final Context context,
                                               final int resId) {
        final Drawable drawable = AppCompatResources.getDrawable(context, resId);

        // The drawable's own bitmap is returned, not a new one.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat
                || drawable instanceof LayerDrawable
                || (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                        && drawable instanceof VectorDrawable)) {

            // Needs positive intrinsic sizes; a drawable without them makes createBitmap throw.
            final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
              drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
        else {
            // A null drawable also ends here, because instanceof is false for null.
            throw new IllegalArgumentException("Unsupported drawable type");
        }
    }

    /**
     * Download the bitmap from the given url
     * @param panicURL
     * @return            Bitmap
     */
    public static Bitmap getBitmapFromURL(final String panicURL) {
        // Blocking network call; Android throws NetworkOnMainThreadException on the main thread,
        // which this catch does not handle. Null on I/O failure or undecodable data.
        Bitmap bitmap= null;
        try {
            URL url =new URL(panicURL);
            URLConnection con;
            con = url.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream inst = con.getInputStream();
            bitmap = BitmapFactory.decodeStream(inst);

        } catch(IOException e){
            OLog.e(TAG, "Couldn't get evidence Image\n"+e.getMessage());
        }

        return bitmap;
    }
}
