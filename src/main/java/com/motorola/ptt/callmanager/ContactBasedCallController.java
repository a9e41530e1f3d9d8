/*
 * Keeps the contact that matches the conversation's address loaded, and keeps the title and
 * options menu in step with it. Lifecycle and state hooks (setAddress, start, call-state and
 * voice-note updates, a new top bar) all go through requestContactInfo. That method cancels any
 * pending load and then either starts a LoadContactTask for the address or clears the contact at
 * once. While contacts permission holds, a ContactObserver on the contacts provider repeats the
 * request on each outside change. destroy cancels the load and unregisters the observer.
 * Subclasses read mContact, and the call setup and floor hooks send analytics through the service
 * binder.
 */
package com.motorola.ptt.callmanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

import java.lang.ref.WeakReference;

public abstract class ContactBasedCallController extends AbstractCallController {
    /**
     * The one load in flight; each request cancels it before replacing it, and destroy drops it.
     */
    private LoadContactTask mLoadContactTask;
    /**
     * Non-null only while registered with the content resolver; requestContactInfo registers or
     * removes it to match the current permission.
     */
    private ContactObserver mContactObserver;

    /**
     * Latest loaded contact for the address; null when nothing matched, the address is empty or
     * contacts permission is missing.
     */
    protected Contact mContact;

    /**
     * A non-static inner class, so its result handler can write the controller's mContact and
     * reach its container.
     */
    private final class LoadContactTask extends ContactLoadTask {

        /**
         * Optional follow-up run once the result has been applied; null for routine refreshes.
         */
        private Runnable mRunnable;

        LoadContactTask(Context context, boolean hasContactsPermission, Runnable runnable) {
            super(context, hasContactsPermission);
            mRunnable = runnable;
        }

        @Override
        protected void onPostExecute(Contact contact) {
            // The menu is refreshed only when the loaded contact has a valid UFMI. A null result
            // (no contact has the address) clears mContact and redraws the title.
            boolean hasNewInfo = false;
            setContact(contact);
            if (contact != null) {
                hasNewInfo = DispatchNumberUtils.isValidUfmi(contact.getUfmi());
            }
            updateTitleWithContactInfo();
            IConversationContainer activity = mConversationContainer.get();
            if (activity != null && hasNewInfo) {
                activity.updateOptionsMenu();
            }
            // A task cancelled by a newer request skips its follow-up, so the follow-up never acts
            // on a superseded result.
            if (!isCancelled() && mRunnable != null) {
                mRunnable.run();
            }
        }
    }

    /**
     * Static and holding the controller weakly, so the registered observer does not keep a dropped
     * controller reachable.
     */
    private static final class ContactObserver extends ContentObserver {
        private final WeakReference<ContactBasedCallController> mController;

        ContactObserver(ContactBasedCallController controller) {
            // The Handler is bound to the looper of the constructing thread, so onChange, and the
            // reload it starts, run on that thread.
            super(new Handler());
            mController = new WeakReference<ContactBasedCallController>(controller);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes reported as self-changes are ignored; any other change to the contacts data
            // starts a fresh load.
            if (!selfChange) {
                ContactBasedCallController controller = mController.get();
                if (controller != null) {
                    controller.requestContactInfo();
                }
            }
        }
    }

    protected ContactBasedCallController(IConversationContainer activity) {
        super(activity);
    }

    @Override
    public void setAddress(String address) {
        super.setAddress(address);
        requestContactInfo();
    }

    @Override
    public void start() {
        super.start();
        requestContactInfo();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cancelling here stops a load that finishes after teardown from writing the contact or
        // redrawing the title.
        if (mLoadContactTask != null) {
            mLoadContactTask.cancel(true);
            mLoadContactTask = null;
        }

        if (mContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);
        requestContactInfo();
    }

    @Override
    protected void onCallSetupUpdated(long setupTime) {
        // Both flags stay false and nothing is logged when no service binder is available.
        boolean isFromStrobe = false, isLarge = false;

        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        if (binder != null) {
            isFromStrobe = binder.getCurrentCallTech() == Dispatch.Technology.OMICRON;
            isLarge = binder.getCurrentCallChannel() == 128;

            AnalyticsWrapper.logPttCallSetup(getAddress(), isFromStrobe, isLarge, setupTime);
        }
    }

