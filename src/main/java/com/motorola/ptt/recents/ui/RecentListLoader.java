/*
 * Loads the recents screen list on a background thread: an optional last-caller section and entry,
 * followed by the recent conversations enriched with contact names, photos and lookup URIs.
 * Observers on the conversation, crowd, event and contact URIs, plus a listener for the PTT button
 * preferences, mark the content as changed, which triggers a reload while the loader is started.
 * Observers are registered in onStartLoading and removed in onReset. The last delivered list is
 * cached so that a restart can show it at once.
 */
package com.motorola.ptt.recents.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.content.AsyncTaskLoader;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RecentListLoader extends AsyncTaskLoader<List<NamedListItem>> {

    /**
     * The loader's own observer type: a change reloads immediately if the loader is started, or is
     * remembered until the next start.
     */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    /**
     * new Handler() binds to the looper of the thread that constructs the loader, so that thread
     * must have one, and change notifications are dispatched there.
     */
    private final ContentObserver mContactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            onContentChanged();
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                        final String s) {
                    // Only these keys cause a reload; four of them are the ones isLastCallerActive
                    // reads.
                    if ("preference_dedicated_ptt1".equals(s) ||
                            "preference_dedicated_ptt2".equals(s) ||
                            "preference_headset_is_plugged".equals(s) ||
                            "preference_headset_ptt1".equals(s) ||
                            "preference_voice_responder_ptt1".equals(s)) {
                        onContentChanged();
                    }
                }
            };

    /**
     * Snapshot of READ_CONTACTS taken at each start; background loads use it to decide whether
     * contact lookups run.
     */
    private boolean mHasContactPermission;

    /**
     * Last delivered result, replayed on restart and cleared on cancel or reset.
     */
    private List<NamedListItem> mNamedListItems;

    RecentListLoader(@NonNull final Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        final ContentResolver contentResolver = getContext().getContentResolver();

        contentResolver.registerContentObserver(NdmContract.CONVERSATION_URI, true, mObserver);
        contentResolver.registerContentObserver(NdmContract.CROWDS_URI, false, mObserver);
        contentResolver.registerContentObserver(NdmContract.CONVERSATION_EVENTS_URI, false, mObserver);

        // Before O the contacts observer is always registered; from O on, it is registered only
        // when both read and write contact permissions are held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                PermissionManager.hasContactsPermissions(getContext())) {
            contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    mContactObserver);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);

        mHasContactPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        // Shows the cached list first, then reloads if something changed while stopped or if
        // nothing is cached yet.
        if (mNamedListItems != null) {
            deliverResult(mNamedListItems);
        }

        if (takeContentChanged() || mNamedListItems == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Nullable
    @Override
    public List<NamedListItem> loadInBackground() {
        // With both a last caller and recents, the list is [last-caller header, last entry,
        // recents header, recent entries...]. Without a last entry, no header appears at all; with
        // no recents, only the last-caller part remains. A cancellation skips the remaining phases
        // and returns whatever was already built.
        final List<NamedListItem> items = new ArrayList<>();
        Entry lastEntry = null;

        if (!isLoadInBackgroundCanceled() && isLastCallerActive()) {
            lastEntry = getLastEntry(new ConversationDAO().getLastCaller(getContext()));
            if (lastEntry != null) {
                items.add(new Section(getContext().getString(R.string.section_title_last_caller)));
                items.add(lastEntry);
            }
        }

        if (!isLoadInBackgroundCanceled()) {
            final List<RecentEntry> recentEntries = getRecentEntryList();
            if (!recentEntries.isEmpty()) {
                // The recents header is needed only to separate recents from the last-caller
                // section above it.
                if (lastEntry != null) {
                    items.add(new Section(getContext().getString(R.string.section_title_recents)));
                }
                items.addAll(recentEntries);
            }
        }

        return items;
    }

    /**
     * True when either dedicated PTT button, the voice responder, or (with a headset on) the
     * headset button is mapped to last caller. The defaults all name other actions, so unset
     * preferences mean false.
     */
    private boolean isLastCallerActive() {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        final String prefDedicatedPtt1 =
                prefs.getString("preference_dedicated_ptt1",
                        "preference_dedicated_recents");
        final String prefDedicatedPtt2 =
                prefs.getString("preference_dedicated_ptt2",
                        "preference_dedicated_recents");
        final String prefHeadsetPtt1 =
                prefs.getString("preference_headset_ptt1", "preference_headset_recents");
        final String prefVoiceResponderPtt1 =
                prefs.getString("preference_voice_responder_ptt1",
                        "preference_ptt_voice_responder_basic");

        return (prefDedicatedPtt1.equals("preference_dedicated_last_caller") ||
                prefDedicatedPtt2.equals("preference_dedicated_last_caller") ||
                prefVoiceResponderPtt1.equals("preference_ptt_voice_responder_last_caller") ||
                (PttHeadphoneStateManager.INSTANCE.isHeadsetOn() &&
                        prefHeadsetPtt1.equals("preference_headset_last_caller")));
    }

    /**
     * Returns null when there is no last caller. Private and TalkGroup addresses take name, photo
     * and lookup URI from contacts if READ_CONTACTS was granted at start. A Crowd takes its alias
     * from CrowdDAO with an empty photo URI, and any other address type keeps only the address.
     */
    @Nullable
    private Entry getLastEntry(@Nullable final Conversation lastCaller) {
        Entry lastEntry = null;

        if (lastCaller != null) {
            final String address = lastCaller.getAddress();
            lastEntry = new Entry(null, address, null);

            switch (PttUtils.getAddressType(lastCaller.getAddress())) {
                case Private:
                case TalkGroup:
                    if (mHasContactPermission) {
                        final Contact contact =
                                ContactLoadUtils.loadContact(getContext(), address);
                        if (contact != null) {
                            lastEntry.setName(contact.getName());
                            lastEntry.setPhoto(contact.getPhotoUri());
                            lastEntry.setLookupUri(contact.getLookupUri());
                        }
                    }
                    break;
                case Crowd:
                    final CrowdDAO crowdDAO = new CrowdDAO();
                    lastEntry.setAddress(address);
                    lastEntry.setName(crowdDAO.getCrowd(getContext(), address, false).getAlias());
                    lastEntry.setPhoto(Uri.EMPTY);
                    break;
                default:
                    break;
            }
        }

        return lastEntry;
    }

    @NonNull
    private List<RecentEntry> getRecentEntryList() {
        final List<RecentEntry> entries = new ArrayList<>();
        final ConversationDAO conversationDAO = new ConversationDAO();

        final List<RecentConversation> conversationList =
                conversationDAO.getRecentConversationList(getContext());
        // Only Private and TalkGroup entries are keyed by address for contact enrichment, but
        // every conversation still appears in the result in the DAO's order. If two conversations
        // share an address, the later one replaces the earlier in the map, and only the later one
        // gets contact details.
        final Map<String, Entry> addressMap = new HashMap<>();
        for (RecentConversation recentConversation : conversationList) {
            final RecentEntry recentEntry = new RecentEntry(recentConversation);
            switch (PttUtils.getAddressType(recentConversation.getAddress())) {
                case Private:
                case TalkGroup:
                    addressMap.put(recentConversation.getAddress(), recentEntry);
                    break;
                default:
                    break;
            }
            entries.add(recentEntry);
        }

        // Contacts are fetched in one batch for all mapped addresses and matched back through
        // getUfmi; the loop stops early on cancellation.
        if (!isLoadInBackgroundCanceled() && mHasContactPermission) {
            final List<Contact> contactList =
                    ContactLoadUtils.loadContacts(getContext(), addressMap.keySet());
            for (int i = 0; i < contactList.size() && !isLoadInBackgroundCanceled(); ++i) {
                final Contact contact = contactList.get(i);
                if (contact != null) {
                    final Entry entry = addressMap.get(contact.getUfmi());
                    if (entry != null) {
                        entry.setName(contact.getDisplayName());
                        entry.setPhoto(contact.getPhotoUri());
                        entry.setLookupUri(contact.getLookupUri());
                    }
                }
            }

            // Entries not matched by the bulk lookup are resolved one by one
            for (Entry entry : addressMap.values()) {
                // A matched contact whose display name was null is looked up again here.
                if (entry.getName() == null) {
                    final Contact contact =
                            ContactLoadUtils.loadContact(getContext(), entry.getAddress());
                    if (contact != null) {
                        entry.setName(contact.getDisplayName());
                        entry.setPhoto(contact.getPhotoUri());
                        entry.setLookupUri(contact.getLookupUri());
                    }
                }
            }
        }

        return entries;
    }

    @Override
    public void onCanceled(@Nullable final List<NamedListItem> data) {
        // Dropping the cache on cancel forces the next start to load again instead of replaying a
        // list.
        super.onCanceled(data);
        mNamedListItems = null;
    }

    @Override
    public void deliverResult(@Nullable final List<NamedListItem> data) {
        // The result is cached after super delivers it, so a later onStartLoading replays exactly
        // what listeners last received.
        super.deliverResult(data);
        mNamedListItems = data;
    }

    @Override
    protected void onReset() {
        // Undoes the registrations made in onStartLoading and drops the cache, so the next start
        // loads from scratch.
        mNamedListItems = null;
        final ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.unregisterContentObserver(mObserver);
        contentResolver.unregisterContentObserver(mContactObserver);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
    }
}
