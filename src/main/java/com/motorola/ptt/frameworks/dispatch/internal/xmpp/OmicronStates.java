/*
 * Tracks one Omicron call state for the whole process in a static field and answers whether an
 * incoming event may be processed in that state. canHandleEventInCurrentState only reads the
 * state. setOmicronStateAndEvent only writes it and does not check the transition, so checking
 * first and then recording the new state is up to the caller. Events and states are separate int
 * sets that both start at 1. The two name functions turn either kind of code into text for logs.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Tracks the current Omicron call state and tells which events can be handled in it.
 */

public class OmicronStates {

    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "XmppRil";

    // Event types
    public static final int PC_OMICRON_START_CALL_REQUEST_EVENT = 1;
    /**
     * Event codes 1 to 19. The PC_ and CC_ prefixes mark separate start and page paths that the
     * checks below treat differently.
     */
    public static final int PC_OMICRON_BINDING_COMPLETE_EVENT = 2;
    public static final int PC_OMICRON_REQUEST_FLOOR_EVENT = 3;
    public static final int PC_OMICRON_RELEASE_FLOOR_EVENT = 4;
    public static final int PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT = 5;
    public static final int PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT = 6;
    public static final int PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT = 7;
    public static final int PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT = 8;
    public static final int PC_OMICRON_ABORT_CALL_EVENT = 9;
    public static final int PC_OMICRON_END_CALL_RECEIVED_EVENT = 10;
    public static final int PC_OMICRON_ERROR_RECEIVED_EVENT = 11;
    /**
     * EVENT_NONE has a name but no case in the check, so it is never accepted.
     */
    public static final int EVENT_NONE = 12;
    public static final int CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT = 13;
    public static final int CC_OMICRON_START_CALL_REQUEST_EVENT = 14;
    public static final int PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT = 15;
    public static final int PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT = 16;
    public static final int PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT = 17;
    public static final int PC_ACCEPT_FULL_DUPLEX_EVENT = 18;
    public static final int PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT = 19;

    // States
    public static final int PC_OMICRON_IDLE_STATE = 1;
    /**
     * State codes 1 to 16 overlap the event numbers. For example, 7 is PC_OMICRON_TALKING_STATE as
     * a state but PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT as an event.
     */
    public static final int PC_OMICRON_START_CALL_REQ_STATE = 2;
    public static final int PC_OMICRON_START_CALL_REQ_SENT_STATE = 3;
    public static final int PC_OMICRON_PAGE_REQUEST_RCV_STATE = 4;
    public static final int PC_OMICRON_PAGE_RESPONSE_SENT_STATE = 5;
    public static final int PC_OMICRON_IN_CALL_IDLE_STATE = 6;
    public static final int PC_OMICRON_TALKING_STATE = 7;
    public static final int PC_OMICRON_LISTENING_STATE = 8;
    public static final int PC_OMICRON_WAIT_FOR_FLOOR_STATE = 9;
    public static final int CC_OMICRON_START_CALL_REQ_STATE = 10;
    public static final int CC_OMICRON_PAGE_REQUEST_RCV_STATE = 11;
    public static final int CC_OMICRON_PAGE_RESPONSE_SENT_STATE = 12;
    public static final int CC_OMICRON_START_CALL_REQ_SENT_STATE = 13;
    public static final int PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE = 14;
    public static final int PC_OMICRON_RINGING_STATE = 15;
    /**
     * No event case lists this state, so only abort, end-call and error events are accepted while
     * it is current.
     */
    public static final int PC_OMICRON_FULL_DUPLEX_STATE = 16;

    // Initialize to idle
    private static int mOmicronCallCurrentState = PC_OMICRON_IDLE_STATE;

    /**
     * Overwrites the shared state with any int, without validation; event is used only in the
     * verbose log line.
     */
    public static void setOmicronStateAndEvent(int state, int event) {
        mOmicronCallCurrentState = state;
        OLog.v(TAG, "setOmicronStateAndEvent, state: " + getOmicronStateName(mOmicronCallCurrentState)
                + " event:  " + getOmicronEventName(event));
    }

    /**
     * Returns the value from the last setter call, or PC_OMICRON_IDLE_STATE if the setter has not
     * been called.
     */
    public static int getOmicronCurrentState() {
        return mOmicronCallCurrentState;
    }

