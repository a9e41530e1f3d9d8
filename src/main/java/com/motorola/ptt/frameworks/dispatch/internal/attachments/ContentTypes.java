/*
 * Maps each content type to the string sent as ctype in Content-Info. fromValue() checks the types
 * in order, matching case-insensitively, and throws IllegalArgumentException when none matches,
 * including for null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

public enum ContentTypes {
    LOCATION("location"),
    IMAGE("image"),
    VOICE_NOTE_OPUS("vhd"),
    VOICE_NOTE_VSELP("vn"),
    MESSAGE("message"),
    FILE("document"),
    THUMBNAIL("thumbnail"),
    CONTACT("contact"),
    LIVE_LOCATION("live_location");

    final String mValue;

    ContentTypes(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public static ContentTypes fromValue(String value) throws IllegalArgumentException {
        ContentTypes[] values = values();

        for (ContentTypes item : values) {
            if (item.getValue().equalsIgnoreCase(value)) {
                return item;
            }
        }

        throw new IllegalArgumentException();
    }
}
