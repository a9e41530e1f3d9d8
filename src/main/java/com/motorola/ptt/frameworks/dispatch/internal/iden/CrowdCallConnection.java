/*
 * Represents a crowd push-to-talk call: the crowd address, a status entry per member, and the
 * current talker and originator. setCrowdAddress loads the crowd through CrowdDAO and seeds each
 * member's address as PENDING. updateParticipantStatus later replaces those statuses by address.
 * Addresses given to getParticipant, setTalker and setOriginator are cut at the first "@", so
 * "1234@host" matches the key "1234".
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrowdCallConnection extends IdenDispatchConnection {
    private static final String TAG = "CrowdCallConnection";

    private String mCrowdAddress;
    /**
     * Held weakly so the connection does not keep the context alive. If it has been collected, get
     * returns null and that null goes to the DAO.
     */
    private final WeakReference<Context> mContext;

    private HashMap<String, CrowdCallParticipant> mParticipants;
    private HashMap<String, CrowdCallParticipantStatus> mLastParticipantStatusUpdate;

    private String mTalker;
    private String mOriginator;

    public CrowdCallConnection(Context context, IdenCallTracker owner, int index,
            boolean isOutgoing, Dispatch.Technology techUsed) {
        // With no crowd address, mParticipants stays null until setCrowdAddress is called.
        this(context, null, null, owner, index, isOutgoing, techUsed);
    }

    public CrowdCallConnection(Context context, String crowdAddress, String crowdName,
            IdenCallTracker owner, int index, boolean isOutgoing, Dispatch.Technology techUsed) {
        super(context, owner, index, isOutgoing, techUsed);
        mContext = new WeakReference<Context>(context);
        // A crowd name given here pre-fills the originator, and setOriginator only writes while
        // the originator is empty, so this name wins.
        mOriginator = crowdName;

        if (crowdAddress != null) {
            setCrowdAddress(crowdAddress);
        }
    }

    private void setParticipants(List<CrowdMember> members) {
        List<String> participantAddresses = new ArrayList<String>();

        if (members != null) {
            for (CrowdMember member : members) {
                participantAddresses.add(member.getAddress());
            }
        }
        setParticipantAddresses(participantAddresses);
    }

    /**
     * A null or empty list clears an existing map but never creates one. A non-empty list replaces
     * the map entirely, and duplicate addresses collapse into a single entry.
     */
    private void setParticipantAddresses(List<String> participants) {
        if ((participants == null) || participants.isEmpty()) {
            if (mParticipants != null) {
                mParticipants.clear();
            }
            return;
        }

        mParticipants = new HashMap<String, CrowdCallParticipant>();

        for (String participantAddress : participants) {
            CrowdCallParticipantStatus status = new CrowdCallParticipantStatus(
                    CrowdCallParticipantStatus.Status.PENDING);
            mParticipants.put(participantAddress, new CrowdCallParticipant(participantAddress,
                    status));
        }
    }

    /**
     * statusUpdate must be non-null. It is kept by reference, not copied. Entries whose address
     * has no participant are logged and skipped.
     */
    public void updateParticipantStatus(HashMap<String, CrowdCallParticipantStatus> statusUpdate) {
        mLastParticipantStatusUpdate = statusUpdate;
        for (Map.Entry<String, CrowdCallParticipantStatus> participantsEntry : statusUpdate
                .entrySet()) {
            CrowdCallParticipant participant = getParticipant(participantsEntry.getKey());
            if (participant != null) {
                participant.setStatus(participantsEntry.getValue());
            } else {
                OLog.e(TAG, "updateParticipantStatus(): participant not found");
            }
        }
    }

    /**
     * Returns the live map, or null if participants were never set.
     */
    public HashMap<String, CrowdCallParticipant> getAllParticipants() {
        return mParticipants;
    }

    public CrowdCallParticipant getParticipant(String address) {

        CrowdCallParticipant crowdCallParticipant = null;
        if (mParticipants != null) {
            // address must be non-null. Splitting "5678@host" gives "5678", matching how setTalker
            // and setOriginator trim.
            if (address.contains("@")) {
                address = address.split("@")[0];
            }
            crowdCallParticipant = mParticipants.get(address);

        }
        return crowdCallParticipant;
    }

    public void setCrowdAddress(String crowdAddress) {
        mCrowdAddress = crowdAddress;

        CrowdDAO dao = new CrowdDAO();
        Crowd crowd = dao.getCrowd(mContext.get(), crowdAddress, true);

        if (crowd == null) {
            setParticipants(null);
        } else {
            setParticipants(crowd.getCrowdMembers());
        }
    }

    public void setTalker(String mTalker) {
        if (mTalker != null) {
            int indexOf = mTalker.indexOf("@");
            if (indexOf != -1) {
                mTalker = mTalker.substring(0, indexOf);
            }
        }
        this.mTalker = mTalker;
    }

    public String getTalker() {
        return mTalker;
    }

    public void setOriginator(String originator) {
        // The first non-empty originator sticks, and later calls are ignored.
        if (TextUtils.isEmpty(mOriginator)) {
            if (originator != null) {
                int indexOf = originator.indexOf("@");
                if (indexOf != -1) {
                    originator = originator.substring(0, indexOf);
                }
            }
            this.mOriginator = originator;
        }
    }

    public String getOriginator() {
        return mOriginator;
    }

    @Override
    public String getAddress() {
        return mCrowdAddress;
    }
}
