package com.motorola.ptt.crowd;

import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Crowd instances are POJOs that represents an instance of a crowd (group) in
 * the Ndm database. A Crowd object can contain the list of CrowdMember, but
 * this is just used to define some specific cases.
 */
public class Crowd {
    /**
     * -1 means the crowd has no database row yet. addCrowdInstance rejects any ID above -1, and
     * getCrowdMembersCursor refuses to query for a negative one.
     */
    private long mId = -1L;

    private String mAddress;

    private String mOwnerAddress;

    private String mAlias;

    private String mAliasNormalized;

    private boolean mActive = true;

    /**
     * -1 means no version. fillCrowdValues writes it as NULL, and getCrowd leaves -1 when the
     * column is NULL, so the value survives a round trip.
     */
    private int mVersion = -1;

    /**
     * Null means the members were never loaded, which is not the same as an empty list.
     * updateCrowd reloads from the database only in the null case.
     */
    private List<CrowdMember> mCrowdMembers = null;

    private int mAutoVoiceNoteEnabled = 0;

    /**
     * Gets the crowd ID at database represented by this object. This is -1 if
     * the crowd is not defined at database.
     *
     * @return the crowd ID.
     */
    public long getId() {
        return mId;
    }

    /**
     * Defines a new ID to this crowd.
     *
     * @param id the crowd ID.
     */
    void setId(long id) {
        mId = id;
    }

    /**
     * Gets the crowd alias/name represented by this object. This may be null
     * in case no alias was defined.
     *
     * @return the crowd alias/name.
     */
    public String getAlias() {
        return mAlias;
    }

    /**
     * Defines the crowd alias/name represented by this object, also updating
     * the normalized alias.
     *
     * @param alias the crowd alias/name.
     */
    public void setAlias(String alias) {
        mAlias = alias;
        // Keeps the normalized alias in step with the alias. When reading a row, getCrowd
        // overwrites it straight after with the stored column value.
        setAliasNormalized(StringUtils.getNormalizedString(alias));
    }

    /**
     * Gets the crowd address.
     *
     * @return the crowd address.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Defines the crowd address.
     *
     * @param address the crowd address.
     */
    public void setAddress(String address) {
        mAddress = address;
    }

    /**
     * Gets the owner address.
     *
     * @return the owner address.
     */
    public String getOwnerAddress() {
        return mOwnerAddress;
    }

    /**
     * Sets the owner address.
     *
     * @param ownerAddress the owner address.
     */
    public void setOwnerAddress(String ownerAddress) {
        mOwnerAddress = ownerAddress;
    }

    /**
     * Gets the normalized crowd alias.
     *
     * @return the normalized crowd alias.
     */
    public String getAliasNormalized() {
        return mAliasNormalized;
    }

    /**
     * Defines the normalized crowd alias.
     *
     * @param normalizedAlias the normalized crowd alias.
     */
    void setAliasNormalized(String normalizedAlias) {
        mAliasNormalized = normalizedAlias;
    }

    /**
     * Gets if the crowd is active or not.
     *
     * @return if the crowd is active.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Defines the crowd active flag.
     *
     * @param active if the crowd is active.
     */
    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Gets the crowd version, or -1 if not defined.
     *
     * @return the crowd version.
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Defines the crowd version.
     *
     * @param version the crowd version.
     */
    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * @return the Auto Voice Note flag value for this Crowd.
     */
    public int getAutoVoiceNoteEnabled() {
        return mAutoVoiceNoteEnabled;
    }

    /**
     * @param voiceNoteEnabled the Auto Voice Note flag value for this Crowd.
     */
    public void setAutoVoiceNoteEnabled(int voiceNoteEnabled) {
        mAutoVoiceNoteEnabled = voiceNoteEnabled;
    }

    /**
     * Gets the list of CrowdMember instances that represents the group member
     * list. This may be null when the members were not loaded.
     *
     * @return the list of CrowdMember instances that represents the group
     *         member list.
     */
    public List<CrowdMember> getCrowdMembers() {
        return mCrowdMembers;
    }

    /**
     * Defines the list of CrowdMember instances that represents the group
     * member list. A null list is stored as an empty one.
     *
     * @param crowdMembers the list of CrowdMember instances that represents the
     *            group member list.
     */
    void setCrowdMembers(List<CrowdMember> crowdMembers) {
        if (crowdMembers == null) {
            // After any call, getCrowdMembers returns a non-null list.
            crowdMembers = new ArrayList<CrowdMember>();
        }
        // This is an unmodifiable view, not a copy. Later changes the caller makes to the passed
        // list still show through it.
        mCrowdMembers = Collections.unmodifiableList(crowdMembers);
    }
}
