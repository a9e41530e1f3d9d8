/*
 * Implements TaskDao over a RoomDatabase. The constructor builds the insert, delete and update
 * adapters and four shared delete statements, all reused for the life of the object, and
 * __bindTask fills the fourteen columns for both insert and update. Each public method runs in its
 * own transaction, marked successful only after the work completes and ended in finally, so a
 * thrown exception leaves the table unchanged. Reads turn each row into a Task through one cursor
 * converter, which uses LocationConverter for the location column and 1/0 integers for the three
 * flags.
 */
package com.motorola.ptt.schedule.task.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.database.converters.LocationConverter;
import com.motorola.ptt.schedule.task.model.Task;
import com.motorola.ptt.schedule.workday.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes task rows. Events and activities live in their own tables and are not
 * filled here; the point-of-sale code has no column.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskDao_Impl implements TaskDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Task> __insertionAdapterOfTask;

  private final EntityDeletionOrUpdateAdapter<Task> __deletionAdapterOfTask;

  private final EntityDeletionOrUpdateAdapter<Task> __updateAdapterOfTask;

  // Shared statements are compiled once and handed out by acquire. Each caller must release its
  // statement, and the delete methods do this in finally.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTaskByDate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTaskByDateRange;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTaskByRemoteId;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public TaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, re-inserting a task whose id or other unique key already exists
    // overwrites the stored row instead of failing.
    this.__insertionAdapterOfTask = new EntityInsertionAdapter<Task>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `task`(`id`,`remote_id`,`title`,`date`,`description`,`location`,`location_tolerance`,`start_timestamp`,`end_timestamp`,`timezone`,`remote_pos_id`,`is_start_location_mandatory`,`is_location_event_enabled`,`is_evidence_mandatory`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Task value) {
        __bindTask(stmt, value);
      }
    };
    // Deletes by id only. A task with a null id binds NULL, and id = NULL matches no row, so
    // nothing is removed.
    this.__deletionAdapterOfTask = new EntityDeletionOrUpdateAdapter<Task>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `task` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Task value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // Rewrites all fourteen columns of the row with a matching id. OR ABORT makes a constraint
    // violation abort the statement, and through the enclosing transaction it aborts the whole
    // call.
    this.__updateAdapterOfTask = new EntityDeletionOrUpdateAdapter<Task>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `task` SET `id` = ?,`remote_id` = ?,`title` = ?,`date` = ?,`description` = ?,`location` = ?,`location_tolerance` = ?,`start_timestamp` = ?,`end_timestamp` = ?,`timezone` = ?,`remote_pos_id` = ?,`is_start_location_mandatory` = ?,`is_location_event_enabled` = ?,`is_evidence_mandatory` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Task value) {
        __bindTask(stmt, value);
        // The WHERE id fills slot 15, after the fourteen SET values, and a null id updates
        // nothing.
        if (value.getId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getId());
        }
      }
    };
    // Each shared statement below backs one delete method, and its parameters are bound fresh on
    // every call.
    this.__preparedStmtOfDeleteTaskByDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task WHERE date = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTaskByDateRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task WHERE date BETWEEN ? AND ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTaskByRemoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task WHERE remote_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 14 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindTask(SupportSQLiteStatement stmt, Task value) {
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
    if (value.getTitle() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getTitle());
    }
    if (value.getDate() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getDate());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getDescription());
    }
    // The location is stored as the string LocationConverter makes of it, and a null string is
    // stored as NULL.
    final String _tmpLocation = LocationConverter.toString(value.getLocation());
    if (_tmpLocation == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, _tmpLocation);
    }
    if (value.getLocationTolerance() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, value.getLocationTolerance());
    }
    // Timestamps are bound as raw longs with no unit or zone change. The zone is stored
    // separately, in slot 10.
    if (value.getStartTimestamp() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindLong(8, value.getStartTimestamp());
    }
    if (value.getEndTimestamp() == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindLong(9, value.getEndTimestamp());
    }
    if (value.getTimezone() == null) {
      stmt.bindNull(10);
    } else {
      stmt.bindString(10, value.getTimezone());
    }
    if (value.getRemotePosId() == null) {
      stmt.bindNull(11);
    } else {
      stmt.bindLong(11, value.getRemotePosId());
    }
    // The three flags cannot be null and are stored as 1 for true and 0 for false.
    stmt.bindLong(12, value.isStartLocationMandatory() ? 1 : 0);
    stmt.bindLong(13, value.isLocationEventEnabled() ? 1 : 0);
    stmt.bindLong(14, value.isEvidenceMandatory() ? 1 : 0);
  }

  // Returns the row id SQLite gives the written row.
  @Override
  public long insert(final Task task) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTask.insertAndReturnId(task);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The whole list goes in one transaction, so one failing item rolls back all of them. The ids
  // come back in list order.
  @Override
  public List<Long> insert(final List<? extends Task> tasks) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTask.insertAndReturnIdsList(tasks);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Task task) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTask.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Items whose id matches no row are skipped without error.
  @Override
  public void delete(final List<? extends Task> tasks) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTask.handleMultiple(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Task task) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTask.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // One transaction covers every item, so an abort on any one of them discards the changes to all.
  @Override
  public void update(final List<? extends Task> tasks) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTask.handleMultiple(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // A null bound becomes NULL, and BETWEEN with NULL matches no row, so the result is then empty.
  // The result is also empty when startDate sorts after endDate. Rows come back ordered by start
  // time, and the list is empty rather than null when nothing matches.
  @Override
  public List<Task> selectBetween(final String startDate, final String endDate) {
    final String _sql = "SELECT * FROM task WHERE date BETWEEN ? AND ? ORDER BY start_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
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
    // The read runs in a transaction that is marked successful only after all rows are converted.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final List<Task> _result = new ArrayList<Task>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTaskModelTask(_cursor));
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the pooled query released even if conversion throws.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Task selectBetweenDateByRemoteId(final String startDate, final String endDate, final long remoteId) {
    // All three conditions must hold: the date must fall in the range and remote_id must equal the
    // given value.
    final String _sql = "SELECT * FROM task WHERE date BETWEEN ? AND ? AND remote_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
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
    _argIndex ++;
    _statement.bindLong(_argIndex, remoteId);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final Task _result;
        // With no ORDER BY, whichever matching row the cursor yields first is returned, and no
        // match gives null.
        if(_cursor.moveToFirst()) {
          _result = __entityCursorConverter_comMotorolaPttScheduleTaskModelTask(_cursor);
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows removed. A null date binds NULL, and date = NULL matches nothing,
  // so the result is then 0.
  @Override
  public int deleteTaskByDate(final String date) {
    final String _sql = "DELETE FROM task WHERE date = ?";
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTaskByDate.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (date == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, date);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTaskByDate.release(_stmt);
    }
  }

  // Returns the count of rows removed. If startDate sorts after endDate, or either bound is null,
  // nothing is deleted and the result is 0.
  @Override
  public int deleteTaskByDateRange(final String startDate, final String endDate) {
    final String _sql = "DELETE FROM task WHERE date BETWEEN ? AND ?";
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTaskByDateRange.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (startDate == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, startDate);
      }
      _argIndex ++;
      if (endDate == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, endDate);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTaskByDateRange.release(_stmt);
    }
  }

  // Removes every row with this remote_id, however many there are, and discards the count.
  @Override
  public void deleteTaskByRemoteId(final long remoteId) {
    final String _sql = "DELETE FROM task WHERE remote_id = ?";
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTaskByRemoteId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, remoteId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTaskByRemoteId.release(_stmt);
    }
  }

  // Removes every row of task within one transaction.
  @Override
  public void clearTable() {
    final String _sql = "DELETE FROM task";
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

  // Columns are found by name on each call, so the order of SELECT * does not matter, but a
  // missing column makes getColumnIndexOrThrow throw.
  private Task __entityCursorConverter_comMotorolaPttScheduleTaskModelTask(Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final int _cursorIndexOfTitle = cursor.getColumnIndexOrThrow("title");
    final int _cursorIndexOfDate = cursor.getColumnIndexOrThrow("date");
    final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
    final int _cursorIndexOfLocation = cursor.getColumnIndexOrThrow("location");
    final int _cursorIndexOfLocationTolerance = cursor.getColumnIndexOrThrow("location_tolerance");
    final int _cursorIndexOfStartTimestamp = cursor.getColumnIndexOrThrow("start_timestamp");
    final int _cursorIndexOfEndTimestamp = cursor.getColumnIndexOrThrow("end_timestamp");
    final int _cursorIndexOfTimezone = cursor.getColumnIndexOrThrow("timezone");
    final int _cursorIndexOfRemotePosId = cursor.getColumnIndexOrThrow("remote_pos_id");
    final int _cursorIndexOfStartLocationMandatory = cursor.getColumnIndexOrThrow("is_start_location_mandatory");
    final int _cursorIndexOfLocationEventEnabled = cursor.getColumnIndexOrThrow("is_location_event_enabled");
    final int _cursorIndexOfEvidenceMandatory = cursor.getColumnIndexOrThrow("is_evidence_mandatory");
    final Task _entity = new Task();
    // Nullable numbers are read only when isNull is false, since getLong and getInt return
    // primitives. A NULL location_tolerance therefore stays null rather than becoming 0.
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
    _entity.setTitle(cursor.getString(_cursorIndexOfTitle));
    _entity.setDate(cursor.getString(_cursorIndexOfDate));
    _entity.setDescription(cursor.getString(_cursorIndexOfDescription));
    // LocationConverter.toLocation turns the stored text back into a Location, pairing with
    // toString on the write side.
    _entity.setLocation(LocationConverter.toLocation(cursor.getString(_cursorIndexOfLocation)));
    _entity.setLocationTolerance(cursor.isNull(_cursorIndexOfLocationTolerance) ? null : cursor.getInt(_cursorIndexOfLocationTolerance));
    _entity.setStartTimestamp(cursor.isNull(_cursorIndexOfStartTimestamp) ? null : cursor.getLong(_cursorIndexOfStartTimestamp));
    _entity.setEndTimestamp(cursor.isNull(_cursorIndexOfEndTimestamp) ? null : cursor.getLong(_cursorIndexOfEndTimestamp));
    _entity.setTimezone(cursor.getString(_cursorIndexOfTimezone));
    _entity.setRemotePosId(cursor.isNull(_cursorIndexOfRemotePosId) ? null : cursor.getLong(_cursorIndexOfRemotePosId));
    // Any nonzero value reads as true, so a stored 1 gives true and 0 gives false.
    _entity.setStartLocationMandatory(cursor.getInt(_cursorIndexOfStartLocationMandatory) != 0);
    _entity.setLocationEventEnabled(cursor.getInt(_cursorIndexOfLocationEventEnabled) != 0);
    _entity.setEvidenceMandatory(cursor.getInt(_cursorIndexOfEvidenceMandatory) != 0);
    return _entity;
  }
}
