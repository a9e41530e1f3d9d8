/*
 * Describes a media item by database id, path and size, and turns the path into a Uri that other
 * components can open.
 */
package com.motorola.ptt.conversation;

import android.net.Uri;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.motorola.ptt.MainApp;

import java.io.File;
import java.io.Serializable;

public class Media implements Serializable {
    private static final int UNKNOWN_SIZE = -1;

    private long mId = -1;
    private String mPath;
    /**
     * -1 means the size is not yet known.
     */
    private long mSize = UNKNOWN_SIZE;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    /**
     * Returns null for a null path. Content and file URLs are parsed unchanged; any other string
     * is taken as a file path and exposed through FileProvider under the given authority, which
     * must match a provider declared in the manifest, and FileProvider throws
     * IllegalArgumentException when the file lies outside its configured paths.
     */
    public Uri getPathUri() {
        Uri uri = null;

        if (mPath != null) {
            if (URLUtil.isContentUrl(mPath) || URLUtil.isFileUrl(mPath)) {
                // Content and file URLs are used as they are
                uri = Uri.parse(mPath);
            } else {
                uri = FileProvider.getUriForFile(MainApp.getInstance(), "com.motorola.mototalk.file.provider",
                        new File(mPath));
            }
        }

        return uri;
    }
}
