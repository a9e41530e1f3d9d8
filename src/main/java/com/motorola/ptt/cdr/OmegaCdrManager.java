/*
 * Stores records as JSON files in an omega_cdrs folder under the app's internal files directory,
 * one file per record named from its start timestamp, and later uploads or clears them.
 * saveCdrData writes a file and deleteCdrData removes the one that matches a record.
 * sendPendingData posts every file in the folder, one after another, through
 * OmegaCdrRequestManager, which deletes each file the server accepts. clearPendingData removes all
 * the files and then the folder. All paths use the application context from MainApp.
 */
package com.motorola.ptt.cdr;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class OmegaCdrManager {
    private static final String TAG = OmegaCdrManager.class.getSimpleName();

    private static final String OMEGA_CDR_FOLDER = "/omega_cdrs/";

    private static OmegaCdrManager sInstance = null;

    /**
     * Lazily creates the single instance on the first call.
     */
    public static OmegaCdrManager getInstance() {
        if (sInstance == null) {
            sInstance = new OmegaCdrManager();
        }
        return sInstance;
    }

    private OmegaCdrManager() {
    }

    public void saveCdrData(OmegaCdr Cdr) {
        Context context = MainApp.getInstance();
        // Serializes first; a null result means nothing is written.
        String cdr = Cdr.toJson(context);

        File file;
        FileOutputStream fileOutputStream = null;

        if (cdr != null) {
            String filePath = getOmegaCdrFilePath(context, Cdr);
            try {
                file = new File(filePath);
                File dir = file.getParentFile();
                // mkdirs returns false when the folder already exists, so isDirectory is also
                // checked before giving up.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    OLog.e(TAG,"Fail to write Omega Cdr folder.");
                    return;
                }
                fileOutputStream = new FileOutputStream(file);
                // Overwrites any existing file, so two records with the same start timestamp share
                // one file and the later save wins.
                fileOutputStream.write(cdr.getBytes());
            } catch (Exception e) {
                OLog.e(TAG,"Fail to write Omega Cdr file.", e);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public void deleteCdrData(OmegaCdr cdr) {
        Context context = MainApp.getInstance();
        String filePath = getOmegaCdrFilePath(context, cdr);
        File file = new File(filePath);
        if (file.exists()) {
            if (!file.delete()) {
                OLog.e(TAG, "Failed to delete Cdr file");
            }
        }
    }

    public void sendPendingData() {
        Context context = MainApp.getInstance();
        File dir = new File(getOmegaCdrFolder(context));
        if (dir.isDirectory() && dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                // Each post runs synchronously, with up to three tries and a 3-second wait after
                // each failure, so this call can block for seconds per file.
                OmegaCdrRequestManager.postOmegaCdr(context, file);
            }
        }
    }

    private static String getOmegaCdrFolder(Context context) {
        return context.getFilesDir() + OMEGA_CDR_FOLDER;
    }

    private static String getOmegaCdrFilePath(Context context, OmegaCdr Cdr) {
        // For example, a start timestamp of 1000 gives cdr_1000.json.
        String fileName = String.format("cdr_%s.json", Cdr.getStartTimestamp());
        return getOmegaCdrFolder(context).concat(fileName);
    }

    public void clearPendingData() {
        Context context = MainApp.getInstance();
        File dir = new File(getOmegaCdrFolder(context));
        if (dir.isDirectory() && dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (!file.delete()) {
                    OLog.e(TAG, "Failed to delete Cdr file");
                }
            }
            // The folder is removed only after its files, because File.delete fails on a directory
            // that is not empty.
            if (!dir.delete()) {
                OLog.e(TAG, "Failed to delete Cdr folder");
            }
        }
    }
}
