/*
 * Coordinates sending, receiving and local storage of conversation content: text messages, voice
 * notes, images, files, contacts, locations and live locations. Each public send method first
 * stores an outgoing event as Pending and then, while XMPP is connected, starts an upload or sends
 * a packet; events still Pending are retried later through transferPendingContent. Incoming
 * content, content status and live-location packets arrive as handler messages on a dedicated
 * looper thread, and each one is then processed on a fresh worker thread that deduplicates, stores
 * the event and may start a download. Running uploads and downloads are tracked by event id in a
 * synchronized map. Their progress comes back through the ContentTransferListener callbacks, which
 * update media paths, remote ids and event statuses. A separate in-memory map keeps unsent message
 * drafts per conversation address.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import static com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology.OMICRON;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEvent.EventDirection;
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventType;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.EventStatus.Status;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.conversation.LocationDAO;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.conversation.MediaDAO;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidPayloadException;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.media.image.ImageUtils;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.settings.ContentTransferSettings;
import com.motorola.ptt.util.FileUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.motorola.ptt.vn.VoiceNoteUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handler bound to the looper of its own HandlerThread, so handleMessage never runs on the main
 * thread. Every ContentUploader and ContentDownloader created here receives this instance as its
 * listener, and reports back through the callbacks at the end of the class.
 */
public class ContentManager extends Handler implements ContentTransferListener {

    /**
     * The three message codes are registered with the OMICRON command interface in getInstance and
     * decoded in handleMessage, so they only need to differ from one another.
     */
    private static final int CONTENT_INDICATION = 0;

    private static final int CONTENT_STATUS = 1;

    private static final int CONTENT_UPDATE_LIVE_LOCATION = 2;

    public static final int DEFAULT_MAX_FILE_COUNT = 10;

    /**
     * 10 * 1024 * 1024 is 10,485,760 bytes. It is public next to the default file count of 10.
     */
    public static final int DEFAULT_MAX_FILE_SIZE = 10 * 1024 * 1024;

    private static final String TAG = "ContentManager";

    /**
     * Created lazily by getInstance, and left null while the dispatch phone is not yet available,
     * so a later call can try again.
     */
    private static ContentManager sInstance;

    /**
     * Drafts are keyed by conversation address and live only in memory, so they are gone once the
     * process ends.
     */
    private final Map<String, String> mDraftMessagesMap = new HashMap<>();

    /**
     * Live transfers keyed by ConversationEvent id. Callers, worker threads and transfer callbacks
     * all reach it, so every access in this class is wrapped in synchronized on the map itself.
     * Entries are added in uploadContent and downloadContent and removed when a transfer finishes
     * or fails.
     */
    private final LongSparseArray<ContentTransfer> mContentTransferMap = new LongSparseArray<>();

    /**
     * Private, so the only instance comes from getInstance with the looper of an already started
     * HandlerThread. A MediaMover is created, and its moveMedia is called once, during
     * construction.
     */
    private ContentManager(Looper looper) {
        super(looper);

        MediaMover fileMoverThread = new MediaMover();
        fileMoverThread.moveMedia();
    }

    /**
     * Lazy singleton with no locking of its own. When the dispatch phone is null it logs a warning
     * and returns null without creating anything, so callers must handle a null result and may
     * call again later.
     */
    public static ContentManager getInstance() {
        if (sInstance == null) {
            IdenDispatchPhone idenDispatchPhone =
                    (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
            if (idenDispatchPhone == null) {
                OLog.w(TAG, "DispatchPhone returned null");
                return null;
            }

            // The thread is started before getLooper is called; on a started HandlerThread,
            // getLooper waits until the looper exists, so the handler always gets a usable looper.
            HandlerThread handlerThread = new HandlerThread("ContentMessageThread");
            handlerThread.start();

            Looper looper = handlerThread.getLooper();
            sInstance = new ContentManager(looper);

            // Registration comes after sInstance is assigned, so content arriving at once already
            // reaches this handler. Each code picks one branch in handleMessage.
            idenDispatchPhone.getDispatchCommandsInterface(OMICRON).registerForContent(sInstance,
                    CONTENT_INDICATION, null);
            idenDispatchPhone.getDispatchCommandsInterface(OMICRON).registerForContentStatus(sInstance,
                    CONTENT_STATUS, null);
            idenDispatchPhone.getDispatchCommandsInterface(OMICRON).registerForUpdateLiveLocation(sInstance,
                    CONTENT_UPDATE_LIVE_LOCATION, null);
        }
        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        // Each registered message carries an AsyncResult whose result is cast according to the
        // code; an unknown code is ignored. The methods called here move their work onto new
        // threads, so this looper is free again for the next packet at once.
        AsyncResult ar = (AsyncResult) msg.obj;
        switch (msg.what) {
            case CONTENT_INDICATION:
                OLog.v(TAG, "CONTENT_INDICATION");
                notifyIncomingContent((AbstractContentRemoteData) ar.result);
                break;

            case CONTENT_STATUS:
                OLog.v(TAG, "CONTENT_STATUS");
                handleContentStatus((ContentStatusData) ar.result);
                break;

            case CONTENT_UPDATE_LIVE_LOCATION:
                OLog.v(TAG, "CONTENT_UPDATE_LIVE_LOCATION");
                handleUpdateContentLiveLocation((AbstractContentRemoteData) ar.result);
                break;

            default:
                break;
        }
    }

    /**
     * Stores the location first, with an empty content id and Pending status. A failed insert
     * returns null and nothing is sent; a stored event that cannot be sent now stays Pending for
     * transferPendingContent.
     */
    public void sendLocation(double latitude, double longitude, String channelId) {
        // create and save Location event
        ConversationEvent event = insertLocationOnDb(channelId, null, "", latitude, longitude,
                EventDirection.Outgoing, EventStatus.Status.Pending,
                System.currentTimeMillis());
        if (event != null) {
            sendLocation(event, channelId);
        }
    }

    /**
     * Also used by transferPendingContent for resends. The Location is rebuilt from the stored
     * LocationInfo rather than from the caller's values, so a resend uses exactly what was saved.
     * Nothing happens while XMPP is disconnected or when the event has no location.
     */
    private void sendLocation(ConversationEvent event, String channelId) {
        IdenDispatchPhone idenDispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        LocationInfo locationInfo = event.getLocation();
        if (idenDispatchPhone.isXmppConnected() && locationInfo != null) {
            String originatorJidId =
                    DispatchNumberUtils.getJidFromUfmi(idenDispatchPhone.getDispatchId());
            try {
                // The provider string only labels the Location object; latitude and longitude are
                // the only values copied into it.
                Location location = new Location("com.motorola.mototalk");
                location.setLatitude(locationInfo.getLatitude());
                location.setLongitude(locationInfo.getLongitude());
                LocationContentRequestData requestData = new LocationContentRequestData(
                        originatorJidId, channelId, location);

                OLog.v(TAG, "Sending location");
                uploadContent(event, requestData);
            } catch (InvalidUserException | InvalidPayloadException e) {
                OLog.e(TAG, "Fail to create LocationContentRequestData", e);
            }
        }
    }

    /**
     * Stores the image as a Pending Media event whose path is the URI string, with duration and
     * streamed count both 0, then tries the upload.
     */
    public void sendImage(Uri image, String recipient) {
        ConversationEvent event =
                insertOutgoingContentOnDb(recipient, image.toString(), EventMediaSubtype.Image, 0,
                        EventStatus.Status.Pending, 0);
        if (event != null) {
            sendImage(event, recipient);
        }
    }

    /**
     * Shared by the public overload, sendContent and transferPendingContent. With
     * inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight without allocating
     * pixels, and those two dimensions travel in the request.
     */
    private void sendImage(ConversationEvent event, String recipient) {
        IdenDispatchPhone idenDispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        RemoteMedia remoteMedia = event.getRemoteMedia();

        if (idenDispatchPhone.isXmppConnected() && remoteMedia != null) {
            String originatorJidId =
                    DispatchNumberUtils.getJidFromUfmi(idenDispatchPhone.getDispatchId());

            String mediaUrl = remoteMedia.getPath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mediaUrl, options);

            try {
                ImageContentRequestData requestData =
                        new ImageContentRequestData(originatorJidId, recipient, remoteMedia,
                                options.outWidth, options.outHeight);
                OLog.v(TAG, "Sending image");
                uploadContent(event, requestData);
            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create ImageContentRequestData", e);
            }
        }
    }

