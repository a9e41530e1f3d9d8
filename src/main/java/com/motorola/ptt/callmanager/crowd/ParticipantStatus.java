/*
 * A member holds exactly one of these four states at a time.
 */
package com.motorola.ptt.callmanager.crowd;

/**
 * Status of a crowd member in a crowd call as the member list shows it.
 */
public enum ParticipantStatus {
    Pending,
    Joined,
    NotCapable,
    Left
}
