/*
 * Builds storage locations and names for the media and shared contacts that conversations send or
 * receive, and turns content, document and file URIs into file system paths. An extension key such
 * as "jpg" or "vcf" selects, through a static table, both the folder a file lands in and the
 * prefix of its generated name. The folder helpers feed the file path builders, which create
 * missing directories and return null when that fails. The URI helpers classify a URI first, then
 * either read a path from it directly or query a content provider for its data column. MIME checks
 * decide which types are accepted.
 */
package com.motorola.ptt.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MediaUtils {

    private final static String TAG = MediaUtils.class.getSimpleName();

    private final static String THUMBNAIL_DIR = "THUMBNAIL";

    /**
     * These constants start and end with a slash, so they are joined by plain concatenation with
     * no separator added.
     */
    private final static String SHARED_CONTACTS_ROOT_FOLDER = "/shared_contacts/";
    private final static String SHARED_CONTACTS_SENT_FOLDER = "/sent/";
    private final static String SHARED_CONTACTS_RECEIVED_FOLDER = "/received/";
    private final static String SENT_FOLDER = "Sent";

    /**
     * Pairs a display folder with the short prefix used in generated file names for one extension.
     */
    private static final class MediaFileData {
        private final String mFolder;
        private final String mAbbreviation;

        MediaFileData(String folder, String abbreviation) {
            mFolder = folder;
            mAbbreviation = abbreviation;
        }

        String getFolder() {
            return mFolder;
        }

        String getAbbreviation() {
            return mAbbreviation;
        }
    }

    /**
     * Keyed by lowercase extension; an extension missing here falls back to the "Files" folder in
     * generateFolderName but makes generateFileName throw.
     */
    private final static Map<String, MediaFileData> mMediaMap = new HashMap<>();

    static {
        mMediaMap.put("vhd", new MediaFileData("Voice Notes", "vn"));
        mMediaMap.put("vnf", new MediaFileData("Voice Notes", "vn"));
        mMediaMap.put("chd", new MediaFileData("PTT Calls", "ptt"));
        mMediaMap.put("jpg", new MediaFileData("Images", "img"));
        mMediaMap.put("vcf", new MediaFileData("Contacts", "vcf"));
    }

    // Format: yyyyMMddHHmmssSSS (year month day hour min sec millisec)
    public static String getFormattedDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero based, so one is added and January prints as 01; each field is
        // zero padded to a fixed width, so the string always has 17 digits and sorts in time
        // order.
        return String.format("%04d%02d%02d%02d%02d%02d%03d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND)
        );
    }

    public static String generateFolderName(Context context, ConversationEvent.EventDirection direction, String extension) {
        // Outgoing media go one level deeper, in a "Sent" subfolder of the same per-type folder;
        // all other directions share the base folder.
        if (ConversationEvent.EventDirection.Outgoing == direction) {
            return String.format("%s/%s", generateFolderName(context, extension), SENT_FOLDER);
        }
        return generateFolderName(context, extension);
    }

    public static String generateFolderName(Context context, String extension) {
        String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        String app = context.getString(R.string.app_name);

        MediaFileData mediaFileData = mMediaMap.get(extension);
        String folder = mediaFileData != null ? mediaFileData.getFolder(): "Files";

        // The app name appears twice, once as a directory and once as the folder prefix, giving
        // for "jpg" the path <pictures dir>/<app>/<app> Images.
        return String.format("%s/%s/%s", path, app, app + " " + folder);
    }

    public static boolean hasSufficientSpace(Context context, long expected) {
        // Measured on the same external pictures directory that generateFolderName writes to; the
        // check is strict, so a free space exactly equal to expected returns false.
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile().getUsableSpace() > expected;
    }

    protected static String generateFileName(String dest, String type){
        // Replace '*' so the destination id can be used in a file name
        dest = dest.replace("*", "_");
        // Throws NullPointerException when type is not a key of mMediaMap. For dest "12*34" and
        // type "jpg" the result is img_12_34_<timestamp>.jpg.
        return String.format("%s_%s_%s.%s", Objects.requireNonNull(mMediaMap.get(type)).getAbbreviation(), dest,
                getFormattedDate(), type);
    }

    protected static String generateFilePath(Context context, String dest, ConversationEvent.EventDirection direction,
                                             String type) {
        // The folder depends on the direction, so incoming and outgoing copies of the same type
        // never share a directory.
        String folderPath = generateFolderName(context, direction, type);

        File file = new File(folderPath);
        boolean exists = file.exists();
        // mkdirs is only attempted when the folder is missing; callers must handle the null
        // returned when it cannot be created.
        if (exists || file.mkdirs()) {
            return folderPath + "/" + generateFileName(dest, type);
        }

        OLog.e(TAG, "Fail to create media folder.");
        return null;
    }

    public static String generateUniqueFilePath(Context context, ConversationEvent.EventDirection direction,
                                             String name) {
        // A null extension makes the target the generic "Files" folder; only the last segment of
        // name is kept, so any directories passed in are dropped.
        name = String.format("%s/%s", generateFolderName(context, direction, null), new File(name).getName());

        File file = new File(name);
        int i = 1;
        // Suffixes are always built from the original name, so with photo.png taken the loop tries
        // photo (1).png, then photo (2).png, until a free name is found; the file itself is not
        // created here.
        while(file.exists()) {
            int dotPos = name.lastIndexOf(".");
            // Comparing with the last slash ensures a dot inside a directory name is not treated
            // as the extension; a name without an extension becomes name (1).
            if (dotPos > name.lastIndexOf("/")) {
                String baseName = name.substring(0, dotPos);
                String ext = name.substring(dotPos + 1);
                file = new File(baseName + " (" + i + ")." + ext);
            }
            else {
                file = new File(name + " (" + i + ")");
            }
            i++;
        }
        return file.getAbsolutePath();
    }

    private static boolean isFileProviderUri(Uri uri) {
        return isContentUri(uri) && "com.motorola.mototalk.file.provider".equals(uri.getAuthority());
    }

    public static boolean isContentUri(Uri uri) {
        return (uri != null) && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        return (uri != null) && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean isContactUri(Uri uri) {
        return isContentUri(uri) && ContactsContract.AUTHORITY.equals(uri.getAuthority());
    }

    public static boolean isContactVCardUri(Uri uri) {
        // Matches whole path segments, so only contact URIs that ask for a single or multiple
        // vCard export qualify.
        return isContactUri(uri)
                && (uri.getPathSegments().contains("as_multi_vcard")
                    || uri.getPathSegments().contains("as_vcard"));
    }

    public static File getThumbnailDir() {
        // Mode 0 makes the directory private to the app; getDir creates it if it does not exist
        // yet.
        return MainApp.getInstance().getDir(THUMBNAIL_DIR, 0);
    }

    public static boolean isThumbnailPath(String path) {
        // A plain prefix test against the thumbnail directory's absolute path, so relative paths
        // never match.
        return (path != null) && path.startsWith(MediaUtils.getThumbnailDir().getAbsolutePath());
    }

    /**
     * Broadcasts a media scanner request for the file at the given path.
     */
    public static void requestMediaScan(Context context, String path) {
        requestMediaScan(context, new File(path));
    }

    /**
     * Broadcasts a media scanner request for the given file.
     */
    public static void requestMediaScan(Context context, File file) {
        // The broadcast asks the system media scanner to index the file so it shows up in gallery
        // and media apps; the file's existence is not checked.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (uri != null) {
            if (isContentUri(uri)) {
                ContentResolver cr = context.getContentResolver();
                // Content URIs are resolved by asking their provider; other URIs are guessed from
                // the extension in the URI text, so a URI without an extension yields null.
                mimeType = cr.getType(uri);
            } else {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (fileExtension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                }
            }
        }
        return mimeType;
    }

    public static boolean filterMimeType(String mimeType) {
        // Only mime-types: "audio/xx", "image/xx", "video/xx", "application/xx" and
        // "text/[csv|html|plain|x-vcard|richtext]" will be accepted.

        if (mimeType != null) {
            // Exactly one slash is required, so "image" or "a/b/c" are rejected; matching is case
            // sensitive, so "IMAGE/png" is rejected too.
            String strings[] = mimeType.split("/");
            if (strings.length == 2) {
                String type = strings[0];
                String subType = strings[1];
                switch (type) {
                    case "audio":
                    case "image":
                    case "video":
                    case "application":
                        // TODO: Check if the sub-types should be also filtered
                        return true;
                    case "text":
                        return filterTextMimeType(subType);
                }
            }
        }

        return false;
    }

    private static boolean filterTextMimeType(String subType) {
        // Any other text subtype, for example "xml", returns false.
        switch (subType) {
            case "csv":
            case "html":
            case "plain":
            case "x-vcard":
            case "richtext":
                return true;
        }

        return false;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);

            if (isExternalStorageDocument(uri)) {
                // A document ID such as "primary:DCIM/a.jpg" maps to <external
                // storage>/DCIM/a.jpg; IDs for other volumes leave path null.
                String[] split = documentId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                try {
                    // Download document IDs must be numeric to be appended as a row ID; a
                    // non-numeric ID is logged and path stays null.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                    path = getDataColumn(context, uri, null, null);
                } catch (NumberFormatException e) {
                    OLog.e(TAG, "Unable to get document ID");
                }
            } else if (isMediaDocument(uri)) {
                String[] split = documentId.split(":");
                // An ID like "image:42" selects the images table and queries the row whose _id is
                // 42; unknown prefixes skip the query.
                switch (split[0]) {
                    case "image":
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    default:
                        uri = null;
                        break;
                }
                if (uri != null) {
                    path = getDataColumn(context, uri, "_id=?", new String[] {split[1]});
                }
            }
        } else if (isContentUri(uri)) {
            // URIs from the app's own file provider are mapped back onto the external pictures
            // directory; other content URIs are resolved through their data column.
            path = isFileProviderUri(uri) ?
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + uri.getPath() :
                    getDataColumn(context, uri, null, null);
        } else if (isFileUri(uri)) {
            path = uri.getPath();
        }
        return path;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        // The single projected column is the provider's data column, which holds a file path when
        // the provider exposes one.
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = new String[] {column};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
                // Only plain file system paths or file:// URIs are accepted
                if ((path != null) && (path.startsWith("content://") ||
                        (!path.startsWith("/") && !path.startsWith("file://")))) {
                    path = null;
                }
            }
        } catch (IllegalArgumentException | UnsupportedOperationException ex) {
            OLog.e(TAG, "Fail to get media name.", ex);
        } finally {
            // The cursor is closed in finally so it is released on both success and failure.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public static String generateNewContactFilePath(String fileName, ConversationEvent.EventDirection direction) {
        String strPath = getRootContactFolder();

        // For incoming vCards the given name becomes the file name's middle part; outgoing ones
        // ignore fileName and use this device's own dispatch ID instead.
        if (direction == ConversationEvent.EventDirection.Incoming) {
            strPath += SHARED_CONTACTS_RECEIVED_FOLDER;
        } else {
            strPath += SHARED_CONTACTS_SENT_FOLDER;
            fileName = MainApp.getInstance().getIpDispatch().getDispatchId();
        }

        File folder = new File(strPath);

        boolean exists = folder.exists();
        if (exists || folder.mkdirs()) {
            // The result looks like <root>/received/vcf_<name>_<timestamp>.vcf, with '*' in the
            // name replaced by underscores.
            return strPath + generateFileName(fileName, "vcf");
        }

        OLog.e(TAG, "Fail to create Vcf folder.");
        return null;
    }

    public static String getRootContactFolder() {
        MainApp mainApp = MainApp.getInstance();
        String dispatchId = mainApp.getIpDispatch().getDispatchId();
        // Each dispatch ID gets its own folder under the internal files directory, with '*'
        // replaced so the ID forms a valid folder name; an empty ID returns an empty string.
        return dispatchId.isEmpty() ?
                 "" :
                 mainApp.getFilesDir() + SHARED_CONTACTS_ROOT_FOLDER + dispatchId.replace("*", "_");
    }
}
