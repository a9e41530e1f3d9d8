/*
 * Schedules and runs contact discovery. It collects address-book phone numbers, and emails if
 * enabled, and sends them through ContactDiscoveryRequestManager, while
 * ContactDiscoveryResponseListener writes the answers back. Discovery is triggered by a repeating
 * alarm broadcast and by dispatch service state changes. Once enabled, a contacts ContentObserver
 * also triggers it, with a debounce and a burst counter limiting how often it runs. The default
 * shared preferences hold the shared state: last sync time, discovery interval, and burst begin
 * time, count and limit. runContactDiscovery writes this state after each accepted request and the
 * observer reads it. Incoming private calls and call alerts remove the caller's contact from the
 * new-contact records kept by NewContactDAO.
 */
package com.motorola.ptt.contacts.discovery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Creating the single instance does real work: the constructor registers the response listener,
 * the alarm receiver and the dispatch callbacks, and schedules the first alarm.
 */
public class ContactDiscoveryManager {
    private static final String TAG = ContactDiscoveryManager.class.getSimpleName();

    /**
     * All intervals are in milliseconds, here 7 × 24 × 60 × 60 × 1000 = 604,800,000. Each is only
     * a default, used when shared preferences hold no value under the matching key.
     */
    public static final long DEFAULT_CONTACT_DISCOVERY_INTERVAL = 7 * 24L * 60 * 60 * 1000; // Discovery default interval 1 week
    public static final long DEFAULT_CONTACT_DISCOVERY_BURST_INTERVAL = 12L * 60 * 60 * 1000; // Discovery default burst interval = 12 hours
    /**
     * Number of accepted requests within one burst interval after which contact-change events are
     * deferred to the end of that interval.
     */
    public static final long DEFAULT_CONTACT_DISCOVERY_BURST_LIMIT = 5L; // Discovery default burst limit = 5 requests less than 12 hours

    /**
     * Message codes for mHandler; they only need to differ from each other.
     */
    private static final int DISPATCH_NEW_INCOMING = 1;
    private static final int SERVICE_STATE_CHANGED = 0;
    /**
     * Action of the broadcast sent by the repeating alarm and received by the receiver registered
     * in the constructor.
     */
    private static final String DISCOVERY_ALARM_ACTION = "CONTACT_DISCOVERY_ALARM";

    private static ContactDiscoveryManager sInstance;
    private final ContactDiscoveryResponseListener mDiscoveryResponseListener;
    /**
     * Contacts sent in the last accepted request; a new request is skipped when the gathered list
     * equals this one.
     */
    private final LastSentContacts mLastSentContactInfoList;