    /**
     * Same pattern as sendImage: a Pending Media event of subtype File holding the URI string,
     * then an upload attempt.
     */
    public void sendFile(Uri file, String recipient) {
        ConversationEvent event =
                insertOutgoingContentOnDb(recipient, file.toString(), EventMediaSubtype.File, 0,
                        EventStatus.Status.Pending, 0);
        if (event != null) {
            sendFile(event, recipient);
        }
    }

    /**
     * A remote id already stored on the media is reused as the request's content id, so a resend
     * refers to the same content. An empty id leaves the content id unset here.
     */
    private void sendFile(ConversationEvent event, String recipient) {
        IdenDispatchPhone idenDispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        RemoteMedia remoteMedia = event.getRemoteMedia();
        if (idenDispatchPhone.isXmppConnected() && remoteMedia != null) {
            String originatorJidId =
                    DispatchNumberUtils.getJidFromUfmi(idenDispatchPhone.getDispatchId());
            try {
                FileContentRequestData requestData =
                        new FileContentRequestData(originatorJidId, recipient,
                                remoteMedia.getPathUri());
                String id = remoteMedia.getRemoteId();

                if (!TextUtils.isEmpty(id)) {
                    requestData.setContentId(id);
                }

                OLog.v(TAG, "Sending file");
                uploadContent(event, requestData);

            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create FileContentRequestData", e);
            }
        }
    }

    /**
     * Same pattern as sendFile, with subtype Contact and the contact URI stored as the media path.
     */
    public void sendContact(Uri contactInfoUri, String recipient) {
        ConversationEvent event =
                insertOutgoingContentOnDb(recipient, contactInfoUri.toString(),
                        EventMediaSubtype.Contact, 0, EventStatus.Status.Pending, 0);
        if (event != null) {
            sendContact(event, recipient);
        }
    }

    /**
     * Mirrors sendFile: the contact request is built from the stored URI, and any existing remote
     * id is carried over as its content id.
     */
    private void sendContact(ConversationEvent event, String recipient) {
        IdenDispatchPhone idenDispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        RemoteMedia remoteMedia = event.getRemoteMedia();
        if (idenDispatchPhone.isXmppConnected() && remoteMedia != null) {
            String originatorJidId =
                    DispatchNumberUtils.getJidFromUfmi(idenDispatchPhone.getDispatchId());
            try {
                ContactContentRequestData requestData =
                        new ContactContentRequestData(originatorJidId, recipient,
                                remoteMedia.getPathUri());
                String id = remoteMedia.getRemoteId();
                if (!TextUtils.isEmpty(id)) {
                    requestData.setContentId(id);
                }

                OLog.v(TAG, "Sending contact");
                uploadContent(event, requestData);

            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create ContactContentRequestData", e);
            }
        }
    }

    /**
     * Text messages get a 22-character id from generateBase64Uuid before being stored. The id is
     * kept as the media remote id. handleContentStatus looks MESSAGE statuses up among Media
     * events, the type text events are stored with.
     */
    public void sendMessage(String text, String recipient) {
        String messageId = generateBase64Uuid();

        ConversationEvent event = insertMessageOnDb(recipient, null, text, messageId,
                EventDirection.Outgoing, EventStatus.Status.Pending, System.currentTimeMillis());

        if (event != null) {
            sendMessage(event, recipient);
        }
    }

