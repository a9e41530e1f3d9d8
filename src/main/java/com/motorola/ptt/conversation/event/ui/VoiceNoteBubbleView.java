/*
 * Plays one voice note in a chat bubble through the shared VoiceNotePlayer singleton, with a
 * play/pause button, a seek bar and a time label. onContentCreated finds the views, colours them
 * for outgoing or incoming bubbles and registers the seek bar and player listeners. bind then
 * matches the controls to the player's state for this bubble's media. If the player holds other
 * media or is stopped, it restores a saved seek position instead. togglePlayState flips
 * mShouldPlay between play() and pause(). While this note plays, a Timer copies the player
 * position into the seek bar, and the player's onStop callback resets the bubble.
 */
package com.motorola.ptt.conversation.event.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.media.MediaProcessor;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.vn.VoiceNoteData;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.util.Timer;
import java.util.TimerTask;

public final class VoiceNoteBubbleView extends MediaBubbleView<ConversationListItem> {
    /**
     * Bundle key for the seek bar progress, written in onSaveInstanceState and read back in bind
     * when the player is not on this note.
     */
    private static final String CURRENT_SEEK_POSITION = "CURRENT_SEEK_POSITION";
    private static final int UPDATE_UI_INTERVAL = 16;
    private ImageView mBubbleIcon;
    private TextView mBubbleText;
    /**
     * Length of the note in milliseconds. It is also the seek bar maximum, so seek progress,
     * player position and the time label all use milliseconds.
     */
    private long mDuration;
    private Timer mElapsedTimer;
    private Group mGroupAutoVoiceNote;
    private ImageButton mPlayButton;
    private VoiceNotePlayer mPlayer;
    private VoiceNotePlayer.VoiceNotePlayerListener mPlayerListener;
    private SeekBar mProgressSeekBar;
    private Bundle mSaveStateBundle;
    /**
     * True when the next toggle should start playback and false when it should pause. Every bind
     * and every onStop reset it to match the button icon.
     */
    private boolean mShouldPlay;
    private TextView mStreamedCountText;
    private TextView mVoiceNoteTime;

    public VoiceNoteBubbleView(Context context) {
        super(context);
    }

