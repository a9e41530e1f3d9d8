/*
 * Upgrades the database from version 117 to 118. upgrade checks the version, copies the myinfo row
 * matching the dispatch id into a Profile with its phones, emails and ufmis, drops myinfo,
 * rebuilds conversation_events from the columns it keeps, and recreates the two views that read
 * that table. The copy must run before myinfo is dropped.
 */
package com.motorola.ptt.data.db.upgrade

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.motorola.ptt.MainApp
import com.motorola.ptt.data.db.DbUtils
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.Ufmi

import java.security.InvalidParameterException

class DbModel118Upgrader : IDbUpgrader {

  companion object {
    private const val TAG = "DbModel118Upgrader"

    /**
     * This is the only version upgrade accepts; any other version makes it throw before anything
     * changes.
     */
    private const val MIN_VERSION = 117

    private const val MY_INFO_TABLE = "myinfo"
    private const val CONVERSATION_EVENTS_TABLE = "conversation_events"
    private const val CONVERSATION_EVENTS_TABLE_TEMP = "events_backup"

    private const val DROP_MY_INFO_TABLE = "DROP TABLE $MY_INFO_TABLE"
    /**
     * Creates events_backup, copies the listed columns of conversation_events into it with their
     * _id values, drops the original and renames the copy, so only the columns named in the SELECT
     * survive.
     */
    private const val DELETE_MY_INFO_COLUMN =
      "CREATE TABLE $CONVERSATION_EVENTS_TABLE_TEMP (_id INTEGER PRIMARY KEY AUTOINCREMENT,direction INTEGER NOT NULL,duration INTEGER,missed INTEGER NOT NULL DEFAULT 0,timestamp INTEGER NOT NULL,type INTEGER NOT NULL,subtype INTEGER NOT NULL,originator_address TEXT,control_message_data TEXT,is_new INTEGER NOT NULL DEFAULT 0,conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE,location_id INTEGER REFERENCES location ON DELETE CASCADE,media_id REFERENCES media ON DELETE SET NULL ON UPDATE CASCADE);" +
              "INSERT INTO $CONVERSATION_EVENTS_TABLE_TEMP SELECT _id, direction, duration, missed, timestamp, type, subtype, originator_address, control_message_data, is_new, conversation_id, location_id, media_id FROM $CONVERSATION_EVENTS_TABLE;" +
              "DROP TABLE $CONVERSATION_EVENTS_TABLE;" +
              "ALTER TABLE $CONVERSATION_EVENTS_TABLE_TEMP RENAME TO $CONVERSATION_EVENTS_TABLE;"

    /**
     * Recreated because the table it read was replaced; the LEFT JOINs keep an event that has no
     * location, media or status, with those columns null.
     */
    private const val UPDATE_CONVERSATION_EVENTS_VIEW = "DROP VIEW conversation_events_view;" +
        "CREATE VIEW conversation_events_view AS SELECT " +
        "e._id,e.direction,e.duration,e.missed,e.timestamp," +
        "e.type,e.subtype,e.originator_address,e.control_message_data,e.is_new," +
        "e.conversation_id,l._id AS location_id,l.remote_id AS location_remote_id," +
        "l.latitude,l.longitude,m._id AS media_id,m.remote_id AS media_remote_id," +
        "m.text,m.path,m.name,m.size,m.thumbnail_path,s._id AS status_id," +
        "s.address AS status_address,s.timestamp AS status_timestamp,s.status " +
        "FROM $CONVERSATION_EVENTS_TABLE AS e LEFT JOIN location AS l " +
        "ON e.location_id = l._id LEFT JOIN media AS m ON e.media_id = m._id " +
        "LEFT JOIN status AS s ON e._id = s.conversation_event_id;"

    /**
     * The inner join to conversation plus the is_new = 1 filter lists only flagged events that
     * belong to an existing conversation.
     */
    private const val UPDATE_NEW_EVENTS_VIEW = "DROP VIEW new_events;" +
        "CREATE VIEW new_events AS SELECT e._id, e.conversation_id, c.address, " +
        "e.missed, e.control_message_data, e.timestamp, e.type, e.subtype, e.originator_address, " +
        "e.is_new, c.crowd_id, e.media_id, m.remote_id, m.text, m.path " +
        "FROM conversation as c JOIN $CONVERSATION_EVENTS_TABLE as e ON " +
        "c._id = e.conversation_id " +
        "LEFT JOIN media as m ON e.media_id = m._id WHERE is_new = 1;"
  }

