/*
 * Models the server's notice that a crowd was removed; the nested Provider reads the crowd-id and
 * both server dates from the crowd-delete element's attributes, and getChildElementXML writes only
 * the crowd-id back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server tells that a crowd was deleted.
 */
public class CrowdDeletedIndicationIq extends AbstractCrowdIndicationIq {

    public static final String ELEMENT_NAME = "crowd-delete";

    private String mCrowdId;

    public String getCrowdId() {
        return mCrowdId;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' crowd-id='" + mCrowdId + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            CrowdDeletedIndicationIq iq = new CrowdDeletedIndicationIq();
            // A missing crowd-id leaves null, which getChildElementXML writes as crowd-id='null'.
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            // The dates reach the base class as the raw attribute strings, null when absent.
            iq.setServerReceivingDate(parser.getAttributeValue("", "serverReceivingDate"));
            iq.setServerCurrentDate(parser.getAttributeValue("", "serverCurrentDate"));
            return iq;
        }
    }
}
