/*
 * Holds the feature flags for one address as a BitSet indexed by CapabilitiesIndex ordinals, plus
 * storage metadata: row id, timestamp and Omicron failure counters. Flags are loaded from a
 * BigInteger or a BitSet, edited bit by bit, and serialized back as a decimal BigInteger through
 * getValue and toString. Every query reads through getCapabilitiesBitSet. Once an override is set,
 * checks read the other object's bits while the setters keep changing this object's own bits.
 */
package com.motorola.ptt.capabilities;

import java.math.BigInteger;
import java.util.BitSet;

public final class Capabilities {

    /**
     * -1 marks a record not yet stored. CapabilitiesDao.addCapabilities replaces it with the
     * inserted row id.
     */
    private long id = -1;
    private final String address;
    /**
     * -1 in either Omicron field means unset. The DAO leaves such fields out when writing.
     */
    private int omicronCallFailCount = -1;
    private long omicronCallFailTimestamp = -1;
    private long timeStamp;

    /**
     * When non-null, this holds another instance's own capabilitiesBitSet by reference, so later
     * changes to that instance show through here.
     */
    private BitSet overrideBitSet = null;
    private final BitSet capabilitiesBitSet = new BitSet();

    public Capabilities(String address) {
        this.address = address;
    }

    public boolean isVoiceNoteCapable() {
        return isCapabilityCapable(CapabilitiesIndex.VoiceNotes);
    }

    public boolean isOpusVoiceNoteCapable() {
        return isCapabilityCapable(CapabilitiesIndex.OpusVoiceNote);
    }

