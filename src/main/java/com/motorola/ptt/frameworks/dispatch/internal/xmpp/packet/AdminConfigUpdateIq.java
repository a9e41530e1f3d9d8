/*
 * Parses the admin command and its execution id from an omic1 element. It writes them back in an
 * element named after AdminConfigUpdateIqResult.ELEMENT_NAME.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * An administrator's command to the client, e.g. "conf-update-check"; the answer echoes its
 * execution id.
 */
public class AdminConfigUpdateIq extends IQ {

    public String command;
    private String mExecutionId;

    public String getExecutionId() {
        return mExecutionId;
    }

    @Override
    public String getChildElementXML() {
        // Both attributes are echoed as parsed; an attribute that was missing is written as the
        // text null.
        return "<" + AdminConfigUpdateIqResult.ELEMENT_NAME + " xmlns='omic1' command='" + command
                + "' executionId='" + mExecutionId + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Rejects any element outside omic1 by throwing, instead of returning null.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            AdminConfigUpdateIq adminIq = new AdminConfigUpdateIq();
            adminIq.command = parser.getAttributeValue("", "command");
            adminIq.mExecutionId = parser.getAttributeValue("", "executionId");
            return adminIq;
        }
    }
}
