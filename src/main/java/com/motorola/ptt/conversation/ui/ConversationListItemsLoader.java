/*
 * Builds, on a background thread, the rows shown for one conversation: the conversation record,
 * its crowd if one loads, its events grouped into display items with date header rows, and a cache
 * of contacts keyed by address. loadInBackground walks an events cursor, merging consecutive
 * groupable events and inserting a TIME row whenever the date changes, then maps each group to an
 * item type from its event type and subtype. Content observers on crowds, conversation events and
 * contacts make the loader reload; the contact observer empties the contact map first. The last
 * delivered result is kept, redelivered on start and reused to skip requerying the conversation.
 */
package com.motorola.ptt.conversation.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListItemsLoader extends AsyncTaskLoader<ConversationAdapterData> {

    private static final String TAG = "ConversationListItemsLoader";

    /**
     * Address used only for the first conversation lookup; later loads take the conversation from
     * the last delivered result.
     */
    private final String mConversationAddress;
    /**
     * Both range bounds are passed unchanged to getCompleteEventsCursor; the short constructor
     * sets them to -1.
     */
    private final long mFirstEventId;
    private final long mLastEventId;
    /**
     * Set in deliverResult and cleared in onReset.
     */
    private ConversationAdapterData mData;

    /**
     * Registered on the crowd and conversation-event URIs during a load, so changes there trigger
     * a fresh load.
     */
    private final Loader<ConversationAdapterData>.ForceLoadContentObserver mObserver;
    private final ContentObserver mContactObserver;
    /**
     * Keyed by the dispatch id for the user's own profile, by address for a one-to-one contact and
     * by UFMI for crowd originators; the load methods skip keys already present.
     */
    private Map<String, Contact> mContactMap;

    public ConversationListItemsLoader(Context context, String conversationAddress) {
        // Passes -1 for both event bounds.
        this(context, conversationAddress, -1, -1);
    }

    public ConversationListItemsLoader(Context context, String conversationAddress,
                                       long firstEventId, long lastEventId) {
        super(context);
        mFirstEventId = firstEventId;
        mLastEventId = lastEventId;
        mConversationAddress = conversationAddress;
        mObserver = new ForceLoadContentObserver();
        // Handler() binds to the looper of the thread running the constructor, so that thread must
        // have one.
        mContactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // The load methods skip cached keys, so without this clear a changed contact would
                // keep its stale entry.
                mContactMap.clear();
                onContentChanged();
            }
        };
        mContactMap = new HashMap<String, Contact>();
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // Hands back the cached result at once so the UI is not empty while a reload runs.
            deliverResult(mData);
        }
        // Reloads only when content changed while stopped or nothing has loaded yet.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public ConversationAdapterData loadInBackground() {
        Conversation conversation = getConversation();
        abortIfCancelled();
        ContentResolver contentResolver = getContext().getContentResolver();
        Crowd crowd = null;
        // A crowd id of -1 marks a one-to-one conversation, which needs only the single contact
        // for its address; crowd originators are loaded after the event walk.
        if (conversation.getCrowdId() != -1) {
            contentResolver.registerContentObserver(NdmContract.CROWDS_URI, false, mObserver);
            crowd = new CrowdDAO().getCrowd(getContext(), conversation.getCrowdId(), false);
        } else {
            loadContact(conversation.getAddress());
        }
        // Depends on the crowd actually loading, not just on the id, so a crowd that fails to load
        // is handled like a one-to-one conversation.
        boolean isCrowd = crowd != null;
        abortIfCancelled();
        loadProfile();

        if (PermissionManager.hasContactsPermissions(getContext())) {
            contentResolver.registerContentObserver(
                    ContactsContract.Profile.CONTENT_URI, true, mContactObserver);
            contentResolver.registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
        }

        ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
        Cursor eventCursor =
                conversationEventDAO.getCompleteEventsCursor(getContext(), conversation.getId(),
                        mFirstEventId, mLastEventId);

        List<ConversationListItem> items = null;
        if (eventCursor != null) {
            try {
                // Registered only once a cursor exists, so a null cursor leaves event changes
                // unobserved.
                contentResolver.registerContentObserver(
                        NdmContract.CONVERSATION_EVENTS_URI, true, mObserver);
                items = new ArrayList<ConversationListItem>(eventCursor.getCount());

                // An empty cursor yields an empty item list, unlike a null cursor, which yields a
                // null list.
                if (eventCursor.getCount() == 0) {
                    return new ConversationAdapterData(conversation, crowd, items, mContactMap);
                }

                eventCursor.moveToFirst();

                List<ConversationEvent> sameEvents = new ArrayList<ConversationEvent>();

                ConversationEvent conversationEvent =
                        conversationEventDAO.getCompleteEvent(eventCursor);
                // The first event always gets a date header, so the list never starts with an item
                // row.
                ConversationListItem lastItem = addConversationListHeader(items, conversationEvent);

                sameEvents.add(conversationEvent);

                List<String> originators = new ArrayList<String>(
                        eventCursor.getCount());

                // Duplicates are kept here; loadContacts later drops addresses already cached.
                if (isCrowd) {
                    originators.add(conversationEvent.getOriginatorAddress());
                }
                while (eventCursor.moveToNext()) {
                    abortIfCancelled();
                    ConversationEvent cursorEvent = conversationEventDAO.
                            getCompleteEvent(eventCursor);

                    // Each event is compared with the one read just before it, so a chain of
                    // pairwise groupable events forms one group. Inserting at 0 puts the latest
                    // row first, and that event decides the item type in addConversationListItem.
                    if (ConversationEventUtils.areEventsGroupable(conversationEvent,
                            cursorEvent)) {
                        sameEvents.add(0, cursorEvent);
                    } else {
                        // Closes the finished group. It shows a contact header unless the item
                        // before it came from the same contact; in a crowd, A, A then B gives B's
                        // group a header.
                        lastItem = addConversationListItem(items, sameEvents,
                                !checkSameContact(isCrowd, conversationEvent, lastItem));
                        // A TIME row goes between two events only when their dates differ, so it
                        // lands before the group starting with cursorEvent.
                        if (!DateUtils.isSameDate(conversationEvent.getTimestamp(),
                                cursorEvent.getTimestamp())) {
                            lastItem = addConversationListHeader(items, cursorEvent);
                        }
                        sameEvents = new ArrayList<ConversationEvent>();
                        sameEvents.add(cursorEvent);
                    }

                    if (isCrowd) {
                        originators.add(cursorEvent.getOriginatorAddress());
                    }
                    conversationEvent = cursorEvent;
                }
                abortIfCancelled();
                // Contacts for all originators load in one batch after the walk, not per event.
                loadContacts(originators);
                abortIfCancelled();
                // The group collected since the last boundary is still in sameEvents; it is added
                // here unless this check against the last added item rejects it.
                if (lastItem == null ||
                        lastItem.getType() == ConversationListItem.AdapterEventType.TIME ||
                        lastItem.getNewestConversationEvent() != conversationEvent) {
                    addConversationListItem(items, sameEvents,
                            (lastItem == null || !checkSameContact(isCrowd, conversationEvent,
                                lastItem)));
                }
            } finally {
                // Runs also when abortIfCancelled throws mid-walk, so the cursor is always closed.
                eventCursor.close();
            }
        }

        return new ConversationAdapterData(conversation, crowd, items, mContactMap);
    }


    /**
     * Called between steps so a cancelled load stops early; the exception ends loadInBackground
     * instead of returning partial data.
     */
    private void abortIfCancelled() {
        if (isLoadInBackgroundCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * TIME and CONTROL items never match. In a crowd, originator addresses are compared with the
     * item's newest event; one-to-one, only directions are compared, so two incoming events count
     * as the same contact.
     */
    private boolean checkSameContact(boolean isCrowd, ConversationEvent conversationEvent,
                                     ConversationListItem item) {
        boolean sameContact = false;
        ConversationListItem.AdapterEventType eventType = item.getType();
        if (eventType != ConversationListItem.AdapterEventType.TIME &&
                eventType != ConversationListItem.AdapterEventType.CONTROL) {
            if (isCrowd) {
                sameContact = TextUtils.equals(conversationEvent.getOriginatorAddress(),
                        item.getNewestConversationEvent().getOriginatorAddress());
            } else {
                if (conversationEvent.getDirection() == item.getDirection()) {
                    sameContact = true;
                }
            }
        }
        return sameContact;
    }

    /**
     * Caches the user's own contact under the dispatch id; it is fetched only while that key is
     * absent.
     */
    private void loadProfile() {
        if (PermissionManager.hasContactsPermissions(getContext())) {
            String dispatchId = MainApp.getInstance().getIpDispatch().getDispatchId();

            Contact contact = mContactMap.get(dispatchId);
            if (contact == null) {
                contact = Contact.getMeContact(getContext());
                mContactMap.put(dispatchId, contact);
            }
        }
    }

    private void loadContacts(List<String> originators) {
        if (PermissionManager.hasContactsPermissions(getContext())) {
            // Changes the caller's list and drops every copy of an already cached address, so
            // those contacts are not queried again.
            originators.removeAll(mContactMap.keySet());
            List<Contact> contacts = ContactLoadUtils.loadContacts(getContext(), originators);
            for (Contact contact : contacts) {
                // Stored by the loaded contact's UFMI, not by the requested address.
                mContactMap.put(contact.getUfmi(), contact);
            }
        }
    }

    private void loadContact(String address) {
        if (PermissionManager.hasContactsPermissions(getContext())
                && mContactMap.get(address) == null) {
            Contact contact = ContactLoadUtils.loadContact(getContext(), address);
            // A lookup that finds nothing is not cached, so it is retried on every load.
            if (contact != null) {
                mContactMap.put(address, contact);
            }
        }
    }

    private Conversation getConversation() {
        Conversation conversation;
        // Only the first load, or the first after a reset, queries the DAO.
        if (mData == null) {
            ConversationDAO conversationDAO = new ConversationDAO();
            conversation = conversationDAO.getConversation(getContext(), mConversationAddress);
        } else {
            conversation = mData.getConversation();
        }
        return conversation;
    }

    @Override
    public void deliverResult(ConversationAdapterData data) {
        // Kept before delivery so onStartLoading can hand it back after a restart.
        mData = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        // Cancels any running load but keeps mData for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // After a reset the next load requeries the conversation and reloads every contact.
        mData = null;
        mContactMap.clear();
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().unregisterContentObserver(mContactObserver);
    }

    private ConversationListItem addConversationListItem(List<ConversationListItem> items,
                                                         List<ConversationEvent> sameEvents,
                                                         boolean hasHeader) {
        // The event at index 0 is the most recently read one in the group and decides the item
        // type.
        ConversationEvent conversationEvent = sameEvents.get(0);
        ConversationListItem.AdapterEventType item;
        boolean addItem = true;
        ConversationListItem conversationListItem = null;
        switch (conversationEvent.getType()) {
            case Call:
                item = getCallEventType(conversationEvent.getSubtype());
                break;
            case Alert:
                item = ConversationListItem.AdapterEventType.ALERT;
                break;
            case Media:
                item = getMediaEventType(conversationEvent.getSubtype());
                if (item == ConversationListItem.AdapterEventType.CONTACT &&
                        conversationEvent.getMedia() != null ) {
                    String path = conversationEvent.getMedia().getPath();
                    // A contact item is only shown if its vCard file can be read
                    addItem = false;
                    if(path != null ) {
                        try {
                            Uri uri = Uri.parse(path);
                            String filePath = uri.getPath();
                            if(filePath != null) {
                                File file = new File(filePath);
                                if(file.exists()) {
                                    // Only the first vCard in the file is attached to the item.
                                    VCard vCard = Ezvcard.parse(file).first();
                                    ContactConversationListItem
                                            converItem = new ContactConversationListItem(item,
                                            sameEvents, hasHeader);
                                    addItem = true;
                                    converItem.setVCardContact(vCard);
                                    conversationListItem = converItem;
                                }
                            } else {
                                addItem = true;
                            }
                        } catch (IOException ioe) {
                            OLog.e(TAG, "Load VCard Contact from file failed");
                        }
                    }
                }
                break;
            case Location:
                item = ConversationListItem.AdapterEventType.LOCATION;
                break;
            case LiveLocation:
                item = ConversationListItem.AdapterEventType.LIVE_LOCATION;
                break;
            default:
                // Any other event type becomes a CONTROL row, which checkSameContact never counts
                // as a contact match.
                item = ConversationListItem.AdapterEventType.CONTROL;
        }

        // Used for every case except a readable contact vCard.
        if (conversationListItem == null) {
            conversationListItem = new ConversationListItem(item, sameEvents, hasHeader);
        }

        // A dropped item is still returned, so the caller uses it as lastItem when deciding the
        // next group's header.
        if(addItem) {
            items.add(conversationListItem);
        }

        return conversationListItem;
    }

    /**
     * A header is a TIME item holding just the one event and never showing a contact header.
     */
    private ConversationListItem addConversationListHeader(List<ConversationListItem> items,
                                                           ConversationEvent conversationEvent) {
        List<ConversationEvent> list = new ArrayList<ConversationEvent>();
        list.add(conversationEvent);
        ConversationListItem
                timeItem = new ConversationListItem(ConversationListItem.AdapterEventType.TIME,
                list, false);
        items.add(timeItem);
        return timeItem;
    }

    /**
     * Compares with enum ordinals; a subtype matching none of them returns null.
     */
    private ConversationListItem.AdapterEventType getMediaEventType(int subtype) {
        ConversationListItem.AdapterEventType event = null;

        if (subtype == ConversationEvent.EventMediaSubtype.TextOnly.ordinal()) {
            event = ConversationListItem.AdapterEventType.MESSAGE;
        } else if (subtype == ConversationEvent.EventMediaSubtype.VoiceNote.ordinal()) {
            event = ConversationListItem.AdapterEventType.VOICE_NOTE;
        } else if (subtype == ConversationEvent.EventMediaSubtype.Image.ordinal()) {
            event = ConversationListItem.AdapterEventType.IMAGE;
        } else if (subtype == ConversationEvent.EventMediaSubtype.File.ordinal()) {
            event = ConversationListItem.AdapterEventType.FILE;
        } else if (subtype == ConversationEvent.EventMediaSubtype.Contact.ordinal()) {
            event = ConversationListItem.AdapterEventType.CONTACT;
        } else if (subtype == ConversationEvent.EventMediaSubtype.AutoVoiceNotes.ordinal()) {
            event = ConversationListItem.AdapterEventType.AUTO_VOICE_NOTES;
        }

        return event;
    }

    private ConversationListItem.AdapterEventType getCallEventType(int subtype) {
        ConversationListItem.AdapterEventType event = null;

        // Bounds check keeps the values() lookup in range; an out-of-range subtype, or a constant
        // not listed below, returns null.
        if (subtype >= 0 && subtype < ConversationEvent.EventCallSubtype.values().length) {
            ConversationEvent.EventCallSubtype test =
                    ConversationEvent.EventCallSubtype.values()[subtype];
            switch (test) {
                case FullDuplex:
                    event = ConversationListItem.AdapterEventType.FULL_DUPLEX;
                    break;
                case Private:
                    event = ConversationListItem.AdapterEventType.CALL;
                    break;
                case Talkgroup:
                    event = ConversationListItem.AdapterEventType.TALKGROUP_CALL;
                    break;
                case Crowd:
                    event = ConversationListItem.AdapterEventType.CROWD;
                    break;
            }
        }
        return event;
    }
}
