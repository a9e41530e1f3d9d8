package com.motorola.ptt.conversation;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.model.livelocation.LiveLocation;

import java.util.HashMap;
import java.util.Objects;

/**
 * Data object representing an event in a conversation.
 */
public class ConversationEvent implements Parcelable {

    /**
     * The subtype of control events. The description provides what gives the type of control message received,
     * either talkgroup or crowd call related. We have to separate the type of control messages based on call type
     * (talkgroup, private, or crowd) that way starting with a number for talkgroup and other for crowd related control
     * messages. Linked with talkgroup/crowd that originated the control message it is possible get which conversation
     */
    // talkgroup control messages
    private static final int CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE = 4000;

    // crowd call control messages
    private static final int CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE = 5000;

    /**
     * Values are grouped by range: talkgroup messages start at 4000 (4000–4001) and crowd messages
     * start at 5000 (5000–5005). Each value must be unique, or the reverse mapping keeps only the
     * last constant.
     */
    public enum EventControlSubtype {

        TalkgroupJoined(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE),
        TalkgroupLeft(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 1),
        CrowdCallJoined(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE),
        CrowdCallLeft(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 1),
        CrowdCallUserAdded(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 2),
        CrowdCallUserRemoved(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 3),
        CrowdCallAliasChanged(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 4),
        CrowdCallDeleted(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 5);

        private final int value;

        /**
         * Enum constants are built before this static field, so the block below sees every
         * constant.
         */
        private static final SparseArray<EventControlSubtype> sEnumMapping = new SparseArray<>();
        static {
            for (EventControlSubtype subtype : EventControlSubtype.values()) {
                sEnumMapping.put(subtype.getValue(), subtype);
            }
        }

        EventControlSubtype(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This overload looks up by numeric value, not by name, and returns null for a value with
         * no constant.
         */
        public static EventControlSubtype valueOf(int value){
            return sEnumMapping.get(value);
        }

    }

    /**
     * Direction of the event, incoming or outgoing
     */
    public enum EventDirection {
        /**
         * The ordinal is written to parcels and database rows, so new constants go at the end
         * only.
         */
        Incoming,
        Outgoing
    }

    /**
     * The type of the event: call, alert, media, control, location or live location.
     */
    public enum EventType {
        /**
         * The ordinal is written to parcels and database rows, so new constants go at the end
         * only.
         */
        Call,
        Alert,
        Media,
        Control,
        Location,
        LiveLocation
    }

    /**
     * The subtype of the event. Should be used in case of a EventType type
     * having subtypes like Media: VoiceNote, Photo, Text, ...
     */
    public enum EventCallSubtype {
        Private,
        Talkgroup,
        Crowd,
        FullDuplex
    }


    public enum EventMediaSubtype {
        TextOnly,
        VoiceNote,
        Image,
        File,
        Contact,
        AutoVoiceNotes
    }

    /**
     * -1 marks an event that has not been persisted. The other -1 ids below likewise mean no
     * linked row.
     */
    private long mId = -1;
    private long mTimestamp = System.currentTimeMillis();
    private long mDuration = 0;
    private EventDirection mDirection = EventDirection.Outgoing;
    private boolean mMissed;
    private EventType mType;
    private int mSubtype;
    private String mOriginatorAddress;
    private String mControlMessageData;
    /**
     * The map is keyed by recipient address, one status per recipient.
     */
    private HashMap<String, EventStatus> mEventStatusMap = new HashMap<>();
    private long mConversationId = -1;
    private long mMyInfoId = -1;

    private long mLocationId = -1;
    private LocationInfo mLocation;

    private long mMediaId = -1;
    private Media mMedia;

    private boolean mNewEvent;

    private long mNumberOfStreamed = -1;

    private long mLiveLocationId = -1;
    private LiveLocation mLiveLocation = null;


    public ConversationEvent() {
    }

    /**
     * Retrieves the event id of a persisted event.
     * In-memory events don't have an id.
     *
     * @return The id of this event
     */
    public long getId() {
        return mId;
    }

    void setId(long id) {
        this.mId = id;
    }

    /**
     * Retrieves the timestamp of this event
     *
     * @return The timestamp of the event in milliseconds
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Retrieves the duration of the event in milliseconds
     *
     * @return The duration of the event
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    /**
     * Getter of the direction type of the event
     *
     * @return The direction of the event
     */
    public EventDirection getDirection() {
        return mDirection;
    }

    public void setDirection(EventDirection direction) {
        this.mDirection = direction;
    }

    /**
     * Getter of the event missed condition (true/false).
     *
     * @return True if the event has been missed, false otherwise
     */
    public boolean isMissed() {
        return mMissed;
    }

    public void setMissed(boolean missed) {
        this.mMissed = missed;
    }

    /**
     * Getter of the event type.
     *
     * @return The type of the event
     */
    public EventType getType() {
        return mType;
    }

    public void setType(EventType type) {
        this.mType = type;
    }

    /**
     * Getter of the event subtype, in case of specific type of subtype defined
     *
     * @return The subtype of the event
     */
    public int getSubtype() {
        return mSubtype;
    }

    public void setSubtype(int subtype) {
        this.mSubtype = subtype;
    }

    /**
     * Getter of the originator address needed in case of events of crowd/talkgroups origin.
     *
     * @return The address of the originator of the event (mobile phone number)
     */
    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    public void setOriginatorAddress(String originatorAddress) {
        this.mOriginatorAddress = originatorAddress;
    }

    /**
     * Getter of the control message data, needed in case of events of talkgroup/crowd control messages.
     *
     * @return The control message data (bytes) of the event parceled in a string format
     */
    public String getControlMessageData() {
        return mControlMessageData;
    }

