/*
 * Models a request to change a running call: the nested Provider reads sid and the fd flag from a
 * modify-page element in omic1, and getChildElementXML writes both back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Asks to change the call of session sid, e.g. to upgrade it to full duplex.
 */
public class ModifyPageIq extends IQ {

    public static final String ELEMENT_NAME = "modify-page";

    public String sid;
    public boolean fullDuplex;

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + sid + "' fd='" + fullDuplex + "' />";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            ModifyPageIq modifyPage = new ModifyPageIq();
            modifyPage.sid = parser.getAttributeValue("", "sid");
            // parseBoolean ignores case and reads a missing or unrecognised fd as false, so only
            // true, in any case, asks for full duplex.
            modifyPage.fullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            return modifyPage;
        }
    }
}
