/*
 * Shows the events of one conversation as a RecyclerView list anchored at the bottom and filled by
 * a loader; the conversation is the address given to newInstance. onCreate builds the adapter,
 * data observer, hide timer and broadcast receiver once. onCreateView and onDestroyView attach and
 * detach them with each view, and the loader is destroyed with each view and started again for the
 * next one. While the list scrolls, a time header slides in with the time of the top visible item,
 * and it slides out three seconds after scrolling stops. Local broadcasts ask the fragment to
 * download an attachment or to request storage permission. A download waiting on the permission
 * prompt is kept in three fields until onRequestPermissionsResult resumes or drops it.
 */
package com.motorola.ptt.conversation;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.IConversationDispatcher;
import com.motorola.ptt.conversation.ui.ConversationAdapter;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.conversation.ui.ConversationListItemsLoader;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recorder.RecordingInfo;

public class ConversationContentFragment extends Fragment implements IConversationDispatcher,
        LoaderManager.LoaderCallbacks<ConversationAdapterData> {

    private static final String TAG = ConversationContentFragment.class.getSimpleName();
    /**
     * Saved-state key for a flag that stays true until the conversation has been shown once, so
     * the open event is logged once even when the fragment is recreated.
     */
    private static final String BUNDLE_NEVER_DISPLAYED = "NEVER_DISPLAYED";

    /**
     * Milliseconds the time header stays visible after scrolling goes idle, before hideTimeHeader
     * runs.
     */
    private static final long HIDE_TIMEOUT = 3000;
    private static final int LOADER_EVENTS = 0;
    /**
     * This request code makes onRequestPermissionsResult resume a pending download.
     * requestStoragePermission uses 0 instead, so its results start no download.
     */
    private static final int RC_STORAGE_PERMISSION = 1;

    private RecyclerView mRecyclerView;
    private ConversationAdapter mAdapter;
    private String mConversationAddress;
    /**
     * Item count at the last adapter change, used to tell growth apart from other changes.
     */
    private int mItemCount;

    private RecyclerView.AdapterDataObserver mAdapterDataObserver;
    private TimeHeaderView mTimeHeaderView;
    private BroadcastReceiver mMediaDownloadReceiver;
    private Handler mTimeHeaderHandler;
    private Runnable mHideRunnable;
    private boolean mNeverDisplayed;

    /**
     * A download that is waiting on the storage permission prompt. It is set just before
     * requestPermissions and cleared on every permission result.
     */
    private ConversationEvent mEventToDownload;
    private String mOriginatorToDownload;
    private String mCrowdIdToDownload;

    /**
     * The address goes through the arguments bundle because the framework recreates fragments with
     * the empty constructor and restores only their arguments.
     */
    public static ConversationContentFragment newInstance(String address) {
        Bundle args = new Bundle();
        args.putString("address", address);
        ConversationContentFragment fragment = new ConversationContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ConversationContentFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start with no saved state counts as never displayed. After recreation the saved
        // flag is used, and it defaults to true if missing.
        mNeverDisplayed =
                savedInstanceState == null || savedInstanceState.getBoolean(BUNDLE_NEVER_DISPLAYED,
                        true);

        if (getArguments() != null) {
            mConversationAddress =
                    getArguments().getString("address", null);
        }

        // Handler bound to the looper of the thread running onCreate (the main thread for fragment
        // callbacks), so the hide runnable runs there.
        mTimeHeaderHandler = new Handler();
        mHideRunnable = new Runnable() {
            @Override
            public void run() {
                hideTimeHeader();
            }
        };
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                int itemCount = mAdapter.getItemCount();
                // Scrolls to the last item only when the count grew. For example, going from 10 to
                // 11 after a new event scrolls; a reload that keeps 10 or drops to 9 leaves the
                // position alone.
                if (itemCount > mItemCount) {
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                }
                mItemCount = itemCount;
            }
        };
        mAdapter = new ConversationAdapter();
        mAdapter.setHasStableIds(true);
        // Results of this loader arrive in onLoadFinished and are handed to the adapter.
        LoaderManager.getInstance(this).initLoader(LOADER_EVENTS, null, this);

        mMediaDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check is needed because a switch on a null String throws
                // NullPointerException. Unlisted actions fall through and are ignored.
                if (intent.getAction() != null) {
                    String action = intent.getAction();
                    switch (action) {
                        case "action_file_download":
                            ConversationEvent eventToDownload = (ConversationEvent)intent.getParcelableExtra("extra_conversation_event");
                            String originator = intent.getStringExtra("extra_download_originator");
                            String crowdId = intent.getStringExtra("extra_download_crowd_id");
                            downloadMedia(eventToDownload, originator, crowdId);
                            break;
                        case "action_request_storage_permission":
                            int message = intent.getIntExtra("extra_message", 0);
                            // 0 is the default returned when the extra is missing, so no message
                            // means nothing is requested.
                            if (message != 0) {
                                requestStoragePermission(message);
                            }
                            break;
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregisters in onDestroyView, so each view gets exactly one observer and
        // one receiver.
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        // onDestroyView destroys the loader, so this call creates it again for a new view. If a
        // loader with this id already exists, initLoader reuses it.
        LoaderManager.getInstance(this).initLoader(LOADER_EVENTS, null, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_file_download");
        filter.addAction("action_request_storage_permission");
        if (getActivity() != null) {
            // Without an activity no receiver is registered, and the unregister in onDestroyView
            // is guarded the same way.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMediaDownloadReceiver, filter);
        }
        return inflater.inflate(R.layout.conversation_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTimeHeaderView = view.findViewById(R.id.time_header);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // stackFromEnd anchors a short list at the bottom, next to the newest events.
        layoutManager.setRecycleChildrenOnDetach(true);
        layoutManager.setStackFromEnd(true);
        mRecyclerView = view.findViewById(R.id.conversation_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int deltax, int deltay) {
                // Only vertical movement updates the header. It shows the newest event time of the
                // first visible item, and showTimeHeader cancels any pending hide.
                if (deltay != 0) {
                    int mostVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    ConversationListItem listItem = mAdapter.getConversationItem(mostVisibleItem);
                    showTimeHeader(listItem.getNewestConversationEvent().getTimestamp());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The hide countdown starts only once scrolling stops. If scrolling resumes within
                // HIDE_TIMEOUT, showTimeHeader removes the countdown.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mTimeHeaderView.isShown()) {
                    mTimeHeaderHandler.postDelayed(mHideRunnable, HIDE_TIMEOUT);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            getActivity().getWindow().setBackgroundDrawableResource(R.color.conversation_background_color);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting the flag keeps onStart from logging the open a second time after recreation.
        outState.putBoolean(BUNDLE_NEVER_DISPLAYED, mNeverDisplayed);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs the analytics open event on the first start only; later starts skip it.
        if (mNeverDisplayed) {
            AnalyticsWrapper.logConversationOpened(mConversationAddress);
            mNeverDisplayed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header starts hidden on every resume and reappears only on the next scroll.
        mTimeHeaderView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // The scroll listener, pending hide, observer and loader are removed before the view goes,
        // so none of them touch the old RecyclerView or header. onCreateView and onViewCreated add
        // fresh ones for the next view.
        mRecyclerView.clearOnScrollListeners();
        mTimeHeaderHandler.removeCallbacks(mHideRunnable);
        mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        LoaderManager.getInstance(this).destroyLoader(LOADER_EVENTS);

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaDownloadReceiver);
        }

        super.onDestroyView();
    }

    @NonNull
    @Override
    public Loader<ConversationAdapterData> onCreateLoader(int id, Bundle args) {
        // This fragment runs a single loader, so any other id is rejected.
        if (id != LOADER_EVENTS) {
            throw new IllegalArgumentException("An invalid id was passed in.");
        }
        return new ConversationListItemsLoader(getActivity(), mConversationAddress);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ConversationAdapterData> loader,
                               @Nullable ConversationAdapterData data) {
        if (loader.getId() == LOADER_EVENTS) {
            // The data may be null and is passed to the adapter as is.
            mAdapter.setData(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ConversationAdapterData> loader) {
        // Adapter data is left in place
    }

    public ConversationAdapter getAdapter() {
        return mAdapter;
    }

    public void updateUiForPttRecording(RecordingInfo info) {
        // updateUiForDispatchCallState clears this recording state with null when the call goes
        // idle or disconnects.
        mAdapter.setRecordingInfo(info);
    }

    @Override
    public void updateUiForVnRecording(boolean recording) {
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        if (state == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            mAdapter.setRecordingInfo(null);
        }
    }

    private void showTimeHeader(long timestamp) {
        // The slide-in runs only when the header is not already showing, and onAnimationStart
        // makes it visible as the slide begins. The time is updated on every call.
        if (!mTimeHeaderView.isShown()) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mTimeHeaderView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mTimeHeaderView.startAnimation(animation);
        }
        mTimeHeaderView.updateTime(timestamp);
        // Cancelling the pending hide keeps the header up while scrolling continues.
        mTimeHeaderHandler.removeCallbacks(mHideRunnable);
    }

    private void hideTimeHeader() {
        // Visibility becomes GONE only when the slide-out ends, so the header stays drawn during
        // the animation.
        if (mTimeHeaderView.isShown()) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mTimeHeaderView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mTimeHeaderView.startAnimation(animation);
        }
    }

    /**
     * If storage permission is already granted, the file is requested on a new thread. Otherwise
     * the arguments are parked in the pending fields and the permission is requested, after a
     * rationale dialog when Android says one should be shown.
     */
    private void downloadMedia(final ConversationEvent event, final String originator, final String crowdId) {
        // Check if permissions were granted already
        if (getActivity() != null
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The event subtype is used as an ordinal into EventMediaSubtype; for example, 0
                // selects the first constant. Types other than Image and File leave messageResId
                // at 0.
                int position = event.getSubtype();
                ConversationEvent.EventMediaSubtype type = ConversationEvent.EventMediaSubtype.values()[position];
                int messageResId = 0;
                switch (type) {
                    case Image:
                        messageResId = R.string.download_storage_permission_denied_dialog_msg_image;
                        break;
                    case File:
                        messageResId = R.string.download_storage_permission_denied_dialog_msg_file;
                        break;
                }
                // Explain to the user why we need to write the data
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.permission_denied_title)
                        .setMessage(messageResId)
                        .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // With the explanation, the pending download is kept only when
                                // the user confirms the dialog. onRequestPermissionsResult resumes
                                // it and then clears it.
                                mEventToDownload = event;
                                mOriginatorToDownload = originator;
                                mCrowdIdToDownload = crowdId;
                                // Request the permission again
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        RC_STORAGE_PERMISSION);

                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                mEventToDownload = event;
                mOriginatorToDownload = originator;
                mCrowdIdToDownload = crowdId;
                // Request the permission again
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        RC_STORAGE_PERMISSION);
            }
        } else {
            // requestFile runs on a separate thread. When ContentManager.getInstance returns null,
            // the request is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentManager manager = ContentManager.getInstance();
                    if (manager != null) {
                        manager.requestFile(event, originator, crowdId);
                    }
                }
            }).start();
        }
    }

    /**
     * Uses the same prompt flow as downloadMedia but with request code 0, so its result starts no
     * download.
     */
    private void requestStoragePermission(int message) {
        if (getActivity() != null
                && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain to the user why we need to write the data
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.permission_denied_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Request the permission again
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    0);

                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // Request the permission again
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested. An empty
        // array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == RC_STORAGE_PERMISSION) {
                // PermissionGranted
                downloadMedia(mEventToDownload, mOriginatorToDownload, mCrowdIdToDownload);
            }
        } else {
            OLog.v(TAG, "Storage permission was NOT granted.");
            // The storage warning is shown only when PermissionManager reports the never-ask-again
            // state.
            if (PermissionManager.isStorageNeverAskAgainChecked(getActivity())) {
               PermissionManager.showStorageWarning(getActivity());
            }
        }
        // The pending fields are cleared on every result, granted or not. A resumed download has
        // already received them as arguments by this point.
        mEventToDownload = null;
        mOriginatorToDownload = null;
        mCrowdIdToDownload = null;
    }
}
