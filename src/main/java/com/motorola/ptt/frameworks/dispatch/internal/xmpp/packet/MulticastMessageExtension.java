/*
 * Writes an addresses extension in the multicast addressing namespace, listing one to-type address
 * per recipient. The comma-separated node names given to the constructor are split with
 * StringUtils.cslToList each time toXML runs. Each node gets "@" plus the domain returned by
 * XmppAccount.getDomain at that moment.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.util.StringUtils;

import java.util.List;

public class MulticastMessageExtension implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/address";
    public static final String ELEMENT_NAME = "addresses";
    private final String mJidNodesAsCsl;

    public MulticastMessageExtension(String nodesAsCsl) {
        mJidNodesAsCsl = nodesAsCsl;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder();
        xml.append("<").append(ELEMENT_NAME).append(" xmlns='").append(getNamespace());
        xml.append("'>");
        // Example: "n1,n2" yields two address elements, n1@domain and n2@domain, in the same order
        // as the list.
        List<String> jids = StringUtils.cslToList(mJidNodesAsCsl);
        for (String jid : jids) {
            xml.append("<address type='to' jid='").append(jid).append("@");
            xml.append(XmppAccount.getDomain()).append("'/>");
        }
        xml.append("</").append(ELEMENT_NAME).append(">");
        return xml.toString();
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
