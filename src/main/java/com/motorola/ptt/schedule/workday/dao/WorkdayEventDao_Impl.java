/*
 * Backs WorkdayEventDao over the workday_event table. The constructor prepares an
 * insert-or-replace adapter, a delete-by-id adapter and an update-by-id adapter; the insert and
 * the update share one binder, and both reads map each cursor row through one converter. Each
 * public method runs in its own transaction, which commits only if setTransactionSuccessful is
 * reached before endTransaction in the finally block. Location crosses the database as a string
 * through LocationConverter, toString on the way in and toLocation on the way out.
 */
package com.motorola.ptt.schedule.workday.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.database.converters.LocationConverter;
import com.motorola.ptt.schedule.workday.model.Location;
import com.motorola.ptt.schedule.workday.model.WorkdayEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes workday_event rows. The location is stored as Gson JSON through
 * LocationConverter; workdayDate, remoteEvidence and the preview flags have no column.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkdayEventDao_Impl implements WorkdayEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WorkdayEvent> __insertionAdapterOfWorkdayEvent;

  private final EntityDeletionOrUpdateAdapter<WorkdayEvent> __deletionAdapterOfWorkdayEvent;

  private final EntityDeletionOrUpdateAdapter<WorkdayEvent> __updateAdapterOfWorkdayEvent;

  public WorkdayEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // A row whose id already exists is replaced instead of failing the insert.
    this.__insertionAdapterOfWorkdayEvent = new EntityInsertionAdapter<WorkdayEvent>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `workday_event`(`id`,`category`,`timestamp`,`location`,`workday_id`,`notes`,`offset`,`evidence_path`,`is_pending`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkdayEvent value) {
        __bindWorkdayEvent(stmt, value);
      }
    };
    this.__deletionAdapterOfWorkdayEvent = new EntityDeletionOrUpdateAdapter<WorkdayEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `workday_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkdayEvent value) {
        // A null id binds NULL and matches no row, so the delete removes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfWorkdayEvent = new EntityDeletionOrUpdateAdapter<WorkdayEvent>(__db) {
      @Override
      public String createQuery() {
        // The tenth placeholder is the WHERE id, bound after the nine SET values.
        return "UPDATE OR ABORT `workday_event` SET `id` = ?,`category` = ?,`timestamp` = ?,`location` = ?,`workday_id` = ?,`notes` = ?,`offset` = ?,`evidence_path` = ?,`is_pending` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkdayEvent value) {
        __bindWorkdayEvent(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getId());
        }
      }
    };
  }

  /**
   * Binds positions 1 to 9 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindWorkdayEvent(SupportSQLiteStatement stmt, WorkdayEvent value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.getId());
    }
    if (value.getCategory() == null) {
      stmt.bindNull(2);
    } else {
      // The Int category is written with bindLong and read back with getInt.
      stmt.bindLong(2, value.getCategory());
    }
    if (value.getTimestamp() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getTimestamp());
    }
    // A null from the converter is bound as NULL instead of a string.
    final String _tmpLocation = LocationConverter.toString(value.getLocation());
    if (_tmpLocation == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, _tmpLocation);
    }
    if (value.getWorkdayId() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindLong(5, value.getWorkdayId());
    }
    if (value.getNotes() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getNotes());
    }
    if (value.getOffset() == null) {
      stmt.bindNull(7);
    } else {
      // offset is an Int widened to a long here and read back with getInt.
      stmt.bindLong(7, value.getOffset());
    }
    if (value.getEvidencePath() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getEvidencePath());
    }
    // Written as 1 or 0; selectPendingWorkdayEvents picks up the rows holding 1.
    stmt.bindLong(9, value.isPending() ? 1 : 0);
  }

  @Override
  public long insert(final WorkdayEvent workdayEvent) {
    __db.beginTransaction();
    try {
      // Returns the rowid of the row just written.
      long _result = __insertionAdapterOfWorkdayEvent.insertAndReturnId(workdayEvent);
      // Skipped when the insert throws, so endTransaction rolls the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends WorkdayEvent> workdayEvents) {
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so either every event is written or none is. The
      // ids come back in input order.
      List<Long> _result = __insertionAdapterOfWorkdayEvent.insertAndReturnIdsList(workdayEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final WorkdayEvent workdayEvent) {
    __db.beginTransaction();
    try {
      // An event with a null or unknown id is passed over without error.
      __deletionAdapterOfWorkdayEvent.handle(workdayEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends WorkdayEvent> workdayEvents) {
    __db.beginTransaction();
    try {
      // The whole list is deleted in one transaction; ids that match nothing are passed over.
      __deletionAdapterOfWorkdayEvent.handleMultiple(workdayEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final WorkdayEvent workdayEvent) {
    __db.beginTransaction();
    try {
      // An event whose id matches no row leaves the table unchanged.
      __updateAdapterOfWorkdayEvent.handle(workdayEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends WorkdayEvent> workdayEvents) {
    __db.beginTransaction();
    try {
      __updateAdapterOfWorkdayEvent.handleMultiple(workdayEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WorkdayEvent> selectByWorkday(final Long workdayId) {
    // Ascending timestamp order puts NULL timestamps first in SQLite. Ties come back in no defined
    // order.
    final String _sql = "SELECT * FROM workday_event WHERE workday_id = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null workdayId binds NULL, and workday_id = NULL matches no row, so events with no workday
    // are never returned by this query.
    if (workdayId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, workdayId);
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Sized from getCount, so no match gives an empty list.
        final List<WorkdayEvent> _result = new ArrayList<WorkdayEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleWorkdayModelWorkdayEvent(_cursor));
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

  @Override
  public List<WorkdayEvent> selectPendingWorkdayEvents() {
    // Pending events come out in timestamp order, earliest first.
    final String _sql = "SELECT * FROM workday_event WHERE is_pending = 1 ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final List<WorkdayEvent> _result = new ArrayList<WorkdayEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleWorkdayModelWorkdayEvent(_cursor));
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

  private WorkdayEvent __entityCursorConverter_comMotorolaPttScheduleWorkdayModelWorkdayEvent(Cursor cursor) {
    // Columns are found by name. All nine come from SELECT *, and a missing one would throw
    // IllegalArgumentException.
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfCategory = cursor.getColumnIndexOrThrow("category");
    final int _cursorIndexOfTimestamp = cursor.getColumnIndexOrThrow("timestamp");
    final int _cursorIndexOfLocation = cursor.getColumnIndexOrThrow("location");
    final int _cursorIndexOfWorkdayId = cursor.getColumnIndexOrThrow("workday_id");
    final int _cursorIndexOfNotes = cursor.getColumnIndexOrThrow("notes");
    final int _cursorIndexOfOffset = cursor.getColumnIndexOrThrow("offset");
    final int _cursorIndexOfEvidencePath = cursor.getColumnIndexOrThrow("evidence_path");
    final int _cursorIndexOfPending = cursor.getColumnIndexOrThrow("is_pending");
    final WorkdayEvent _entity = new WorkdayEvent();
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setCategory(cursor.isNull(_cursorIndexOfCategory) ? null : cursor.getInt(_cursorIndexOfCategory));
    _entity.setTimestamp(cursor.isNull(_cursorIndexOfTimestamp) ? null : cursor.getLong(_cursorIndexOfTimestamp));
    // The location string goes to toLocation without an isNull check, unlike the numeric columns.
    _entity.setLocation(LocationConverter.toLocation(cursor.getString(_cursorIndexOfLocation)));
    _entity.setWorkdayId(cursor.isNull(_cursorIndexOfWorkdayId) ? null : cursor.getLong(_cursorIndexOfWorkdayId));
    _entity.setNotes(cursor.getString(_cursorIndexOfNotes));
    _entity.setOffset(cursor.isNull(_cursorIndexOfOffset) ? null : cursor.getInt(_cursorIndexOfOffset));
    _entity.setEvidencePath(cursor.getString(_cursorIndexOfEvidencePath));
    // Any non-zero value reads as pending.
    _entity.setPending(cursor.getInt(_cursorIndexOfPending) != 0);
    return _entity;
  }
}
