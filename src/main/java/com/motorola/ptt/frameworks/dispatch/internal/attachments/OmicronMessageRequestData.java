/*
 * Request holding a fixed id and settable text, reporting MESSAGE content typed as plain text.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

/**
 * Outgoing chat message. It is sent inside an XMPP IQ, not uploaded, so it has no payload stream.
 */
public class OmicronMessageRequestData extends AbstractContentRequestData {
    /**
     * Final and set only at construction, while the message text can be replaced through
     * setMessage at any time.
     */
    private final String mId;
    private String mMessage;

    public OmicronMessageRequestData(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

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

    @Override
    public String getMimeType() {
        return "text/plain";
    }
}
