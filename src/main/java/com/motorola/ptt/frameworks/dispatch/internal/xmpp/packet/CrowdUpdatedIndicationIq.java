/*
 * Models the server's notice that a crowd changed and writes it back as XML. The nested Provider
 * reads crowd-id, ver, alias and the dates, then walks the children, sorting add and remove
 * elements into two lists created only on their first entry. getChildElementXML writes the alias
 * only when present, then all adds before all removes. The two-argument constructor builds the
 * same kind of notice locally with just an id and a version.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server tells that a crowd changed: its new version, maybe a new alias, and the members added
 * (add children) and removed (remove children), each with a jid attribute. A list is null when
 * no member of its kind changed.
 */
public class CrowdUpdatedIndicationIq extends AbstractCrowdIndicationIq {

    public static final String ELEMENT_NAME = "crowd-update";

    private String mCrowdId;
    private String mNewAlias;
    private int mCrowdVersion;
    /**
     * Null rather than empty when no entry of that kind arrived, so callers must check for null
     * before iterating either list.
     */
    private List<String> mMembersToAdd;
    private List<String> mMembersToRemove;

    public CrowdUpdatedIndicationIq() {
    }

    /**
     * A local indication that crowdId is now at version, with no member or alias change, dated
     * now.
     */
    public CrowdUpdatedIndicationIq(String crowdId, int version) {
        mCrowdId = crowdId;
        mCrowdVersion = version;
        setServerReceivingDate(null);
        setServerCurrentDate(null);
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getNewAlias() {
        return mNewAlias;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public List<String> getMembersToAdd() {
        return mMembersToAdd;
    }

    public List<String> getMembersToRemove() {
        return mMembersToRemove;
    }

    @Override
    public String getChildElementXML() {
        // For crowd c1 at version 4 with alias Team and one added member a, the result is
        // crowd-update with crowd-id='c1' ver='4' alias='Team' and one add child with jid='a'.
        StringBuilder xml = new StringBuilder("<" + ELEMENT_NAME + " xmlns='omic1' crowd-id='"
                + mCrowdId + "' ver='" + mCrowdVersion + "'");
        if (mNewAlias != null) {
            xml.append(" alias='").append(mNewAlias).append("'");
        }
        xml.append('>');
        appendMembers(xml, "add", mMembersToAdd);
        appendMembers(xml, "remove", mMembersToRemove);
        return xml.append("</" + ELEMENT_NAME + ">").toString();
    }

    /**
     * A null list writes nothing, so a notice without member changes serialises as an element with
     * no children.
     */
    private static void appendMembers(StringBuilder xml, String element, List<String> members) {
        if (members != null) {
            for (String member : members) {
                xml.append('<').append(element).append(" jid='").append(member).append("'/>");
            }
        }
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
            CrowdUpdatedIndicationIq iq = new CrowdUpdatedIndicationIq();
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            iq.mNewAlias = parser.getAttributeValue("", "alias");
            iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "ver"));
            iq.setServerReceivingDate(parser.getAttributeValue("", "serverReceivingDate"));
            iq.setServerCurrentDate(parser.getAttributeValue("", "serverCurrentDate"));
            int depth = parser.getDepth();
            // Stops at the end tag whose depth matches the crowd-update start tag; the self-closed
            // add and remove children emit their own end tags one level deeper and so do not end
            // the loop.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Each list is created lazily here, which keeps the rule that null means no change
                // of that kind; children with any other name are skipped.
                if ("add".equals(parser.getName())) {
                    if (iq.mMembersToAdd == null) {
                        iq.mMembersToAdd = new ArrayList<String>();
                    }
                    iq.mMembersToAdd.add(parser.getAttributeValue("", "jid"));
                } else if ("remove".equals(parser.getName())) {
                    if (iq.mMembersToRemove == null) {
                        iq.mMembersToRemove = new ArrayList<String>();
                    }
                    iq.mMembersToRemove.add(parser.getAttributeValue("", "jid"));
                }
            }
            return iq;
        }
    }
}
