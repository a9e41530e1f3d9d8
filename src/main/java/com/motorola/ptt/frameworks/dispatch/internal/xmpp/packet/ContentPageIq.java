/*
 * Models a content-page IQ in the ocontent1 namespace that describes an item sent by an
 * originator: its type, its content id, an optional crowd id and two server timestamps. The nested
 * Provider reads those attributes, plus a metaData string exposed through getJsonMetaData, and
 * then skips to the element's closing tag. getChildElementXML writes the fields back, including
 * isAutoVoiceNotes and numberOfStreamedPTTs. Those two are not read by the Provider and can only
 * be set through their public fields. metaData is not written.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class ContentPageIq extends IQ {

    public static final String ELEMENT_NAME = "content-page";
    private static final String TAG = ContentPageIq.class.getSimpleName();

    public String orig;
    public String ctype;
    public String cid;
    /**
     * These stay 0 when the attribute is absent. AbstractCrowdIndicationIq, by contrast,
     * substitutes the current time for missing input.
     */
    private long serverCurrentDate;
    private long serverReceivingDate;

    public long numberOfStreamedPtts;
    public String isAutoVoiceNotes;
    private String jsonMetaData;
    private String mCrowdId;

    public String getOrig() {
        return orig;
    }

    public String getContentType() {
        return ctype;
    }

    public String getCid() {
        return cid;
    }

    public long getServerCurrentDate() {
        return this.serverCurrentDate;
    }

    public long getServerReceivingDate() {
        return this.serverReceivingDate;
    }

    public String getJsonMetaData() {
        return this.jsonMetaData;
    }

    public String getCrowdId() {
        return this.mCrowdId;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder contentPageXml = new StringBuilder();
        contentPageXml.append("<");
        contentPageXml.append(ELEMENT_NAME);
        contentPageXml.append(" xmlns='");
        contentPageXml.append("ocontent1");
        contentPageXml.append("'");

        contentPageXml.append(" orig='");
        contentPageXml.append(orig);
        contentPageXml.append("'");

        contentPageXml.append(" ctype='");
        contentPageXml.append(ctype);
        contentPageXml.append("'");

        contentPageXml.append(" cid='");
        contentPageXml.append(cid);
        contentPageXml.append("'");

        contentPageXml.append(" isAutoVoiceNotes='");
        contentPageXml.append(isAutoVoiceNotes);
        contentPageXml.append("'");

        contentPageXml.append(" numberOfStreamedPTTs='");
        contentPageXml.append(numberOfStreamedPtts);
        contentPageXml.append("'");

        contentPageXml.append(" serverCurrentDate='");
        contentPageXml.append(serverCurrentDate);
        contentPageXml.append("'");

        contentPageXml.append(" serverReceivingDate='");
        contentPageXml.append(serverReceivingDate);
        contentPageXml.append("'");

        // crowdId is emitted only when set, so pages without a crowd id carry no crowdId
        // attribute.
        if (mCrowdId != null) {
            contentPageXml.append(" crowdId='");
            contentPageXml.append(mCrowdId);
            contentPageXml.append("'");
        }

        contentPageXml.append(" />");

        return contentPageXml.toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            ContentPageIq contentPage = new ContentPageIq();
            contentPage.orig = parser.getAttributeValue("", "orig");
            contentPage.ctype = parser.getAttributeValue("", "ctype");
            contentPage.cid = parser.getAttributeValue("", "cid");
            contentPage.jsonMetaData = parser.getAttributeValue("", "metaData");
            contentPage.mCrowdId = parser.getAttributeValue("", "crowdId");
            String serverCurrentDateStr = parser.getAttributeValue("", "serverCurrentDate");
            String serverReceivingDateStr = parser.getAttributeValue("", "serverReceivingDate");
            // Captured once, so both dates fall back to the same instant if both fail to parse.
            long now = System.currentTimeMillis();

            // Only a null (absent) attribute is skipped; an empty string reaches parseLong, throws
            // NumberFormatException and becomes now. Example: serverCurrentDate='abc' gives now, a
            // missing attribute gives 0, and '42' gives 42.
            if (serverCurrentDateStr != null) {
                try {
                    contentPage.serverCurrentDate = Long.parseLong(serverCurrentDateStr);
                } catch (NumberFormatException e) {
                    contentPage.serverCurrentDate = now;
                    OLog.e(TAG, "Server current date for attachment is not valid!");
                }
            }

            if (serverReceivingDateStr != null) {
                try {
                    contentPage.serverReceivingDate = Long.parseLong(serverReceivingDateStr);
                } catch (NumberFormatException e) {
                    contentPage.serverReceivingDate = now;
                    OLog.e(TAG, "Server receiving date for attachment is not valid!");
                }
            }

            boolean done = false;
            while (!done) {
                // Child elements are ignored. The loop stops only at the closing content-page tag,
                // so the parser ends positioned at the end of this element.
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
