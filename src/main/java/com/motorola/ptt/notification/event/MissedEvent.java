/*
 * Models one notification-worthy event, such as a missed alert or call, a voice note, a crowd join
 * or delete, or a crowd call, and turns it into display text. The int type given at construction
 * fixes both the crowd flag and which localized string getMissedEventType picks.
 * getEventDescription joins a lazily resolved contact name, or else the number, with that string.
 * The five-argument constructor supplies the crowd alias and address that the crowd types read;
 * with the three-argument one both stay null.
 */
package com.motorola.ptt.notification.event;

import android.content.Context;

import com.motorola.ptt.R;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;

public class MissedEvent {
    private static final String TAG = "MissedEvent";
    /**
     * Type codes passed to the constructors; only these values get text in getMissedEventType, and
     * any other int yields null there.
     */
    public static final int MISSED_EVENT_ALERT = 0;
    public static final int MISSED_EVENT_PTT_CALL = 1;
    public static final int RECEIVED_EVENT_VOICE_NOTE = 2;
    public static final int FAILED_EVENT_VOICE_NOTE = 3;
    public static final int MISSED_EVENT_TALKGROUP_CALL = 4;
    public static final int MISSED_EVENT_MISSED_ALERT = 5;
    public static final int MISSED_EVENT_MISSED_FULLDUPLEX = 6;
    public static final int JOINED_CROWD = 7;
    public static final int DELETED_CROWD = 8;
    public static final int MISSED_EVENT_CROWD_CALL = 9;
    private String mCrowdAddress;
    /**
     * Cached name; a null or empty lookup result is not cached, so the lookup runs again on the
     * next call.
     */
    private String mContactName;
    private final Context mContext;
    private final String mContactNumber;
    private final int mType;
    private String mCrowdAlias;
    private boolean mIsCrowd;

    public MissedEvent(Context context, String contactNumber, int type) {
        mContext = context;
        mContactNumber = contactNumber;
        mType = type;
        // Derived once here; mType is final, so isCrowd never changes for the life of the object.
        setIsCrowd(type);
    }

    private void setIsCrowd(int type) {
        mIsCrowd = type == JOINED_CROWD || type == DELETED_CROWD || type == MISSED_EVENT_CROWD_CALL;
    }

    public MissedEvent(Context context, String contactNumber, int type, String crowdAlias, String crowdAddress) {
        this(context, contactNumber, type);
        mCrowdAddress = crowdAddress;
        mCrowdAlias = crowdAlias;
    }

    public String getContactName() {
        if (StringUtils.isNullOrEmpty(mContactName)) {
            mContactName = getContactNameFromNativeContactList();
        }
        return mContactName;
    }

    private String getContactNameFromNativeContactList() {
        // A deleted crowd has no contact to look up, so its alias stands in as the name.
        if (mType == DELETED_CROWD) {
            return mCrowdAlias;
        }

        return ContactUtils.getContactName(mContext, mContactNumber);
    }

    public CharSequence getMissedEventType() {
        CharSequence missedEventType = null;

        switch (mType) {
            case MISSED_EVENT_ALERT:
                missedEventType = mContext.getText(R.string.conversation_incoming_alert);
                break;
            case MISSED_EVENT_MISSED_ALERT:
                missedEventType = mContext.getText(R.string.conversation_incoming_missed_alert);
                break;
            case MISSED_EVENT_MISSED_FULLDUPLEX:
                missedEventType = mContext.getText(R.string.conversation_incoming_missed_full_duplex);
                break;
            case MISSED_EVENT_PTT_CALL:
                missedEventType = mContext.getText(R.string.conversation_incoming_missed_ptt);
                break;
            case MISSED_EVENT_TALKGROUP_CALL:
                missedEventType = mContext.getText(R.string.type_missed_talkgroup);
                break;
            case RECEIVED_EVENT_VOICE_NOTE:
                missedEventType = mContext.getText(R.string.conversation_incoming_vn);
                break;
            case FAILED_EVENT_VOICE_NOTE:
                missedEventType = mContext.getText(R.string.status_notification_failed_voice_note);
                break;
            case JOINED_CROWD:
                missedEventType = mContext.getString(R.string.notification_joined_crowd, mCrowdAlias);
                break;
            case DELETED_CROWD:
                // Reads storage on every call through a new CrowdDAO; if no crowd is stored for
                // mCrowdAddress, the owner shown is an empty string rather than null.
                String ownerAddress = "";
                CrowdDAO crowdDao = new CrowdDAO();
                Crowd crowd = crowdDao.getCrowd(mContext, mCrowdAddress, false);
                if (crowd != null) {
                    ownerAddress = crowd.getOwnerAddress();
                }
                missedEventType = mContext.getString(R.string.notification_deleted_crowd, ownerAddress);
                break;
            case MISSED_EVENT_CROWD_CALL:
                // Crowd calls are formatted with the raw number, not the resolved contact name.
                missedEventType = mContext.getString(R.string.conversation_incoming_missed_crowd_from,
                        mContactNumber);
                break;
            default:
                break;
        }
        return missedEventType;
    }

    public int getMissedEventTypeNotificationIcon() {
        return R.drawable.ic_notif_actions;
    }

    public String getContactNumber() {
        return mContactNumber;
    }

    public boolean validate() {
        // Only these five types need a number; every other type, including the crowd types,
        // FAILED_EVENT_VOICE_NOTE and MISSED_EVENT_TALKGROUP_CALL, is valid with a null number.
        // For example, MISSED_EVENT_PTT_CALL with a null number gives false, while JOINED_CROWD
        // with a null number gives true.
        boolean isValidMissedEvent = (mType == MISSED_EVENT_ALERT || mType == MISSED_EVENT_PTT_CALL
                || mType == RECEIVED_EVENT_VOICE_NOTE || mType == MISSED_EVENT_MISSED_ALERT
                || mType == MISSED_EVENT_MISSED_FULLDUPLEX);
        return !isValidMissedEvent || mContactNumber != null;
    }

    public String getEventDescription() {
        StringBuilder eventDesc = new StringBuilder();

        String contactName;
        // The permission check also gates the DELETED_CROWD alias, so without contacts permission
        // a deleted crowd shows mContactNumber even though the alias needs no contacts access.
        if (PermissionManager.hasContactsPermissions(mContext)) {
            contactName = getContactName();
        } else {
            OLog.v(TAG, "Contact permission has not been granted to show Contact Name");
            contactName = "";
        }

        // For example, a resolved name N on a missed PTT call gives "N: " followed by the
        // missed-PTT text; an empty or null name falls back to the number.
        eventDesc.append(!StringUtils.isNullOrEmpty(contactName) ? contactName : mContactNumber)
                .append(": ").append(getMissedEventType());
        return eventDesc.toString();
    }

    public boolean isCrowd() {
        return mIsCrowd;
    }

    public String getCrowdAlias() {
        return mCrowdAlias;
    }

    public String getCrowdId() {
        return mCrowdAddress;
    }

    public int getEventType() {
        return mType;
    }
}
