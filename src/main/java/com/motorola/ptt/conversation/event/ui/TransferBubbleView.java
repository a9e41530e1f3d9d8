/*
 * A chat bubble for a media event that is sent or received as a file transfer, with a transfer
 * button and a circular progress bar. bind sets both controls from the event status and, while the
 * transfer is pending, paused or running, registers this view with the ContentManager as the
 * progress listener for the newest event's id. Progress callbacks are posted to the UI thread.
 * onSaveInstanceState unregisters the listener and stores the bar's progress, which bind reads
 * back from the list item's saved-state bundle. Tapping the button pauses, downloads or uploads,
 * or explains why it cannot; tapping the bubble opens the media or shows a dialog, and subclasses
 * implement the three abstract dialog methods.
 */
package com.motorola.ptt.conversation.event.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.ui.CircularProgressBar;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentProgressListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.FileUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public abstract class TransferBubbleView extends MediaBubbleView<ConversationListItem> implements ContentProgressListener {
    /**
     * Bundle key for the saved progress value; bind treats a missing key as -1.
     */
    private static final String PROGRESS_VALUE = "progress_value";
    /**
     * True once a real progress value has been shown. It stops a rebind with no saved value from
     * switching the bar back to indeterminate.
     */
    private boolean mHasProgress;
    private CircularProgressBar mProgressBar;
    private ImageButton mTransferButton;

    protected abstract void showDeletedDialog();

    protected abstract void showInsufficientStorageDialog();

    protected abstract void showInternetWarningDialog();

    public TransferBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public TransferBubbleView(Context context) {
        super(context);
    }

    /**
     * Both the transfer button and the bubble get click handlers here, so the ids transfer_button,
     * transfer_progress and the mBubble set up by super.onCreate must all exist in the inflated
     * layout.
     */
    protected void onCreate(boolean isOutgoing) {
        super.onCreate(isOutgoing);
        this.mTransferButton = (ImageButton) findViewById(R.id.transfer_button);
        this.mProgressBar = (CircularProgressBar) findViewById(R.id.transfer_progress);
        this.mTransferButton.setLongClickable(true);
        this.mTransferButton.setOnTouchListener(this);
        this.mTransferButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TransferBubbleView.this.onTransferButtonClicked();
            }
        });
        this.mBubble.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TransferBubbleView.this.handleClick();
            }
        });
    }

    public void bind(ConversationAdapterData data, ConversationListItem listItem, Contact contact, RecordingInfo info) {
        super.bind(data, listItem, contact, info);
        boolean shouldRegister = true;
        // Transferring shows a cancel icon and the progress bar; Pending and Paused show an upload
        // or download icon; every other status hides both controls and skips listener
        // registration.
        switch (this.mStatus) {
            case Transferring:
                this.mTransferButton.setVisibility(View.VISIBLE);
                this.mTransferButton.setEnabled(true);
                this.mTransferButton.setImageResource(R.drawable.ic_clear);
                this.mProgressBar.setVisibility(View.VISIBLE);
                // Example: a saved 0.4 is drawn at once without animation and marks progress as
                // known. A missing value gives -1, so the bar becomes indeterminate only if no
                // progress has been shown yet, and otherwise keeps its current state.
                float value = listItem.getSaveStateBundle().getFloat(PROGRESS_VALUE, -1.0f);
                if (value >= 0.0f) {
                    this.mProgressBar.clearAnimation();
                    this.mProgressBar.setProgress(value);
                    this.mHasProgress = true;
                    break;
                } else if (!this.mHasProgress) {
                    this.mProgressBar.indeterminate();
                    break;
                }
                break;
            case Pending:
            case Paused:
                this.mTransferButton.setImageResource(this.mIsOutgoing ? R.drawable.ic_file_upload : R.drawable.ic_file_download);
                this.mTransferButton.setVisibility(View.VISIBLE);
                this.mTransferButton.setEnabled(true);
                this.mProgressBar.setVisibility(View.GONE);
                // Clearing the flag makes the next Transferring bind without a saved value start
                // indeterminate again.
                this.mHasProgress = false;
                break;
            default:
                this.mTransferButton.setVisibility(View.GONE);
                this.mProgressBar.setVisibility(View.GONE);
                shouldRegister = false;
                break;
        }
        // The listener is keyed by the newest event's id. When getInstance returns null, no
        // progress updates reach this view.
        if (shouldRegister) {
            ContentManager contentManager = ContentManager.getInstance();
            if (contentManager != null) {
                contentManager.setProgressListener(listItem.getNewestConversationEvent().getId(), this);
            }
        }
    }

    /**
     * Passing null detaches this view from the event's progress updates. The value is saved only
     * while the bar is visible, which bind allows only in the Transferring state.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ContentManager contentManager = ContentManager.getInstance();
        if (contentManager != null) {
            contentManager.setProgressListener(this.mListItem.getNewestConversationEvent().getId(), null);
        }
        if (this.mProgressBar.getVisibility() == View.VISIBLE) {
            bundle.putFloat(PROGRESS_VALUE, this.mProgressBar.getProgress());
        }
    }

    /**
     * post runs the update on this view's UI thread, whatever thread calls the listener.
     */
    public void onProgressUpdate(final int progress) {
        post(new Runnable() {
            public void run() {
                TransferBubbleView.this.mHasProgress = true;
                TransferBubbleView.this.mProgressBar.setProgressWithAnimation(progress);
            }
        });
    }

    /**
     * When the transfer ends, the bar goes back to indeterminate and the flag is cleared, so a
     * later bind can reset it.
     */
    public void onProgressFinished() {
        post(new Runnable() {
            public void run() {
                TransferBubbleView.this.mHasProgress = false;
                TransferBubbleView.this.mProgressBar.indeterminate();
            }
        });
    }

    /**
     * Work starts only while XMPP is connected, and the button is then disabled to block repeat
     * taps until a later bind in Transferring, Pending or Paused enables it again. When XMPP is
     * down, the checks run in order: no network, then a subscription error, then a generic
     * service-offline screen. The casts require that the dispatch object be an IdenDispatchPhone
     * and that, for the subscription case, the context be a ConversationActivity.
     */
    private void onTransferButtonClicked() {
        if (((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).isXmppConnected()) {
            if (this.mStatus == EventStatus.Status.Transferring) {
                pause();
            } else if (!this.mIsOutgoing) {
                download();
            } else {
                upload();
            }
            this.mTransferButton.setEnabled(false);
        } else if (!NetworkUtils.isNetworkConnected(getContext())) {
            showInternetWarningDialog();
        } else if (AccountUtils.hasSubscriptionError(getContext())) {
            FragmentManager supportFragmentManager = ((ConversationActivity) getContext()).getSupportFragmentManager();
            new SubscriptionPendingDialog().show(supportFragmentManager, null);
        } else {
            showServiceOffline();
        }
    }

    /**
     * The positive button opens the system Wi-Fi settings; cancel only dismisses.
     */
    protected void showInternetWarningDialog(int message) {
        final Context context = getContext();
        new AlertDialog.Builder(context).setTitle(R.string.network_not_available).setMessage(message).setPositiveButton(R.string.set_up_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        }).setNegativeButton(R.string.cancel_label, null).show();
    }

    /**
     * The dialog kind is passed to DialogActivity as the ordinal of APP_NOT_ENABLED.
     */
    protected void showServiceOffline() {
        Context context = getContext();
        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("extra_dialog_type", DialogActivity.DialogType.APP_NOT_ENABLED.ordinal());
        // FLAG_ACTIVITY_NEW_TASK lets the start work even from a context that is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Nothing is shown unless the context is an Activity that is not finishing. Confirming deletes
     * the newest event on a new thread, with the application context so the work does not hold the
     * Activity.
     */
    protected void showDeletedDialog(int title, int message) {
        final Context context = getContext();
        if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.delete_entry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    final Context applicationContext = context.getApplicationContext();
                    new Thread() {
                        public void run() {
                            new ConversationEventDAO().deleteEvent(applicationContext, TransferBubbleView.this.mListItem.getNewestConversationEvent());
                        }
                    }.start();
                }
            }).setNegativeButton(R.string.cancel_label, null).show();
        }
    }

    /**
     * An information-only dialog with a single dismiss button.
     */
    protected void showInsufficientStorageDialog(int message) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.sorry).setMessage(message).setPositiveButton(R.string.got_it, null).show();
    }

    /**
     * Overridable source of the URI that fileExists checks.
     */
    protected Uri getMediaPath() {
        return this.mMedia.getPathUri();
    }

    /**
     * A null URI gives false. A path that resolves to an existing file gives true; otherwise the
     * URI is opened through the content resolver and counts as present only if at least one byte
     * can be read. An IOException, including a failed open, counts as absent, and the stream is
     * always closed.
     */
    protected boolean fileExists() {
        Context context = MainApp.getInstance().getApplicationContext();
        boolean exists = false;
        InputStream inputStream = null;
        try {
            Uri pathUri = getMediaPath();
            if (pathUri != null) {
                String path = Objects.requireNonNull(pathUri.getPath());
                if (new File(path).getCanonicalFile().exists()) {
                    exists = true;
                } else {
                    // Not a plain file, so try to read it through the content resolver
                    inputStream = context.getContentResolver().openInputStream(pathUri);
                    if (inputStream != null && inputStream.read() != -1) {
                        exists = true;
                    }
                }
            }
        } catch (IOException e) {
            // Treated as a missing file
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return exists;
    }

    /**
     * Media with an empty path is ignored. Valid media opens; otherwise the status chooses between
     * the send-again dialog and the deleted dialog.
     */
    private void handleOpenMedia() {
        if (!TextUtils.isEmpty(this.mMedia.getPath())) {
            if (isValid()) {
                open();
            } else if (this.mStatus == EventStatus.Status.MediaNotAvailable) {
                showAskToSendAgainDialog();
            } else {
                showDeletedDialog();
            }
        }
    }

    private void showAskToSendAgainDialog() {
        new AlertDialog.Builder(getContext()).setTitle(R.string.sorry).setMessage(R.string.image_not_available_send_again).setPositiveButton(R.string.got_it, null).show();
    }

    /**
     * MediaNotAvailable always shows the deleted dialog. Other statuses open media only for
     * outgoing bubbles or received incoming ones; any other incoming status does nothing.
     */
    private void handleClick() {
        if (this.mStatus == EventStatus.Status.MediaNotAvailable) {
            showDeletedDialog();
        } else if (this.mIsOutgoing || this.mStatus == EventStatus.Status.Received) {
            handleOpenMedia();
        }
    }

    /**
     * The Enter key follows the same path as a tap: the transfer button while it is shown,
     * otherwise the bubble.
     */
    protected void onEnterPressed() {
        if (this.mTransferButton.isShown()) {
            onTransferButtonClicked();
        } else {
            handleClick();
        }
    }

    /**
     * Does nothing if no ContentManager instance exists.
     */
    private void pause() {
        ContentManager cm = ContentManager.getInstance();
        if (cm != null) {
            cm.pauseTransfer(this.mListItem.getNewestConversationEvent());
        }
    }

    /**
     * The free-space check uses the media size and stops before any broadcast. The request goes
     * out through LocalBroadcastManager with the event and its originator, and carries the crowd
     * id only when the conversation address is a valid crowd address.
     */
    private void download() {
        if (!MediaUtils.hasSufficientSpace(getContext(), this.mMedia.getSize())) {
            showInsufficientStorageDialog();
            return;
        }
        ConversationEvent ev = this.mListItem.getNewestConversationEvent();
        Intent download = new Intent("action_file_download");
        download.putExtra("extra_conversation_event", ev);
        download.putExtra("extra_download_originator", ev.getOriginatorAddress());
        if (PttUtils.isValidCrowdAddress(this.mConversation.getAddress())) {
            download.putExtra("extra_download_crowd_id", this.mConversation.getAddress());
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(download);
    }

    /**
     * The file info is looked up off the UI thread. The application context is captured in
     * onPreExecute, on the UI thread. A null result means the file could not be read and shows the
     * deleted dialog; otherwise the newest event is sent to the conversation address.
     */
    private void upload() {
        new AsyncTask<Void, Void, FileUtils.FileInfo>() {
            private Context mContext;

            protected void onPreExecute() {
                this.mContext = TransferBubbleView.this.getContext().getApplicationContext();
            }

            protected FileUtils.FileInfo doInBackground(Void... params) {
                return FileUtils.getFileInfo(this.mContext, Objects.requireNonNull(TransferBubbleView.this.mMedia.getPathUri()));
            }

            protected void onPostExecute(FileUtils.FileInfo fileInfo) {
                if (fileInfo != null) {
                    ContentManager contentManager = ContentManager.getInstance();
                    if (contentManager != null) {
                        contentManager.sendContent(TransferBubbleView.this.mListItem.getNewestConversationEvent(), TransferBubbleView.this.mConversation.getAddress());
                    }
                } else {
                    TransferBubbleView.this.showDeletedDialog();
                }
            }
        }.execute();
    }

    /**
     * The MIME type is worked out from the same URI passed as the data.
     */
    protected void open() {
        Context context = getContext().getApplicationContext();
        Intent i = new Intent("android.intent.action.VIEW");
        // The grant flags give the viewer read and write access to the URI. The new-task flag below is
        // required because the start uses the application context.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.setDataAndType(this.mMedia.getPathUri(), MediaUtils.getMimeType(context, this.mMedia.getPathUri()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("android.intent.extra.TITLE", this.mMedia.getText());
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // The error dialog uses the view's own context, not the application context that the
            // start used.
            new AlertDialog.Builder(getContext()).setTitle(R.string.error_label).setMessage(R.string.error_open_file).setPositiveButton(R.string.ok_label, null).show();
        }
    }
}
