package com.motorola.ptt.media.call;

import android.content.Context;

import com.motorola.ptt.media.MediaUtils;

public final class CallRecordUtils extends MediaUtils {
    public static String generateFileName(Context context, String callerId) {
        // '#' is stripped from the caller id before it is used in the file name
        String parsedCallerId = callerId.replace("#", "");
        // Passes no event direction and the "chd" extension to the shared path builder.
        return generateFilePath(context, parsedCallerId, null, "chd");
    }

    public static native int readAudioFileVocoder(String fileName);
}
