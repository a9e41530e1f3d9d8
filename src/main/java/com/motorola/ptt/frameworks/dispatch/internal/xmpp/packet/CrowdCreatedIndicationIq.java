/*
 * Models the server's notice of a new crowd and turns it back into XML. The nested Provider reads
 * the crowd-create element's attributes, then walks its children and collects the jid of each
 * member in document order; getChildElementXML writes the same shape back. Only the provider fills
 * the fields, so an instance made with new holds nulls, version 0 and no members.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server tells that a crowd was created: its id, owner, alias, version and members, each a
 * member child with a jid attribute.
 */
public class CrowdCreatedIndicationIq extends AbstractCrowdIndicationIq {

    public static final String ELEMENT_NAME = "crowd-create";

    private String mCrowdId;
    private String mOwner;
    private String mAlias;
    private int mCrowdVersion;
    /**
     * Filled only by the provider; never null, and empty when the element has no member children.
     */
    private final List<String> mMembers = new ArrayList<String>();

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getAlias() {
        return mAlias;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    /**
     * The list itself, so callers may rewrite its entries.
     */
    public List<String> getMembers() {
        return mMembers;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder("<" + ELEMENT_NAME + " xmlns='omic1' crowd-id='"
                + mCrowdId + "' owner='" + mOwner + "' alias='" + mAlias + "' ver='"
                + mCrowdVersion + "'>");
        for (String member : mMembers) {
            xml.append("<member jid='").append(member).append("'/>");
        }
        return xml.append("</" + ELEMENT_NAME + ">").toString();
    }

    public static class Provider implements IQProvider {

        /**
         * A missing or non-numeric ver throws NumberFormatException.
         */
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            CrowdCreatedIndicationIq iq = new CrowdCreatedIndicationIq();
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            iq.mOwner = parser.getAttributeValue("", "owner");
            iq.mAlias = parser.getAttributeValue("", "alias");
            iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "ver"));
            iq.setServerReceivingDate(parser.getAttributeValue("", "serverReceivingDate"));
            iq.setServerCurrentDate(parser.getAttributeValue("", "serverCurrentDate"));
            // Depth of the crowd-create start tag; the loop ends only at the end tag of that same
            // depth, so each member's own end tag does not stop it. For two members a and b the
            // events are start and end of member twice, then end of crowd-create, giving [a, b]
            // with the parser left on the closing tag.
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                // Text and other child elements are skipped; a member without a jid adds null.
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "member".equals(parser.getName())) {
                    iq.mMembers.add(parser.getAttributeValue("", "jid"));
                }
            }
            return iq;
        }
    }
}
