/*
 * Packet extension in the omic1 namespace that lists the crowd-call status of each participant in
 * one session, keyed by the participant's from address. The Provider builds the map from nested
 * cc-status elements, update merges another group into it, and toXML writes it back. statuses is
 * assigned only by the Provider, so update and toXML expect an instance that was produced by
 * parsing.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CrowdCallParticipantStatusGroup implements PacketExtension {

    private static final String NAMESPACE = "omic1";
    public static final String ELEMENT_NAME = "cc-status-group2";

    private String sid;
    /**
     * Maps a from address to its status, with one entry per address.
     */
    private HashMap<String, CrowdCallParticipantStatus> statuses;

    /**
     * putAll overwrites statuses for addresses present in both groups and adds new ones; addresses
     * found only in this group are kept. The other group's sid is not copied.
     */
    public void update(CrowdCallParticipantStatusGroup grp) {
        statuses.putAll(grp.getStatuses());
    }

    @Override
    public String toXML() {
        StringBuilder statusGroupXML = new StringBuilder();
        statusGroupXML.append("<");
        statusGroupXML.append(ELEMENT_NAME);
        statusGroupXML.append(" xmlns='");
        statusGroupXML.append(NAMESPACE);
        statusGroupXML.append("'");
        statusGroupXML.append(" sid='");
        statusGroupXML.append(sid);
        statusGroupXML.append("'");
        statusGroupXML.append(">");

        // Output order follows HashMap iteration and is unspecified.
        for (Map.Entry<String, CrowdCallParticipantStatus> entry : statuses.entrySet()) {
            CrowdCallParticipantStatus status = entry.getValue();
            statusGroupXML.append("<cc-status");
            statusGroupXML.append(" from='");
            statusGroupXML.append(entry.getKey());
            statusGroupXML.append("'");
            statusGroupXML.append(" status='");
            statusGroupXML.append(status.status);
            statusGroupXML.append("'");
            // code and reason are written only for dropped participants, so a NOT_DROPPED status
            // yields just from, status and remote-recording.
            if (status.droppedReason != CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED) {
                statusGroupXML.append(" code='");
                statusGroupXML.append(status.droppedReason.code);
                statusGroupXML.append("'");
                statusGroupXML.append(" reason='");
                statusGroupXML.append(status.droppedReason.description);
                statusGroupXML.append("'");
            }
            // Written for every entry as 'true' or 'false'.
            statusGroupXML.append(" remote-recording='");
            statusGroupXML.append(status.recordingCall);
            statusGroupXML.append("'");
            statusGroupXML.append("/>");
        }
        statusGroupXML.append("</");
        statusGroupXML.append(ELEMENT_NAME);
        statusGroupXML.append(">");
        return statusGroupXML.toString();
    }

    public String getSid() {
        return sid;
    }

    public HashMap<String, CrowdCallParticipantStatus> getStatuses() {
        return statuses;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCallParticipantStatusGroup statusGroup = new CrowdCallParticipantStatusGroup();

            statusGroup.sid = parser.getAttributeValue("", "sid");

            HashMap<String, CrowdCallParticipantStatus> grpStatuses = new HashMap<String, CrowdCallParticipantStatus>();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                // Only cc-status start tags are handled; other nested elements are skipped.
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("cc-status")) {
                        String from = parser.getAttributeValue("", "from");
                        String status_str = parser.getAttributeValue("", "status");
                        String code = parser.getAttributeValue("", "code");
                        String reason = parser.getAttributeValue("", "reason");
                        // Boolean.parseBoolean returns true only for 'true' in any letter case, so
                        // a missing or any other value gives false.
                        boolean remoteRecording = Boolean.parseBoolean(parser.getAttributeValue("",
                                "remote-recording"));
                        CrowdCallParticipantStatus.Status status = CrowdCallParticipantStatus.Status.fromString(status_str);
                        CrowdCallParticipantStatus participantStatus =
                                new CrowdCallParticipantStatus(status, code, reason, remoteRecording);
                        // A repeated from address keeps the last cc-status read.
                        grpStatuses.put(from, participantStatus);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            // Assigned after the loop, so statuses is non-null on every group this Provider
            // returns, even when no cc-status was present.
            statusGroup.statuses = grpStatuses;

            return statusGroup;
        }
    }
}
