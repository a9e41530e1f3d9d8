/*
 * Starts native call recordings into files named by CallRecordUtils, hands callers a Media
 * describing the new file, and keeps the last file path and a target conversation event id in one
 * shared instance until clear() resets them. Static checks decide whether call recording or
 * automatic voice notes are allowed for a context or crowd.
 */
package com.motorola.ptt.recorder;

import android.content.Context;
import android.preference.PreferenceManager;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.call.CallRecordUtils;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;

public final class CallRecorderManager {

    private final static String TAG = "CallRecorderManager";

    /**
     * Created on the first getInstance() call and reused afterwards, so the path and event id are
     * shared by all callers.
     */
    private static CallRecorderManager sInstance;

    /**
     * -1 means no target event; clear() restores it.
     */
    private long mTargetConversationEventId = -1;
    private String mLastFilePath = null;

    public static CallRecorderManager getInstance() {
        if (null == sInstance) {
            sInstance = new CallRecorderManager();
        }
        return sInstance;
    }

    public Media start(Context ctx, String crowdId) {
        OLog.v(TAG, "Starting new call record.");

        // The path is stored before the native recording starts, so getLastFilePath() names this
        // file once start() begins.
        String outputFile = CallRecordUtils.generateFileName(ctx, crowdId);
        mLastFilePath = outputFile;
        startNewRecord(outputFile);

        Media media = new Media();
        media.setPath(outputFile);
        // Size is 0 because recording has only just begun.
        media.setSize(0L);
        return media;
    }

    public static boolean canRecordCalls(Context ctx) {
        // The &= form always queries the capability, even without storage permission; the && below
        // reads the preference only when both earlier checks passed.
        boolean r = PermissionManager.hasStoragePermissions(ctx);
        r &= CapabilityManager.getInstance(ctx).isSelfRecordPttCapable();
        // Any non-zero stored value enables recording.
        r = r && (PreferenceManager.getDefaultSharedPreferences(ctx).getLong(
                "preference_record_ptt", 0L) != 0L);

        return r;
    }

    public static boolean canRecordAutoVoiceNote(Context ctx, String crowdId) {
        // The && skips the DAO lookup for an invalid address; a valid crowd needs its flag equal
        // to exactly 1.
        return PttUtils.isValidCrowdAddress(crowdId)
                && new CrowdDAO().getCrowd(ctx, crowdId, false)
                        .getAutoVoiceNoteEnabled() == 1;
    }

    public void clear() {
        mTargetConversationEventId = -1;
        mLastFilePath = null;
    }

    public native void stop();

    private native void startNewRecord(String outputFilePath);

    public long getTargetConversationEventId() {
        return mTargetConversationEventId;
    }

    public void setTargetConversationEventId(long targetConversationEventId) {
        this.mTargetConversationEventId = targetConversationEventId;
    }

    public String getLastFilePath() {
        return mLastFilePath;
    }
}
