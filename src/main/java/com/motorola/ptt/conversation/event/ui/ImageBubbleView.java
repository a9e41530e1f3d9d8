/*
 * Renders an image event inside a transfer bubble, sizing the bubble from the picture's own
 * proportions and loading the bitmap with Glide. onContentCreated caches the ImageView. bind then
 * relies on mStatus and mMedia, which the base classes' bind has already set, to choose between a
 * blurred thumbnail, the full file or a placeholder, and it sets the view width to match.
 * getMediaPath and isValid feed the same status and file checks into the inherited transfer logic.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.EventStatus.Status;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.ui.glide.transformation.BlurTransformation;
import com.motorola.ptt.util.contactLoad.Contact;

import java.io.File;

public final class ImageBubbleView extends TransferBubbleView {
    private ImageView mImage;

    public ImageBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public ImageBubbleView(Context context) {
        super(context);
    }

    public ImageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();

        mImage = (ImageView) findViewById(R.id.image);

        // The ImageView's own click and long-click are switched off and its touches go to this
        // view's onTouch, so presses are handled by the bubble.
        mImage.setClickable(false);
        mImage.setOnTouchListener(this);
        mImage.setLongClickable(false);
    }

    @Override
    protected Uri getMediaPath() {
        // An incoming image that is not yet Received resolves to its local thumbnail, when one
        // exists; every other case uses the base class path.
        if (!mIsOutgoing && mStatus != Status.Received && mMedia.getThumbnailPath() != null) {
            return Uri.fromFile(new File(mMedia.getThumbnailPath()));
        }
        return super.getMediaPath();
    }

    protected boolean isValid() {
        // Requires both a status that MediaBubbleView accepts and fileExists() to be true; a false
        // result makes bind show a placeholder instead of loading the file.
        return super.isValid() && fileExists();
    }

    public void bind(ConversationAdapterData data, ConversationListItem listItem, Contact crowd,
            RecordingInfo recordingInfo) {
        super.bind(data, listItem, crowd, recordingInfo);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float targetHeight = resources.getDimension(R.dimen.media_height);

        final boolean incoming = !mIsOutgoing;
        // Incoming images that are not yet Received are drawn blurred from their thumbnail until
        // the full file arrives.
        boolean blur = incoming && mStatus != Status.Received;

        float ratio;
        if (!isValid()) {
            mImage.setScaleType(ScaleType.FIT_CENTER);
            // The placeholder is used while an incoming download is pending and the failure icon
            // otherwise; a ratio of 1 makes the bubble exactly as wide as it is tall.
            int srcId = blur ? R.drawable.img_placeholder : R.drawable.img_fail;
            mImage.setImageResource(srcId);
            ratio = 1.0f;
        } else {
            String path = blur ? mMedia.getThumbnailPath() : mMedia.getPath();

            RequestBuilder<Bitmap> rb = Glide.with(getContext())
                    .asBitmap()
                    .load(path);

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.img_placeholder);

            if (blur) {
                options = options.transform(new BlurTransformation());
            }

            // With inJustDecodeBounds set, only the image header is read, filling outWidth and
            // outHeight without allocating pixels.
            BitmapFactory.Options nativeOptions = new BitmapFactory.Options();
            nativeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, nativeOptions);

            // The bubble can be at max as large as the screen
            int maxMediaWidth = displayMetrics.widthPixels;
            float minWidth = resources.getDimension(R.dimen.media_min_width);
            // Example with targetHeight 200 px: a 400x100 image gives ratio 4 and width 800. A
            // 100x400 image gives 50, which is raised to minWidth (say 120, giving ratio 0.6). A
            // 3000x500 image gives 1200, which is capped at a 1080 px screen with ratio 5.4.
            ratio = (float) (nativeOptions.outWidth) / nativeOptions.outHeight;

            int bubbleWidth = (int) (targetHeight * ratio);

            if (bubbleWidth <= minWidth) {
                ratio = minWidth / targetHeight;
                bubbleWidth = (int) (targetHeight * ratio);
            } else if (bubbleWidth > maxMediaWidth) {
                ratio = maxMediaWidth / targetHeight;
                bubbleWidth = maxMediaWidth;
            }

            // Glide decodes at exactly the bubble size, and CENTER_CROP fills the view, cropping
            // whatever does not fit.
            mImage.setScaleType(ScaleType.CENTER_CROP);
            rb.apply(options.override(bubbleWidth, (int) targetHeight)).into(mImage);
        }

        if (incoming) {
            int incomingTimeTextColor = ContextCompat.getColor(getContext(),
                    R.color.bubble_incoming_time_image);
            mTime.setTextColor(incomingTimeTextColor);
        }

        // Gives the time label a right margin on incoming bubbles and on group bubbles that are
        // already Sent or Delivered.
        if ((mCrowd != null && (mStatus == Status.Delivered || mStatus == Status.Sent)) ||
                incoming) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTime.getLayoutParams();
            int marginInPixels = resources.getDimensionPixelSize(R.dimen.bubble_margin);
            params.rightMargin = marginInPixels;
            mTime.setLayoutParams(params);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImage.getLayoutParams();
        // The width is recomputed from ratio, so it matches the size requested from Glide, or
        // equals targetHeight when ratio is 1.
        params.width = (int) (targetHeight * ratio);
        mImage.setLayoutParams(params);
    }

    @Override
    protected void showInternetWarningDialog() {
        // Each of these dialogs passes image-specific strings to the inherited helper of the same
        // name.
        showInternetWarningDialog(R.string.network_not_available_download_image);
    }

    @Override
    protected void showDeletedDialog() {
        showDeletedDialog(R.string.image_file_deleted_title, R.string.image_file_deleted_open);
    }

    @Override
    protected void showInsufficientStorageDialog() {
        showInsufficientStorageDialog(R.string.insufficient_storage_to_save_image);
    }

    /**
     * The inflated content layout must contain the R.id.image view that onContentCreated looks up.
     */
    protected int getContentLayout() {
        return R.layout.view_bubble_content_image;
    }
}
