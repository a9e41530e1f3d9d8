/*
 * Holds the integer code tables for detailed call state, call type and dispatch technology. The
 * state classes switch on these codes in their toString methods. A static helper names a
 * technology code.
 */
package com.motorola.ptt.frameworks.dispatch;

public class DispatchManager {

	public static final int DETAILED_DISPATCH_CALL_STATE_IDLE_OR_DISCONNECTED = 0;
	public static final int DETAILED_DISPATCH_CALL_STATE_CONNECTING = 1;
	public static final int DETAILED_DISPATCH_CALL_STATE_TALKING = 2;
	public static final int DETAILED_DISPATCH_CALL_STATE_LISTENING = 3;
	public static final int DETAILED_DISPATCH_CALL_STATE_LISTEN_INHIBIT = 4;
	public static final int DETAILED_DISPATCH_CALL_STATE_TALK_INHIBIT = 5;

	public static final int DISPATCH_CALL_TYPE_NONE = 0;
	public static final int DISPATCH_CALL_TYPE_PRIVATE_CALL = 1;
	public static final int DISPATCH_CALL_TYPE_TALK_GROUP = 2;
	public static final int DISPATCH_CALL_TYPE_CALL_ALERT = 3;
	/**
	 * SDG is numbered 4, ahead of the two MOTOTALK types, so the codes do not follow the order in
	 * which DetailedDispatchCallState.toString lists them.
	 */
	public static final int DISPATCH_CALL_TYPE_SDG_CALL = 4;
	public static final int DISPATCH_CALL_TYPE_MOTOTALK_PRIVATE_CALL = 5;
	public static final int DISPATCH_CALL_TYPE_MOTOTALK_GROUP_CALL = 6;

	public static final int DISPATCH_TECHNOLOGY_UNKNOWN = 0;
	public static final int DISPATCH_TECHNOLOGY_IDEN = 1;
	public static final int DISPATCH_TECHNOLOGY_POC = 2;
	public static final int DISPATCH_TECHNOLOGY_NDM = 3;
	public static final int DISPATCH_TECHNOLOGY_QCHAT = 4;
	public static final int DISPATCH_TECHNOLOGY_OMICRON = 5;

	/**
	 * Out-of-range codes and DISPATCH_TECHNOLOGY_UNKNOWN both return "UNKNOWN", so the result
	 * cannot tell 0 apart from, say, 7.
	 */
	public static final String dispatchTechnologyToString(int dispatchTech) {
		switch (dispatchTech) {
		case DISPATCH_TECHNOLOGY_UNKNOWN:
			return "UNKNOWN";
		case DISPATCH_TECHNOLOGY_IDEN:
			return "IDEN";
		case DISPATCH_TECHNOLOGY_POC:
			return "POC";
		case DISPATCH_TECHNOLOGY_NDM:
			return "NDM";
		case DISPATCH_TECHNOLOGY_QCHAT:
			return "QCHAT";
		case DISPATCH_TECHNOLOGY_OMICRON:
			return "OMICRON";
		default:
			return "UNKNOWN";
		}
	}

}
