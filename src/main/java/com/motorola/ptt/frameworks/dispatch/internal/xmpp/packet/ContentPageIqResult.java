package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

/**
 * Reply to a content page, typed RESULT by the constructor. Null fields are written as the text
 * "null" after escaping. error carries hasError as "true" or "false".
 */
public class ContentPageIqResult extends IQ {

    public static final String ELEMENT_NAME = "content-page";

    public String orig;
    public String ctype;
    public String cid;
    public boolean hasError;

    public ContentPageIqResult() {
        this.setType(IQ.Type.RESULT);
    }

    public String getOrig() {
        return orig;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public void setHasErrors(boolean hasError) {
        this.hasError = hasError;
    }

    @Override
    public String getChildElementXML() {
        String childElementXML = "<" + ELEMENT_NAME + " xmlns='" + "ocontent1" + "'" + " ctype='" + escape(ctype) + "'" + " cid='" + escape(cid)
                + "'" + " orig='" + escape(orig) + "'" + " error='" + hasError + "' />";
        return childElementXML;
    }

    private static String escape(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
