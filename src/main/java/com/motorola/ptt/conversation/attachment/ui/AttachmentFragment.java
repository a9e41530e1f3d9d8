/*
 * Shows a frameless popup of attachment choices (camera, gallery, location, file, contact) for one
 * conversation address, and turns each picked item into a send. Which buttons appear depends on
 * the device's own capabilities for a crowd or a single address, read when the view is built.
 * Before the image, file or contact picker opens, the target's capabilities are checked, fetching
 * them on a worker thread when needed, and an invite dialog replaces the picker when the target
 * lacks the feature. Permission requests and picker launches reuse request codes, so
 * onRequestPermissionsResult re-enters the same handlers and onActivityResult hands the returned
 * URIs to sender tasks.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.invitefriend.InviteFriendDialog;
import com.motorola.ptt.media.image.ImageUtils;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;

import java.io.File;

public final class AttachmentFragment extends DialogFragment {
    private static final String TAG = "AttachmentFragment";
    /**
     * Argument key holding the conversation address, written by newInstance and read in onCreate.
     */
    private static final String TARGET_ADDRESS = "target_address";
    /**
     * Bundle key that keeps the camera output URI across fragment recreation, so a camera result
     * can still locate its file.
     */
    private static final String CAMERA_PHOTO_LOCATION_KEY = "cameraPhotoLocationKey";
    private static final String INVITE_FRIEND_TAG = "invite_friend_dialog";

    /**
     * Request codes shared by permission requests and activity results. RC_SELECT_IMAGE and
     * RC_CAMERA also serve as storage and camera permission codes, so a grant resumes the same
     * image flow. RC_FILE serves both roles, RC_CONTACT is only an activity result code, and
     * RC_CONTACT_PERMISSION is only a permission code.
     */
    private static final int RC_SELECT_IMAGE = 1;
    private static final int RC_CAMERA = 2;
    private static final int RC_FILE = 3;
    private static final int RC_CONTACT = 4;
    private static final int RC_CONTACT_PERMISSION = 5;

    private String mAddress;
    /**
     * Self capability flags are set in onCreateView and read in onViewCreated to wire up or hide
     * each button.
     */
    private boolean mIsImageCapable;
    private boolean mIsLocationCapable;
    private boolean mIsLiveLocationCapable;
    private boolean mIsFileCapable;
    private boolean mIsContactCapable;
    /**
     * Camera and gallery taps set this to true. Failure paths in requestCamera, requestGallery and
     * updateCapabilities reset it. While it is true, taps on camera, gallery, file and contact do
     * nothing.
     */
    private boolean mWaitingAction;
    /**
     * Capabilities of the target address, null until first fetched. It is written from the worker
     * thread in updateCapabilities and from the update listener, and read on the UI thread.
     */
    private Capabilities mTargetCapabilities;
    /**
     * Output URI handed to the camera app. The RC_CAMERA result sends this URI, because the result
     * intent's data is not used for camera captures.
     */
    private Uri mCameraPhotoLocation;
    /**
     * Window position of this view becomes the dialog's top-left corner; null means the default
     * position is kept.
     */
    private View mAnchorView;

    /**
     * Puts the address into the arguments. Without arguments, onCreate leaves mAddress null and
     * does not apply the frameless style.
     */
    public static AttachmentFragment newInstance(String targetAddress) {

        Bundle arguments = new Bundle();
        arguments.putString(TARGET_ADDRESS, targetAddress);

        AttachmentFragment fragment = new AttachmentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Counts the true values; for example (true, true, false, true) gives 3.
     */
    private int countEnabledCapabilities(boolean... capabilities) {
        int sum = 0;
        for (boolean capability : capabilities)
            sum += capability ? 1 : 0;

        return sum;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mAddress = getArguments().getString(TARGET_ADDRESS);
            // The frameless, no-dim style is applied only when arguments exist, together with
            // reading the address.
            setStyle(STYLE_NO_FRAME, R.style.NoDimNoBackgroundDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no context yet there is nothing to inflate, so the dialog gets no content view.
        if (getContext() == null) {
            return null;
        }

        FrameLayout rootLayout = new FrameLayout(getContext());
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        CapabilityManager capabilityManager = CapabilityManager.getInstance(getActivity());

        // Live-location capability is read the same way for crowd and single addresses.
        mIsLiveLocationCapable = capabilityManager.isSelfLiveLocationCapable();

        // Crowd addresses are checked against a separate set of self capabilities.
        if (PttUtils.isValidCrowdAddress(mAddress)) {
            mIsImageCapable = capabilityManager.isSelfCrowdImageCapable();
            mIsLocationCapable = capabilityManager.isSelfCrowdLocationCapable();
            mIsFileCapable = capabilityManager.isSelfCrowdFileCapable();
            mIsContactCapable = capabilityManager.isSelfCrowdContactCapable();
        } else {
            mIsImageCapable = capabilityManager.isSelfImageCapable();
            mIsLocationCapable = capabilityManager.isSelfLocationCapable();
            mIsFileCapable = capabilityManager.isSelfFileCapable();
            mIsContactCapable = capabilityManager.isSelfContactCapable();
        }

        // Masks off the other screenLayout bits, leaving only the size class, for example
        // SCREENLAYOUT_SIZE_SMALL.
        final int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        //If a device is not small and has more than 3 features
        //We use 2 lines to show all features
        boolean isShortScreen = size == Configuration.SCREENLAYOUT_SIZE_SMALL;
        // Location and live location share one slot, so the count is at most 4, and "> 3" holds
        // only when all four groups are enabled. For example, image, location and file on with
        // contact off gives 3, so the one-line layout is used. The two-line layout also needs a
        // screen that is not SMALL.
        boolean headerIsNeeded = countEnabledCapabilities(
                mIsImageCapable,
                mIsLocationCapable || mIsLiveLocationCapable,
                mIsFileCapable,
                mIsContactCapable
        ) > 3;

        if (headerIsNeeded && !isShortScreen) {
            inflater.inflate(R.layout.fragment_attachment_two_lines, rootLayout, true);
        } else {
            inflater.inflate(R.layout.fragment_attachment, rootLayout, true);
        }

        return rootLayout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The key listener sends PTT hardware keys to the host activity and closes the popup, so a
        // PTT press is not taken by the dialog's focus. Returning true consumes the key; any other
        // key returns false and gets the dialog's default handling.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Whenever we receive a PTT keycode, we'll close the dialog
                // and pass the event down to the activity.
                if (PttUtils.isPttKeycode(keyCode, getActivity())
                        && getActivity() != null) {
                    getActivity().onKeyDown(keyCode, event);
                    dismiss();
                    return true;
                }

                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog or its window may not exist, and setting the layout or position then has no
        // target.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        // Full width and content height. The position is applied here as well, because
        // setAnchorView may run before the dialog exists.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mAnchorView != null) {
            setDialogPosition();
        }
    }

    /**
     * Works on a new thread. If the cached target capabilities are valid for capsIndex, runAfter
     * runs at once on that worker thread, which is why callers post their work to the UI thread.
     * If they are invalid and there is no internet, mWaitingAction is reset and a
     * network-unavailable dialog activity opens. Otherwise a refresh is requested and runAfter
     * runs from onCapabilitiesUpdate. The isAdded checks stop runAfter once the fragment has been
     * detached.
     */
    private void updateCapabilities(final Runnable runAfter, final CapabilitiesIndex capsIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the activity is gone when the thread starts, the method returns without
                // fetching or calling runAfter.
                final Context context = getActivity();
                if (context == null) {
                    return;
                }

                CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
                mTargetCapabilities = capabilityManager.getCapabilitiesForAddress(mAddress);

                if (!capabilityManager.areCapabilitiesValid(mTargetCapabilities, capsIndex)) {
                    if (!NetworkUtils.isInternetConnected()) {
                        mWaitingAction = false;
                        context.startActivity(DialogActivity.showNetworkUnavailableDialog(context));
                    } else {
                        CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener listener = new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                            @Override
                            public void onCapabilitiesUpdate(Capabilities capabilities) {
                                // Stores the refreshed result before runAfter, because runAfter
                                // reads mTargetCapabilities again to decide between the picker and
                                // the invite.
                                mTargetCapabilities = capabilities;

                                if (runAfter != null && isAdded()) {
                                    runAfter.run();
                                }
                            }

                            @Override
                            public void onFail(final CapabilityManager.TargetCapabilitiesUpdateError error) {
                                // On failure the popup is closed on the UI thread. NO_CONNECTION
                                // shows a toast, SERVICE_DISABLED shows the app error message, and
                                // any other error only dismisses.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissAllowingStateLoss();
                                                    if (error == CapabilityManager.TargetCapabilitiesUpdateError.NO_CONNECTION) {
                                                        showToastMessage(activity, R.string.message_service_restricted);
                                                    } else if (error == CapabilityManager.TargetCapabilitiesUpdateError.SERVICE_DISABLED) {
                                                        PttErrorMessage.showErrorMessageFromApp(context, PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                                                    }
                                                }
                                            }
                                    );
                                }

                            }
                        };

                        capabilityManager.updateTargetCapabilities(mAddress, listener);
                    }
                } else if (runAfter != null && isAdded()) {
                    runAfter.run();
                }
            }
        }).start();
    }

    /**
     * Uses TOP|START gravity so that x and y become offsets from the window's top-left corner,
     * equal to the anchor's in-window coordinates. The caller must have set mAnchorView.
     */
    private void setDialogPosition() {
        int[] location = new int[2];

        mAnchorView.getLocationInWindow(location);
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setGravity(Gravity.TOP | Gravity.START);
                WindowManager.LayoutParams attributes = window.getAttributes();
                final WindowManager.LayoutParams windowAttributes = window.getAttributes();
                attributes.copyFrom(windowAttributes);
                attributes.x = location[0];
                attributes.y = location[1];
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * Safe to call before the dialog exists, because onStart applies the position once the window
     * is there.
     */
    public void setAnchorView(View view){
        mAnchorView = view;
        if (getDialog() != null) {
            setDialogPosition();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both layouts must provide all five ids, since each view is used without a null check.
        View cameraAttachment = view.findViewById(R.id.camera);
        View galleryAttachment = view.findViewById(R.id.gallery);
        View locationAttachment = view.findViewById(R.id.location);
        View fileAttachment = view.findViewById(R.id.file);
        View contactAttachment = view.findViewById(R.id.contact);

        // Camera and gallery share the image capability. Disabled features are set to GONE so they
        // take up no space.
        if (mIsImageCapable) {
            cameraAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event is logged on every tap, including taps that
                    // mWaitingAction ignores.
                    AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.CAMERA);
                    if (!mWaitingAction) {
                        mWaitingAction = true;
                        handleImageRequest(RC_CAMERA);
                    }
                }
            });
            galleryAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.GALLERY);
                    if (!mWaitingAction && getActivity() != null) {
                        mWaitingAction = true;
                        handleImageRequest(RC_SELECT_IMAGE);
                    }
                }
            });

        } else {
            cameraAttachment.setVisibility(View.GONE);
            galleryAttachment.setVisibility(View.GONE);
        }

        if (mIsLocationCapable || mIsLiveLocationCapable) {
            locationAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While mock location is active, the host activity shows a warning instead of
                    // sharing. The cast requires the host to be a BaseActivity.
                    if (MainApp.isUsingMockLocation()) {
                        ((BaseActivity)getActivity()).showMockLocationDialog();
                    } else {
                        AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.LOCATION);
                        // Location skips the target capability check and the mWaitingAction guard,
                        // and hands straight off to its own activity.
                        openShareLocationActivity();
                    }
                }
            });
        } else {
            locationAttachment.setVisibility(View.GONE);
        }

        if (mIsFileCapable) {
            fileAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.FILE);
                    if (!mWaitingAction && getActivity() != null) {
                        // Without storage permission the request uses RC_FILE, and a grant resumes
                        // in handleFileRequest through onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_FILE);
                        } else {
                            handleFileRequest();
                        }
                    }
                }
            });
        } else {
            fileAttachment.setVisibility(View.GONE);
        }

        if (mIsContactCapable) {
            contactAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.CONTACT);
                    if (!mWaitingAction) {
                        // Both contact permissions are requested together, but
                        // onRequestPermissionsResult looks only at the first result.
                        if (!PermissionManager.hasContactsPermissions(getContext())) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, RC_CONTACT_PERMISSION);
                        } else {
                            handleContactRequest();
                        }
                    }
                }
            });
        } else {
            contactAttachment.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a content picker for images with multiple selection allowed. Its data is set to the
     * path of the app's external pictures directory. If the launch fails, a toast is shown and
     * mWaitingAction is reset so the user can tap again.
     */
    private void requestGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(Uri.parse(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()), "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, RC_SELECT_IMAGE);
        } catch (Exception e) {
            OLog.e(TAG, "Error while starting activity for result: " + e.getMessage());
            showToastMessage(MainApp.getInstance(), R.string.permission_granted_try_again);
            mWaitingAction = false;
        }
    }

    /**
     * Shows the invite dialog through the fragment manager and closes this popup; nothing happens
     * when there is no fragment manager. Enterprise targets pass false for inviteAction.
     */
    private void showInviteFriendDialog(int inviteMessage, boolean inviteAction) {
        if (getFragmentManager() != null) {
            InviteFriendDialog inviteFriendDialog = InviteFriendDialog.newInstance(inviteMessage, inviteAction);
            inviteFriendDialog.show(getFragmentManager(), INVITE_FRIEND_TAG);
            dismissAllowingStateLoss();
        }
    }

    private void showInviteFriendDialog(int inviteMessage) {
        showInviteFriendDialog(inviteMessage, true);
    }

    private void handleImageRequest(int requestType) {
        handleImageRequest(requestType, getActivity());
    }

    /**
     * Checks run in this order: storage permission, then camera permission (camera only), then the
     * cached image capability, then a fetch. Each permission request uses requestType as its code,
     * so after a grant onRequestPermissionsResult calls back here and the chain moves to the next
     * step. For example, a camera tap with no permissions asks for storage, then camera, then
     * checks capability. After a fetch that finds the image capability, the method calls itself
     * again and the cached check passes.
     */
    private void handleImageRequest(final int requestType, final Activity activity) {
        if (activity == null) {
            OLog.w(TAG, "Activity null when handling image request.");
            return;
        }

        if (!PermissionManager.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        } else if (requestType == RC_CAMERA && !PermissionManager.hasPermissions(activity, Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, requestType);
        } else if (mTargetCapabilities != null && mTargetCapabilities.isImageCapable()) {
            if (requestType == RC_CAMERA) {
                requestCamera(activity);
            } else if (requestType == RC_SELECT_IMAGE) {
                requestGallery(activity);
            }
        } else {
            updateCapabilities(new Runnable() {
                @Override
                public void run() {
                    // The update callback may run off the UI thread, so the decision and any
                    // dialog are posted to the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTargetCapabilities != null && mTargetCapabilities.isImageCapable()) {
                                handleImageRequest(requestType, activity);
                            } else if (mTargetCapabilities != null && mTargetCapabilities.isEnterpriseCapable()) {
                                showInviteFriendDialog(R.string.enterprise_invite, false);
                            } else {
                                showInviteFriendDialog(R.string.image_invite);
                            }
                        }
                    });
                }
            }, CapabilitiesIndex.Image);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when null, so a restore without a pending capture sets the field to null.
        outState.putParcelable(CAMERA_PHOTO_LOCATION_KEY, mCameraPhotoLocation);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the camera URI so the RC_CAMERA result still sends the file after
            // recreation.
            mCameraPhotoLocation = savedInstanceState.getParcelable(CAMERA_PHOTO_LOCATION_KEY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is cancelled, changes nothing and keeps the
        // popup open. Only the first result is checked, even for the two-permission contact
        // request.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case RC_SELECT_IMAGE:
                    case RC_CAMERA:
                        OLog.v(TAG, "Storage permission has now been granted.");
                        // Goes back into the image chain, which now moves past the permission it
                        // just received.
                        handleImageRequest(requestCode);
                        break;
                    case RC_FILE:
                        OLog.v(TAG, "Storage permission has now been granted.");
                        handleFileRequest();
                        break;
                    case RC_CONTACT_PERMISSION:
                        OLog.v(TAG, "Contact permission has now been granted.");
                        handleContactRequest();
                        break;
                }
            } else {
                switch (requestCode) {
                    case RC_CAMERA:
                        // Storage and camera denials both arrive under RC_CAMERA, so the storage
                        // warning wins when both were set to never ask again.
                        if (PermissionManager.isStorageNeverAskAgainChecked(getActivity())) {
                            PermissionManager.showStorageWarning(getActivity());
                        } else if (PermissionManager.isCameraNeverAskAgainCheck(getActivity())) {
                            PermissionManager.showCameraWarning(getActivity());
                        }
                        break;
                    case RC_SELECT_IMAGE:
                    case RC_FILE:
                        OLog.v(TAG, "Storage permission was NOT granted.");
                        if (PermissionManager.isStorageNeverAskAgainChecked(getActivity())) {
                            PermissionManager.showStorageWarning(getActivity());
                        }
                        break;
                    case RC_CONTACT_PERMISSION:
                        OLog.v(TAG, "Contact permission was NOT granted.");
                        if (PermissionManager.isContactsNeverAskAgainChecked(getActivity())) {
                            PermissionManager.showContactsWarning(getActivity());
                        }
                        break;
                }

                // Every denial closes the popup, whether or not a warning was shown.
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * A multi-selection returns ClipData with one URI per item. Otherwise the single getData URI
     * becomes a one-element array. For example, three picked images give a 3-element array. A
     * ClipData with zero items gives an empty array rather than falling back to getData.
     */
    private Uri[] getFileUriArray(Intent data) {
        Uri[] imageUris = null;
        ClipData clipData = data.getClipData();

        if (clipData != null) {
            imageUris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                imageUris[i] = item.getUri();
            }
        }

        if (imageUris == null) {
            imageUris = new Uri[]{data.getData()};
        }

        return imageUris;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK sends and broadcasts the request to show the conversation. Any result,
        // including a cancel, closes the popup.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_CAMERA:
                    // The camera result is read from the saved output URI and is marked as coming
                    // from the camera.
                    onImageSelected(true, mCameraPhotoLocation);
                    break;
                case RC_SELECT_IMAGE:
                    final Uri[] imageUris = getFileUriArray(data);
                    onImageSelected(imageUris);
                    break;
                case RC_FILE:
                    onFileSelected(getFileUriArray(data));
                    break;
                case RC_CONTACT:
                    onContactSelected(getFileUriArray(data));
                    break;
            }

            // Opening the conversation fragment.
            Intent i = new Intent("show_conversation_fragment");

            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            }
        }
        dismiss();
    }

    private void onContactSelected(Uri... contactUris) {
        // Sender tasks run on the shared thread pool, so several sends can run at once.
        new ContactSenderTask(getActivity(), mAddress, contactUris).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onFileSelected(Uri... fileUris) {
        if (getActivity() != null) {
            for (Uri uri :
                    fileUris) {
                // Keeps read access to each picked document after this result. This relies on
                // requestFile using ACTION_OPEN_DOCUMENT with
                // FLAG_GRANT_PERSISTABLE_URI_PERMISSION.
                getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        new FileSenderTask(getActivity(), mAddress, fileUris).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onImageSelected(Uri... imageUris) {
        onImageSelected(false, imageUris);
    }

    private void onImageSelected(boolean fromCamera, Uri... imageUris) {
        // fromCamera is true only on the RC_CAMERA path.
        new ImageSenderTask(getActivity(), mAddress, fromCamera, imageUris).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Follows the same pattern as handleImageRequest: use the cached capability, otherwise fetch
     * and decide on the UI thread. Enterprise targets get an invite without an action, and other
     * targets get the file invite.
     */
    private void handleFileRequest() {
        if (mTargetCapabilities != null && mTargetCapabilities.isFileCapable()) {
            requestFile();
        } else {
            updateCapabilities(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mTargetCapabilities != null && mTargetCapabilities.isFileCapable()) {
                                    requestFile();
                                } else {
                                    if (mTargetCapabilities != null && mTargetCapabilities.isEnterpriseCapable()) {
                                        showInviteFriendDialog(R.string.enterprise_invite, false);
                                    } else {
                                        showInviteFriendDialog(R.string.file_invite);
                                    }
                                }
                            }
                        });
                    }
                }
            }, CapabilitiesIndex.File);
        }
    }

    private void requestFile() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns URIs that can be opened as streams
        // and whose permission can be made persistent. Any MIME type and several files are
        // allowed.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, RC_FILE);
    }

    /**
     * Same cached-then-fetch decision as handleFileRequest, ending in the contact picker or an
     * invite.
     */
    private void handleContactRequest() {
        if (mTargetCapabilities != null && mTargetCapabilities.isContactCapable()) {
            requestContact();
        } else {
            updateCapabilities(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mTargetCapabilities != null && mTargetCapabilities.isContactCapable()) {
                                    requestContact();
                                } else {
                                    if (mTargetCapabilities != null && mTargetCapabilities.isEnterpriseCapable()) {
                                        showInviteFriendDialog(R.string.enterprise_invite, false);
                                    } else {
                                        showInviteFriendDialog(R.string.contact_invite);
                                    }
                                }
                            }
                        });
                    }
                }
            }, CapabilitiesIndex.Contact);
        }
    }

    private void requestContact() {
        // Single contact pick; the result's data URI reaches onContactSelected as a one-element
        // array.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, RC_CONTACT);
    }

    /**
     * Falls back to the application context when the activity is null. It creates a temporary file
     * in the app's pictures directory, turns it into a URI with ImageUtils, and grants the camera
     * app read and write access to it. Having no camera app, no temporary file or a failed launch
     * each reset mWaitingAction. On success the flag stays set until the result arrives.
     */
    private void requestCamera(Activity activity) {
        Context currentContext = activity;
        if (currentContext == null) {
            OLog.w(TAG, "Current activity is null so we'll use main app instead.");
            currentContext = MainApp.getInstance();
        }

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (currentContext == null) {
            OLog.e(TAG, "Null context");
        } else if (intent.resolveActivity(currentContext.getPackageManager()) == null) {
            showToastMessage(MainApp.getInstance(), R.string.no_camera_app_available_error);
            OLog.e(TAG, "Camera app is not available");
            mWaitingAction = false;
        } else {
            final File photoFile = getTemporaryImageFile(currentContext);
            if (photoFile == null) {
                showToastMessage(MainApp.getInstance(), R.string.image_no_space_error);
                OLog.e(TAG, "Error to create temp file. Insufficient space.");
                mWaitingAction = false;
            } else {
                // Stored before launching, because the camera writes to this URI and returns no
                // image data for onActivityResult to use.
                mCameraPhotoLocation = ImageUtils.getUriFromFile(currentContext, photoFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoLocation);
                try {
                    startActivityForResult(intent, RC_CAMERA);
                } catch (Exception e) {
                    OLog.e(TAG, "Error while starting activity for result: " + e.getMessage());
                    showToastMessage(MainApp.getInstance(), R.string.permission_granted_try_again);
                    mWaitingAction = false;
                }

            }
        }
    }

    /**
     * Returns null when the external files directory throws or is missing. requestCamera treats
     * null as a lack of storage space.
     */
    private File getTemporaryImageFile(Context context) {
        File externalDir = null;
        try {
            externalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } catch (Exception e) {
            OLog.e(TAG, "External directory could not be retrieved");
        }

        if (externalDir == null) {
            OLog.e(TAG, "External file directory retrieved null");
            return null;
        } else {
            return ImageUtils.createImageTempFile(externalDir);
        }
    }

    private void showToastMessage(Context context, int message) {
        // A short toast, centred on the screen.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * Hands the address to the location-sharing activity and closes the popup right away; no
     * result is awaited here.
     */
    public void openShareLocationActivity() {
        Intent intent = new Intent(getContext(), ShareLocationActivity.class);
        intent.putExtra("address", mAddress);
        startActivity(intent);
        dismiss();
    }
}
