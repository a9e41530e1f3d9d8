/*
 * Upgrades the database from version 118 to 119 to hold live locations. It creates the
 * live_location table, adds a live_location_id column to conversation_events that refers to it,
 * and rebuilds conversation_events_view to join it. The scripts run in that order, so the view is
 * created after the table and column it selects from.
 */
package com.motorola.ptt.data.db.upgrade

import android.database.sqlite.SQLiteDatabase

import com.motorola.ptt.data.db.DbUtils
import com.motorola.ptt.frameworks.logger.OLog

import java.security.InvalidParameterException

class DbModel119Upgrader : IDbUpgrader {

  companion object {
    private const val TAG = "DbModel119Upgrader"

    /**
     * upgrade throws if the stored version is anything else.
     */
    private const val MIN_VERSION = 118

    private const val CONVERSATION_EVENTS_TABLE = "conversation_events"
    private const val LIVE_LOCATION_TABLE = "live_location"

    private const val CREATE_LIVE_LOCATION_TABLE =
      "CREATE TABLE ${LIVE_LOCATION_TABLE} (" +
              " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "latitude REAL NOT NULL," +
              "longitude REAL NOT NULL," +
              "last_updated INTEGER NOT NULL DEFAULT 0," +
              "duration INTEGER NOT NULL," +
              "session_number TEXT" +
              ");"

    /**
     * The new column has no default, so every existing event gets NULL. With foreign keys
     * enforced, deleting a live_location row deletes the events that point at it.
     */
    private const val UPDATE_CONVERSATION_EVENTS_TABLE =
      "ALTER TABLE ${CONVERSATION_EVENTS_TABLE} " +
              "ADD COLUMN live_location_id INTEGER REFERENCES " +
              "${LIVE_LOCATION_TABLE} ON DELETE CASCADE;"

    /**
     * Live-location columns take a live_location_ prefix where they would clash with location's
     * latitude and longitude or the event's duration. An event with a NULL live_location_id still
     * appears, with these columns null.
     */
    private const val UPDATE_CONVERSATION_EVENTS_VIEW = "DROP VIEW conversation_events_view;" +
            "CREATE VIEW conversation_events_view AS SELECT " +
            "e._id,e.direction,e.duration,e.missed,e.timestamp," +
            "e.type,e.subtype,e.originator_address,e.control_message_data,e.is_new," +
            "e.conversation_id,l._id AS location_id,l.remote_id AS location_remote_id," +
            "l.latitude,l.longitude,ll._id AS live_location_id," +
            "ll.latitude AS live_location_latitude,ll.longitude AS live_location_longitude," +
            "ll.session_number,ll.duration AS live_location_duration,ll.last_updated," +
            "m._id AS media_id,m.remote_id AS media_remote_id," +
            "m.text,m.path,m.name,m.size,m.thumbnail_path,s._id AS status_id," +
            "s.address AS status_address,s.timestamp AS status_timestamp,s.status " +
            "FROM $CONVERSATION_EVENTS_TABLE AS e LEFT JOIN location AS l " +
            "ON e.location_id = l._id LEFT JOIN media AS m ON e.media_id = m._id " +
            "LEFT JOIN status AS s ON e._id = s.conversation_event_id " +
            "LEFT JOIN $LIVE_LOCATION_TABLE AS ll " +
            "ON e.live_location_id = ll._id;"
  }

  override fun upgrade(db: SQLiteDatabase?) {
    // A null database returns without error and keeps its version.
    if (db == null) return

    if (db.version != MIN_VERSION) {
      throw InvalidParameterException("Database version different from expected, expected: " +
              "$MIN_VERSION, got: ${db.version}")
    }

    OLog.i(TAG, "onUpgrade, upgrading to db version 119")
    DbUtils.executeSqlScript(db, CREATE_LIVE_LOCATION_TABLE)

    DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_TABLE)

    DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_VIEW)

    // 118 + 1 = 119, written only after the three scripts finish.
    db.version = MIN_VERSION + 1
  }
}
