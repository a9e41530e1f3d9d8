/*
 * Represents a content-status IQ in the ocontent1 namespace that reports a status for a content id
 * and a user, with two server timestamps. The nested Provider copies the attributes into the
 * public fields and then skips to the closing tag. getChildElementXML writes the same fields back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class ContentStatusIq extends IQ {

    public static final String ELEMENT_NAME = "content-status";
    /**
     * These are the status values to compare against getStatus(). The Provider stores whatever
     * text the status attribute holds, so other values can appear.
     */
    public static final String DELIVERED = "dlvr";
    public static final String FAILED = "fail";

    public String status;
    public String cid;
    public String forUser;
    public String ctype;
    /**
     * These stay 0 if the attribute is missing, and are set to the parse time if the attribute is
     * present but not a valid long.
     */
    public long serverCurrentDate;
    public long serverReceivingDate;

    public String getStatus() {
        return status;
    }

    public String getCid() {
        return cid;
    }

    public String getForUser() {
        return forUser;
    }

    @Override
    public String getChildElementXML() {
        String childElementXML = "<" + ELEMENT_NAME + " xmlns='" + "ocontent1" + "'" + " status='" + status + "'" + " ctype='" + ctype
                + "'" + " cid='" + cid + "'" + " for='" + forUser + "' serverCurrentDate='" + serverCurrentDate + "' serverReceivingDate='"
                + serverReceivingDate + "'" + " />";
        return childElementXML;
    }

    public static class Provider implements IQProvider {
        private static final String TAG = ContentStatusIq.class.getSimpleName();

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            ContentStatusIq contentPage = new ContentStatusIq();
            contentPage.status = parser.getAttributeValue("", "status");
            contentPage.ctype = parser.getAttributeValue("", "ctype");
            contentPage.cid = parser.getAttributeValue("", "cid");
            contentPage.forUser = parser.getAttributeValue("", "for");
            String serverCurrentDateStr = parser.getAttributeValue("", "serverCurrentDate");
            String serverReceivingDateStr = parser.getAttributeValue("", "serverReceivingDate");
            // One timestamp is shared by both fallbacks. Example: serverReceivingDate='' fails
            // parseLong and gets this value, while an absent attribute leaves the field at 0.
            long now = System.currentTimeMillis();

            if (serverCurrentDateStr != null) {
                try {
                    contentPage.serverCurrentDate = Long.parseLong(serverCurrentDateStr);
                } catch (NumberFormatException e) {
                    contentPage.serverCurrentDate = now;
                    OLog.e(TAG, "Server current date for content is not valid!");
                }
            }

            if (serverReceivingDateStr != null) {
                try {
                    contentPage.serverReceivingDate = Long.parseLong(serverReceivingDateStr);
                } catch (NumberFormatException e) {
                    contentPage.serverReceivingDate = now;
                    OLog.e(TAG, "Server receiving date for content is not valid!");
                }
            }

            boolean done = false;
            while (!done) {
                // Skips any nested content until the closing content-status tag, leaving the
                // parser there for the caller.
                int eventType = parser.next();

                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return contentPage;
        }
    }
}
