/*
 * File helpers that accept both file-system paths and content URIs. They move a file into a
 * directory, prune empty folders, delete what a URI points to, copy a URI's content to a path, and
 * describe a URI as a FileInfo with name, extension, size and path. getFileInfo first asks
 * MediaUtils for a real path and reads the file directly. When there is no path and the URI is a
 * content URI, it queries the provider for the display name and reads the whole stream to measure
 * the size. Most helpers log errors instead of throwing, while copy passes IOException to the
 * caller.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Immutable description of a file. The path is null when the info came from a content URI
     * without a file path, and the extension is null when none was found.
     */
    public static final class FileInfo {
        private final long mSize;
        private final String mExtension;
        private final String mName;
        private final String mPath;

        FileInfo(String name, long size, String path, String extension) {
            this.mName = name;
            this.mSize = size;
            this.mPath = path;
            this.mExtension = extension;
        }

        public String getExtension() {
            return mExtension;
        }

        public String getName() {
            return mName;
        }

        /**
         * Rejoins name and extension, so photo and jpg give photo.jpg. With no extension, only the
         * name is returned.
         */
        public String getCompleteName() {
            return mExtension == null ? mName : mName + "." + mExtension;
        }

        public long getSize() {
            return mSize;
        }

        public String getPath() {
            return mPath;
        }
    }

    /**
     * Creates the destination directory tree when it is missing, then renames inputPath/inputFile
     * to outputPath/inputFile. Any exception is logged and swallowed, and the rename's result is
     * not reported.
     */
    public static void moveFile(String inputPath, String inputFile, String outputPath) {
        try {
            // Create the destination directory if it does not exist
            File directory = new File(outputPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            File file = new File(inputPath + "/" + inputFile);
            file.renameTo(new File(outputPath + "/" + inputFile));
        } catch (Exception e) {
            OLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Expects a directory. An empty one is deleted. Otherwise its empty subdirectories are removed
     * and the check repeats, so a folder whose only children were empty folders goes on the second
     * pass. Any file or non-empty subdirectory keeps it in place.
     */
    public static void checkAndDeleteFolder(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] fileList = fileOrDirectory.listFiles();
            if (fileList.length == 0) {
                fileOrDirectory.delete();
            } else {
                boolean deletedChild = false;
                for (File child : fileList) {
                    if (child.isDirectory()) {
                        if (child.listFiles().length == 0) {
                            if (child.delete()) {
                                deletedChild = true;
                            }
                        }
                    }
                }
                // Check again only when something was removed, otherwise nothing changes.
                if (deletedChild) {
                    checkAndDeleteFolder(fileOrDirectory);
                }
            }
        }
    }

    /**
     * Content URIs are deleted through the resolver, and a result other than exactly one deleted
     * row is logged. Other URIs are treated as file paths, and a URI without a path is ignored.
     */
    public static void deleteFileFromUri(Context context, Uri uri) {
        if (MediaUtils.isContentUri(uri)) {
            if (context.getContentResolver().delete(uri, null, null) != 1) {
                OLog.e(TAG, "Fail to delete original file.");
            }
        } else {
            if (uri.getPath() != null) {
                if (!new File(uri.getPath()).delete()) {
                    OLog.e(TAG, "Fail to delete original file.");
                }
            }
        }
    }

    /**
     * Returns null when there is neither a path nor a content URI, when the provider returns no
     * row, or when reading fails.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        String path = MediaUtils.getPathFromUri(context, uri);

        if (path != null) {
            File file = new File(path);

            String fileName = file.getName();
            String ext = null;

            int index = fileName.lastIndexOf(".");
            // The extension is taken from the last dot in the file name, and the name drops its
            // own suffix. For example, /a/photo.jpg gives photo and jpg.
            if (index > 0) {
                ext = fileName.substring(index + 1);

                int nameIndex = fileName.lastIndexOf('.');
                if (nameIndex > 0) {
                    fileName = fileName.substring(0, nameIndex);
                }
            }

            return new FileInfo(fileName, file.length(), path, ext);
        } else if (MediaUtils.isContentUri(uri)) {
            Cursor returnCursor = null;
            InputStream inputStream = null;
            try {
                returnCursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null,
                        null);

                if (returnCursor != null && returnCursor.moveToFirst()) {
                    // The extension from the provider's MIME type wins, and the display name's
                    // suffix is used only when the MIME type maps to nothing. The suffix is
                    // stripped from the name either way.
                    String ext = MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(
                                    context.getContentResolver().getType(uri));

                    String fileName = returnCursor.getString(0);

                    int nameIndex = fileName.lastIndexOf('.');
                    if (nameIndex > 0) {
                        ext = ext == null ? fileName.substring(nameIndex + 1) : ext;
                        fileName = fileName.substring(0, nameIndex);
                    }

                    long fileSize;
                    // The size is measured by reading the whole stream, so large files take time.
                    // The provider's SIZE column is used only when no stream is returned.
                    inputStream = context.getContentResolver().openInputStream(uri);

                    fileSize =  (inputStream != null) ? countBytes(inputStream)
                                                      : returnCursor.getLong(1);

                    return new FileInfo(fileName, fileSize, null, ext);
                }
            } catch (Exception ex) {
                OLog.e(TAG, "File not found.");
            }
            finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {}
                }
            }
        }

        return null;
    }

    /**
     * Reads the stream to its end in 8 KB chunks and sums the byte counts. The stream is consumed
     * and cannot be reread.
     */
    private static long countBytes(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
        }
        return total;
    }

    /**
     * Creates or overwrites dst and copies the content of src into it in 1 KB chunks. If the
     * resolver returns no stream, dst is left empty. Both streams are closed in the finally block,
     * and IOException reaches the caller.
     */
    public static void copy(Context context, Uri src, String dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            if (in != null) {
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
