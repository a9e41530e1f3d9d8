/*
 * Maps Media objects to media-table rows through the ContentResolver, and addresses a stored row
 * by appending its id to NdmContract.MEDIA_URI. An object gets a non-negative id from addMedia,
 * and a negative id means it has no row; the update paths skip such objects, while the id-based
 * deletes and setRemoteId take the id as given. getContentValues builds the columns for the insert
 * and for both update paths. A RemoteMedia therefore writes its four extra columns, and a plain
 * Media writes only path and size. Results come back as booleans, and the batch update also logs
 * its failures under TAG.
 */
package com.motorola.ptt.conversation;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores Media and RemoteMedia rows of the media table through the content provider.
 */
public class MediaDAO {
    /**
     * Log tag, used only when the batch update fails.
     */
    private static final String TAG = MediaDAO.class.getSimpleName();

    /**
     * On success, the new row id is written back into media.
     */
    public boolean addMedia(Context context, Media media) {
        // The provider answers with the new row's URI, or with null when it stored nothing.
        Uri mediaUri = context.getContentResolver().insert(NdmContract.MEDIA_URI,
                getContentValues(media));

        if (mediaUri != null) {
            media.setId(ContentUris.parseId(mediaUri));
        }

        // parseId reads the id from the URI's last segment and gives -1 when there is none, so
        // that case returns false even though setId has already run.
        return mediaUri != null && media.getId() >= 0;
    }

    /**
     * Removes the media row; the events that pointed at it keep a NULL media_id.
     */
    public boolean deleteMediaContent(Context context, long mediaId) {
        // Only exactly one deleted row counts as success, so a row that is already gone reports
        // false.
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId), null, null) == 1;
    }

    /**
     * Null entries and media with a negative id are skipped. Each row is deleted in its own call,
     * and the results are not returned.
     */
    public void deleteMultipleMedia(Context context, List<Media> mediaList) {
        for (Media media : mediaList) {
            if (media != null && media.getId() >= 0) {
                deleteMediaContent(context, media.getId());
            }
        }
    }

    /**
     * Media never stored (id -1) are skipped and reported as not updated.
     */
    public boolean updateMedia(Context context, RemoteMedia media) {
        // The && short-circuits, so the provider is never called for a negative id; success means
        // exactly one row matched.
        return media.getId() >= 0 && context.getContentResolver().update(
                ContentUris.withAppendedId(NdmContract.MEDIA_URI, media.getId()),
                getContentValues(media), null, null) == 1;
    }

    /**
     * Updates every stored media of the list in one batch.
     */
    public boolean updateMedia(Context context, List<RemoteMedia> mediaList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(mediaList.size());
        for (RemoteMedia media : mediaList) {
            if (media.getId() >= 0) {
                ops.add(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(NdmContract.MEDIA_URI, media.getId()))
                        .withValues(getContentValues(media))
                        .build());
            }
        }

        // An empty list, or one whose items all have id -1, returns true without calling the
        // provider.
        if (ops.isEmpty()) {
            return true;
        }

        try {
            context.getContentResolver().applyBatch(NdmContract.AUTHORITY, ops);
            // true means that applyBatch completed; the per-operation counts it returns are not
            // examined.
            return true;
        } catch (RemoteException | OperationApplicationException e) {
            OLog.e(TAG, "Unable to update media", e);
            return false;
        }
    }

    public boolean setRemoteId(Context context, long mediaId, String remoteId) {
        ContentValues values = new ContentValues();
        // Only remote_id goes into the values; no other column is included.
        values.put("remote_id", remoteId);
        // mediaId is not range-checked here, so the caller must pass the id of a stored row;
        // success needs exactly one matched row.
        return context.getContentResolver().update(
                ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId), values, null, null) == 1;
    }

    private static ContentValues getContentValues(Media media) {
        ContentValues values = new ContentValues();
        values.put("path", media.getPath());
        // An unknown size (negative) is stored as NULL, which readers leave at the default.
        if (media.getSize() >= 0) {
            values.put("size", media.getSize());
        } else {
            values.putNull("size");
        }

        // RemoteMedia extends Media, so this adds its four extra columns; for a plain Media those
        // columns are left out of the values.
        if (media instanceof RemoteMedia) {
            RemoteMedia remoteMedia = (RemoteMedia) media;
            values.put("remote_id", remoteMedia.getRemoteId());
            values.put("text", remoteMedia.getText());
            values.put("name", remoteMedia.getName());
            values.put("thumbnail_path", remoteMedia.getThumbnailPath());
        }

        return values;
    }
}
