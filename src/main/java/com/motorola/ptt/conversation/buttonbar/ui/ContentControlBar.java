/*
 * Base for control bars that offer content actions beside the dispatch button. It registers with
 * CapabilityManager in onCreate and unregisters in onDestroy. Each capability change reruns
 * updateCapabilities and rebuilds both side buttons through the subclass hooks. The draft marker
 * shows only while the call is idle and a message draft exists for the address. The voice-note
 * button asks for storage permission before reporting the tap.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

public abstract class ContentControlBar<T extends ContentControlBarListener> extends
        DispatchControlBar<T> implements CapabilityManager.ISelfCapabilitiesChangedListener {

    private static final String TAG = ContentControlBar.class.getSimpleName();

    /**
     * Request code matched in onRequestPermissionsResult to resume a voice-note tap after the
     * permission dialog.
     */
    private static final int REQUEST_STORAGE_PERMISSION_VOICE_NOTE = 101;

    protected CapabilityManager mCapabilityManager;

    /**
     * Set by subclasses in updateCapabilities and read when they choose which side buttons to
     * show.
     */
    protected boolean mVoiceNoteCapable;

    protected boolean mMessageCapable;

    private View mDraftView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCapabilityManager = CapabilityManager.getInstance(getContext());
        mCapabilityManager.addSelfCapabilitiesChangedListener(this);

        // Capabilities are read before the view exists, so button setters called from subclass
        // onViewCreated see current values.
        updateCapabilities();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The draft view is assigned here, so updateUiForDispatchCallState can only run after
        // onViewCreated.
        mDraftView = view.findViewById(R.id.draft_view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the manager stops calling this fragment once
        // it is destroyed.
        mCapabilityManager.removeSelfCapabilitiesChangedListener(this);
    }

    protected abstract void updateCapabilities();

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);
        if (state == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            ContentManager contentManager = ContentManager.getInstance();
            // A null ContentManager instance counts as no draft and hides the marker.
            mDraftView.setVisibility(contentManager != null
                    && contentManager.hasMessageDraft(mAddress) ? View.VISIBLE : View.GONE);
        } else {
            mDraftView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelfCapabilitiesChanged() {
        updateCapabilities();
        // Both buttons are rebuilt because a change may switch either capability on or off.
        setRightButton();
        setLeftButton();
    }

    protected abstract void setRightButton();

    protected abstract void setLeftButton();

    protected void setMessageButton() {
        setLeftButton(R.drawable.ic_messaging, R.string.talkback_message_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onMessageClicked();
                    }
                });
    }

    protected void setVoiceNoteButton() {
        setRightButton(R.drawable.button_voicenote, R.string.talkback_vn_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsWrapper.logVoiceNoteClick(AnalyticsWrapper.VoiceNoteClick.SINGLE);
                        // Without an attached activity the permission check is skipped and the
                        // listener is called directly.
                        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE_PERMISSION_VOICE_NOTE);
                        } else {
                            mListener.onVoiceNoteClicked();
                        }
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press only logs analytics and returns true to consume the event,
                        // so no click follows it.
                        AnalyticsWrapper.logVoiceNoteClick(AnalyticsWrapper.VoiceNoteClick.LONG);
                        return true;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_VOICE_NOTE:
                // An empty results array counts as denial.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    OLog.v(TAG, "Storage permission has now been granted.");
                    mListener.onVoiceNoteClicked();
                } else {
                    OLog.v(TAG, "Storage permission was NOT granted.");
                    // The warning appears only when the user chose never to ask again. A plain
                    // denial is just logged.
                    if (PermissionManager.isStorageNeverAskAgainChecked(getActivity())) {
                        PermissionManager.showStorageWarning(getActivity());
                    }
                }
                break;
        }
        // Every request code, including ones not handled here, is passed on to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }
}
