/*
 * Carries the code attribute of a call alert answer. The Provider reads it from the element in
 * omic1, and getChildElementXML writes it back under the request's element name, ca.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The outcome of a call alert; code is the decimal call-end cause it reports.
 */
public class StartCallAlertIqResult extends IQ {

    public String code;

    @Override
    public String getChildElementXML() {
        return "<" + StartCallAlertIq.ELEMENT_NAME + " xmlns='omic1' code='" + code + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            StartCallAlertIqResult result = new StartCallAlertIqResult();
            // Kept as text, not parsed as a number; a missing attribute leaves code null.
            result.code = parser.getAttributeValue("", "code");
            return result;
        }
    }
}