    public VoiceNoteBubbleView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public VoiceNoteBubbleView(Context context, boolean isChatHead) {
        super(context, isChatHead);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_vn;
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();
        this.mPlayButton = (ImageButton) findViewById(R.id.button_play);
        this.mVoiceNoteTime = (TextView) findViewById(R.id.vn_time);
        this.mProgressSeekBar = (SeekBar) findViewById(R.id.seekbar_progress);
        this.mGroupAutoVoiceNote = (Group) findViewById(R.id.group_recorded_ptt);
        this.mBubbleText = (TextView) findViewById(R.id.bubble_text);
        this.mBubbleIcon = (ImageView) findViewById(R.id.bubble_icon);
        this.mStreamedCountText = (TextView) findViewById(R.id.streamed_ptt);
        // Fires for user drags and for timer updates alike, so the time label always shows the
        // seek bar position.
        this.mProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Records that a drag interrupted this note's playback, so that releasing the thumb
            // restarts it from the new position.
            private boolean mMustResumePlay;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VoiceNoteBubbleView.this.updateDuration((long) progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses only when the player is playing this bubble's media. Dragging the seek
                // bar of an idle bubble leaves another note playing undisturbed.
                if (VoiceNoteBubbleView.this.mPlayer.getStatus() == VoiceNotePlayer.Status.PLAYING && VoiceNoteBubbleView.this.mPlayer.getMediaId() == VoiceNoteBubbleView.this.mMedia.getId()) {
                    this.mMustResumePlay = true;
                    VoiceNoteBubbleView.this.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (this.mMustResumePlay) {
                    VoiceNoteBubbleView.this.play();
                    this.mMustResumePlay = false;
                }
            }
        });
        // Outgoing bubbles tint the button, texts and icon white and use the outgoing seek
        // drawables. Incoming bubbles give the play button a white background instead.
        if (this.mIsOutgoing) {
            int color = ContextCompat.getColor(getContext(), R.color.WHITE);
            this.mPlayButton.setColorFilter(color);
            this.mVoiceNoteTime.setTextColor(color);
            this.mBubbleIcon.setColorFilter(color);
            this.mBubbleText.setTextColor(color);
            this.mStreamedCountText.setTextColor(color);
            this.mProgressSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.vn_seekbar_outgoing));
            this.mProgressSeekBar.setThumb(getResources().getDrawable(R.drawable.vn_seekbar_thumb_outgoing));
        } else {
            this.mPlayButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.WHITE));
            this.mProgressSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.vn_seekbar));
            this.mProgressSeekBar.setThumb(getResources().getDrawable(R.drawable.vn_seekbar_thumb));
        }
        this.mPlayer = VoiceNotePlayer.getInstance();
        this.mPlayButton.setOnClickListener(view -> togglePlayState());
        // The singleton holds listeners weakly, so the bubble keeps this one. The id checks below
        // keep events for other notes from touching this bubble.
        this.mPlayerListener = new VoiceNotePlayer.VoiceNotePlayerListener() {

            @Override
            public void onUpdate(int position) {
            }

            @Override
            public void onPause(long id) {
            }

            @Override
            public void onPlay(long id) {
            }

            @Override
            public void onStop(long id) {
                // The timer stops at once, but the view changes are posted to the view's thread.
                // The bubble returns to a play icon, progress 0 and the full duration label, ready
                // to play again.
                if (id == VoiceNoteBubbleView.this.mMedia.getId()) {
                    VoiceNoteBubbleView.this.stopElapsedTimer();
                    VoiceNoteBubbleView.this.post(() -> {
                        VoiceNoteBubbleView.this.setPlayImage();
                        VoiceNoteBubbleView.this.mShouldPlay = true;
                        VoiceNoteBubbleView.this.mProgressSeekBar.setProgress(0);
                        VoiceNoteBubbleView.this.updateDuration(VoiceNoteBubbleView.this.mDuration);
                    });
                }
            }

            @Override
            public void onFail(long id, VoiceNotePlayer.VoiceNotePlayerError error) {
                // Only a missing-file failure for this note opens the delete prompt; other errors
                // and other notes are ignored.
                if (id == VoiceNoteBubbleView.this.mMedia.getId() && error == VoiceNotePlayer.VoiceNotePlayerError.FILE_DOES_NOT_EXIST) {
                    VoiceNoteBubbleView.this.alertDeletedFile(R.string.vn_filedeleted);
                }
            }
        };
        this.mPlayer.addListener(this.mPlayerListener);
    }

    @Override
    protected void onBubbleDeleted() {
        super.onBubbleDeleted();
        // Deleting the bubble stops the player only when it is playing this note, so playback of
        // another note continues.
        if (this.mPlayer.getStatus() == VoiceNotePlayer.Status.PLAYING && this.mPlayer.getMediaId() == this.mMedia.getId()) {
            this.mPlayer.stop();
        }
    }

    /**
     * Casts the context to an Activity and shows nothing if it is finishing. The positive button
     * deletes the newest conversation event of this item on a new thread.
     */
    private void alertDeletedFile(int msgId) {
        final Activity context = (Activity) getContext();
        if (!context.isFinishing()) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.vn_filedelete_title).setMessage(msgId).setNegativeButton(R.string.cancel_label, null).setPositiveButton(R.string.delete_entry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread() {

                        @Override
                        public void run() {
                            new ConversationEventDAO().deleteEvent(context, VoiceNoteBubbleView.this.mListItem.getNewestConversationEvent());
                        }
                    }.start();
                }
            }).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current seek progress so a later bind can restore it for a note that is not
        // loaded in the player.
        outState.putInt(CURRENT_SEEK_POSITION, this.mProgressSeekBar.getProgress());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Resend is offered only with no dispatch call active, for an outgoing note that is
        // Delivered or Sent, and when there is no crowd or the crowd is active.
        if (!PttUtils.isDispatchCallActive() && this.mIsOutgoing && ((this.mStatus == EventStatus.Status.Delivered || this.mStatus == EventStatus.Status.Sent) && (this.mCrowd == null || this.mCrowd.isActive()))) {
            final ConversationEvent resendEvent = this.mListItem.getNewestConversationEvent();
            menu.add(0, 0, 0, R.string.vn_resend).setOnMenuItemClickListener(item -> {
                // An INVALID_FILE error reported to this processor listener shows the delete
                // prompt with the resend message.
                new MediaProcessor(getContext()).setProcessListener(errorCode -> {
                    if (errorCode == MediaProcessor.MediaError.INVALID_FILE) {
                        alertDeletedFile(R.string.vn_filedeleted_resend);
                    }
                });
                final ContentManager manager = ContentManager.getInstance();
                // The resend runs on its own thread, and nothing happens if ContentManager has no
                // instance.
                if (manager != null) {
                    new Thread(() -> manager.resendVoiceNote(resendEvent, this.mConversation.getAddress())).start();
                }
                return true;
            });
        }
    }

    @Override
    public void bind(ConversationAdapterData conversationAdapterData, ConversationListItem conversationListItem, Contact contact, RecordingInfo recordingInfo) {
        int visibility;
        super.bind(conversationAdapterData, conversationListItem, contact, recordingInfo);
        this.mSaveStateBundle = conversationListItem.getSaveStateBundle();
        // Reads the duration from the media's voice note data and sets it as the seek bar maximum.
        // For a 5000 ms note, progress 2500 means halfway.
        long duration = new VoiceNoteData(this.mMedia).getDuration();
        this.mDuration = duration;
        this.mProgressSeekBar.setMax((int) duration);
        updateDuration(this.mDuration);
        // Cancels any timer left from an earlier bind before deciding whether this note needs one.
        stopElapsedTimer();
        VoiceNotePlayer.Status playerStatus = this.mPlayer.getStatus();
        // When the player holds other media or is stopped, the saved position is restored,
        // defaulting to 0. Otherwise the seek bar mirrors the player position, with the pause icon
        // and a running timer only while it plays.
        if (this.mPlayer.getMediaId() != this.mMedia.getId() || playerStatus == VoiceNotePlayer.Status.STOPPED) {
            this.mProgressSeekBar.setProgress(getSaveStateBundle().getInt(CURRENT_SEEK_POSITION, 0));
            setPlayImage();
            this.mShouldPlay = true;
        } else {
            this.mProgressSeekBar.setProgress((int) this.mPlayer.getPosition());
            if (playerStatus == VoiceNotePlayer.Status.PLAYING) {
                this.mShouldPlay = false;
                setPauseImage();
                startElapsedTimer();
            } else {
                this.mShouldPlay = true;
                setPlayImage();
            }
        }
        this.mPlayButton.setEnabled(true);
        // Auto voice notes are recognised by comparing the event subtype to the AutoVoiceNotes
        // ordinal. The flag shows or hides the recorded-PTT group and the streamed count text.
        boolean isVoiceNoteAuto = this.mListItem.getNewestConversationEvent().getSubtype() == ConversationEvent.EventMediaSubtype.AutoVoiceNotes.ordinal();
        if (this.mCrowd != null && this.mCrowd.isActive()) {
            int numberOfStreamed = (int) this.mListItem.getNewestConversationEvent().getNumberOfStreamed();
            this.mStreamedCountText.setVisibility(isVoiceNoteAuto ? View.VISIBLE : View.GONE);
            // Zero streams uses the empty-count string. Any other count picks a plural form, so 3
            // yields the plural text filled with 3.
            if (numberOfStreamed == 0) {
                this.mStreamedCountText.setText(R.string.number_streamed_ptt_empty);
            } else {
                this.mStreamedCountText.setText(getResources().getQuantityString(R.plurals.number_of_streamed_ptt, numberOfStreamed, Integer.valueOf(numberOfStreamed)));
            }
        }
        if (isVoiceNoteAuto) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        this.mGroupAutoVoiceNote.setVisibility(visibility);
    }

    /**
     * Formats a millisecond value as clock text for the time label.
     */
    private void updateDuration(long milis) {
        this.mVoiceNoteTime.setText(DateUtils.getFormattedClockMs(milis));
    }

    private void setPlayImage() {
        this.mPlayButton.setImageResource(R.drawable.ic_action_voicenote_play);
        this.mPlayButton.setContentDescription(getContext().getString(R.string.vn_play));
    }

    private void setPauseImage() {
        this.mPlayButton.setImageResource(R.drawable.ic_action_voicenote_pause);
        this.mPlayButton.setContentDescription(getContext().getString(R.string.vn_pause));
    }

    /**
     * Loads this media into the shared player. If the seek bar and player positions differ, it
     * plays, pauses and seeks to the bar position before playing again. For example, progress 3000
     * with position 0 gives play, pause, seek(3000), play. The timer and pause icon start only if
     * the player reports PLAYING afterwards.
     */
    private void play() {
        this.mPlayer.load(this.mMedia);
        int progress = this.mProgressSeekBar.getProgress();
        // Move the player to the seek bar position before resuming playback
        if (progress != this.mPlayer.getPosition()) {
            this.mPlayer.play();
            this.mPlayer.pause();
            this.mPlayer.seek(progress);
        }
        this.mPlayer.play();
        if (this.mPlayer.getStatus() == VoiceNotePlayer.Status.PLAYING) {
            startElapsedTimer();
            setPauseImage();
        }
    }

    /**
     * Cancels the timer but keeps the reference; the next startElapsedTimer or stopElapsedTimer
     * call discards it.
     */
    private void pause() {
        this.mPlayer.pause();
        if (this.mElapsedTimer != null) {
            this.mElapsedTimer.cancel();
        }
        setPlayImage();
    }

    /**
     * Replaces any running timer with a new Timer that fires at once and then every 16 ms. Each
     * tick posts to the view's thread, and a position of 0 leaves the seek bar unchanged.
     */
    private void startElapsedTimer() {
        stopElapsedTimer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                VoiceNoteBubbleView.this.post(() -> {
                    long position = VoiceNoteBubbleView.this.mPlayer.getPosition();
                    if (position > 0) {
                        VoiceNoteBubbleView.this.mProgressSeekBar.setProgress((int) position);
                    }
                });
            }
        };
        this.mElapsedTimer = new Timer();
        this.mElapsedTimer.schedule(task, 0, 16);
    }

    /**
     * Cancels, purges and drops the timer. With no timer it does nothing, so callers may call it
     * freely.
     */
    private void stopElapsedTimer() {
        if (this.mElapsedTimer != null) {
            this.mElapsedTimer.cancel();
            this.mElapsedTimer.purge();
            this.mElapsedTimer = null;
        }
    }

    @Override
    protected void onEnterPressed() {
        togglePlayState();
    }

    /**
     * Does nothing during a dispatch call. Without storage write permission, it broadcasts a
     * permission request carrying a warning message and returns with mShouldPlay unchanged.
     * Otherwise it plays or pauses and flips the flag.
     */
    private void togglePlayState() {
        if (!PttUtils.isDispatchCallActive()) {
            if (ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent("action_request_storage_permission");
                intent.putExtra("extra_message", R.string.play_voice_note_permission_warning);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                return;
            }
            if (this.mShouldPlay) {
                play();
            } else {
                pause();
            }
            this.mShouldPlay = !this.mShouldPlay;
        }
    }

    /**
     * Falls back to Bundle.EMPTY so bind can read the saved position with a default when the list
     * item has no bundle.
     */
    protected Bundle getSaveStateBundle() {
        return this.mSaveStateBundle == null ? Bundle.EMPTY : this.mSaveStateBundle;
    }
}
