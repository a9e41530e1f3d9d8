/*
 * Reads and writes live-location rows through the Android ContentResolver under
 * NdmContract.LIVE_LOCATION_URI. A single row is addressed by appending its id to that URI, and
 * the session update selects rows with a where clause instead. Most writes report success by
 * comparing the number of changed rows with what was expected. Deleting a row can also send a
 * live-location end message, depending on whether the location is the user's own and has a
 * session. The class keeps no state; every call takes the Context whose resolver it uses.
 */
package com.motorola.ptt.database.dao

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri

import com.motorola.ptt.MainApp
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.livelocation.LiveLocation

class LiveLocationDao {

    companion object {
        const val TAG = "LiveLocationDao"
    }

    /**
     * Ordinals must match the column order of the projection in selectLiveLocation, because the
     * cursor is read by position; reordering either one silently swaps values.
     */
    enum class LiveLocationIndexes {
        LiveLocationId,
        Latitude,
        Longitude,
        LastUpdated,
        Duration,
        SessionNumber
    }

    /**
     * Returns the row id parsed from the URI the provider hands back, or null when the insert
     * yields no URI.
     */
    fun insertLiveLocation(liveLocation: LiveLocation, context: Context): Long? {
        val contentResolver = context.contentResolver
        val values = contentValues(liveLocation)
        val insertedUri = contentResolver.insert(NdmContract.LIVE_LOCATION_URI, values)
        return insertedUri?.let { ContentUris.parseId(it) }
    }

