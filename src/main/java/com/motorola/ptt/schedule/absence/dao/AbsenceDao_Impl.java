/*
 * Implements AbsenceDao on a RoomDatabase. The constructor builds one insert adapter, one delete
 * adapter, one update adapter and two shared statements, and every method then runs its SQL in its
 * own transaction. Writes bind an Absence through __bindAbsence or through its id alone. Reads
 * turn each cursor row back into an Absence through the cursor converter. The type column passes
 * through AbsenceType.Converter in both directions. A transaction commits only if
 * setTransactionSuccessful was reached, so a write that fails leaves the table as it was.
 */
package com.motorola.ptt.schedule.absence.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.absence.model.Absence;
import com.motorola.ptt.schedule.absence.model.AbsenceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes absence rows. The type is stored by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AbsenceDao_Impl implements AbsenceDao {
  private final RoomDatabase __db;

  // Built once and reused. INSERT OR REPLACE replaces a row whose key conflicts with the new one
  // instead of failing.
  private final EntityInsertionAdapter<Absence> __insertionAdapterOfAbsence;

  private final EntityDeletionOrUpdateAdapter<Absence> __deletionAdapterOfAbsence;

  private final EntityDeletionOrUpdateAdapter<Absence> __updateAdapterOfAbsence;

  // Shared statements compile their SQL once. acquire lends one out and release returns it, so
  // each call must release what it acquired.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRemoteId;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public AbsenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAbsence = new EntityInsertionAdapter<Absence>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `absence`(`id`,`remote_id`,`description`,`type`,`date`,`start_timestamp`,`end_timestamp`,`timezone`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Absence value) {
        __bindAbsence(stmt, value);
      }
    };
    this.__deletionAdapterOfAbsence = new EntityDeletionOrUpdateAdapter<Absence>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `absence` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Absence value) {
        // An Absence with a null id binds NULL, and id = NULL matches no row, so nothing is
        // deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfAbsence = new EntityDeletionOrUpdateAdapter<Absence>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `absence` SET `id` = ?,`remote_id` = ?,`description` = ?,`type` = ?,`date` = ?,`start_timestamp` = ?,`end_timestamp` = ?,`timezone` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Absence value) {
        // The eight columns are bound again, and the id a ninth time for the WHERE clause. A null
        // id updates no row, and a constraint conflict aborts the statement.
        __bindAbsence(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByRemoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM absence WHERE remote_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM absence";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 8 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindAbsence(SupportSQLiteStatement stmt, Absence value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.getId());
    }
    if (value.getRemoteId() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, value.getRemoteId());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getDescription());
    }
    // The type is stored as the converter's string and read back with toAbsenceType, so both sides
    // must agree on the form. A null string is stored as NULL.
    final String _tmpType = AbsenceType.Converter.toString(value.getType());
    if (_tmpType == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, _tmpType);
    }
    if (value.getDate() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getDate());
    }
    if (value.getStartTimestamp() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindLong(6, value.getStartTimestamp());
    }
    if (value.getEndTimestamp() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, value.getEndTimestamp());
    }
    if (value.getTimezone() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getTimezone());
    }
  }

  @Override
  public long insert(final Absence absence) {
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted row.
      long _result = __insertionAdapterOfAbsence.insertAndReturnId(absence);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Absence> absences) {
    __db.beginTransaction();
    try {
      // All rows are written in one transaction, so an exception on any of them rolls back the
      // whole list. The ids come back in input order.
      List<Long> _result = __insertionAdapterOfAbsence.insertAndReturnIdsList(absences);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Absence absence) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfAbsence.handle(absence);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Absence> absences) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete for each entity inside the same transaction.
      __deletionAdapterOfAbsence.handleMultiple(absences);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Absence absence) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAbsence.handle(absence);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Absence> absences) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAbsence.handleMultiple(absences);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Absence> selectByRange(final String startDate, final String endDate) {
    final String _sql = "SELECT * FROM absence WHERE date BETWEEN ? AND ?";
    // Taken from a pool with room for two arguments, and released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null bound makes BETWEEN match no rows.
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex ++;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDate);
    }
    // The read runs in a transaction so that every row comes from one state of the table.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Sized to the cursor's row count. An empty range returns an empty list, never null.
        final List<Absence> _result = new ArrayList<Absence>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleAbsenceModelAbsence(_cursor));
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Closed and released even when conversion throws.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByRemoteId(final long remoteId) {
    final String _sql = "DELETE FROM absence WHERE remote_id = ?";
    // The shared statement is reused across calls, so its argument is bound again on each call and
    // it is released after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRemoteId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, remoteId);
      // If no row has that remote id, nothing is deleted and no error is raised.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRemoteId.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    final String _sql = "DELETE FROM absence";
    // Follows the same acquire, execute, release pattern as deleteByRemoteId, with no argument to
    // bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  private Absence __entityCursorConverter_comMotorolaPttScheduleAbsenceModelAbsence(Cursor cursor) {
    // getColumnIndexOrThrow throws if the result lacks the column.
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
    final int _cursorIndexOfType = cursor.getColumnIndexOrThrow("type");
    final int _cursorIndexOfDate = cursor.getColumnIndexOrThrow("date");
    final int _cursorIndexOfStartTimestamp = cursor.getColumnIndexOrThrow("start_timestamp");
    final int _cursorIndexOfEndTimestamp = cursor.getColumnIndexOrThrow("end_timestamp");
    final int _cursorIndexOfTimezone = cursor.getColumnIndexOrThrow("timezone");
    final Absence _entity = new Absence();
    // Nullable numbers are checked with isNull first because getLong gives 0 for a NULL column,
    // which would otherwise become a real id or timestamp.
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
    // getString returns null for a NULL column, so text fields need no check.
    _entity.setDescription(cursor.getString(_cursorIndexOfDescription));
    _entity.setType(AbsenceType.Converter.toAbsenceType(cursor.getString(_cursorIndexOfType)));
    _entity.setDate(cursor.getString(_cursorIndexOfDate));
    _entity.setStartTimestamp(cursor.isNull(_cursorIndexOfStartTimestamp) ? null : cursor.getLong(_cursorIndexOfStartTimestamp));
    _entity.setEndTimestamp(cursor.isNull(_cursorIndexOfEndTimestamp) ? null : cursor.getLong(_cursorIndexOfEndTimestamp));
    _entity.setTimezone(cursor.getString(_cursorIndexOfTimezone));
    return _entity;
  }
}
