/*
 * Wraps one crowd member as a call participant. It pairs the fixed member record and owner flag
 * with a contact and a status that callers attach later. The display name prefers a localized "me"
 * label for the local dispatch ID, then the attached contact's name, then the raw member address.
 */
package com.motorola.ptt.callmanager.crowd;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdCallParticipant {

    private final CrowdMember mCrowdMember;
    private final boolean mOwner;
    private Contact mContact;
    private ParticipantStatus mStatus;

    /**
     * Every participant starts as Pending until setStatus changes it.
     */
    public CrowdCallParticipant(CrowdMember crowd, boolean owner) {
        mCrowdMember = crowd;
        mOwner = owner;
        mStatus = ParticipantStatus.Pending;
    }

    public long getId() {
        return mCrowdMember.getId();
    }

    public String getDisplayName() {
        String displayName = mCrowdMember.getAddress();
        // The local-user check runs before the contact check, so the "me" label wins even when a
        // contact is attached.
        if (MainApp.getInstance().getIpDispatch().getDispatchId().equals(displayName)) {
            displayName = MainApp.getInstance().getApplicationContext()
                    .getString(R.string.contact_me);
        } else if (mContact != null) {
            displayName = mContact.getDisplayName();
        }
        return displayName;
    }

    public CrowdMember getCrowdMember() {
        return mCrowdMember;
    }

    public boolean isOwner() {
        return mOwner;
    }

    public Contact getContact() {
        return mContact;
    }

    public void setContact(Contact contact) {
        mContact = contact;
    }

    public ParticipantStatus getStatus() {
        return mStatus;
    }

    public void setStatus(ParticipantStatus status) {
        mStatus = status;
    }

    public String getAddress() {
        return getCrowdMember().getAddress();
    }
}