    public boolean isOpusVoiceNoteCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.OpusVoiceNoteCrowd);
    }

    public boolean isOmicronCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Omicron);
    }

    public boolean isOmegaCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Omega);
    }

    public boolean isLocationCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Location);
    }

    public boolean isLocationCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.LocationCrowd);
    }

    public boolean isFullDuplexCapable() {
        return isCapabilityCapable(CapabilitiesIndex.FullDuplex);
    }

    public boolean isCrowdCallCapable() {
        return isCapabilityCapable(CapabilitiesIndex.CrowdCall);
    }

    public boolean isForceOmicron() {
        return isCapabilityCapable(CapabilitiesIndex.ForceOmicron);
    }

    public boolean isDigDisabled() {
        return isCapabilityCapable(CapabilitiesIndex.DigDisabled);
    }

    public boolean isPcAudioQualityCapable() {
        return isCapabilityCapable(CapabilitiesIndex.PcAudioQuality);
    }

    public boolean isFdAudioQualityCapable() {
        return isCapabilityCapable(CapabilitiesIndex.FdAudioQuality);
    }

    /**
     * Tests the bit at the enum ordinal in the effective set. Ordinals beyond the set's length
     * read as false.
     */
    public boolean isCapabilityCapable(CapabilitiesIndex capability) {
        return getCapabilitiesBitSet().get(capability.ordinal());
    }

    /**
     * True when the two effective sets share at least one enabled bit. The AND runs on a clone so
     * neither object changes. For example, {Omega, Location} against {Location} gives true, and
     * against {} gives false.
     */
    boolean compareCapabilities(Capabilities capabilities) {
        final BitSet capabilitiesBitSetCopy = (BitSet) getCapabilitiesBitSet().clone();
        capabilitiesBitSetCopy.and(capabilities.getCapabilitiesBitSet());

        return capabilitiesBitSetCopy.cardinality() != 0;
    }

    public boolean isCbsApnCapable() {
        return isCapabilityCapable(CapabilitiesIndex.CbsApn);
    }

    public boolean isP2pCapableMobileNetwork() {
        return isCapabilityCapable(CapabilitiesIndex.P2pMobileNetwork);
    }

    public boolean isP2pCapableWiFi() {
        return isCapabilityCapable(CapabilitiesIndex.P2pWiFi);
    }

    public boolean isMessageCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Message);
    }

    public boolean isMessageCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.MessageCrowd);
    }

    public boolean isImageCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Image);
    }

    public boolean isImageCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.ImageCrowd);
    }

    public boolean isFileCapable() {
        return isCapabilityCapable(CapabilitiesIndex.File);
    }

    public boolean isFileCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.FileCrowd);
    }

    public boolean isEnterpriseCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Enterprise);
    }

    public boolean isPresenceCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Presence);
    }

    public boolean isPrivateFleetCapable() {
        return isCapabilityCapable(CapabilitiesIndex.PrivateFleet);
    }

    public boolean isLockedAccountCapable() {
        return isCapabilityCapable(CapabilitiesIndex.LockedAccount);
    }

    public boolean isContactCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Contact);
    }

    public boolean isContactCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.ContactCrowd);
    }

    public boolean isEncryptionCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Encryption);
    }

    public boolean isRecordPttCapable() {
        return isCapabilityCapable(CapabilitiesIndex.RecordPtt);
    }

    public boolean isLiveLocationCapable() {
        return isCapabilityCapable(CapabilitiesIndex.LiveLocation);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return override BitSet if setOverrideCapabilities(Capabilities) was set, return the
     * capabilitiesBitSet otherwise.
     */
    private BitSet getCapabilitiesBitSet() {
        return overrideBitSet == null ? capabilitiesBitSet : overrideBitSet;
    }

    /**
     * Decodes the number from its least significant bit upward. An odd value sets bit i, then the
     * value shifts right. For example, 5 (binary 101) sets bits 0 and 2, and 0 leaves the set
     * empty.
     */
    void setCapBitmask(BigInteger capBitmaskNumber) {
        capabilitiesBitSet.clear();
        final BigInteger divisor = BigInteger.valueOf(2);
        BigInteger bigint = capBitmaskNumber;

        int i = 0;
        while (!bigint.equals(BigInteger.ZERO)) {
            if (!bigint.remainder(divisor).equals(BigInteger.ZERO)) {
                capabilitiesBitSet.set(i);
            }
            bigint = bigint.shiftRight(1);
            i++;
        }
    }

    /**
     * Copies the given bits rather than keeping a reference to the caller's set.
     */
    void setCapBitmask(BitSet capBitSet) {
        capabilitiesBitSet.clear();
        capabilitiesBitSet.or(capBitSet);
    }

    long getTimeStamp() {
        return timeStamp;
    }

    void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    int getOmicronCallFailCount() {
        return omicronCallFailCount;
    }

    void setOmicronCallFailCount(int omicronCallFailCount) {
        this.omicronCallFailCount = omicronCallFailCount;
    }

    long getOmicronCallFailTimestamp() {
        return omicronCallFailTimestamp;
    }

    void setOmicronCallFailTimestamp(long omicronCallFailTimestamp) {
        this.omicronCallFailTimestamp = omicronCallFailTimestamp;
    }

    public String getAddress() {
        return address;
    }

    void setOmicronCapable(boolean omicronCapable) {
        changeBitState(CapabilitiesIndex.Omicron, omicronCapable);
    }

    void setOverrideCapabilities(Capabilities capabilities) {
        overrideBitSet = capabilities != null ? capabilities.capabilitiesBitSet : null;
    }

    /**
     * This and the enable methods write only this object's own bits, never an override set.
     */
    public void changeBitState(CapabilitiesIndex capabilityIndex, boolean isCapable) {
        capabilitiesBitSet.set(capabilityIndex.ordinal(), isCapable);
    }

    public void enableCapability(CapabilitiesIndex capability) {
        capabilitiesBitSet.set(capability.ordinal());
    }

    public void enableCapabilities(CapabilitiesIndex... capabilities) {
        for (final CapabilitiesIndex capability : capabilities) {
            capabilitiesBitSet.set(capability.ordinal());
        }
    }

    /**
     * Looks only at the object's own bits, ignoring any override.
     */
    public boolean hasEnableCapability() {
        return capabilitiesBitSet.cardinality() != 0;
    }

    /**
     * Inverse of setCapBitmask: adds 2^i for each set bit. For example, bits {0, 2} give 1 + 4 =
     * 5, and an empty set gives 0.
     */
    public BigInteger getValue() {
        BigInteger result = BigInteger.ZERO;
        for (int i = 0; i < capabilitiesBitSet.length(); i++) {
            if (capabilitiesBitSet.get(i)) {
                result = result.add(BigInteger.ONE.shiftLeft(i));
            }
        }
        return result;
    }

    @Override public String toString() {
        return getValue().toString();
    }

    /**
     * Returns a new set with one bit per CapabilitiesIndex value, minus the four flags cleared
     * below.
     */
    public static BitSet all() {
        BitSet bitSet = new BitSet();
        bitSet.set(0, CapabilitiesIndex.values().length);
        bitSet.set(CapabilitiesIndex.ForceOmicron.ordinal(), false);
        bitSet.set(CapabilitiesIndex.DigDisabled.ordinal(), false);
        bitSet.set(CapabilitiesIndex.LockedAccount.ordinal(), false);
        bitSet.set(CapabilitiesIndex.Enterprise.ordinal(), false);
        return bitSet;
    }

    /**
     * Clears every flag, then enables Omega alone.
     */
    public void enableMinimal() {
        capabilitiesBitSet.clear();
        capabilitiesBitSet.set(CapabilitiesIndex.Omega.ordinal());
    }

    public void enableAll() {
        capabilitiesBitSet.clear();
        // Unlike all(), this fills up to the BitSet's current capacity from size(), not the enum
        // count. getValue can therefore include bits above the last CapabilitiesIndex ordinal.
        capabilitiesBitSet.set(0, capabilitiesBitSet.size());
        capabilitiesBitSet.set(CapabilitiesIndex.ForceOmicron.ordinal(), false);
        capabilitiesBitSet.set(CapabilitiesIndex.DigDisabled.ordinal(), false);
        capabilitiesBitSet.set(CapabilitiesIndex.LockedAccount.ordinal(), false);
        capabilitiesBitSet.set(CapabilitiesIndex.Enterprise.ordinal(), false);
    }
}
