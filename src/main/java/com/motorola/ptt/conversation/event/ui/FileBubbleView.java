/*
 * Displays a shared file as a transfer bubble. onContentCreated finds the name, size, type, dash
 * and icon views and tints them white for outgoing bubbles and black for incoming ones. bind fills
 * them from the inherited media, splitting the name into a base name and an upper-cased extension
 * and showing the icon only for the listed statuses. open checks that the file exists on a pool
 * thread behind a cancelable progress dialog, then hands over to the base open or shows the
 * deleted dialog, while the three dialog overrides pass file-specific strings to the base helpers.
 */
package com.motorola.ptt.conversation.event.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class FileBubbleView extends TransferBubbleView {

    private TextView mFileName;
    private TextView mFileSize;
    private TextView mFileType;
    private TextView mDash;
    private ImageView mIcon;

    public FileBubbleView(Context context, boolean testing) {
        super(context, testing);
    }

    public FileBubbleView(Context context) {
        super(context);
    }

    public FileBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();

        mFileName = (TextView)findViewById(R.id.file_name);
        mFileSize = (TextView)findViewById(R.id.file_size);
        mFileType = (TextView)findViewById(R.id.file_type);
        mDash = (TextView)findViewById(R.id.dash);
        mIcon = (ImageView)findViewById(R.id.bubble_icon);

        int textColor;
        if (mIsOutgoing) {
            textColor = ContextCompat.getColor(getContext(), android.R.color.white);
        } else {
            textColor = ContextCompat.getColor(getContext(), android.R.color.black);
        }

        mFileName.setTextColor(textColor);
        mFileSize.setTextColor(textColor);
        mFileType.setTextColor(textColor);
        mDash.setTextColor(textColor);
        // SRC_IN paints the icon's shape in the text color so it matches the labels.
        mIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void showInternetWarningDialog() {
        showInternetWarningDialog(R.string.network_not_available_download_file);
    }

    @Override
    protected void showDeletedDialog() {
        showDeletedDialog(R.string.file_deleted_title, R.string.file_deleted_open);
    }

    @Override
    protected void showInsufficientStorageDialog() {
        showInsufficientStorageDialog(R.string.insufficient_storage_to_save_file);
    }

    @Override
    protected void open() {
        new AsyncTask<Void, Void, Boolean>() {

            private ProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                mProgressDialog = new ProgressDialog(getContext());
                mProgressDialog.setMessage(getContext().getString(R.string.opening_file));
                // Touches outside are ignored, so only a back press can cancel the check, through
                // the listener below.
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancelled task skips onPostExecute, so neither the file nor the
                        // deleted dialog opens.
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // fileExists runs on the pool thread, keeping the main thread free while the
                // dialog shows.
                return fileExists();
            }

            @Override
            protected void onPostExecute(Boolean exists) {
                mProgressDialog.dismiss();
                if (exists) {
                    // The qualified super call reaches the base open; a plain open() here would
                    // re-enter this override and start another check.
                    FileBubbleView.super.open();
                } else {
                    showDeletedDialog();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem item,
            Contact contact, RecordingInfo recordingInfo) {
        super.bind(adapterData, item, contact, recordingInfo);

        String name = mMedia.getName();
        mFileName.setText(getFileNameOnly(name));
        // The media's byte count is formatted through the application context into a readable
        // size.
        mFileSize.setText(Formatter.formatFileSize(MainApp.getInstance().getApplicationContext(), mMedia.getSize()));

        // For report.pdf the name shows report and the type PDF; for archive. or noext the
        // extension is empty, so both the type and the dash are hidden.
        String fileType = getExtension(name);
        if (fileType.isEmpty()) {
            mFileType.setVisibility(View.GONE);
            mDash.setVisibility(View.GONE);
        } else {
            mFileType.setVisibility(View.VISIBLE);
            mFileType.setText(fileType.toUpperCase());
            mDash.setVisibility(View.VISIBLE);
        }

        // The spoken description uses the full name, extension included.
        mBubble.setContentDescription(getContext().getString(R.string.shared_file) + " " + name);
        mIcon.setImageResource(isValid() ? R.drawable.ic_insert_drive_file : R.drawable.ic_file_corrupted);

        // Any status not listed below keeps the icon hidden.
        int visibility = View.GONE;
        switch (mStatus) {
            case Received:
            case Sent:
            case Delivered:
            case Failed:
            case MediaNotAvailable:
                visibility = View.VISIBLE;
                break;
        }

        mIcon.setVisibility(visibility);
    }

    private String getFileNameOnly(String fileName) {
        String fileNameOnly = fileName;
        int dotIdx = fileNameOnly.lastIndexOf(".");
        // lastIndexOf makes the last dot count, so my.notes.txt shows my.notes, while a leading
        // dot as in .profile leaves an empty name.
        if (dotIdx != -1 && dotIdx < fileNameOnly.length()) {
            fileNameOnly = fileNameOnly.substring(0, dotIdx);
        }

        return fileNameOnly;
    }

    private String getExtension(String fileName) {
        String extension = null;
        int dotIdx = fileName.lastIndexOf(".");
        if (dotIdx != -1 && (dotIdx + 1) < fileName.length()) {
            extension = fileName.substring(dotIdx + 1);
        }

        // Returning an empty string instead of null lets bind call isEmpty directly.
        return extension == null ? "" : extension;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_file;
    }

}
