/*
 * The provider reads orig, page and count from the element. It then walks the children down to the
 * element's own closing tag and turns each contact into a ContactDiscoveredInfo. toXML writes the
 * same structure back, using each type's code, so a parsed page can be serialised again. The list
 * is filled only by the provider.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * One page of a contact discovery answer: contact children with the discovery type code, the
 * ufmi found and the key that was looked up.
 */
public class ContactDiscoveryResultPacketExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "contact-provider";
    public static final String NAMESPACE = "contactprovider";

    /**
     * getContacts hands out this list itself, so callers see and can change the parsed contents.
     */
    private final List<ContactDiscoveredInfo> mContacts = new ArrayList<ContactDiscoveredInfo>();
    private int mCount;
    private int mPage;
    private String mOrig;

    public List<ContactDiscoveredInfo> getContacts() {
        return mContacts;
    }

    public int getCount() {
        return mCount;
    }

    public int getPage() {
        return mPage;
    }

    public String getOrig() {
        return mOrig;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder("<" + ELEMENT_NAME + " xmlns='" + NAMESPACE
                + "' orig='" + mOrig + "' page='" + mPage + "' count='" + mCount + "'>");
        for (ContactDiscoveredInfo contact : mContacts) {
            // Only the key goes through StringUtils.escapeForXML; the type is written as its
            // numeric code.
            xml.append("<contact type='").append(contact.getType().getCode())
                    .append("' ufmi='").append(contact.getUfmi())
                    .append("' key='").append(StringUtils.escapeForXML(contact.getKey()))
                    .append("'/>");
        }
        return xml.append("</" + ELEMENT_NAME + ">").toString();
    }

    public static class Provider implements PacketExtensionProvider {

        /**
         * Missing or non-numeric numbers throw NumberFormatException.
         */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new Exception("Not a contact provider packet");
            }
            ContactDiscoveryResultPacketExtension result = new ContactDiscoveryResultPacketExtension();
            result.mOrig = parser.getAttributeValue("", "orig");
            result.mPage = Integer.parseInt(parser.getAttributeValue("", "page"));
            result.mCount = Integer.parseInt(parser.getAttributeValue("", "count"));
            // Depth of this element's start tag. For example, at depth 1 each contact start and
            // end tag is at depth 2, and the loop ends at the END_TAG back at depth 1.
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                // Any child other than contact is passed over, and so are contacts nested inside
                // other children.
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "contact".equals(parser.getName())) {
                    // Each contact needs a numeric type attribute; its code is turned into a
                    // ContactDiscoveryType by getByCode.
                    result.mContacts.add(new ContactDiscoveredInfo(
                            ContactDiscoveryType.getByCode(
                                    Integer.parseInt(parser.getAttributeValue("", "type"))),
                            parser.getAttributeValue("", "ufmi"),
                            parser.getAttributeValue("", "key")));
                }
            }
            return result;
        }
    }
}
