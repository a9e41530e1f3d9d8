/*
 * Gives each capability a fixed bit, so a capability's mask value is 1 << ordinal; for example,
 * Omicron is ordinal 4 and so bit value 16. A new capability must be appended after LiveLocation,
 * because inserting one earlier would shift every later bit and misread stored masks.
 */
package com.motorola.ptt.capabilities;

/**
 * One capability per bit of the server's capability bitmask: the ordinal is the bit position and
 * the stored value, so the order must not change. The order is that of the capability accessors
 * in Capabilities, with All first as in CapabilityManager.areCapabilitiesValid.
 */
public enum CapabilitiesIndex {
    All,
    VoiceNotes,
    OpusVoiceNote,
    OpusVoiceNoteCrowd,
    Omicron,
    Omega,
    Location,
    LocationCrowd,
    FullDuplex,
    CrowdCall,
    ForceOmicron,
    DigDisabled,
    PcAudioQuality,
    FdAudioQuality,
    CbsApn,
    P2pMobileNetwork,
    P2pWiFi,
    Message,
    MessageCrowd,
    Image,
    ImageCrowd,
    File,
    FileCrowd,
    Enterprise,
    Presence,
    PrivateFleet,
    LockedAccount,
    Contact,
    ContactCrowd,
    Encryption,
    RecordPtt,
    LiveLocation
}
