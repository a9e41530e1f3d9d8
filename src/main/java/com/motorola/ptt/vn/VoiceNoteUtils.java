/*
 * Voice-note helpers built on MediaUtils. They map a file's extension to a vocoder number ("vnf"
 * 1, "vhd" 2, "chd" read from the file, anything else -1). They also build file names and paths
 * whose extension matches the chosen codec, and estimate duration from file size. VoiceNotePlayer
 * relies on the vocoder mapping to validate and configure playback, and VoiceNoteRecorder relies
 * on generateFilePath.
 */
package com.motorola.ptt.vn;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentTypes;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.media.call.CallRecordUtils;

import java.io.File;

public final class VoiceNoteUtils extends MediaUtils {

    public static final int RECORD_TIME_LIMIT = 60;

    private static final int DEFAULT_PACKET_DURATION = 90;

    private static final int OPUS_PACKET_DURATION = 20;

    private static final int PACKET_LENGTH = 48;

    public static long calculateDuration(File file) {
        long packetDuration = DEFAULT_PACKET_DURATION;

        String filePath = file.getAbsolutePath();
        if (isOpus(filePath)) {
            packetDuration = OPUS_PACKET_DURATION;
        }

        long fileLength = file.length();
        // Integer division comes first, so a trailing partial packet is dropped. A 4,800-byte
        // ".vnf" file gives 4800 / 48 = 100 packets × 90 = 9,000; as ".vhd" it gives 100 × 20 =
        // 2,000.
        long duration = fileLength / PACKET_LENGTH * packetDuration;

        return duration;
    }

    public static String generateFileName(String ufmi, boolean toOpus) {
        return MediaUtils.generateFileName(ufmi, toOpus ? "vhd" : "vnf");
    }

    public static String generateFilePath(Context context, String ufmi,
            ConversationEvent.EventDirection direction, boolean toOpus) {

        String extension = toOpus ? "vhd" : "vnf";
        return generateFilePath(context, ufmi, direction, extension);
    }

    /**
     * "vhd" is always Opus, "chd" only when the vocoder stored in the file reads 2, and any other
     * extension is not.
     */
    public static boolean isOpus(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);

        switch (extension) {
            case "vhd":
                return true;
            case "chd":
                return CallRecordUtils.readAudioFileVocoder(path) == 2;
            default:
                return false;
        }
    }

    public static boolean isOpus(ContentTypes contentTypes) {
        return ContentTypes.VOICE_NOTE_OPUS.equals(contentTypes);
    }

    /**
     * The -1 default is what VoiceNotePlayer treats as a corrupted file.
     */
    public static int getAudioFileVocoder(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        switch (extension) {
            case "vnf":
                return 1;
            case "vhd":
                return 2;
            case "chd":
                return CallRecordUtils.readAudioFileVocoder(path);
            default:
                return -1;
        }
    }
}
