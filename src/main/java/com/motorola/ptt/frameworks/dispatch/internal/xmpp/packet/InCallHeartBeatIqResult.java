/*
 * Builds the reply to a ping for one session, reusing the ping element name.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

/**
 * Answer to an InCallHeartBeatIq for session sid.
 */
public class InCallHeartBeatIqResult extends IQ {

    private final String mSid;

    public InCallHeartBeatIqResult(String sid) {
        setType(IQ.Type.RESULT);
        mSid = sid;
    }

    @Override
    public String getChildElementXML() {
        // htmlEncode escapes markup characters in sid, and String.valueOf turns a null sid into
        // the text null.
        return "<" + InCallHeartBeatIq.ELEMENT_NAME + " xmlns='omic1' sid='" + TextUtils.htmlEncode(String.valueOf(mSid)) + "' />";
    }
}
