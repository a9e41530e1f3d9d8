/*
 * The provider keeps the element's own name, the session id, the originator passed through
 * StringUtils.parseBareAddress, and the track id. getChildElementXML writes these back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Incoming call alert ("ca-page" or "ca-page-omg"); the answer is written under the same name.
 */
public class CallAlertPageIq extends IQ {

    public String sid;
    public String name;
    public String originator;
    private String mTrackId;

    public String getTrackId() {
        return mTrackId;
    }

    @Override
    public String getChildElementXML() {
        // The answer element takes the parsed name, so a ca-page is answered as ca-page and a
        // ca-page-omg as ca-page-omg.
        return "<" + name + " xmlns='omic1' sid='" + sid + "' orig='" + originator
                + "' trackId='" + mTrackId + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            CallAlertPageIq page = new CallAlertPageIq();
            // getName gives the local name of the current start tag, which becomes the answer's
            // element name.
            page.name = parser.getName();
            page.sid = parser.getAttributeValue("", "sid");
            page.originator = StringUtils.parseBareAddress(parser.getAttributeValue("", "orig"));
            page.mTrackId = parser.getAttributeValue("", "trackId");
            return page;
        }
    }
}
