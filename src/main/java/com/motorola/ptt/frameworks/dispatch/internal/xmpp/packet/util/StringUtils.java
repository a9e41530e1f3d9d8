/*
 * Static helpers for the XMPP packet code: they split a JID string at its first '@' or first '/',
 * build random alphanumeric strings from one shared SecureRandom, escape text for XML, and test
 * for null or empty. The random source is the only state they keep, so the helpers can be called
 * from any thread in any order.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * JID and XML text helpers for the packet classes.
 */
public final class StringUtils {

    /**
     * randomString draws from these 62 characters, and each is equally likely because nextInt
     * picks a uniform index into the array.
     */
    private static final char[] RANDOM_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final Random sRandom = new SecureRandom();

    private StringUtils() {
    }

    /**
     * The node of a JID: "100*200*3@d.example/res" gives "100*200*3"; a JID without node gives "".
     */
    public static String parseName(String jid) {
        if (jid == null) {
            return null;
        }
        // Only the first '@' counts. An '@' at index 0, as in "@d.example", also gives "" because
        // nothing comes before it.
        int atIndex = jid.indexOf('@');
        return atIndex <= 0 ? "" : jid.substring(0, atIndex);
    }

    /**
     * The JID without its resource: "a@d.example/res" gives "a@d.example".
     */
    public static String parseBareAddress(String jid) {
        if (jid == null) {
            return null;
        }
        int slashIndex = jid.indexOf('/');
        return slashIndex < 0 ? jid : jid.substring(0, slashIndex);
    }

    /**
     * Letters and digits; a length below 1 gives "".
     */
    public static String randomString(int length) {
        // Math.max keeps a negative length away from the StringBuilder constructor, which rejects
        // a negative capacity. The loop then runs zero times.
        StringBuilder buf = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            buf.append(RANDOM_CHARS[sRandom.nextInt(RANDOM_CHARS.length)]);
        }
        return buf.toString();
    }

    /**
     * Escapes the five XML special characters, so the text can stand in an attribute or element.
     */
    public static String escapeForXML(String text) {
        if (text == null) {
            return null;
        }
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The capacity is only a starting
        // size, because the builder grows as entities lengthen the text.
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&apos;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
