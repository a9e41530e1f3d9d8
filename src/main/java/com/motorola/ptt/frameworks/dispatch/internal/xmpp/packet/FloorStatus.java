/*
 * Carries the floor state of a call as an extension in the omic1 namespace. The nested Provider
 * reads every field from the floor element's attributes, falling back to defaults for vocoder and
 * channel, and toXML writes them back under the same attribute names. Only the provider fills the
 * fields, so a status made with new holds null sid and state, the current DEFAULT_VOCODER, channel
 * 1 and no options.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Floor state of a call ("talking", "listening", "fd" or "open"), with who talks, the vocoder and
 * its options (PL packet length, RR redundancy, PT offset), the channel to use (1 relay, 128
 * peer-to-peer) and whether the call is recorded.
 */
public class FloorStatus implements PacketExtension {

    public static final String ELEMENT_NAME = "floor";
    /**
     * The only attribute names the provider copies into the vocoder options; any other attribute
     * on the element is ignored.
     */
    private static final String[] VOCODER_OPTION_NAMES = {"PL", "RR", "PT"};

    /**
     * Vocoder bit flag used when a call states none: 1 VSELP, 2 OPUS. Changed from the settings.
     */
    public static int DEFAULT_VOCODER = 2;

    private String mSid;
    private String mState;
    private String mTalker;
    /**
     * Read when the object is built, so a later change to DEFAULT_VOCODER affects only statuses
     * created afterwards.
     */
    private int mVocoder = DEFAULT_VOCODER;
    /**
     * Keys are only those names from VOCODER_OPTION_NAMES present on the element; the getter hands
     * out this map itself, not a copy.
     */
    private HashMap<String, Integer> mVocoderOptions = new HashMap<String, Integer>();
    private int mCallChannelTarget = 1;
    private Boolean mCallRecording;

    public String getSid() {
        return mSid;
    }

    public String getState() {
        return mState;
    }

    public String getTalker() {
        return mTalker;
    }

    public int getVocoder() {
        return mVocoder;
    }

    public HashMap<String, Integer> getVocoderOptions() {
        return mVocoderOptions;
    }

    public int getCallChannelTarget() {
        return mCallChannelTarget;
    }

    /**
     * Null when the status does not say.
     */
    public Boolean isCallRecording() {
        return mCallRecording;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    @Override
    public String toXML() {
        // sid and state are always written, as the text null when unset; talker and call-recording
        // are written only when present.
        StringBuilder xml = new StringBuilder("<" + ELEMENT_NAME + " xmlns='omic1'");
        xml.append(" sid='").append(mSid).append("' state='").append(mState).append("'");
        if (mTalker != null) {
            xml.append(" talker='").append(mTalker).append("'");
        }
        xml.append(" vocoder='").append(mVocoder).append("' call-channel='")
                .append(mCallChannelTarget).append("'");
        if (mCallRecording != null) {
            xml.append(" call-recording='").append(mCallRecording).append("'");
        }
        // HashMap order is unspecified, so option attributes may come out in any order; with only
        // PL set to 20 the tail is PL='20'.
        for (Map.Entry<String, Integer> option : mVocoderOptions.entrySet()) {
            xml.append(' ').append(option.getKey()).append("='").append(option.getValue()).append("'");
        }
        return xml.append(" />").toString();
    }

    public static class Provider implements PacketExtensionProvider {

        /**
         * Missing vocoder and channel give DEFAULT_VOCODER and 1; non-numeric ones throw.
         */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            FloorStatus status = new FloorStatus();
            status.mSid = parser.getAttributeValue("", "sid");
            status.mState = parser.getAttributeValue("", "state");
            status.mTalker = parser.getAttributeValue("", "talker");
            String vocoder = parser.getAttributeValue("", "vocoder");
            if (vocoder != null) {
                status.mVocoder = Integer.parseInt(vocoder);
            }
            String channel = parser.getAttributeValue("", "call-channel");
            if (channel != null) {
                status.mCallChannelTarget = Integer.parseInt(channel);
            }
            String recording = parser.getAttributeValue("", "call-recording");
            if (recording != null) {
                // Boolean.valueOf ignores case: TRUE and true give true, and any other text such
                // as yes gives false.
                status.mCallRecording = Boolean.valueOf(recording);
            }
            for (String name : VOCODER_OPTION_NAMES) {
                String value = parser.getAttributeValue("", name);
                if (value != null) {
                    // Integer.valueOf throws NumberFormatException on a non-numeric option, which
                    // fails the whole parse.
                    status.mVocoderOptions.put(name, Integer.valueOf(value));
                }
            }
            return status;
        }
    }
}