    /**
     * Returns true only when event has a case below and the current state is one that case lists.
     * Any other event code leaves canHandle false, and the state is never changed here.
     */
    public static boolean canHandleEventInCurrentState(int event) {
        boolean canHandle = false;
        switch (event) {
            // A PC call can start from idle or after a page request was received; for example,
            // state 4 accepts event 1.
            case PC_OMICRON_START_CALL_REQUEST_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                    canHandle = true;
                }
                break;
            }
            // Accepting full duplex needs a pending upgrade, shown by waiting for full duplex or
            // by ringing.
            case PC_ACCEPT_FULL_DUPLEX_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_RINGING_STATE) {
                    canHandle = true;
                }
                break;
            }
            // The floor can be requested only from in-call idle, when nobody holds it.
            case PC_OMICRON_REQUEST_FLOOR_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE) {
                    canHandle = true;
                }
                break;
            }
            // Binding completion is accepted before anything has been sent: in idle, or in the
            // start-request or page-received state of either the PC or CC path.
            case PC_OMICRON_BINDING_COMPLETE_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_PAGE_REQUEST_RCV_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                    canHandle = true;
                }
                break;
            }
            // Only the talking state can release the floor.
            case PC_OMICRON_RELEASE_FLOOR_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE) {
                    canHandle = true;
                }
                break;
            }
            // A PC page request is taken while idle or in PC_OMICRON_START_CALL_REQ_STATE, but not
            // once the start request is sent (state 3).
            case PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_STATE) {
                    canHandle = true;
                }
                break;
            }
            // Talking status is accepted after a PC or CC start request was sent, after a CC page
            // response was sent, or while waiting for the floor;
            // PC_OMICRON_PAGE_RESPONSE_SENT_STATE is not listed here, unlike the listening case.
            case PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_PAGE_RESPONSE_SENT_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_SENT_STATE) {
                    canHandle = true;
                }
                break;
            }
            // This is the widest floor-status rule. It accepts the sent states of both paths and
            // the in-call states 6, 7 and 9, but not listening itself or any full duplex state.
            case PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_PAGE_RESPONSE_SENT_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_PAGE_RESPONSE_SENT_STATE) {
                    canHandle = true;
                }
                break;
            }
            // Floor open is accepted only while the floor is held, which means talking or
            // listening.
            case PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_LISTENING_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE) {
                    canHandle = true;
                }
                break;
            }
            // Full duplex status is accepted right after a PC start request was sent or while an
            // upgrade is pending.
            case PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE) {
                    canHandle = true;
                }
                break;
            }
            // Abort, end-call and error are accepted in every state except idle, including unknown
            // values stored through the setter.
            case PC_OMICRON_ABORT_CALL_EVENT: {
                if (mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;
            }
            case PC_OMICRON_END_CALL_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;
            }
            case PC_OMICRON_ERROR_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;
            }
            // A CC page request is taken while idle or while a CC start request has not yet been
            // sent, matching the PC rule above.
            case CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_STATE) {
                    canHandle = true;
                }
                break;
            }
            // CC calls also start from PC_OMICRON_IDLE_STATE, because there is no separate CC idle
            // state.
            case CC_OMICRON_START_CALL_REQUEST_EVENT: {
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;
            }

            // Both full duplex events share one rule: the call must be in one of the four in-call
            // floor states (6 to 9) and not in any full duplex state.
            case PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT:
            case PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT:{
                if (mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_LISTENING_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE) {
                    canHandle = true;
                }
                break;
            }

            // A modify page request is accepted in the same four floor states and also while a
            // full duplex upgrade is pending or ringing.
            case PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT:{
                if (mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_LISTENING_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_RINGING_STATE) {
                    canHandle = true;
                }
                break;
            }
        }

        // Logged for every query together with the outcome, so rejected events appear in the log
        // under TAG.
        OLog.v(TAG, "canHandleEventInCurrentState=" + canHandle
                + ", state=" + getOmicronStateName()
                + " event=" + getOmicronEventName(event));

        return canHandle;
    }

    /**
     * Names the current shared state for log lines.
     */
    public static String getOmicronStateName() {
        return getOmicronStateName(mOmicronCallCurrentState);
    }

    /**
     * Unknown values fall back to their decimal text, so 42 gives "42" and logging never fails on
     * a bad code.
     */
    public static String getOmicronStateName(int state) {
        String states;
        switch (state) {
            case PC_OMICRON_IDLE_STATE:
                states = "PC_OMICRON_IDLE";
                break;
            case PC_OMICRON_START_CALL_REQ_STATE:
                states = "PC_OMICRON_START_CALL_REQ";
                break;
            case PC_OMICRON_START_CALL_REQ_SENT_STATE:
                states = "PC_OMICRON_START_CALL_REQ_SENT";
                break;
            case PC_OMICRON_PAGE_REQUEST_RCV_STATE:
                states = "PC_OMICRON_PAGE_REQUEST_RCV";
                break;
            case PC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                states = "PC_OMICRON_PAGE_RESPONSE_SENT";
                break;
            case PC_OMICRON_IN_CALL_IDLE_STATE:
                states = "PC_OMICRON_IN_CALL_IDLE";
                break;
            case PC_OMICRON_TALKING_STATE:
                states = "PC_OMICRON_TALKING";
                break;
            case PC_OMICRON_LISTENING_STATE:
                states = "PC_OMICRON_LISTENING";
                break;
            case PC_OMICRON_WAIT_FOR_FLOOR_STATE:
                states = "PC_OMICRON_WAIT_FOR_FLOOR";
                break;
            case CC_OMICRON_START_CALL_REQ_STATE:
                states = "CC_OMICRON_START_CALL_REQ";
                break;
            case CC_OMICRON_PAGE_REQUEST_RCV_STATE:
                states = "CC_OMICRON_PAGE_REQUEST_RCV";
                break;
            case CC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                states = "CC_OMICRON_PAGE_RESPONSE_SENT";
                break;
            case CC_OMICRON_START_CALL_REQ_SENT_STATE:
                states = "CC_OMICRON_START_CALL_REQ_SENT";
                break;
            // Names for states 14 to 16 keep the _STATE suffix that the other state names drop.
            case  PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE:
                states = "PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE";
                break;
            case  PC_OMICRON_RINGING_STATE:
                states = "PC_OMICRON_RINGING_STATE";
                break;
            case PC_OMICRON_FULL_DUPLEX_STATE:
                states = "PC_OMICRON_FULL_DUPLEX_STATE";
                break;
            default:
                states = String.valueOf(state);
                break;
        }
        return states;
    }

    /**
     * Every event constant from 1 to 19 has a case; any other int is printed as its number.
     */
    public static String getOmicronEventName(int event) {
        String events;
        switch (event) {
            case PC_ACCEPT_FULL_DUPLEX_EVENT:
                events = "PC_ACCEPT_FULL_DUPLEX_EVENT";
                break;
            case PC_OMICRON_ABORT_CALL_EVENT:
                events = "PC_OMICRON_ABORT_CALL_EVENT";
                break;
            case PC_OMICRON_BINDING_COMPLETE_EVENT:
                events = "PC_OMICRON_BINDING_COMPLETE_EVENT";
                break;
            // The text for events 10 and 11 differs from the constant name, ending in
            // EVENT_RECEIVED.
            case PC_OMICRON_END_CALL_RECEIVED_EVENT:
                events = "PC_OMICRON_END_CALL_EVENT_RECEIVED";
                break;
            case PC_OMICRON_ERROR_RECEIVED_EVENT:
                events = "PC_OMICRON_ERROR_EVENT_RECEIVED";
                break;
            case PC_OMICRON_RELEASE_FLOOR_EVENT:
                events = "PC_OMICRON_RELEASE_FLOOR_EVENT";
                break;
            case PC_OMICRON_REQUEST_FLOOR_EVENT:
                events = "PC_OMICRON_REQUEST_FLOOR_EVENT";
                break;
            case PC_OMICRON_START_CALL_REQUEST_EVENT:
                events = "PC_OMICRON_START_CALL_REQUEST_EVENT";
                break;
            case PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT:
                events = "PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT";
                break;
            case PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT:
                events = "PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT";
                break;
            case PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT:
                events = "PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT";
                break;
            case PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                events = "PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT";
                break;
            case PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT:
                events = "PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT";
                break;
            case PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT:
                events = "PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT";
                break;
            case PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT:
                events = "PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT";
                break;
            case PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT:
                events = "PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT";
                break;
            case EVENT_NONE:
                events = "EVENT_NONE";
                break;
            case CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                events = "CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT";
                break;
            case CC_OMICRON_START_CALL_REQUEST_EVENT:
                events = "CC_OMICRON_START_CALL_REQUEST_EVENT";
                break;
            default:
                events = String.valueOf(event);
                break;
        }
        return events;
    }
}