    private ContactDiscoveryManager() {
        Context c = MainApp.getInstance().getApplicationContext();
        mDiscoveryResponseListener = new ContactDiscoveryResponseListener(c);
        // Responses from the request manager go to this listener, which inserts the discovered
        // numbers into contacts.
        ContactDiscoveryRequestManager.getInstance().addContactDiscoveryListener(
                mDiscoveryResponseListener);

        // Listen for external trigger for checking for new contacts
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (shouldRunDiscovery(context)) {
                    // if we have historically skipped requests, the mLastSentContactInfoList may
                    // be outdated. Starts fresh from this discovery point.
                    mLastSentContactInfoList.clear();
                    runContactDiscovery();
                }
            }
        };
        // The receiver is registered before the alarm is set, so an alarm due at once still finds
        // a receiver.
        c.registerReceiver(r, new IntentFilter(DISCOVERY_ALARM_ACTION));
        scheduleDiscoveryAlarm(c);

        /* Register to handle incoming requests to perform Dispatch related tasks */
        Dispatch dr = MainApp.getInstance().getIpDispatch();

        // Both registrations deliver to mHandler, and the message code selects the branch in
        // handleMessage.
        dr.registerForIncomingDispatchConnection(mHandler, DISPATCH_NEW_INCOMING, null);

        dr.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
        mLastSentContactInfoList = LastSentContacts.getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ContactDiscoveryManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactDiscoveryManager();
        }

        return sInstance;
    }

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * constructor registers it with Dispatch. The no-argument Handler runs messages on the looper
     * of the thread that created it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Context c = MainApp.getInstance();
            switch (msg.what) {
                case SERVICE_STATE_CHANGED:
                    // A service state change may follow a period without discovery. Clearing the
                    // last-sent list keeps a due discovery from being skipped as a repeat.
                    if (shouldRunDiscovery(c)) {
                        mLastSentContactInfoList.clear();
                        runContactDiscovery();
                    }
                    break;
                case DISPATCH_NEW_INCOMING: {
                    // The dispatch layer delivers the new connection as the result of an
                    // AsyncResult.
                    AsyncResult ar = (AsyncResult) msg.obj;
                    if (ar == null) {
                        OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                    } else {
                        if (PermissionManager.hasContactsPermissions(c)) {
                            DispatchConnection conn = (DispatchConnection) ar.result;
                            // Only private calls and call alerts remove the caller from the
                            // new-contact records; other connection types leave them unchanged.
                            if ((conn instanceof PrivateCallConnection)
                                    || (conn instanceof CallAlertConnection)) {
                                String address = conn.getAddress();

                                // Runs on a new thread because it queries and writes the contacts
                                // provider.
                                deleteNewContact(c, address);
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Looks up the contact whose UFMI matches the address and drops it from the new-contact
        // records. A lookup result below 0 means no contact matched, and nothing is deleted.
        private void deleteNewContact(final Context c,
                final String address)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long id = ContactUtils.getContactIdFromUfmi(c, address);
                    if (id > -1) {
                        NewContactDAO newContactDAO = new NewContactDAO();
                        newContactDAO.deleteNewContact(c, id);
                    }
                }
            }).start();
        }
    };
    /**
     * Declared after mHandler because field initializers run in textual order; the observer needs
     * a non-null handler for its callbacks and posts.
     */
    private final ContentObserver mContactDiscoveryObserver =
        new ContentObserver(mHandler)
    {
        // Debounce delay. Each change removes the pending run and posts it again, so edits less
        // than 15 s apart lead to one discovery 15 s after the last one.
        private final long OBSERVER_DELAY_MS = 15 * 1000; // 15 seconds
        final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (MainApp.getInstance().isAttached()) {
                    // Please keep in mind that this does not check if a change really happened,
                    // it just takes some considerations as changes and launches a contact discovery
                    runContactDiscovery();
                }
            }
        };

        @Override
        public void onChange(boolean selfChange) {
            // Notifications flagged as self changes are ignored.
            if (!selfChange) {

                mHandler.removeCallbacks(mRunnable);

                Context c = MainApp.getInstance();

                SharedPreferences sp =
                        PreferenceManager.getDefaultSharedPreferences(c);

                // A begin time of 0 means no burst was recorded. The elapsed time is then the
                // whole epoch time, which exceeds the interval.
                long timeOfFirstOfBurst =
                        sp.getLong("preference_contact_discovery_burst_begin_time", 0);

                long burstInterval =
                        sp.getLong("preference_contact_discovery_burst_interval",
                                DEFAULT_CONTACT_DISCOVERY_BURST_INTERVAL);

                long burstCount =
                        sp.getLong("preference_contact_discovery_burst_count", 0);

                long burstLimit =
                        sp.getLong("preference_contact_discovery_burst_limit",
                                DEFAULT_CONTACT_DISCOVERY_BURST_LIMIT);

                // Example with the defaults (limit 5, interval 12 h): a burst began 10 h ago and
                // the count is 5, so delta becomes 2 h, the count goes to 6 and the run is posted
                // in 2 h. Had the burst begun 13 h ago, the count would reset to 0 and the run
                // would follow in 15 s.
                if (burstCount >= burstLimit) {
                    long currentTimeMillis = System.currentTimeMillis();

                    long delta = currentTimeMillis - timeOfFirstOfBurst;

                    if (delta < burstInterval ) {
                        delta = burstInterval - delta;

                        OLog.d(TAG,
                               "Burst limit reached. Ignoring contact list change. Burst interval = "
                                       + burstInterval +". Burst limit is " + burstLimit
                                       + ". Scheduling a check in " + delta);

                        // Deferred events also raise the count, so it stays at or above the limit
                        // until the interval has passed.
                        sp.edit().putLong("preference_contact_discovery_burst_count",
                                burstCount + 1).apply();

                        mHandler.postDelayed(mRunnable, delta);
                    } else {
                        OLog.d(TAG,
                               "Burst penalty period finished. Reseting burst count. Burst interval = "
                                       + burstInterval + ". Burst limit is " + burstLimit);

                        // Resetting to 0 makes the next accepted request in runContactDiscovery
                        // store a new burst begin time.
                        sp.edit().putLong("preference_contact_discovery_burst_count", 0L).apply();

                        mHandler.postDelayed(mRunnable, OBSERVER_DELAY_MS);
                    }
                } else {
                    // Below the limit, only the debounce applies.
                    mHandler.postDelayed(mRunnable, OBSERVER_DELAY_MS);
                }
            }
        }
    };

    /**
     * Sets an inexact repeating RTC alarm for DISCOVERY_ALARM_ACTION. The first trigger is one
     * interval after the last sync, or now when that time has passed or no sync is stored; later
     * triggers repeat every interval. The same request code and intent yield the same
     * PendingIntent, so a new call replaces the earlier schedule rather than adding a second one.
     */
    private void scheduleDiscoveryAlarm(final Context c) {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(c, 0, new Intent(DISCOVERY_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        long discoveryInterval = sp.getLong("preference_contact_discovery_interval", DEFAULT_CONTACT_DISCOVERY_INTERVAL);
        long lastDiscoveryTime = sp.getLong("preference_contact_discovery_last_sync", 0L);

        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastDiscoveryTime;

        Calendar timeToStart = Calendar.getInstance();

        // Example: with an interval of 7 days and a last sync 2 days ago, the first trigger is now
        // plus 5 days.
        if (deltaTime < discoveryInterval) {
            // there is less than one discovery interval from last discovery
            timeToStart.setTimeInMillis(currentTime);
            timeToStart.add(Calendar.MILLISECOND, (int) (discoveryInterval - deltaTime));
        } else {
            timeToStart.setTimeInMillis(currentTime);
        }

        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            alarmManager.setInexactRepeating(AlarmManager.RTC, timeToStart.getTimeInMillis(), discoveryInterval, alarmIntent);
        }
    }

    /**
     * Returns true only when no response is being processed, the app is attached, and at least one
     * interval has passed since the last accepted request. With no stored sync time, elapsed time
     * counts from 0, so the time check passes.
     */
    public boolean shouldRunDiscovery(Context context) {
        if (mDiscoveryResponseListener.isProcessing()
                || !MainApp.getInstance().isAttached())
        {
            return false;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long lastSynchronizationTime = sp.getLong("preference_contact_discovery_last_sync", 0L);
        long discoveryInterval = sp.getLong("preference_contact_discovery_interval", DEFAULT_CONTACT_DISCOVERY_INTERVAL);

        long deltaTime = System.currentTimeMillis() - lastSynchronizationTime;

        return deltaTime >= discoveryInterval;
    }

    /**
     * Keeps the NewContactDAO records in step with the address book. A recorded contact is kept
     * while it still has a data row whose data1 matches the pattern; all others are deleted from
     * the records. In LIKE, _ matches one character and % any run, so the value needs text, '*',
     * text, '*', text, as in a*b*c.
     */
    private void cleanRemovedDiscoveredContacts(Context c) {
        NewContactDAO dao = new NewContactDAO();
        List<Long> contactsIds = dao.getAllNewContacts(c);

        // Returning here avoids building an empty IN () clause.
        if (contactsIds.isEmpty()) {
            return;
        }

        String selection = "contact_id IN (" + TextUtils.join(",", contactsIds)+ ") AND data1 LIKE '_%*_%*_%'";
        Cursor cursor = c.getContentResolver()
                .query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID }, selection, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Removes one occurrence per matching row. The boxed long selects
                    // remove(Object), not removal by index.
                    contactsIds.remove(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }

            if (!contactsIds.isEmpty()) {
                dao.deleteNewContact(c, contactsIds);
            }
        }
    }

    /**
     * Request available UFMIs using contact discovery requests.
     */
    public void runContactDiscovery() {
        final Context c = MainApp.getInstance();
        // Checks if the app can write in the user contacts
        if (!PermissionManager.hasContactsPermissions(c)) {
            OLog.v(TAG, "Contact permission has not been granted to request contacts discovery.");
            return;
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        // True when no sync time is stored, that is, before the first accepted discovery.
        boolean lastDiscoveryTime = (pref.getLong(
                "preference_contact_discovery_last_sync", 0L) == 0L);

        // the first discovery is requested synchronously, later ones follow the async mode setting
        final boolean contactDiscoveryAsync = !lastDiscoveryTime
                && pref.getBoolean("preference_contact_discovery_use_async_mode", true);

        // Runs on a new thread because it queries the contacts provider and may send the request
        // synchronously.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OLog.v(TAG, "Starting ContactDiscovery.");

                // Clean contacts that could have been already discovered
                cleanRemovedDiscoveredContacts(c);

                DiscoveryInformation contactInformation = getContactDiscoveryInformation(c);
                List<ContactDiscoveryInfo> contacts = contactInformation.contactDiscoveryInfoList;
                List<String> ufmis = contactInformation.ufmiList;

                // do not send empty contact lists and also if the contacts are the same of the
                // last sent, the request is ignored. This does not count the contacts with UFMI.
                if (!contacts.isEmpty() && !contacts.equals(mLastSentContactInfoList.getList())) {
                    String countryCode = TelephonyUtils.getSimCountryIso(c);
                    try {
                        OLog.v(TAG, "Starting request.");
                        ContactDiscoveryRequestManager reqManager = ContactDiscoveryRequestManager
                                .getInstance();
                        if (reqManager != null) {
                            // State is written only when requestContacts returns true. A false
                            // return or a ContactDiscoveryException leaves last sync, burst data
                            // and the last-sent list unchanged, so a later trigger tries again.
                            if (reqManager.requestContacts(
                                    countryCode, contacts, ufmis, contactDiscoveryAsync)) {
                                long burstCount =
                                        pref.getLong("preference_contact_discovery_burst_count", 0);

                                SharedPreferences.Editor editor = pref.edit();

                                long now = System.currentTimeMillis();
                                editor.putLong("preference_contact_discovery_last_sync", now);

                                // A count of 0 means this request starts a new burst, so its time
                                // becomes the reference the observer compares with the burst
                                // interval.
                                if (burstCount == 0L) {
                                    editor.putLong(
                                            "preference_contact_discovery_burst_begin_time", now);
                                }

                                editor.putLong("preference_contact_discovery_burst_count",
                                        burstCount + 1).apply();

                                // Rescheduling from the new sync time moves the next alarm to one
                                // interval from now.
                                scheduleDiscoveryAlarm(c);

                                // Stored only after acceptance, so an identical later list is
                                // skipped as unchanged.
                                mLastSentContactInfoList.setLastSentContactInfoList(contacts);
                            }
                        }
                    } catch (ContactDiscoveryException e) {
                        OLog.e(TAG, "Fail to discover contacts.", e);
                    }
                } else {
                    OLog.v(TAG, "No changes from the previous request, doing nothing.");
                }
            }
        }).start();
    }

    /**
     * Enables or disables contact discovery related functionality
     */
    public void setContactDiscoveryEnabled(boolean enabled) {
        Context context = MainApp.getInstance().getApplicationContext();
        if (enabled) {
            // Checks if the app can write in the user contacts
            if (PermissionManager.hasContactsPermissions(context)) {
                // Registered on the Contacts URI with notifyForDescendants false; without contacts
                // permission nothing is registered.
                context.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, false, mContactDiscoveryObserver);
            }
        } else {
            context.getContentResolver().unregisterContentObserver(mContactDiscoveryObserver);
        }
    }

    /**
     * Returns a List containing the user available contacts as well a List of UFMIs values. If PTN
     * or email is not valid, it will be ignored.
     */
    private DiscoveryInformation getContactDiscoveryInformation(Context c) {
        // Reads phone rows, and email rows when email discovery is enabled, sorting each value
        // into a PTN or EMAIL discovery entry or into the UFMI list.
        DiscoveryInformation contactInformation = new DiscoveryInformation();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

        String[] projection;
        String[] selectionArgs;
        Uri uri;
        String selection;

        if (sp.getBoolean("preference_contact_discovery_email_enabled", false)) {
            // In email mode DATA1 appears twice in the projection. Column 1 is read for phone rows
            // and column 2 for email rows, and both hold the same value.
            selection = "(" + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ?)";
            projection = new String[] {
                    Data.MIMETYPE, Data.DATA1, Data.DATA1
            };
            selectionArgs = new String[] {
                    Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE
            };
        } else {
            selection = Data.MIMETYPE + " = ?";
            projection = new String[] {
                    Data.MIMETYPE, Data.DATA1
            };
            selectionArgs = new String[] {
                Phone.CONTENT_ITEM_TYPE,
            };
        }

        // With this preference on, the provider's visible_contacts_only parameter filters the
        // rows. With it off, the selection requires membership in a visible group instead.
        if (sp.getBoolean("preference_contact_discovery_sim_enabled", true)) {
            uri = Data.CONTENT_URI.buildUpon()
                    .appendQueryParameter("visible_contacts_only", "true")
                    .build();
        } else {
            selection = Data.IN_VISIBLE_GROUP + " <> 0 AND " + selection;
            uri = Data.CONTENT_URI;
        }

        Cursor cursor = c.getContentResolver().query(
                uri, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String type = cursor.getString(0);
                    if (type.equals(Email.CONTENT_ITEM_TYPE)) {
                        String tmpEmail = cursor.getString(2);
                        if (ContactUtils.isValidEmail(tmpEmail)) {
                            ContactDiscoveryInfo di = new ContactDiscoveryInfo(
                                    ContactDiscoveryType.EMAIL, tmpEmail);
                            contactInformation.contactDiscoveryInfoList.add(di);
                        }
                    } else if (type.equals(Phone.CONTENT_ITEM_TYPE)) {

                        String tmpNumber = cursor.getString(1);

                        // The order matters: a UFMI is listed directly, a number that is already a
                        // valid target address is skipped, and only the remaining numbers that
                        // normalize to a global phone number are sent.
                        if (DispatchNumberUtils.isValidUfmi(tmpNumber)) {
                            // We have an UFMI on the address book, don't need to perform
                            // contact discovery requests, just add the UFMI in the list.
                            contactInformation.ufmiList.add(tmpNumber);
                        } else if (!PttUtils.isValidTargetAddress(tmpNumber)) {
                            String normalizedNumber = PhoneNumberUtils.normalizeNumber(tmpNumber);

                            if (PhoneNumberUtils.isGlobalPhoneNumber(normalizedNumber)) {
                                // The entry keeps the number as stored, not its normalized form.
                                ContactDiscoveryInfo di = new ContactDiscoveryInfo(
                                        ContactDiscoveryType.PTN, tmpNumber);

                                contactInformation.contactDiscoveryInfoList.add(di);
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return contactInformation;
    }

    /**
     * Is used to get the information of Contact Discovery.
     */
    private static class DiscoveryInformation {
        /**
         * Filled row by row without de-duplication, so a value stored in several rows appears
         * several times.
         */
        private final List<ContactDiscoveryInfo> contactDiscoveryInfoList = new ArrayList<ContactDiscoveryInfo>();
        private final List<String> ufmiList = new ArrayList<String>();
    }
}
