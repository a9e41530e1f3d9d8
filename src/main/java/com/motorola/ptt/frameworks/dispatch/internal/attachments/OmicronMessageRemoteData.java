/*
 * Holds an incoming message's text, reporting MESSAGE as its content type; the text is null until
 * setMessage runs.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

/**
 * Incoming chat message received over XMPP.
 */
public class OmicronMessageRemoteData extends AbstractContentRemoteData {
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.MESSAGE;
    }
}
