/*
 * Turns a Serializable object into Base64 text, such as an intent extra, and back. toString runs
 * standard Java serialization and Base64-encodes the bytes, and fromString decodes and
 * deserializes in one step.
 */
package com.motorola.ptt.util;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializationUtils {

    public static <T extends Serializable> T fromString(String intentExtra) throws IOException,
            ClassNotFoundException {
        // The cast to T is unchecked and erased, so a wrong type shows up as a ClassCastException
        // where the caller assigns the result.
        return (T) Base64.decodeToObject(intentExtra);
    }

    public static <T extends Serializable> String toString(T object) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        objectOutputStream.close();
        return Base64.encodeBytes(byteArrayOutputStream.toByteArray());
    }
}
