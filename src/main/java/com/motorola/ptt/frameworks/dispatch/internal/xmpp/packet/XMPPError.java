/*
 * Holds one stanza error, either read by PacketParserUtils.parseError or built for a reply, and
 * writes it back with toXML. The output is the type attribute, then the condition as an empty
 * element in the stanzas namespace, then each extension. All state is fixed in the constructor,
 * and Condition gives the wire names used to build and compare conditions.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import java.util.Collections;
import java.util.List;

/**
 * The error element of a stanza: its type, its defined condition (the name of the element in the
 * stanzas namespace) and any application-specific extensions.
 */
public class XMPPError {

    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private final String mType;
    private final String mCondition;
    private final List<PacketExtension> mExtensions;

    public XMPPError(String type, String condition, List<PacketExtension> extensions) {
        mType = type;
        mCondition = condition;
        // A null list becomes an empty one, so getExtension and toXML can loop with no null check.
        mExtensions = (extensions == null) ? Collections.<PacketExtension>emptyList() : extensions;
    }

    /**
     * The condition as XMPP writes it, e.g. "item-not-found"; compare it with
     * Condition.toString().
     */
    public String getCondition() {
        return mCondition;
    }

    /**
     * Both name and namespace must match; the first match in list order is returned, or null if
     * none matches.
     */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension extension : mExtensions) {
            if (elementName.equals(extension.getElementName())
                    && namespace.equals(extension.getNamespace())) {
                return extension;
            }
        }
        return null;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<error");
        // A null type or condition is simply left out; type cancel with condition item-not-found
        // gives <error type="cancel"><item-not-found
        // xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/></error>.
        if (mType != null) {
            buf.append(" type=\"").append(mType).append('"');
        }
        buf.append('>');
        if (mCondition != null) {
            buf.append('<').append(mCondition).append(" xmlns=\"").append(NAMESPACE).append("\"/>");
        }
        for (PacketExtension extension : mExtensions) {
            buf.append(extension.toXML());
        }
        return buf.append("</error>").toString();
    }

    /**
     * Defined conditions; toString gives the element name on the wire.
     */
    public enum Condition {
        /**
         * Constant names use underscores where the wire name has hyphens, and toString gives the
         * hyphenated form.
         */
        undefined_condition("undefined-condition"),
        feature_not_implemented("feature-not-implemented"),
        interna_server_error("internal-server-error"),
        item_not_found("item-not-found"),
        service_unavailable("service-unavailable");

        private final String mValue;

        Condition(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }
}
