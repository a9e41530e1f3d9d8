/*
 * Builds the answer to a modify-page request under the same element name, saying whether the
 * change is accepted and, if not, giving a code and reason.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

/**
 * Answer to a ModifyPageIq. An acceptance carries code 0 and an empty reason.
 */
public class ModifyPageIqResult extends IQ {

    private final String mSid;
    private final boolean mAccept;
    private final int mCode;
    private final String mReason;

    public ModifyPageIqResult(String sid, boolean accept) {
        this(sid, accept, 0, "");
    }

    public ModifyPageIqResult(String sid, boolean accept, int code, String reason) {
        setType(IQ.Type.RESULT);
        mSid = sid;
        mAccept = accept;
        mCode = code;
        mReason = reason;
    }

    @Override
    public String getChildElementXML() {
        // sid goes through htmlEncode, a null sid being written as the text null; accept comes out
        // as true or false.
        return "<" + ModifyPageIq.ELEMENT_NAME + " xmlns='omic1' sid='" + TextUtils.htmlEncode(String.valueOf(mSid)) + "' accept='"
                + mAccept + "' code='" + mCode + "' reason='" + mReason + "' />";
    }
}
