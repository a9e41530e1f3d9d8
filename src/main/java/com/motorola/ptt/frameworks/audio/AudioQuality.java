/*
 * Only position counts: the score-to-quality mapping depends on ordinals, so inserting or
 * reordering constants changes how engine scores read.
 */
package com.motorola.ptt.frameworks.audio;

/**
 * Quality of the received audio. The native engine reports a score that is this enum's ordinal
 * (XmppRil maps it with values()[score], and a score of values().length or more is UNKNOWN), so
 * the order is worst to best as every switch over it lists them.
 */
public enum AudioQuality {
    POOR,
    FAIR,
    GOOD,
    UNKNOWN
}