    public void setControlMessageData(String s) {
        this.mControlMessageData = s;
    }

    /**
     * Getter of the event status
     * @return The status of the event
     */
    public HashMap<String, EventStatus> getEventStatusMap() {
        return mEventStatusMap;
    }

    void setEventStatusMap(HashMap<String, EventStatus> eventStatusMap) {
        this.mEventStatusMap = eventStatusMap;
    }

    public long getNumberOfStreamed() {
        return this.mNumberOfStreamed;
    }

    public void setNumberOfStreamed(long num) {
        this.mNumberOfStreamed = num;
    }

    /**
     * When the address is null or has no entry, the status is applied to every recipient rather
     * than ignored.
     */
    public void setStatus(EventStatus.Status s, String address) {
        if (address != null && mEventStatusMap.get(address) != null) {
            Objects.requireNonNull(mEventStatusMap.get(address)).setStatus(s);
        } else {
            for (EventStatus status : mEventStatusMap.values()) {
                status.setStatus(s);
            }
        }
    }

    /**
     * The result is the status with the highest order, but never lower than Delivered. An empty
     * map yields Delivered.
     */
    public EventStatus.Status getGlobalStatus(){
        EventStatus.Status s = EventStatus.Status.Delivered;
        for (EventStatus status : mEventStatusMap.values()) {
            if(status.getStatus().order > s.order){
                s = status.getStatus();
            }
        }
        return s;
    }

    /**
     * Conversation id of this event
     *
     * @return The id of the coversation to which this event is related
     */
    public long getConversationId() {
        return mConversationId;
    }

    void setConversationId(long id) {
        mConversationId = id;
    }

    public long getMediaId() {
        return mMediaId;
    }

    void setMediaId(long mediaId) {
        this.mMediaId = mediaId;
    }

    public long getLocationId() {
        return mLocationId;
    }

    public Media getMedia() {
        return mMedia;
    }

    public RemoteMedia getRemoteMedia() {
        // This throws ClassCastException if the media is another Media type; null media returns
        // null.
        return (RemoteMedia) mMedia;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public LocationInfo getLocation() {
        return mLocation;
    }

    void setLocation(LocationInfo location) {
        mLocation = location;
    }

    void setLocationId(long locationId) {
        mLocationId = locationId;
    }

    /**
     * Indication of a newly arrived event that has not been consulted by the user
     */
    public boolean isNewEvent() {
        return mNewEvent;
    }

    public void setNewEvent(boolean newEvent) {
        this.mNewEvent = newEvent;
    }

    public LiveLocation getLiveLocation() {
        if (this.mLiveLocation != null) {
            return this.mLiveLocation;
        } else {
            // The result is not stored, so each call without a set live location runs a new lookup
            // by id.
            return new LiveLocationDao().selectLiveLocation(getLiveLocationId(), MainApp.getInstance());
        }
    }

    public void setLiveLocation(LiveLocation liveLocation) {
        this.mLiveLocation = liveLocation;
    }

    public long getLiveLocationId() {
        return mLiveLocationId;
    }

    public void setLiveLocationId(long liveLocationId) {
        this.mLiveLocationId = liveLocationId;
    }


    /**
     * Fields must be read in exactly the order writeToParcel writes them. Adding or moving a field
     * means changing both methods.
     */
    private ConversationEvent(Parcel in) {
        mId = in.readLong();
        mTimestamp = in.readLong();
        mDuration = in.readLong();
        // This maps the ordinals back to enums. An ordinal from a different enum layout throws or
        // maps to the wrong constant.
        mDirection = EventDirection.values()[in.readInt()];
        mMissed = in.readInt() > 0;
        mType = EventType.values()[in.readInt()];
        mSubtype = in.readInt();
        mOriginatorAddress = in.readString();
        mControlMessageData = in.readString();
        mNewEvent = in.readInt() > 0;
        // This is an unchecked cast of the serialized map written by writeToParcel.
        mEventStatusMap = (HashMap<String, EventStatus>) in.readSerializable();
        mConversationId = in.readLong();
        mMyInfoId = in.readLong();
        mLocationId = in.readLong();
        mMediaId = in.readLong();
        mLiveLocationId = in.readLong();
        mLocation = (LocationInfo) in.readSerializable();
        mMedia = (Media) in.readSerializable();
        mLiveLocation = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeLong(mTimestamp);
        out.writeLong(mDuration);
        // mDirection and mType must be non-null here, because their ordinals are written directly.
        out.writeInt(mDirection.ordinal());
        out.writeInt(mMissed ? 1 : 0);
        out.writeInt(mType.ordinal());
        out.writeInt(mSubtype);
        out.writeString(mOriginatorAddress);
        out.writeString(mControlMessageData);
        out.writeInt(mNewEvent ? 1 : 0);
        out.writeSerializable(mEventStatusMap);
        out.writeLong(mConversationId);
        out.writeLong(mMyInfoId);
        out.writeLong(mLocationId);
        out.writeLong(mMediaId);
        out.writeLong(mLiveLocationId);
        out.writeSerializable(mLocation);
        out.writeSerializable(mMedia);
        out.writeParcelable(mLiveLocation, 1);
    }

    public static final Parcelable.Creator<ConversationEvent> CREATOR
            = new Parcelable.Creator<ConversationEvent>() {
        public ConversationEvent createFromParcel(Parcel in) {
            return new ConversationEvent(in);
        }

        public ConversationEvent[] newArray(int size) {
            return new ConversationEvent[size];
        }
    };
}
