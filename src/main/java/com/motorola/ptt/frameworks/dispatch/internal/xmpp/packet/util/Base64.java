/*
 * Wraps android.util.Base64 behind static encode and decode methods. decode ignores its options
 * argument and always decodes with DEFAULT. decodeToObject chains decode with Java object
 * deserialization.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Base64 with the static API the callers use; the coding is done by android.util.Base64.
 * Encoded text has no line breaks, and decoding skips whitespace.
 */
public final class Base64 {

    /**
     * Option of decode(String, int): plain decoding.
     */
    public static final int DECODE = 0;

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        // NO_WRAP omits the line breaks that DEFAULT would insert every 76 characters.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException on text that is not Base64.
     */
    public static byte[] decode(String text) {
        return decode(text, DECODE);
    }

    public static byte[] decode(String text, int options) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }

    /**
     * Reads back an object that was serialized and encoded; null when that fails.
     */
    public static Object decodeToObject(String encodedObject) {
        // try-with-resources closes the stream on every path; bad Base64 shows up as
        // IllegalArgumentException and, like a failed read, gives null.
        try (ObjectInputStream in =
                     new ObjectInputStream(new ByteArrayInputStream(decode(encodedObject)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