    /**
     * Text goes straight to sendOmicronMessage with no uploader, so it never enters the transfer
     * map and cannot be paused. The final status write is Transferring after a send and Pending
     * otherwise, so an unsent message remains for transferPendingContent.
     */
    private void sendMessage(ConversationEvent event, String recipient) {
        Context context = MainApp.getInstance().getApplicationContext();
        EventStatus.Status status = EventStatus.Status.Pending;

        RemoteMedia remoteMedia = event.getRemoteMedia();
        if (remoteMedia != null) {
            IdenDispatchPhone idenDispatchPhone =
                    (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

            if (idenDispatchPhone.isXmppConnected()) {
                OLog.v(TAG, "Sending chat message");
                OmicronMessageRequestData requestData =
                        new OmicronMessageRequestData(remoteMedia.getRemoteId());
                requestData.setOriginatorJid(
                        DispatchNumberUtils.getJidFromUfmi(idenDispatchPhone.getDispatchId()));
                requestData.setTargetAddress(recipient);
                requestData.setMessage(remoteMedia.getText());
                idenDispatchPhone.getDispatchCommandsInterface(OMICRON)
                        .sendOmicronMessage(requestData);
                status = EventStatus.Status.Transferring;
            }
        } else {
            OLog.v(TAG, "Not sending chat message because it's offline");
        }

        new EventStatusDAO().updateStatus(context, event, status);
    }

    /**
     * Stores an outgoing LiveLocation event with the coordinates, duration, last update and
     * session number from the given object, then tries to send it. A failed insert returns null
     * and nothing is sent.
     */
    public void sendLiveLocation(String conversationAddress, String originatorAddress,
            LiveLocation liveLocation) {
        // create and save Live Location event
        ConversationEvent event = insertLiveLocationOnDb(conversationAddress, originatorAddress,
                liveLocation.getLatitude(), liveLocation.getLongitude(),
                liveLocation.getDuration(), EventDirection.Outgoing, Status.Pending,
                System.currentTimeMillis(), liveLocation.getLastUpdated(),
                liveLocation.getSessionNumber());
        if (event != null) {
            sendLiveLocation(event, conversationAddress);
        }
    }

    /**
     * The event's live location id is copied into the LiveLocation before the IQ is built, because
     * both the IQ id and the alarm use it. A crowd address is sent as crowd id; any other address
     * is turned into a JID and set as target.
     */
    private void sendLiveLocation(ConversationEvent event, String conversationAddress) {
        EventStatus.Status status = EventStatus.Status.Pending;
        LiveLocation liveLocation = event.getLiveLocation();
        if (liveLocation != null) {
            IdenDispatchPhone idenDispatchPhone =
                    (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
            liveLocation.setLiveLocationId(event.getLiveLocationId());
            if (idenDispatchPhone.isXmppConnected()) {
                OLog.v(TAG, "Sending LiveLocation IQ");
                // Uses Java's default double formatting joined by a comma, e.g. 12.5 and -3.25
                // give "12.5,-3.25".
                String location =
                        liveLocation.getLatitude() + "," + liveLocation.getLongitude();
                StartLocationIq iq = new StartLocationIq();
                iq.setLocation(location);
                iq.setDuration(liveLocation.getDuration());
                if (PttUtils.isValidCrowdAddress(conversationAddress)) {
                    iq.setCrowdId(conversationAddress);
                } else {
                    String target = DispatchNumberUtils.getJidFromUfmi(conversationAddress);
                    iq.setTarget(target);
                }
                iq.setId(liveLocation.getLiveLocationId());
                iq.setSid(liveLocation.getSessionNumber());
                idenDispatchPhone.getDispatchCommandsInterface(OMICRON)
                        .sendStartLocationIq(iq);

                // The alarm is set only when an id exists. intValue keeps the low 32 bits of the
                // Long, and that int becomes the alarm's request code.
                if (liveLocation.getLiveLocationId() != null) {
                    setLiveLocationAlarm(liveLocation.getLiveLocationId().intValue(),
                            liveLocation.getDuration());
                }

                status = EventStatus.Status.Transferring;
            }
        } else {
            OLog.v(TAG, "Not sending Live Location because it's offline");
        }

        new EventStatusDAO().updateStatus(MainApp.getInstance(), event, status);
    }

    /**
     * Does nothing when no transfer is registered for the event, e.g. after it finished or failed,
     * or when it was downloaded with id -1. The transfer is fetched under the lock but the
     * listener is set outside it.
     */
    public void setProgressListener(long conversationEventId, ContentProgressListener listener) {
        ContentTransfer contentTransfer;
        synchronized (mContentTransferMap) {
            contentTransfer = mContentTransferMap.get(conversationEventId);
        }
        if (contentTransfer != null) {
            contentTransfer.setProgressListener(listener);
        }
    }

    /**
     * Maps the content type to the event type used for storage, then reports whether no stored
     * event already has this content id. MESSAGE, CONTACT and any other unmapped type leave
     * eventType null and are always reported as new, so they are never deduplicated here.
     */
    private boolean isNewEvent(AbstractContentRemoteData contentData) {
        Context context = MainApp.getInstance().getApplicationContext();
        EventType eventType = null;
        ConversationEvent event = null;
        switch (contentData.getType()) {
            case VOICE_NOTE_OPUS:
            case VOICE_NOTE_VSELP:
            case FILE:
            case IMAGE:
                eventType = EventType.Media;
                break;
            case LOCATION:
                eventType = EventType.Location;
                break;
            case LIVE_LOCATION:
                eventType = EventType.LiveLocation;
                break;
            default:
                break;
        }
        if (eventType != null) {
            event = new ConversationEventDAO().getContentEvent(context, contentData.getId(),
                    eventType);
        }
        return eventType == null || event == null;
    }

    /**
     * Runs on a new thread per packet. The sender's capabilities are recorded even for duplicates.
     * Only new content is stored and handled per type; a duplicate only leaves a line in the
     * Crashlytics log.
     */
    private void notifyIncomingContent(final AbstractContentRemoteData contentData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateTargetCapabilities(contentData.getOriginator(), contentData.getType());

                if (isNewEvent(contentData)) {
                    switch (contentData.getType()) {
                        case MESSAGE:
                            onMessageReceived((OmicronMessageRemoteData) contentData);
                            break;
                        case VOICE_NOTE_OPUS:
                        case VOICE_NOTE_VSELP:
                            onVoiceNoteReceived((VoiceNoteRemoteData) contentData);
                            break;
                        case IMAGE:
                            onImageReceived((ImageContentRemoteData) contentData);
                            break;
                        case FILE:
                            onFileReceived((FileContentRemoteData) contentData);
                            break;
                        case LOCATION:
                            onLocationReceived((LocationContentRemoteData) contentData);
                            break;
                        case LIVE_LOCATION:
                            onLiveLocationReceived((LiveLocationContentRemoteData) contentData);
                            break;
                        case CONTACT:
                            onContactReceived((ContactContentRemoteData) contentData);
                            break;
                        default:
                            break;
                    }
                } else {
                    FirebaseCrashlytics.getInstance()
                            .log("The user received more than 1 event with the same contentID");
                }
            }
        }).start();
    }

    /**
     * Capabilities are updated only while the session has not ended. The duplicate check uses the
     * LiveLocation event type, so an update whose id matches a stored live location event is
     * dropped. Any other content type is only logged as not updatable.
     */
    private void handleUpdateContentLiveLocation(final AbstractContentRemoteData contentData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LiveLocationContentRemoteData contentRemoteData =
                        (LiveLocationContentRemoteData) contentData;
                if (!contentRemoteData.getEnded()) {
                    updateTargetCapabilities(contentData.getOriginator(), contentData.getType());
                }

                if (isNewEvent(contentData)) {
                    if (contentData.getType() == ContentTypes.LIVE_LOCATION) {
                        onUpdateLiveLocationReceived(contentRemoteData);
                    } else {
                        OLog.v(TAG, "This content can't be updated.");
                    }
                } else {
                    FirebaseCrashlytics.getInstance()
                            .log("The user received more than 1 event with the same contentID");
                }
            }
        }).start();
    }

    /**
     * On a new thread, finds the stored event the status refers to and records the status for the
     * reporting address, with a timestamp converted to the local clock. Unknown types, or ids with
     * no stored event, change nothing.
     */
    private void handleContentStatus(final ContentStatusData contentStatus) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = MainApp.getInstance().getApplicationContext();

                ConversationEvent event = null;

                ConversationEventDAO conversationEventDao = new ConversationEventDAO();
                switch (contentStatus.getType()) {
                    case VOICE_NOTE_OPUS:
                    case VOICE_NOTE_VSELP:
                    case FILE:
                    case IMAGE:
                    case MESSAGE:
                    case CONTACT:
                        event = conversationEventDao.getContentEvent(context,
                                contentStatus.getId(), EventType.Media);
                        break;

                    case LOCATION:
                        event = conversationEventDao.getContentEvent(context,
                                contentStatus.getId(), EventType.Location);
                        break;

                    case LIVE_LOCATION:
                        // Live location statuses may arrive without a content id. The id is then
                        // looked up from the session and the address, and the result is turned
                        // into a String for getContentEvent.
                        String id = contentStatus.getId() != null
                                ? contentStatus.getId()
                                : String.valueOf(conversationEventDao
                                        .getLiveLocationId(context
                                                , contentStatus.getLiveLocationSession()
                                                , contentStatus.getAddressUfmi()));
                        event = conversationEventDao.getContentEvent(context, id,
                                EventType.LiveLocation);
                        break;

                    default:
                        break;
                }

                if (event != null) {
                    new EventStatusDAO().updateStatus(context, event,
                            contentStatus.getAddressUfmi(), contentStatus.getStatus(),
                            getEventStatusTimestamp(contentStatus));
                }
            }
        }).start();
    }

    /**
     * Same conversion as getEventTimestamp: shifts the server's receiving time by the gap between
     * the local clock and the server clock. With local now 1,000,500, server now 1,000,000 and
     * server receiving 999,000, the result is 999,500.
     */
    private long getEventStatusTimestamp(ContentStatusData data) {
        return (System.currentTimeMillis() - data.getServerCurrentDate())
                + data.getServerReceivingDate();
    }

    /**
     * Retries pending events. Outgoing events are resent through the matching send method with the
     * conversation address. Incoming Media events are downloaded: voice notes and contacts always,
     * images and files only when ContentTransferSettings allow, auto voice notes and text never.
     * Incoming Location and LiveLocation events are not touched.
     */
    public void transferPendingContent() {
        Context context = MainApp.getInstance().getApplicationContext();
        List<ConversationEvent> events =
                new ConversationEventDAO().getAllPendingEvents(context);

        // Caches conversations by id, so all events of one conversation cost a single database
        // lookup.
        LongSparseArray<Conversation> conversations = new LongSparseArray<>();
        ConversationDAO conversationDao = new ConversationDAO();

        for (ConversationEvent event : events) {
            long conversationId = event.getConversationId();
            Conversation conversation = conversations.get(conversationId);
            if (conversation == null) {
                conversation = conversationDao.getConversation(context, conversationId);
                conversations.put(conversationId, conversation);
            }
            if (event.getDirection() == EventDirection.Outgoing) {
                if (event.getType() == EventType.Media) {
                    // The subtype is stored as the enum ordinal, so reordering EventMediaSubtype
                    // would change how stored rows are read. A value outside the enum throws
                    // ArrayIndexOutOfBoundsException.
                    EventMediaSubtype subtype =
                            EventMediaSubtype.values()[event.getSubtype()];
                    switch (subtype) {
                        case VoiceNote:
                        case AutoVoiceNotes:
                            sendVoiceNote(event, conversation.getAddress());
                            break;

                        case Image:
                            sendImage(event, conversation.getAddress());
                            break;

                        case File:
                            sendFile(event, conversation.getAddress());
                            break;

                        case Contact:
                            sendContact(event, conversation.getAddress());
                            break;

                        case TextOnly:
                            sendMessage(event, conversation.getAddress());
                            break;

                        default:
                            break;
                    }
                } else if (event.getType() == EventType.Location) {
                    sendLocation(event, conversation.getAddress());
                } else if (event.getType() == EventType.LiveLocation) {
                    sendLiveLocation(event, conversation.getAddress());
                }
            } else {
                if (event.getType() == EventType.Media) {
                    boolean shouldTransfer = false;
                    ContentTransferSettings settings = ContentTransferSettings.getInstance();
                    EventMediaSubtype subtype =
                            EventMediaSubtype.values()[event.getSubtype()];
                    switch (subtype) {
                        case VoiceNote:
                        case Contact:
                            shouldTransfer = true;
                            break;

                        case Image:
                            shouldTransfer = settings.canTransferImage();
                            break;

                        case File:
                            shouldTransfer = settings.canTransferFile();
                            break;

                        case AutoVoiceNotes:
                        case TextOnly:
                        default:
                            break;
                    }

                    if (shouldTransfer) {
                        // For incoming events the stored originator is the sender, and the
                        // conversation address is passed to requestFile as the recipient.
                        requestFile(event, event.getOriginatorAddress(),
                                conversation.getAddress());
                    }
                }
            }
        }
    }

    /**
     * Removes the cached contact folder tree and the recorded voice and contact folders. Both
     * steps only log failures and never throw for a file that stays.
     */
    public void clearCacheFiles() {
        clearVcfContactsCache();
        clearRecordedVoiceCache();
    }

    /**
     * Runs only while WRITE_EXTERNAL_STORAGE is granted. The two folder paths come from
     * MediaUtils.generateFolderName with the names "vhd" and "chd", and each is removed with
     * deleteRecordedFolders when it exists.
     */
    private void clearRecordedVoiceCache() {
        Context context = MainApp.getInstance().getApplicationContext();
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            String voiceHiddenDir = MediaUtils.generateFolderName(context, "vhd");
            String contactHiddenDir =
                    MediaUtils.generateFolderName(context, "chd");

            File voiceDir = new File(voiceHiddenDir);
            File contactDir = new File(contactHiddenDir);

            if (voiceDir.exists()) {
                deleteRecordedFolders(voiceDir);
            }
            if (contactDir.exists()) {
                deleteRecordedFolders(contactDir);
            }
        }
    }

    /**
     * Works two levels deep: the entries of dir, and the files inside each entry. For a plain file
     * in dir, listFiles returns null, so that file is removed directly by the later delete call.
     * Deeper folders are not descended into, and File.delete does not remove a non-empty folder.
     */
    private void deleteRecordedFolders(File dir) {
        File[] mediaDirs = dir.listFiles();
        if (mediaDirs != null) {
            for (File mediaDir : mediaDirs) {
                File[] mediaFiles = mediaDir.listFiles();
                if (mediaFiles != null) {
                    for (File mediaFile : mediaFiles) {
                        if (!mediaFile.delete()) {
                            OLog.e(TAG, "Failed to remove file: " + mediaFile);
                        }
                    }
                }
                if (!mediaDir.delete()) {
                    OLog.e(TAG, "Failed to remove sub folder: " + mediaDir);
                }
            }
        }

        // dir is removed last, since File.delete only removes a folder once it is empty.
        if (!dir.delete()) {
            OLog.e(TAG, "Failed to remove folder: " + dir);
        }
    }

    /**
     * An empty root path is skipped before anything is checked or deleted.
     */
    private void clearVcfContactsCache() {
        String dir = MediaUtils.getRootContactFolder();
        File dirFile = new File(dir);
        if (!dir.isEmpty() && dirFile.exists()) {
            deleteFolders(dirFile);
        }
    }

    /**
     * Depth-first: children are removed before their parent, because a folder must be empty before
     * it can be deleted. Failures are logged and the walk goes on.
     */
    private void deleteFolders(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteFolders(child);
            }
        }
        if (!dir.delete()) {
            OLog.e(TAG, "Failed to remove folder: " + dir.getAbsolutePath());
        }
    }

    /**
     * Plain voice note: subtype VoiceNote and a streamed count of 0.
     */
    public void sendVoiceNote(String fileName, String recipient) {
        sendVoiceNote(fileName, recipient, false, 0);
    }

    /**
     * The duration is computed from the file before the event is stored, and the stored event is
     * then handed to the private sendVoiceNote.
     */
    public void sendVoiceNote(String fileName, String recipient, boolean isAutoVoiceNotes,
            long numberOfStreamedPtt) {
        File file = new File(fileName);

        ConversationEvent event = insertOutgoingContentOnDb(recipient, fileName,
                isAutoVoiceNotes ? EventMediaSubtype.AutoVoiceNotes : EventMediaSubtype.VoiceNote,
                VoiceNoteUtils.calculateDuration(file), EventStatus.Status.Pending,
                numberOfStreamedPtt);

        sendVoiceNote(event, recipient);
    }

    /**
     * Also used by resendVoiceNote and transferPendingContent. The content type is chosen from the
     * file name through VoiceNoteUtils.isOpus. The auto flag is sent as the string "true" or
     * "false", together with the stored streamed count.
     */
    private void sendVoiceNote(ConversationEvent event, String recipient) {

        IdenDispatchPhone idenDispatchPhone =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        RemoteMedia remoteMedia = event.getRemoteMedia();

        if (idenDispatchPhone.isXmppConnected() && remoteMedia != null) {
            try {
                String fileName = remoteMedia.getPath();
                String originatorJidId =
                        DispatchNumberUtils.getJidFromUfmi(idenDispatchPhone.getDispatchId());
                ContentTypes contentType = VoiceNoteUtils.isOpus(fileName)
                        ? ContentTypes.VOICE_NOTE_OPUS : ContentTypes.VOICE_NOTE_VSELP;

                boolean isAutoVoiceNotes =
                        event.getSubtype() == EventMediaSubtype.AutoVoiceNotes.ordinal();

                VoiceNoteRequestData requestData =
                        new VoiceNoteRequestData(originatorJidId, recipient, contentType,
                                remoteMedia);
                requestData.setAutoVoiceNotes(Boolean.toString(isAutoVoiceNotes));
                requestData.setNumberOfStreamedPtt(event.getNumberOfStreamed());

                OLog.v(TAG, "Sending voice note");
                uploadContent(event, requestData);
            } catch (InvalidUserException e) {
                OLog.e(TAG, "Fail to create VoiceNoteRequestData", e);
            }
        }
    }

    /**
     * The preference holds seconds; negative values are clamped to 0, and a missing preference
     * gives 0. It is multiplied by 1000 for the DAO, so 3600 becomes 3,600,000 ms.
     */
    public void clearOutdatedPttRecords(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        long maxTimeInSeconds = Math.max(0L, preferences.getLong("preference_record_ptt", 0L));

        ConversationEventDAO dao = new ConversationEventDAO();
        List<ConversationEvent> events = dao.getEventsOlderThan(context, maxTimeInSeconds * 1000);

        if (!events.isEmpty()) {
            // Stop player if need
            VoiceNotePlayer player = VoiceNotePlayer.getInstance();
            List<Media> recordeds = new ArrayList<>(events.size());
            for (ConversationEvent event : events) {
                // The player is reset before its media is deleted, matched by media id, so it
                // never keeps playing a removed recording.
                if (player.getMediaId() == event.getMediaId()) {
                    player.reset();
                }
                recordeds.add(event.getMedia());
            }

            // Remove from database
            MediaDAO mediaDao = new MediaDAO();
            mediaDao.deleteMultipleMedia(context, recordeds);
        }
    }

    /**
     * The remote id is cleared, so the RemoteMedia handed to the new request no longer holds the
     * old content id. Status goes back to Pending first; uploadContent moves it to Transferring
     * only if an upload actually starts.
     */
    public void resendVoiceNote(ConversationEvent event, String recipient) {
        RemoteMedia remoteMedia = event.getRemoteMedia();
        if (remoteMedia != null) {
            remoteMedia.setRemoteId(null);
            new EventStatusDAO().updateStatus(MainApp.getInstance(), event, Status.Pending);

            sendVoiceNote(event, recipient);
        }
    }

    /**
     * Stored as Incoming and Received, with the server timestamp mapped to the local clock. No
     * download is needed, since the coordinates come in the packet.
     */
    private void onLocationReceived(LocationContentRemoteData contentData) {
        Location location = contentData.getLocation();

        insertLocationOnDb(contentData.getConversationAddress(), contentData.getOriginator(),
                contentData.getId(), location.getLatitude(), location.getLongitude(),
                EventDirection.Incoming, EventStatus.Status.Received,
                getEventTimestamp(contentData));
    }

    private void onLiveLocationReceived(LiveLocationContentRemoteData contentData) {
        if (contentData.getCoordinates() != null) {
            // The coordinates are Base64-decoded, turned into text with the platform charset and
            // split at the comma. The trailing lazy " *?" matches no spaces, but
            // Double.parseDouble ignores surrounding whitespace, so "12.5, -3.25" still gives 12.5
            // and -3.25.
            String locationString = new String(Base64.decode(contentData.getCoordinates(), 0));
            double latitude = Double.parseDouble(locationString.split(" *?, *?")[0]);
            double longitude = Double.parseDouble(locationString.split(" *?, *?")[1]);

            ArrayList<LocationByUfmi> arrayList = new ArrayList<>();
            LocationByUfmi locationByUfmi = new LocationByUfmi(contentData.getOriginator(),
                    latitude, longitude, locationString, null, contentData.getLastUpdated(),
                    true);
            arrayList.add(locationByUfmi);

            // The sender's position is first written into the live session as a one-element
            // bundle. A new conversation event is inserted only when both duration and
            // last-updated time are present, and lastUpdated then serves as both event timestamp
            // and last update.
            updateBundleLiveLocationOnDb(arrayList, contentData.getLiveLocationSession());

            if (contentData.getDuration() != null && contentData.getLastUpdated() != null) {
                insertLiveLocationOnDb(contentData.getConversationAddress(),
                        contentData.getOriginator(), latitude, longitude,
                        contentData.getDuration(), EventDirection.Incoming, EventStatus.Status.Received,
                        contentData.getLastUpdated(), contentData.getLastUpdated()
                        , contentData.getLiveLocationSession());
            }
        }
    }

    /**
     * A location id means the session has been linked to a live location, so the session is stored
     * against that id and live updates are registered. An ended session instead writes its final
     * positions, or clears the id when the list is empty, and unregisters updates.
     */
    private void onUpdateLiveLocationReceived(LiveLocationContentRemoteData contentData) {
        if (contentData.getLocationId() != null) {
            updateLiveLocationOnDb(contentData.getLiveLocationSession(),
                    contentData.getLocationId());
            MainApp mainApp = MainApp.getInstance();
            mainApp.getMainServiceBinder().registerLiveLocationUpdates();
        } else if (contentData.getEnded()) {
            updateBundleLiveLocationOnDb(contentData.getLocationList()
                    , contentData.getLiveLocationSession());
            MainApp mainApp = MainApp.getInstance();
            mainApp.getMainServiceBinder().unregisterLiveLocationUpdates(false);
        } else {
            OLog.v(TAG, "There isn't Live Location to update!");
        }
    }

    /**
     * Needs free space for the whole payload; otherwise only a download-failed notification is
     * shown and nothing is stored. The event is built but not stored here: onTransferFinished
     * stores it with the downloaded path.
     */
    private void onVoiceNoteReceived(VoiceNoteRemoteData contentData) {
        Context context = MainApp.getInstance().getApplicationContext();

        long payloadSize = contentData.getPayloadSize();
        if (!MediaUtils.hasSufficientSpace(context, payloadSize)) {
            EventNotificationManager.INSTANCE.notifyDownloadFailed(contentData
                    .getConversationAddress());
        } else {
            boolean shouldNotify = shouldNotify(EventDirection.Incoming,
                    contentData.getConversationAddress());

            // The auto flag arrives as a string. Boolean.parseBoolean is true only for "true"
            // ignoring case, so anything else, null included, gives a plain VoiceNote.
            EventMediaSubtype subtype = Boolean.parseBoolean(contentData.isAutoVoiceNotes())
                    ? EventMediaSubtype.AutoVoiceNotes : EventMediaSubtype.VoiceNote;
            ConversationEvent event =
                    createIncomingContentEvent(contentData, subtype, null, shouldNotify);

            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                requestFile(event, contentData.getOriginator(), contentData.getCrowdId());
            }
        }
    }

    /**
     * Images arrive in two steps. First the thumbnail is downloaded, with the event holding the
     * thumbnail path; then onTransferFinished stores the event and requests the full image.
     * InvalidUserException means the request could not be signed, and then nothing is stored.
     */
    private void onImageReceived(ImageContentRemoteData contentData) {
        try {
            IdenDispatchPhone idenDispatchPhone =
                    (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
            String ufmi = idenDispatchPhone.getDispatchId();

            ThumbnailContentRemoteData thumbContentData =
                    new ThumbnailContentRemoteData(contentData.getOriginatorJid(),
                            contentData.getCrowdId(), ufmi, contentData.getId());
            thumbContentData.setContentId(contentData.getId());

            boolean shouldNotify = shouldNotify(EventDirection.Incoming,
                    contentData.getConversationAddress());

            ConversationEvent event = createIncomingContentEvent(contentData,
                    EventMediaSubtype.Image, thumbContentData.getFilePath(), shouldNotify);
            downloadContent(event, thumbContentData);
        } catch (InvalidUserException e) {
            OLog.e(TAG, "Could not create the client signature to download the thumbnail", e);
        }
    }

    /**
     * The event is stored as Pending before the download. Contacts are requested without the
     * storage-permission and transfer-setting checks that files get.
     */
    private void onContactReceived(ContactContentRemoteData contentData) {
        ConversationEvent event = insertIncomingContentOnDb(contentData,
                EventMediaSubtype.Contact, EventStatus.Status.Pending);

        Media media = event.getMedia();
        if (media != null) {
            requestFile(event, contentData.getOriginator(), contentData.getCrowdId());
        } else {
            OLog.e(TAG, "Fail to generate contact file");
        }
    }

    /**
     * Without permission or the file setting, the event stays Pending. transferPendingContent
     * picks it up later once canTransferFile allows it.
     */
    private void onFileReceived(FileContentRemoteData contentData) {
        Context context = MainApp.getInstance().getApplicationContext();

        ConversationEvent event = insertIncomingContentOnDb(contentData,
                EventMediaSubtype.File, EventStatus.Status.Pending);

        Media media = event.getMedia();
        if (media != null) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContentTransferSettings.getInstance().canTransferFile()) {
                requestFile(event, contentData.getOriginator(), contentData.getCrowdId());
            }
        } else {
            OLog.e(TAG, "Fail to generate file");
        }
    }

    /**
     * Text arrives complete in the packet, so it is stored as Received with no transfer at all.
     */
    private void onMessageReceived(OmicronMessageRemoteData contentData) {
        insertMessageOnDb(contentData.getConversationAddress(),
                contentData.getOriginator(), contentData.getMessage(), contentData.getId(),
                EventDirection.Incoming, EventStatus.Status.Received,
                getEventTimestamp(contentData));
    }

    /**
     * Builds and stores an outgoing Media event, and returns the same event object that was passed
     * to addMedia.
     */
    private ConversationEvent insertOutgoingContentOnDb(String conversationAddress,
            String mediaPath, EventMediaSubtype subtype, long duration, EventStatus.Status status,
            long numberOfStreamed) {
        Context context = MainApp.getInstance().getApplicationContext();

        ConversationEvent event = new ConversationEvent();
        event.setTimestamp(System.currentTimeMillis());
        event.setType(EventType.Media);
        event.setSubtype(subtype.ordinal());
        event.setDirection(EventDirection.Outgoing);
        event.setDuration(duration);

        // The streamed count is recorded only for auto voice notes in a crowd conversation;
        // otherwise it stays unset.
        if (PttUtils.isValidCrowdAddress(conversationAddress)
                && subtype == EventMediaSubtype.AutoVoiceNotes) {
            event.setNumberOfStreamed(numberOfStreamed);
        }

        RemoteMedia media = new RemoteMedia();
        // Auto voice notes are copied into the "vhd" folder under the same file name, and the
        // copy's path is stored. If copying fails, the original path is kept and the failure is
        // only logged.
        if (subtype == EventMediaSubtype.AutoVoiceNotes) {
            try {
                File file = new File(mediaPath);
                String name = file.getName();
                String dstPath = MediaUtils.generateFolderName(context, "vhd")
                        + "/" + name;

                FileUtils.copy(context, ImageUtils.getUriFromFile(context, file), dstPath);
                mediaPath = dstPath;
            } catch (IOException e) {
                OLog.d(TAG, "It was not possible to copy file " + e);
            }
        }

        media.setPath(mediaPath);

        // Name and size are taken from the file behind the path when it resolves; otherwise the
        // media has neither.
        Uri uri = media.getPathUri();
        if (uri != null) {
            FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(context, uri);
            if (fileInfo != null) {
                media.setName(fileInfo.getCompleteName());
                media.setSize(fileInfo.getSize());
            }
        }

        ConversationEventDAO eventDao = new ConversationEventDAO();
        eventDao.addMedia(context, conversationAddress, event, media, status);

        return event;
    }

    /**
     * Stores an incoming Media event built by createIncomingContentEvent. The notification is
     * refreshed only when the conversation is not on screen.
     */
    private ConversationEvent insertIncomingContentOnDb(AbstractContentRemoteData contentData,
            EventMediaSubtype subtype, EventStatus.Status status) {
        Context context = MainApp.getInstance().getApplicationContext();
        String conversationAddress = contentData.getConversationAddress();

        boolean shouldNotify =
                shouldNotify(EventDirection.Incoming, conversationAddress);

        ConversationEvent event =
                createIncomingContentEvent(contentData, subtype, null, shouldNotify);

        new ConversationEventDAO().addMedia(context, conversationAddress, event,
                event.getRemoteMedia(), status);

        if (shouldNotify) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        return event;
    }

    /**
     * Builds an incoming Media event without storing it. The timestamp is the server receiving
     * time in local-clock terms. The remote id is the content id, which isNewEvent matches for
     * deduplication and requestFile uses for the download.
     */
    private ConversationEvent createIncomingContentEvent(AbstractContentRemoteData contentData,
            EventMediaSubtype subtype, String thumbnailPath, boolean shouldNotify) {
        ConversationEvent event = new ConversationEvent();
        event.setTimestamp(getEventTimestamp(contentData));
        event.setType(EventType.Media);
        event.setSubtype(subtype.ordinal());
        event.setDirection(EventDirection.Incoming);

        boolean isVoiceNote = contentData instanceof VoiceNoteRemoteData;
        if (isVoiceNote) {
            event.setDuration(((VoiceNoteRemoteData) contentData).getDuration());
        }

        // The new-event flag equals shouldNotify, so content for a visible conversation is stored
        // as already seen.
        event.setNewEvent(shouldNotify);
        event.setOriginatorAddress(contentData.getOriginator());

        if (PttUtils.isValidCrowdAddress(contentData.getConversationAddress())
                && subtype == EventMediaSubtype.AutoVoiceNotes) {
            event.setNumberOfStreamed(contentData.getNumberOfStreamedPtt());
        }

        RemoteMedia media = new RemoteMedia();
        media.setThumbnailPath(thumbnailPath);

        if (isVoiceNote) {
            // Voice notes get a generated name for the conversation, marked Opus or not. File-like
            // content keeps the sender's file name, and anything else has no name.
            media.setName(VoiceNoteUtils.generateFileName(contentData.getConversationAddress(),
                    contentData.getType() == ContentTypes.VOICE_NOTE_OPUS));
        } else if (contentData instanceof AbstractFileContentRemoteData) {
            media.setName(((AbstractFileContentRemoteData) contentData).getFileName());
        }

        media.setSize(contentData.getPayloadSize());
        media.setRemoteId(contentData.getId());

        event.setMedia(media);

        return event;
    }

    /**
     * Returns null when the DAO reports the location was not added, which the public sendLocation
     * uses to skip sending. The notification is refreshed only for an added incoming event whose
     * conversation is hidden.
     */
    private ConversationEvent insertLocationOnDb(String conversationAddress, String originator,
            String contentId, double latitude, double longitude,
            EventDirection direction, EventStatus.Status status, long timestamp) {
        boolean shouldNotify = shouldNotify(direction, conversationAddress);

        LocationInfo location = new LocationInfo();
        location.setRemoteId(contentId);
        location.setCoordinates(latitude, longitude);

        ConversationEvent event = new ConversationEvent();
        event.setDirection(direction);
        event.setType(EventType.Location);

        event.setOriginatorAddress(originator);
        event.setDuration(0);
        event.setNewEvent(shouldNotify);
        event.setTimestamp(timestamp);
        boolean wasAdded = new ConversationEventDAO().addLocation(MainApp.getInstance(),
                conversationAddress, event, location, status);

        if (wasAdded && shouldNotify) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        return wasAdded ? event : null;
    }

    /**
     * Links a live location id to a session number and returns the DAO's result.
     */
    private boolean updateLiveLocationOnDb(String sessionNumber, long liveLocationId) {
        return new LiveLocationDao().updateLiveLocationSession(liveLocationId, sessionNumber,
                MainApp.getInstance());
    }

    /**
     * A non-empty list is written for the session in one call. An empty list clears the session's
     * live location id by passing null. The list itself must not be null, since isEmpty is called
     * on it.
     */
    private boolean updateBundleLiveLocationOnDb(ArrayList<LocationByUfmi> locationList,
            String sessionNumber) {
        if (!locationList.isEmpty()) {
            return new ConversationEventDAO().updateBundleLiveLocation(locationList, sessionNumber,
                    MainApp.getInstance());
        } else {
            return new LiveLocationDao().updateLiveLocationSession(null,
                    sessionNumber, MainApp.getInstance());
        }
    }

    /**
     * Serves both directions: outgoing text with a null originator and a new id, and incoming text
     * with the sender and the packet id. Stored as Media of subtype TextOnly; returns null when
     * the insert fails.
     */
    private ConversationEvent insertMessageOnDb(String conversationAddress, String originatorAddress,
            String text, String messageId, EventDirection direction, EventStatus.Status status,
            long timestamp) {

        Context context = MainApp.getInstance().getApplicationContext();

        boolean shouldNotify = shouldNotify(direction, conversationAddress);

        ConversationEvent event = new ConversationEvent();
        event.setTimestamp(timestamp);
        event.setType(EventType.Media);
        event.setSubtype(EventMediaSubtype.TextOnly.ordinal());
        event.setDirection(direction);
        event.setDuration(0);
        event.setNewEvent(shouldNotify);
        event.setOriginatorAddress(originatorAddress);

        RemoteMedia media = new RemoteMedia();
        media.setText(text);
        media.setRemoteId(messageId);

        boolean wasAdded = new ConversationEventDAO().addMedia(context, conversationAddress, event,
                media, status);

        if (wasAdded && shouldNotify) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        return wasAdded ? event : null;
    }

    /**
     * The event's duration is always 0, because the sharing period is kept in the LiveLocation.
     * Returns null when the event was not added.
     */
    private ConversationEvent insertLiveLocationOnDb(String conversationAddress,
            String originatorAddress, double latitude, double longitude,
            int duration, EventDirection direction, EventStatus.Status status,
            long timestamp, long lastUpdated, String sessionNumber) {
        boolean shouldNotify = shouldNotify(direction, conversationAddress);

        LiveLocation liveLocation = new LiveLocation(latitude, longitude, lastUpdated,
                duration, sessionNumber);

        ConversationEvent event = new ConversationEvent();
        event.setDirection(direction);
        event.setType(EventType.LiveLocation);

        event.setOriginatorAddress(originatorAddress);
        event.setDuration(0);
        event.setNewEvent(shouldNotify);
        event.setTimestamp(timestamp);
        boolean wasAdded = new ConversationEventDAO()
                .addLiveLocation(MainApp.getInstance(), conversationAddress,
                        event, liveLocation, status);

        if (wasAdded && shouldNotify) {
            EventNotificationManager.INSTANCE.updateNotification();
        }

        return wasAdded ? event : null;
    }

    /**
     * Marks the sender as able to handle the content type it just sent. VOICE_NOTE_OPUS falls
     * through and enables both OpusVoiceNote and VoiceNotes. LIVE_LOCATION falls through into
     * MESSAGE and enables both LiveLocation and Message. When nothing gets enabled,
     * CapabilityManager is not called.
     */
    private void updateTargetCapabilities(String originator, ContentTypes type) {
        Context context = MainApp.getInstance().getApplicationContext();

        Capabilities capabilities = new Capabilities(originator);
        switch (type) {
            case LOCATION:
                capabilities.enableCapability(CapabilitiesIndex.Location);
                break;
            case VOICE_NOTE_OPUS:
                capabilities.enableCapability(CapabilitiesIndex.OpusVoiceNote);
            case VOICE_NOTE_VSELP:
                capabilities.enableCapability(CapabilitiesIndex.VoiceNotes);
                break;
            case IMAGE:
                capabilities.enableCapability(CapabilitiesIndex.Image);
                break;
            case FILE:
                capabilities.enableCapability(CapabilitiesIndex.File);
                break;
            case LIVE_LOCATION:
                capabilities.enableCapability(CapabilitiesIndex.LiveLocation);
            case MESSAGE:
                capabilities.enableCapability(CapabilitiesIndex.Message);
                break;
            case CONTACT:
                capabilities.enableCapability(CapabilitiesIndex.Contact);
                break;
            default:
                break;
        }

        if (capabilities.hasEnableCapability()) {
            CapabilityManager.getInstance(context).updateTargetCapabilities(capabilities);
        }
    }

    /**
     * Starts a download for an incoming media event, but only while XMPP is up and the event has
     * RemoteMedia. The originator is converted to a JID, and each request carries the local
     * dispatch id. Subtypes other than voice notes, images, files and contacts throw
     * IllegalArgumentException, which is not caught here.
     */
    public void requestFile(ConversationEvent event, String originator, String recipient) {
        IdenDispatchPhone idenDispatch =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        RemoteMedia remoteMedia = event.getRemoteMedia();
        if (idenDispatch.isXmppConnected() && remoteMedia != null) {
            try {
                originator = DispatchNumberUtils.getJidFromUfmi(originator);
                String ufmi = idenDispatch.getDispatchId();

                EventMediaSubtype type = EventMediaSubtype.values()[event.getSubtype()];

                AbstractFileContentRemoteData contentData;
                switch (type) {
                    case VoiceNote:
                    case AutoVoiceNotes:
                        // Opus or not is decided from the stored name, which
                        // createIncomingContentEvent generated with the Opus flag.
                        boolean isOpus = VoiceNoteUtils.isOpus(remoteMedia.getName());
                        ContentTypes contentType = isOpus
                                ? ContentTypes.VOICE_NOTE_OPUS : ContentTypes.VOICE_NOTE_VSELP;
                        contentData =
                                new VoiceNoteRemoteData(originator, ufmi, recipient,
                                        remoteMedia.getRemoteId(), contentType);

                        boolean isAutoVoiceNotes =
                                event.getSubtype() == EventMediaSubtype.AutoVoiceNotes.ordinal();

                        ((VoiceNoteRemoteData) contentData)
                                .setAutoVoiceNotes(Boolean.toString(isAutoVoiceNotes));
                        break;

                    case Image:
                        // A Pending image has no full file yet, so a new request is made. If no
                        // path is stored, the request's file path is saved first, so the media row
                        // already points at the download target. Any other status passes the
                        // stored path to the request.
                        if (event.getGlobalStatus() == EventStatus.Status.Pending) {
                            contentData =
                                    new ImageContentRemoteData(originator, recipient, ufmi,
                                            remoteMedia.getRemoteId());

                            if (TextUtils.isEmpty(remoteMedia.getPath())) {
                                remoteMedia.setPath(contentData.getFilePath());
                                MediaDAO mediaDAO = new MediaDAO();
                                mediaDAO.updateMedia(MainApp.getInstance()
                                        .getApplicationContext(), remoteMedia);
                            }
                        } else {
                            contentData =
                                    new ImageContentRemoteData(originator, recipient, ufmi,
                                            remoteMedia.getRemoteId(), remoteMedia.getPath());
                        }
                        break;

                    case File:
                        // With no stored path, the request is built from the sender's file name;
                        // with a stored path, that path is passed as the target File. Contacts
                        // below follow the same rule.
                        contentData =
                                (remoteMedia.getPath() == null)
                                ? new FileContentRemoteData(originator, recipient, ufmi,
                                        remoteMedia.getRemoteId(), remoteMedia.getName())
                                : new FileContentRemoteData(originator, recipient, ufmi,
                                        remoteMedia.getRemoteId(), new File(remoteMedia.getPath()));
                        break;

                    case Contact:
                        contentData =
                                (remoteMedia.getPath() == null)
                                        ? new ContactContentRemoteData(originator, recipient, ufmi,
                                        remoteMedia.getRemoteId(), remoteMedia.getName())
                                        : new ContactContentRemoteData(originator, recipient, ufmi,
                                        remoteMedia.getRemoteId(),
                                        new File(remoteMedia.getPath()));
                        break;

                    default:
                        throw new IllegalArgumentException("Invalid call for subtype "
                                + event.getSubtype());
                }

                // Every download request carries the stored remote id as its content id.
                contentData.setContentId(remoteMedia.getRemoteId());
                downloadContent(event, contentData);

            } catch (InvalidUserException e) {
                OLog.e(TAG, "Could not create the client signature", e);
            }
        }
    }

    /**
     * The downloader is registered only for events with a real id. An id of -1 still downloads,
     * but setProgressListener and pauseTransfer cannot reach that transfer.
     */
    private void downloadContent(ConversationEvent event, AbstractFileContentRemoteData contentData) {
        ContentDownloader contentDownloader = new ContentDownloader(event, contentData, this);
        if (event.getId() != -1) {
            synchronized (mContentTransferMap) {
                mContentTransferMap.put(event.getId(), contentDownloader);
            }
        }

        contentDownloader.start();
    }

    /**
     * Keeps at most one active transfer per event. A new uploader starts only when none is
     * registered or the registered one's event is Paused, so repeated send calls during an upload
     * do nothing. The status becomes Transferring before start, all under the lock.
     */
    private void uploadContent(ConversationEvent event, AbstractContentData contentData) {
        long eventId = event.getId();
        synchronized (mContentTransferMap) {
            ContentTransfer contentTransfer = mContentTransferMap.get(eventId);
            if (contentTransfer == null ||
                    contentTransfer.getConversationEvent().getGlobalStatus() == Status.Paused) {
                ContentUploader contentUploader = new ContentUploader(event, contentData, this);
                mContentTransferMap.put(eventId, contentUploader);

                new EventStatusDAO().updateStatus(MainApp.getInstance(), event,
                        EventStatus.Status.Transferring);

                contentUploader.start();
            }
        }
    }

    /**
     * The UUID's 128 bits are written as 16 big-endian bytes. Standard Base64 turns 16 bytes into
     * 24 characters ending in two padding characters, and keeping the first 22 drops them.
     */
    private String generateBase64Uuid() {
        UUID uuid = UUID.randomUUID();

        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());

        return Base64.encodeBytes(buffer.array()).substring(0, 22);
    }

    /**
     * Returns null when no draft is stored for the address, or when null was stored as the draft.
     */
    public String getMessageDraft(String conversationAddress) {
        return mDraftMessagesMap.get(conversationAddress);
    }

    public void setMessageDraft(String conversationAddress, String message) {
        mDraftMessagesMap.put(conversationAddress, message);
    }

    /**
     * True for any stored key, even when the stored draft is null or empty.
     */
    public boolean hasMessageDraft(String conversationAddress) {
        return mDraftMessagesMap.containsKey(conversationAddress);
    }

    public void removeMessageDraft(String conversationAddress) {
        mDraftMessagesMap.remove(conversationAddress);
    }

    public void clearDrafts() {
        mDraftMessagesMap.clear();
    }

    /**
     * Converts the server's receiving time to the local clock by adding the local-minus-server
     * clock offset. With local now 5,000, server now 4,000 and receiving 3,500, the event time is
     * 4,500.
     */
    private long getEventTimestamp(AbstractContentRemoteData contentData) {
        return (System.currentTimeMillis() - contentData.getServerCurrentDate())
                + contentData.getServerReceivingDate();
    }

    /**
     * Outgoing events never notify. Incoming ones notify only when their conversation is not
     * currently visible.
     */
    private boolean shouldNotify(EventDirection direction, String conversationAddress) {
        return direction == EventDirection.Incoming
                && !ConversationControllerFactory.getInstance()
                        .isConversationVisible(conversationAddress);
    }

    /**
     * Only asks the transfer to pause; the Paused status is written in onTransferPaused, not here.
     * Nothing happens when no transfer is registered for the event.
     */
    public void pauseTransfer(ConversationEvent event) {
        ContentTransfer contentTransfer;
        synchronized (mContentTransferMap) {
            contentTransfer = mContentTransferMap.get(event.getId());
        }
        if (contentTransfer != null) {
            contentTransfer.pause();
        }
    }

    /**
     * Resends by stored subtype, for images, files and contacts only. Voice notes, text and any
     * other subtype are ignored here.
     */
    public void sendContent(ConversationEvent event, String recipient) {
        EventMediaSubtype subtype = EventMediaSubtype.values()[event.getSubtype()];
        switch (subtype) {
            case Image:
                sendImage(event, recipient);
                break;
            case File:
                sendFile(event, recipient);
                break;
            case Contact:
                sendContact(event, recipient);
                break;
            default:
                break;
        }
    }

    /**
     * Applies to outgoing events and to incoming files, contacts and full images: the event is
     * marked Transferring, and the transfer's content id is recorded on the media row.
     */
    @Override
    public void onTransferStarted(ContentTransfer contentTransfer) {
        ConversationEvent event = contentTransfer.getConversationEvent();

        // Incoming voice notes and thumbnails keep their status and remote id untouched
        if (event.getDirection() == EventDirection.Incoming
                && (event.getSubtype() == EventMediaSubtype.VoiceNote.ordinal()
                    || event.getSubtype() == EventMediaSubtype.AutoVoiceNotes.ordinal()
                    || MediaUtils.isThumbnailPath(contentTransfer.getFilePath()))) {
            return;
        }

        Status status = Status.Transferring;

        Context context = MainApp.getInstance().getApplicationContext();

        MediaDAO mediaDao = new MediaDAO();

        String contentId = contentTransfer.getContentId();
        // A transfer without a content id skips the remote id write and is still marked
        // Transferring. If the write fails, the status becomes Failed instead.
        if (contentId != null) {
            // Set remote id on media object
            if (!mediaDao
                    .setRemoteId(context, event.getMediaId(), contentId)) {
                OLog.e(TAG, "Unable to set media remote id on RemoteMedia object.");
                status = Status.Failed;
            }
        }

        EventStatusDAO eventStatusDao = new EventStatusDAO();
        eventStatusDao.updateStatus(context, event, status);
    }

    /**
     * Records Paused. The transfer stays in the map, which is what lets uploadContent replace it
     * on the next send.
     */
    @Override
    public void onTransferPaused(ContentTransfer contentTransfer) {
        Context context = MainApp.getInstance().getApplicationContext();
        ConversationEvent event = contentTransfer.getConversationEvent();

        EventStatusDAO eventStatusDao = new EventStatusDAO();
        eventStatusDao.updateStatus(context, event, Status.Paused);
    }

    /**
     * Deletes the partial file when a transfer is stopped, leaving status and map unchanged.
     * Incoming events remove the thumbnail, or else the file behind the media URI. Outgoing events
     * other than File remove the thumbnail, or else the media path. Outgoing files keep theirs.
     */
    @Override
    public void onTransferAborted(ContentTransfer contentTransfer) {
        ConversationEvent event = contentTransfer.getConversationEvent();

        RemoteMedia media = event.getRemoteMedia();
        if (media != null) {
            String fileName = null;

            if (event.getDirection() == EventDirection.Incoming) {
                fileName = media.getThumbnailPath();
                if (TextUtils.isEmpty(fileName)) {
                    Uri uri = media.getPathUri();
                    if (uri != null) {
                        FileUtils.FileInfo info = FileUtils.getFileInfo(MainApp.getInstance(), uri);
                        fileName = info != null ? info.getPath() : null;
                    }
                }
            } else if (EventMediaSubtype.values()[event.getSubtype()] != EventMediaSubtype.File) {
                if (!TextUtils.isEmpty(media.getThumbnailPath())) {
                    fileName = media.getThumbnailPath();
                } else {
                    fileName = media.getPath();
                }
            }

            if (fileName != null) {
                File file = new File(fileName);
                if (!file.delete()) {
                    OLog.e(TAG, "Failed to delete media when transfer was stopped.");
                }
            }
        }
    }

    /**
     * The transfer is removed first, so the event can be transferred again; then the outcome is
     * recorded by direction and subtype. status stays null in branches that already stored their
     * status or leave it unchanged, and then no final write happens.
     */
    @Override
    public void onTransferFinished(ContentTransfer contentTransfer) {
        ConversationEvent event = contentTransfer.getConversationEvent();
        synchronized (mContentTransferMap) {
            mContentTransferMap.remove(event.getId());
        }

        Context context = MainApp.getInstance().getApplicationContext();
        Status status = null;
        boolean needsUpdateNotification = false;

        // Incoming location events only get the transfer's content id stored as their remote id.
        if (event.getDirection() == EventDirection.Incoming) {
            LocationInfo location = event.getLocation();
            if (location != null) {
                location = event.getLocation();
                location.setRemoteId(contentTransfer.getContentId());
                new LocationDAO().updateLocation(context, location);
            } else {
                RemoteMedia media = event.getRemoteMedia();
                if (media != null) {
                    String filePath = contentTransfer.getFilePath();
                    EventMediaSubtype subtype = EventMediaSubtype.values()[event.getSubtype()];
                    switch (subtype) {
                        case Image:
                            // A finished thumbnail is the first point at which an incoming image
                            // event is stored, as Pending. The full image is then requested when
                            // permission and the image setting allow; otherwise it waits for
                            // transferPendingContent.
                            if (MediaUtils.isThumbnailPath(filePath)) {
                                new ConversationEventDAO()
                                        .addMedia(context, contentTransfer.getAddress(), event,
                                                media, Status.Pending);
                                needsUpdateNotification = event.isNewEvent();

                                if (ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && ContentTransferSettings.getInstance().canTransferImage()) {
                                    requestFile(event, event.getOriginatorAddress(),
                                            contentTransfer.getAddress());
                                }
                            } else {
                                // Full image: the media now points at the downloaded file, the
                                // thumbnail file is deleted and its path cleared, and the event
                                // becomes Received.
                                media.setPath(filePath);

                                String thumbnailPath = media.getThumbnailPath();
                                if (!TextUtils.isEmpty(thumbnailPath)) {
                                    if (!new File(thumbnailPath).delete()) {
                                        OLog.e(TAG, "Failed to delete thumbnail");
                                    }
                                    media.setThumbnailPath(null);
                                }

                                new MediaDAO().updateMedia(context, media);
                                status = Status.Received;
                            }
                            break;

                        case VoiceNote:
                        case AutoVoiceNotes:
                            // Voice notes are stored only now, already Received and with the
                            // downloaded path, so no further status write is needed.
                            media.setPath(filePath);

                            new ConversationEventDAO()
                                    .addMedia(context, contentTransfer.getAddress(),
                                            contentTransfer.getConversationEvent(), media, Status.Received);

                            needsUpdateNotification = event.isNewEvent();
                            break;

                        case File:
                            media.setPath(filePath);
                            new MediaDAO().updateMedia(context, media);
                            status = Status.Received;
                            break;

                        // Contacts keep whatever status they already have.
                        case Contact:
                            break;

                        case TextOnly:
                        default:
                            break;
                    }

                    if (needsUpdateNotification) {
                        EventNotificationManager.INSTANCE.updateNotification();
                    }

                    // Every finished incoming media path is passed to the media scanner,
                    // thumbnails included.
                    MediaUtils.requestMediaScan(context, filePath);
                }
            }
        } else {
            // Uploads record the transfer's content id on the location or the media row, and the
            // event becomes Sent even when no id came back.
            String contentId = contentTransfer.getContentId();
            if (contentId != null) {
                LocationInfo location = event.getLocation();
                if (location != null) {
                    location.setRemoteId(contentId);
                    new LocationDAO().updateLocation(context, location);
                } else {
                    RemoteMedia media = event.getRemoteMedia();
                    if (media != null) {
                        media.setRemoteId(contentId);
                        new MediaDAO().updateMedia(context, media);
                    }
                }
            }
            status = Status.Sent;
        }

        if (status != null) {
            new EventStatusDAO().updateStatus(context, event, status);
        }
    }

    /**
     * Maps the result to a status. Fatal errors fail the event; network and handshake errors set
     * it back to Pending for transferPendingContent; missing storage pauses it and shows a
     * download-failed notification; unavailable media gets its own status. The transfer is removed
     * after the status write, so the next attempt starts afresh.
     */
    @Override
    public void onTransferFailed(ContentTransfer contentTransfer, TransferResult result) {
        Context context = MainApp.getInstance().getApplicationContext();
        ConversationEvent event = contentTransfer.getConversationEvent();

        Status status = null;
        switch (result) {
            case FATAL_ERROR:
                status = Status.Failed;
                break;

            case INSUFFICIENT_STORAGE:
                status = Status.Paused;
                EventNotificationManager.INSTANCE.notifyDownloadFailed(contentTransfer
                        .getAddress());
                break;

            case NETWORK_ERROR:
            case HANDSHAKE_ERROR:
                status = Status.Pending;
                break;

            case MEDIA_NOT_AVAILABLE:
                status = Status.MediaNotAvailable;
                break;

            default:
                break;
        }
        new EventStatusDAO().updateStatus(context, event, status);
        synchronized (mContentTransferMap) {
            mContentTransferMap.remove(event.getId());
        }
    }

    /**
     * Called with the transfer's file path. A thumbnail path goes to thumbnailPath; any other path
     * replaces the media path and name. This is the path that onTransferAborted later reads when
     * it deletes the file.
     */
    @Override
    public void onFileCreated(ContentTransfer contentTransfer) {
        RemoteMedia media = contentTransfer.getConversationEvent().getRemoteMedia();
        String filePath = contentTransfer.getFilePath();
        if (media != null && filePath != null) {
            if (MediaUtils.isThumbnailPath(filePath)) {
                media.setThumbnailPath(filePath);
            } else {
                File file = new File(filePath);
                media.setPath(file.getAbsolutePath());
                media.setName(file.getName());
            }

            Context context = MainApp.getInstance().getApplicationContext();
            new MediaDAO().updateMedia(context, media);
        }
    }

    /**
     * Schedules a wake-up broadcast to MainReceiver for the end of the live sharing period. The
     * duration is in minutes, so 15 gives now plus 900,000 ms on the elapsed-realtime clock. The
     * id is the request code and FLAG_UPDATE_CURRENT is set, so a second alarm for the same id
     * replaces the first.
     */
    private void setLiveLocationAlarm(int id, long duration) {
        Context context = MainApp.getInstance().getApplicationContext();
        Intent controlLiveLocationTimeIntent =
                new Intent("com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME");
        controlLiveLocationTimeIntent.setClass(context, MainReceiver.class);
        controlLiveLocationTimeIntent.putExtra("live_map_live_location_id", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                controlLiveLocationTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                    .elapsedRealtime() +(duration * 60 * 1000), pendingIntent);
            OLog.d(TAG, "AlarmManager started to Live Location Id " + id);
        }
    }
}
