/*
 * Holds a capability answer in the ocontent1 namespace, either for a single address (for, cap,
 * cap64) or as a map of cap64 values per member. The nested Provider fills an instance from
 * incoming XML: it normalises the single-address fields and collects each nested cap element into
 * the map through setCrowdMembersCap. getChildElementXML writes the map form when any member entry
 * exists and the single-address form otherwise. Once a member has been added, the top-level for
 * and cap64 are no longer serialized.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;

public class CapabilityIqResult extends IQ {

    public static final String ELEMENT_NAME = "content-cap";
    public static final String CAP_ELEMENT_NAME = "cap";

    private String mAdress;
    private String mCap;
    private String mCap64;
    /**
     * Created lazily by setCrowdMembersCap. It stays null when no member entries were added, which
     * selects the single-address output.
     */
    private Map<String, String> mCrowdMembersCap;

    public String getAddress() {
        return mAdress;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder capabilityXml = new StringBuilder();
        capabilityXml.append("<");
        capabilityXml.append(ELEMENT_NAME);
        capabilityXml.append(" xmlns='");
        capabilityXml.append("ocontent1");
        capabilityXml.append("'");
        if (mCrowdMembersCap == null || mCrowdMembersCap.isEmpty()) {
            capabilityXml.append(" for='");
            capabilityXml.append(mAdress);
            capabilityXml.append("'");
            capabilityXml.append(" cap='");
            capabilityXml.append(mCap);
            capabilityXml.append("'");
            capabilityXml.append(" cap64='");
            capabilityXml.append(mCap64);
            capabilityXml.append("'");
        } else {
            // Writes one nested cap element with for/cap64 per member in HashMap iteration order,
            // which is unspecified. cap is not written in this form.
            capabilityXml.append(">");
            Iterator<Entry<String, String>> iterator = mCrowdMembersCap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, String> next = iterator.next();
                capabilityXml.append("<");
                capabilityXml.append(CAP_ELEMENT_NAME);
                capabilityXml.append(" for='");
                capabilityXml.append(next.getKey());
                capabilityXml.append("'");
                capabilityXml.append(" cap64='");
                capabilityXml.append(next.getValue());
                capabilityXml.append("'");
                capabilityXml.append(" />");
            }
            // Map form example: one entry b→7 gives <content-cap xmlns='ocontent1'><cap for='b'
            // cap64='7' /></content-cap>. This branch returns early, so the self-closing tag below
            // is not appended.
            capabilityXml.append("</");
            capabilityXml.append(ELEMENT_NAME);
            capabilityXml.append(">");
            return capabilityXml.toString();
        }
        capabilityXml.append(" />");
        return capabilityXml.toString();
    }

    public String getCap() {
        return mCap;
    }

    public void setCap(String cap) {
        this.mCap = cap;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Rejects any element whose namespace is not ocontent1, so the caller gets the thrown
            // Exception instead of a packet.
            if (!parser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            CapabilityIqResult capability = new CapabilityIqResult();

            capability.mAdress = parser.getAttributeValue("", "for");
            capability.mCap = parser.getAttributeValue("", "cap");
            capability.mCap64 = parser.getAttributeValue("", "cap64");

            // Missing or empty cap and cap64 become "0", so their getters return "0" rather than
            // null for a parsed packet. The address is left as read and may be null.
            if (TextUtils.isEmpty(capability.mCap)) {
                capability.mCap = "0";
            }
            if (TextUtils.isEmpty(capability.mCap64)) {
                capability.mCap64 = "0";
            }

            boolean done = false;
            while (!done) {
                // Reads forward through nested elements until the closing content-cap tag, leaving
                // the parser on that end tag for the caller.
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if (elementName.equals(CAP_ELEMENT_NAME)) {
                        String capString64 = parser.getAttributeValue("", "cap64");
                        String address = parser.getAttributeValue("", "for");
                        // Member addresses go through DispatchNumberUtils.getUfmiFromJid before
                        // they are used as map keys, while the top-level for attribute is stored
                        // unconverted.
                        address = DispatchNumberUtils.getUfmiFromJid(address);
                        capability.setCrowdMembersCap(address, capString64);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            return capability;
        }
    }

    public String getCap64() {
        return mCap64;
    }

    public Map<String, String> getCrowdMembersCap() {
        return mCrowdMembersCap;
    }

    /**
     * A repeated address replaces the earlier cap64 value, so the map holds one entry per
     * converted address.
     */
    public void setCrowdMembersCap(String address, String cap) {
        if (mCrowdMembersCap == null) {
            mCrowdMembersCap = new HashMap<String, String>();
        }
        this.mCrowdMembersCap.put(address, cap);
    }
}
