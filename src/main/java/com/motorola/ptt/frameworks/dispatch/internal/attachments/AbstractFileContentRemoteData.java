/*
 * Represents a downloaded attachment that is written to a local file. The file doubles as the
 * resume point: getOffset reports its current length, and getFileOutputStream opens it for
 * appending, so a later download continues where the previous one stopped. prepareNewFile takes a
 * fresh path from the subclass's generateNewFilePath when no file is set or the set one already
 * exists, and throws InsufficientStorageException when no path comes back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InsufficientStorageException;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

abstract class AbstractFileContentRemoteData extends AbstractContentRemoteData {
    /**
     * Null when the four-argument constructor is used, until prepareNewFile assigns a path;
     * getFileName and getFilePath return null while it is unset.
     */
    File mFile;
    private static final String TAG = AbstractFileContentRemoteData.class.getSimpleName();

    AbstractFileContentRemoteData(String originatorJid, String crowdId, String address,
            String id, String path) throws InvalidUserException {
        super(originatorJid, crowdId, address, id);
        mFile = new File(path);
    }

    AbstractFileContentRemoteData(String originatorJid, String crowdId, String address,
            String id) throws InvalidUserException {
        super(originatorJid, crowdId, address, id);
    }

    String getFileName() {
        return mFile == null ? null : mFile.getName();
    }

    String getFilePath() {
        return mFile == null ? null : mFile.getAbsolutePath();
    }

    /**
     * Creates the file to write to. If no file is set or the file already exists, a new file
     * path is generated.
     * 
     * @return true if the file exists after preparation.
     * @throws InsufficientStorageException if no new file path could be generated.
     */
    boolean prepareNewFile() throws InsufficientStorageException {
        if ((mFile == null) || mFile.exists()) {
            String filePath = generateNewFilePath();
            if (filePath == null) {
                throw new InsufficientStorageException();
            }
            mFile = new File(filePath);
        }
        try {
            // A false result from createNewFile is only logged. The method still succeeds if the
            // file exists afterwards, so the final exists() check, not this one, decides the
            // return value.
            if (!mFile.createNewFile()) {
                OLog.e(TAG, "Fail to create new file.");
            }
        } catch (IOException e) {
            OLog.e(TAG, "Fail to create new file.", e);
        }
        return mFile.exists();
    }

    OutputStream getFileOutputStream() throws FileNotFoundException {
        FileOutputStream ret = null;
        if (mFile != null) {
            // Parent directories are created first so the stream can open a freshly generated
            // path. Append mode keeps the bytes already saved, which is what makes resuming from
            // getOffset work.
            new File(mFile.getParent()).mkdirs();
            ret = new FileOutputStream(mFile, true); // this stream is closed by caller
        }
        return ret;
    }

    /**
     * For example, a partial file of 2048 bytes gives an offset of 2048. No file, or a file not
     * yet on disk, gives 0.
     */
    long getOffset() {
        return ((mFile != null) && mFile.exists()) ? mFile.length() : 0;
    }

    protected abstract String generateNewFilePath();
}