    @Override
    protected void onFloorEstablished(boolean fastEstablish) {
        // Same binder checks as call setup, but a floor event is logged and no setup time is
        // passed.
        boolean isFromStrobe = false, isLarge = false;

        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        if (binder != null) {

            isFromStrobe = binder.getCurrentCallTech() == Dispatch.Technology.OMICRON;
            isLarge = binder.getCurrentCallChannel() == 128;

            AnalyticsWrapper.logPttFloorEvent(getAddress(), isFromStrobe, isLarge);
        }
    }

    @Override
    public void updateUiForVnRecording(boolean isRecordingVn) {
        super.updateUiForVnRecording(isRecordingVn);
        requestContactInfo();
        // The menu is refreshed right away, whether or not the reload started above finds a
        // contact.
        IConversationContainer activity = mConversationContainer.get();
        if (activity != null) {
            activity.updateOptionsMenu();
        }
    }

    /**
     * Cancelling first means only the newest request's result reaches mContact. With an empty
     * address or no contacts permission, the contact is cleared at once, the title falls back to
     * the raw address and the runnable is not run.
     */
    private void requestContactInfo(Runnable runnable) {
        if (mLoadContactTask != null) {
            mLoadContactTask.cancel(true);
        }

        final boolean hasContactsPermissions = PermissionManager.hasContactsPermissions(mContext);

        if (TextUtils.isEmpty(getAddress()) || !hasContactsPermissions) {
            setContact(null);
            updateTitleWithContactInfo();
            IConversationContainer activity = mConversationContainer.get();
            if (activity != null) {
                activity.updateOptionsMenu();
            }
        } else {
            // Passes true because the permission was confirmed just above.
            mLoadContactTask = new LoadContactTask(mContext, true, runnable);
            mLoadContactTask.execute(getAddress());
        }

        // The null check registers the observer only once, and the true flag also reports changes
        // under descendant URIs of the contacts table; if permission was revoked, the observer is
        // dropped.
        if (hasContactsPermissions) {
            if (mContactObserver == null) {
                mContactObserver = new ContactObserver(this);
                mContext.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
            }
        } else if (mContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }
    }

    private void requestContactInfo() {
        requestContactInfo(null);
    }

    private void setContact(Contact contact) {
        mContact = contact;
    }

    /**
     * With a contact, passes its name and UFMI to setTitle; without one, passes no name and the
     * raw address.
     */
    protected void updateTitleWithContactInfo() {
        if (mContact != null) {
            setTitle(mContact.getName(), mContact.getUfmi());
        } else {
            setTitle(null, getAddress());
        }
    }

    @Override
    protected TopBarFragment newTopBarFragment() {
        TopBarFragment bar = new TopBarFragment();
        // The title is drawn at once from the current mContact; the reload started next may redraw
        // it when it finishes.
        updateTitleWithContactInfo();
        requestContactInfo();
        return bar;
    }

    @Override
    protected boolean dial(DeviceInputEvent.Source source) {
        // Returns false without a binder; otherwise the binder's processPttKeyEvent result
        // decides, given the address and whether the source counts as dedicated or accessory.
        final MainService.MainServiceBinder binder = getMainServiceBinder();
        if (binder != null) {
            return binder.processPttKeyEvent(0,
                    isDedicatedOrAccessory(source), getAddress(), false);
        }
        return false;
    }

    /**
     * Requests WRITE_CONTACTS with request id 102. On grant, it reloads the contact and, only
     * after that load completes, opens either the contact's lookup URI or an insert-or-edit screen
     * prefilled with the address as the phone number.
     */
    protected void handleAddOrViewContact() {
        final IConversationContainer activity = mConversationContainer.get();
        if (activity != null) {
            activity.requestPermission(Manifest.permission.WRITE_CONTACTS,
                    102, new PermissionRequestHandler() {
                @Override
                public void onPermissionGranted() {
                    requestContactInfo(new Runnable() {
                        @Override
                        public void run() {
                            final Intent intent;
                            if (mContact != null) {
                                intent = new Intent(Intent.ACTION_VIEW, mContact.getLookupUri());
                            } else { // INSERT_OR_EDIT
                                intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, getAddress());
                            }
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when mContext is
                            // not an Activity context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onPermissionDenied(boolean userInteraction) {
                    // A denial that came without a user prompt shows nothing; only a denial the
                    // user has just made shows the error.
                    if (userInteraction) {
                        activity.showErrorMessage(R.string.contacts_permission_denied);
                    }
                }
            });
        }
    }
}