  private fun migrateMyInfoIntoProfile(db: SQLiteDatabase) {
    val dispatch = MainApp.getInstance().getIpDispatch()
    val subscriberId = dispatch.dispatchId

    // Matches ptt1 against the dispatch id as text; use closes the cursor, and if no row matches
    // nothing is migrated.
    db.rawQuery("SELECT * FROM $MY_INFO_TABLE WHERE ptt1 = ?", arrayOf(subscriberId.toString()))?.use { cursor ->
      if (cursor.moveToFirst()) {
        val profile = createProfile(cursor)
        insertProfile(profile)
      }
    }
  }

  /**
   * Reads by position, so it relies on myinfo's column order: 1 is the name, 2 is ptt1 and 3 is
   * the ufmi. Columns 4 to 11 hold two phones and two emails, each value followed by its type.
   * Index 0 is not read.
   */
  private fun createProfile(cursor: Cursor): Profile {
    val name = cursor.getString(1)
    val ptt1 = cursor.getString(2)
    val ufmi = cursor.getString(3)

    val phone1 = cursor.getString(4)
    val phone1Type = cursor.getInt(5)
    val phone2 = cursor.getString(6)
    val phone2Type = cursor.getInt(7)
    val email1 = cursor.getString(8)
    val email1Type = cursor.getInt(9)
    val email2 = cursor.getString(10)
    val email2Type = cursor.getInt(11)

    // Null or empty values are skipped: phone1 "5551234" with an empty phone2 gives one Phone,
    // which carries ptt1 as profileUfmi.
    val phones = mutableListOf<Phone>()
    if (!phone1.isNullOrEmpty()) {
      phones.add(Phone(id = null, profileUfmi = ptt1, number = phone1, type = phone1Type))
    }
    if (!phone2.isNullOrEmpty()) {
      phones.add(Phone(id = null, profileUfmi = ptt1, number = phone2, type = phone2Type))
    }

    val emails = mutableListOf<Email>()
    if (!email1.isNullOrEmpty()) {
      emails.add(Email(id = null, profileUfmi = ptt1, email = email1, type = email1Type))
    }
    if (!email2.isNullOrEmpty()) {
      emails.add(Email(id = null, profileUfmi = ptt1, email = email2, type = email2Type))
    }

    val ufmis = mutableListOf<Ufmi>()
    if (!ufmi.isNullOrEmpty()) {
      ufmis.add(Ufmi(id = null, profileUfmi = ptt1, ufmi = ufmi))
    }

    // ptt1 becomes the profile's own ufmi; the ufmi column only goes into ufmis.
    return Profile(ufmi = ptt1, name = name, phones = phones, emails = emails, ufmis = ufmis)
  }

  /**
   * Writes through AppDatabase, not the db passed to upgrade; the profile goes in before the rows
   * that name it by profileUfmi.
   */
  private fun insertProfile(profile: Profile) {
    val database = AppDatabase.getInstance(MainApp.getInstance())

    database.profileDao().insert(profile)
    database.phoneDao().insert(profile.phones)
    database.emailDao().insert(profile.emails)
    database.ufmiDao().insert(profile.ufmis)
  }

  override fun upgrade(db: SQLiteDatabase?) {
    // A null database is ignored without error and keeps its version.
    if (db == null) return

    if (db.version != MIN_VERSION) {
      throw InvalidParameterException("Database version different from expected, expected: " +
          "$MIN_VERSION got: ${db.version}")
    }

    OLog.i(TAG, "onUpgrade, upgrading to db version 118")

    migrateMyInfoIntoProfile(db)

    DbUtils.executeSqlScript(db, DROP_MY_INFO_TABLE)

    DbUtils.executeSqlScript(db, DELETE_MY_INFO_COLUMN)

    DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_VIEW)

    DbUtils.executeSqlScript(db, UPDATE_NEW_EVENTS_VIEW)

    // Reached only if every step above succeeded.
    db.version = 118
  }
}
