/*
 * Loads the per-recipient delivery statuses of one conversation event off the main thread and
 * turns them into sorted MediaDetailsItem rows. Each row is marked with whether the recipient can
 * receive the event's media type, and gets a contact name, photo and lookup URI when contacts may
 * be read. One content observer watches the status table and, where allowed, the contacts table.
 * Any change, and any capability update it requested from CapabilityManager, calls
 * onContentChanged so the list reloads. The last delivered list is cached in mData, handed back on
 * each start, and dropped on cancel or reset.
 */
package com.motorola.ptt.details;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;

import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.capabilities.CapabilityManager.OnTargetCapabilitiesUpdateListener;
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MediaDetailsListLoader extends AsyncTaskLoader<List<MediaDetailsItem>> implements OnTargetCapabilitiesUpdateListener {

    private final long mConversationEventId;
    @NonNull
    private final String mConversationAddress;
    @NonNull
    private final EventMediaSubtype mMediaType;
    @NonNull
    private final ContentObserver mStatusObserver;

    /**
     * Last delivered result; null means nothing is cached and forces a load on the next start.
     */
    private List<MediaDetailsItem> mData;
    /**
     * Set during loadInBackground by isTargetMediaCapable when a recipient's capabilities are not
     * valid. It is reset at the start of each load.
     */
    private boolean mRequestCapabilities;

    MediaDetailsListLoader(@NonNull final Context context,
                           @NonNull final String conversationAddress,
                           final long conversationEventId,
                           @NonNull final EventMediaSubtype mediaType) {
        super(context);

        mConversationAddress = conversationAddress;
        mConversationEventId = conversationEventId;
        mMediaType = mediaType;
        // new Handler() binds to the looper of the thread that builds the loader, so onChange runs
        // on that thread.
        mStatusObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
    }

    @Override
    protected void onStartLoading() {
        registerObservers();

        if (mData != null) {
            deliverResult(mData);
        }

        // Reloads when a change arrived while stopped or when nothing is cached; otherwise the
        // cached list delivered above stands.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public List<MediaDetailsItem> loadInBackground() {
        final Context context = getContext();

        final List<EventStatus> list = new EventStatusDAO().getEventStatusFrom(context, mConversationEventId);
        // Keyed by address, so if two statuses share an address only the last one read is kept.
        final Map<String, MediaDetailsItem> map = new HashMap<>();

        mRequestCapabilities = false;

        for (EventStatus eventStatus : list) {
            final MediaDetailsItem item = new MediaDetailsItem(eventStatus);
            item.setIsMediaCapable(isTargetMediaCapable(context, eventStatus.getAddress()));
            map.put(eventStatus.getAddress(), item);

            checkCancelled();
        }

        // Sends one refresh request for the whole conversation address, not one per recipient. Its
        // callbacks below trigger a reload that recomputes capability.
        if (mRequestCapabilities) {
            CapabilityManager.getInstance(context).updateTargetCapabilities(mConversationAddress, this);
        }

        // Without READ_CONTACTS the items get no name, so their display names fall back to
        // addresses.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            for (Contact contact : ContactLoadUtils.loadContacts(context, map.keySet())) {
                checkCancelled();

                // Contacts are matched back to the address keys by their getUfmi value; a contact
                // with no matching key is ignored.
                final MediaDetailsItem item = map.get(contact.getUfmi());
                if (item != null) {
                    item.setName(contact.getName());
                    item.setPhotoUri(contact.getPhotoUri());
                    item.setLookupUri(contact.getLookupUri());
                }
            }
        }

        final ArrayList<MediaDetailsItem> result = new ArrayList<>(map.values());
        sortItems(result);

        return result;
    }

    @Override
    public void deliverResult(final List<MediaDetailsItem> data) {
        super.deliverResult(data);
        mData = data;
    }

    @Override
    public void onCanceled(List<MediaDetailsItem> data) {
        super.onCanceled(data);
        // A cancelled load drops the cache, so the next start loads again.
        mData = null;
    }

    @Override
    protected void onReset() {
        mData = null;
        unregisterObservers();
    }

    @Override
    protected void onStopLoading() {
        // Cancels a load in progress. A load that finishes after cancellation reaches onCanceled,
        // which clears mData so the next start reloads.
        cancelLoad();
    }

    /**
     * Capability replies, whether for the whole map or for one target, only mark content changed,
     * so the next load reads the refreshed capabilities.
     */
    @Override
    public void onCapabilitiesUpdate(Map<String, Capabilities> map) {
        onContentChanged();
    }

    /**
     * On failure the list keeps the capability values computed in the last load.
     */
    @Override
    public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
        //do nothing
    }

    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        onContentChanged();
    }

    /**
     * Collections.sort is stable, so the four passes compose. The last pass (time, newest first)
     * is the primary key, followed by capability (capable first), then status order, then
     * case-insensitive display name. For example, two items with the same timestamp and
     * capability, one Sent and one Delivered, end with Delivered first; if those match too, the
     * name decides.
     */
    private void sortItems(ArrayList<MediaDetailsItem> data) {

        Comparator<MediaDetailsItem> nameComparator = new Comparator<MediaDetailsItem>() {
            @Override
            public int compare(MediaDetailsItem o1, MediaDetailsItem o2) {
                final String name1 = o1.getDisplayName();
                final String name2 = o2.getDisplayName();
                return name1.compareToIgnoreCase(name2);
            }
        };

        Comparator<MediaDetailsItem> statusComparator = new Comparator<MediaDetailsItem>() {
            @Override
            public int compare(final MediaDetailsItem o1, final MediaDetailsItem o2) {
                final EventStatus.Status status1 = o1.getEventStatus().getStatus();
                final EventStatus.Status status2 = o2.getEventStatus().getStatus();

                return StatusPos.getByStatus(status1).ordinal() - StatusPos.getByStatus(status2).ordinal();
            }
        };

        Comparator<MediaDetailsItem> timeComparator = new Comparator<MediaDetailsItem>() {
            @Override
            public int compare(final MediaDetailsItem o1, final MediaDetailsItem o2) {
                long timestamp1 = o1.getEventStatus().getTimestamp();
                long timestamp2 = o2.getEventStatus().getTimestamp();

                // The arguments are swapped for descending order, so a zero timestamp sorts after
                // any positive one.
                return Long.compare(timestamp2, timestamp1);
            }
        };

        Comparator<MediaDetailsItem> mediaComparator = new Comparator<MediaDetailsItem>() {
            @Override
            public int compare(MediaDetailsItem o1, MediaDetailsItem o2) {
                boolean isCapable1 = o1.isMediaCapable();
                boolean isCapable2 = o2.isMediaCapable();

                return isCapable1 == isCapable2 ? 0 : isCapable1 ? -1 : 1;
            }
        };

        Collections.sort(data, nameComparator);
        // Cancellation is checked between passes so that a cancelled load stops before the next
        // full sort.
        checkCancelled();
        Collections.sort(data, statusComparator);
        checkCancelled();
        Collections.sort(data, mediaComparator);
        checkCancelled();
        Collections.sort(data, timeComparator);
    }

    /**
     * Returns the capability result for one recipient. As a side effect it sets
     * mRequestCapabilities when the stored capabilities are not valid for this media type.
     */
    private boolean isTargetMediaCapable(Context context, String address) {
        CapabilityManager manager = CapabilityManager.getInstance(context);
        Capabilities targetCapabilities = manager.getCapabilitiesForAddress(address);

        // Trace: null capabilities that fail validation give true and trigger a refresh, while
        // null ones that pass give false. Non-null capabilities give the flag matching the media
        // type, and a media type not listed keeps the true or false set here.
        boolean isCapable = true;

        if(!manager.areCapabilitiesValid(targetCapabilities, getCapabilityIndex())) {
            mRequestCapabilities = true;
        } else {
            isCapable = false;
        }

        if (targetCapabilities != null) {
            switch (mMediaType) {
                case Contact:
                    isCapable = targetCapabilities.isContactCrowdCapable();
                    break;
                case Image:
                    isCapable = targetCapabilities.isImageCrowdCapable();
                    break;
                case File:
                    isCapable = targetCapabilities.isFileCrowdCapable();
                    break;
                case VoiceNote:
                case AutoVoiceNotes:
                    isCapable = targetCapabilities.isOpusVoiceNoteCrowdCapable();
                    break;
                case TextOnly:
                    isCapable = targetCapabilities.isMessageCrowdCapable();
                    break;
                default:
                    break;
            }
        }

        return isCapable;
    }

    private CapabilitiesIndex getCapabilityIndex() {
        // All is the fallback for media types not matched below.
        CapabilitiesIndex index = CapabilitiesIndex.All;
        switch (mMediaType) {
            case Contact:
                index = CapabilitiesIndex.ContactCrowd;
                break;
            case Image:
                index = CapabilitiesIndex.ImageCrowd;
                break;
            case File:
                index = CapabilitiesIndex.FileCrowd;
                break;
            case VoiceNote:
            case AutoVoiceNotes:
                index = CapabilitiesIndex.OpusVoiceNoteCrowd;
                break;
            case TextOnly:
                index = CapabilitiesIndex.MessageCrowd;
                break;
            default:
                break;
        }
        return index;
    }

    private void registerObservers() {
        // The status URI is narrowed to this conversation event by a query parameter and is
        // observed without descendants.
        final Uri statusUri = NdmContract.EVENT_STATUS_URI.buildUpon()
                .appendQueryParameter("conversation_event_id", String.valueOf(mConversationEventId))
                .build();

        final ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.registerContentObserver(statusUri, false, mStatusObserver);

        // Below Android O the contacts observer is always registered; from O on, only with
        // contacts permission. Both registrations use the same observer, so one unregister call
        // removes both.
        if (VERSION.SDK_INT < VERSION_CODES.O || PermissionManager.hasContactsPermissions(getContext())) {
            contentResolver.registerContentObserver(Contacts.CONTENT_URI, true, mStatusObserver);
        }
    }

    private void unregisterObservers() {
        final ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.unregisterContentObserver(mStatusObserver);
    }

    private void checkCancelled() {
        if (isLoadInBackgroundCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Gives the sort order of statuses: declaration order is display order. Every status other
     * than Delivered and Sent, such as Paused or Transferring, sorts with Pending.
     */
    private enum StatusPos {
        Delivered, Sent, Pending;

        public static StatusPos getByStatus(EventStatus.Status status) {
            switch (status) {
                case Delivered:
                    return Delivered;
                case Sent:
                    return Sent;
                default:
                    return Pending;
            }
        }
    }
}
