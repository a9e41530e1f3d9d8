/*
 * Represents a server command sent as an omicron-commands extension in the omic1 namespace,
 * holding a command type and a command timestamp as raw strings. The nested Provider reads both
 * attributes from the parser's current element, and toXML writes them back as attributes of an
 * empty element. CommandTypes maps a type string to a known command through fromValue, while the
 * extension itself stores the text unchecked.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class OmicronCommandsPacketExtension implements PacketExtension {
    public static final String ELEMENT_NAME = "omicron-commands";

    public static enum CommandTypes {
        RECONNECT("reconnect");

        final String mValue;

        CommandTypes(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Matches ignoring case, so "RECONNECT" and "reconnect" both give RECONNECT; any other
         * value, including null, falls through the loop and throws IllegalArgumentException.
         */
        public static CommandTypes fromValue(String value) throws IllegalArgumentException {
            for (CommandTypes c : CommandTypes.values()) {
                if (c.getValue().equalsIgnoreCase(value)) {
                    return c;
                }
            }
            // Not found!
            throw new IllegalArgumentException();
        }
    }

    /**
     * Kept as the text exactly as received; nothing here parses it as a number.
     */
    private String mServerCommandTimestamp;
    private String mCommandType;

    public OmicronCommandsPacketExtension() {
        // Nothing needs to be done here.
    }

    /**
     * Sets the server command timestamp for this packet.
     * 
     * @param timestamp
     *            the server command timestamp.
     */
    public void setServerCommandTimestamp(String timestamp) {
        mServerCommandTimestamp = timestamp;
    }

    public String getServerCommandTimestamp() {
        return mServerCommandTimestamp;
    }

    public void setCommandType(String type) {
        mCommandType = type;
    }

    public String getCommandType() {
        return mCommandType;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder();
        xml.append("<").append(ELEMENT_NAME);
        xml.append(" xmlns='").append(getNamespace()).append("'");
        // Uses the same attribute names, cmdTimestamp and type, that the Provider reads.
        xml.append(" cmdTimestamp='").append(mServerCommandTimestamp).append("'");
        xml.append(" type='").append(mCommandType).append("'");
        xml.append(">");
        xml.append("</").append(ELEMENT_NAME).append(">");
        return xml.toString();
    }

    @Override
    public String toString() {
        return "OmicronMessageStatus [commandType=" + mCommandType + ", serverCommandTimestamp="
                + mServerCommandTimestamp + "]";
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        // The literal omic1 is also the value the Provider checks for, so the two must stay in
        // step.
        return "omic1";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Rejects any element outside omic1 before reading; a missing attribute leaves the
            // matching field null.
            if (!parser.getNamespace().equals("omic1")) {
                throw new IllegalArgumentException("Not a omicron Message packet");
            }
            OmicronCommandsPacketExtension omicronMessageStatus = new OmicronCommandsPacketExtension();
            omicronMessageStatus.mServerCommandTimestamp = parser.getAttributeValue("",
                    "cmdTimestamp");
            omicronMessageStatus.mCommandType = parser.getAttributeValue("", "type");
            return omicronMessageStatus;
        }

    }
}