    /**
     * A missing id becomes -1, which skips the resolver call and returns false; true only when
     * exactly one row was updated.
     */
    fun updateLiveLocation(liveLocation: LiveLocation, context: Context): Boolean {
        val liveLocationId = liveLocation.liveLocationId ?: -1L
        var updateUri = Uri.EMPTY
        if (liveLocationId >= 0)
            updateUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocationId)
        return liveLocationId >= 0 &&
            context.contentResolver.update(updateUri, contentValues(liveLocation), null, null) == 1
    }

    /**
     * Rows without an id are left out, and only latitude and longitude are written; e.g. three
     * locations, one lacking an id, give two operations and a return of 2.
     */
    fun updateLiveLocations(liveLocationList: List<LiveLocation>, context: Context): Int {
        val operations = ArrayList<ContentProviderOperation>()

        liveLocationList.forEach {
            if (it.liveLocationId != null) {
                val uri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, it.liveLocationId!!)

                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(ContentValues().apply {
                            put("latitude", it.latitude)
                            put("longitude", it.longitude)
                        }).build())
            }
        }

        // The result is the number of operation results, or 0 when the batch throws, since the
        // catch substitutes an empty array.
        return try {
            context.contentResolver.applyBatch("com.motorola.ptt.data.v2.com.motorola.mototalk", operations)
        } catch (ex: Exception) {
            OLog.e(TAG, "Could not apply batch update of new live locations")
            arrayOf<ContentProviderResult>()
        }.size
    }

    /**
     * Updates the live location session number
     *
     * If the liveLocationId is not null, then the session number of that specific record is set to session,
     * or cleared if session is null.
     *
     * If the liveLocationId is null, then the session number is cleared for all records whose session number
     * matches session.
     */
    fun updateLiveLocationSession(
        liveLocationId: Long? = null,
        session: String?,
        context: Context
    ): Boolean {
        // Both branches update against the table URI and narrow the rows through the selection
        // rather than an id URI.
        val updateUri = NdmContract.LIVE_LOCATION_URI
        val values = ContentValues()
        val selection: String
        var selectionArgs: Array<String>? = null
        if (liveLocationId != null) {
            if (session != null) {
                values.put("session_number", session)
            } else {
                values.putNull("session_number")
            }
            selection = "_id = '" + liveLocationId + "'"
        } else {
            // Without an id, every row whose session_number equals session is cleared.
            values.putNull("session_number")
            selection = "session_number = ?"
            selectionArgs = arrayOf(session.toString())
        }
        // True when at least one row matched, so clearing a session held by several rows still
        // succeeds.
        return context.contentResolver.update(updateUri, values, selection, selectionArgs) >= 1
    }

    /**
     * Writes only the coordinates; with no id, updateUri stays Uri.EMPTY and false is returned
     * before the resolver is called.
     */
    fun updateLiveLocationCoordinates(liveLocation: LiveLocation, context: Context): Boolean {
        val values = ContentValues()
        var updateUri = Uri.EMPTY
        liveLocation.liveLocationId?.let {
            updateUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, it)
        }
        values.put("latitude", liveLocation.latitude)
        values.put("longitude", liveLocation.longitude)
        return updateUri != Uri.EMPTY &&
            context.contentResolver.update(updateUri, values, null, null) >= 1
    }

    fun deleteLiveLocation(
        liveLocation: LiveLocation,
        context: Context,
        event: ConversationEvent? = null
    ): Boolean {
        val liveLocationId = liveLocation.liveLocationId ?: -1L
        var deleteUri = Uri.EMPTY
        if (liveLocationId >= 0)
            deleteUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocationId)
        // Ownership comes from the event when one with a non-negative liveLocationId is given,
        // comparing its originator with this app's dispatch id; otherwise it is looked up by id.
        // It is decided before the row is deleted.
        val isMyLiveLocation = if (event != null && event.liveLocationId >= 0)
            event.originatorAddress == MainApp.getInstance().ipDispatch.dispatchId
        else
            ConversationEventDAO().isMyLiveLocation(context, liveLocationId)
        // apply runs on the Boolean result and returns it unchanged; the end message goes out only
        // after exactly one row was deleted, the location is the user's own and it has a session
        // number.
        return (liveLocationId >= 0 &&
                context.contentResolver.delete(deleteUri, null, null) == 1
                ).apply {
            if (this && isMyLiveLocation && liveLocation.sessionNumber != null) {
                LocationUtils.sendLiveLocationEndMessage(liveLocation)
            }
        }
    }

    /**
     * Returns null when the query gives no cursor or no rows.
     */
    fun selectLiveLocation(
        liveLocationId: Long,
        context: Context
    ): LiveLocation? {
        var liveLocation: LiveLocation? = null
        val queryUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocationId)
        val cursor = context.contentResolver.query(
                queryUri,
                arrayOf(
                    "_id",
                    "latitude",
                    "longitude",
                    "last_updated",
                    "duration",
                    "session_number"
                ),
                null,
                null,
                null
        )
        cursor?.let {
            // Only the first row is read; the id is set afterwards because it is not a constructor
            // argument.
            if (cursor.moveToFirst()) {
                liveLocation = LiveLocation(
                        cursor.getDouble(LiveLocationIndexes.Latitude.ordinal),
                        cursor.getDouble(LiveLocationIndexes.Longitude.ordinal),
                        cursor.getLong(LiveLocationIndexes.LastUpdated.ordinal),
                        cursor.getInt(LiveLocationIndexes.Duration.ordinal),
                        cursor.getString(LiveLocationIndexes.SessionNumber.ordinal)
                ).apply {
                    this.liveLocationId =
                            cursor.getLong(LiveLocationIndexes.LiveLocationId.ordinal)
                }
            }
        }
        cursor?.close()
        return liveLocation
    }

    /**
     * Maps every LiveLocation field to its column; _id is written as null when liveLocationId is
     * null.
     */
    private fun contentValues(liveLocation: LiveLocation): ContentValues {
        val values = ContentValues()
        liveLocation.liveLocationId?.let { values.put("_id", it) }
        values.put("_id", liveLocation.liveLocationId)
        values.put("latitude", liveLocation.latitude)
        values.put("longitude", liveLocation.longitude)
        values.put("last_updated", liveLocation.lastUpdated)
        values.put("duration", liveLocation.duration)
        values.put("session_number", liveLocation.sessionNumber)
        return values
    }
}
