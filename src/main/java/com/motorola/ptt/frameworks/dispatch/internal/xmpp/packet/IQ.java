/*
 * Base of every IQ packet: subclasses supply only their child element, and toXML builds the full
 * stanza around it from the attributes Packet appends, the type, the child, then any extensions
 * and error. Type maps each constant to its lower-case attribute value and back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * An info/query stanza. Subclasses give the child element; toXML wraps it in the iq element with
 * the type written as XMPP spells it.
 */
public abstract class IQ extends Packet {

    /**
     * Starts as GET, and setType keeps it non-null, so toXML never writes type="null".
     */
    private Type mType = Type.GET;

    public Type getType() {
        return mType;
    }

    /**
     * Null falls back to GET, the XMPP default.
     */
    public void setType(Type type) {
        mType = (type == null) ? Type.GET : type;
    }

    /**
     * The child element as XML, or null when the IQ has none.
     */
    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq");
        appendAttributes(buf);
        // Written in double quotes after the shared attributes; a RESULT packet with child c
        // becomes an iq start tag ending type="result", then c, extensions and error, then the
        // closing iq tag.
        buf.append(" type=\"").append(mType).append("\">");
        String childElementXML = getChildElementXML();
        // A null child, as from EmptyIQ, leaves the iq element holding only extensions and error.
        if (childElementXML != null) {
            buf.append(childElementXML);
        }
        appendExtensionsAndError(buf);
        return buf.append("</iq>").toString();
    }

    /**
     * The packet delivered in place of the answer to a request that timed out: a GET without a
     * child, flagged with timedOut.
     */
    public static IQ createTimeout() {
        IQ iq = new EmptyIQ();
        iq.timedOut = true;
        return iq;
    }

    /**
     * An IQ without a child element, for answers whose child no provider parses.
     */
    public static class EmptyIQ extends IQ {
        @Override
        public String getChildElementXML() {
            return null;
        }
    }

    public enum Type {
        GET("get"), SET("set"), RESULT("result"), ERROR("error");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        /**
         * The type attribute's value, e.g. "result".
         */
        @Override
        public String toString() {
            return mValue;
        }

        /**
         * Reads a type attribute; null or an unknown value gives null.
         */
        public static Type fromString(String value) {
            for (Type type : values()) {
                // Matching ignores case, so Result and RESULT both give RESULT.
                if (type.mValue.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
