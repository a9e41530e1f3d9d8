/*
 * Implements TaskLocationEventDao over a RoomDatabase using insert, delete and update adapters, a
 * shared DELETE statement and one cursor converter. Each public method opens its own transaction
 * and commits only if the work finishes, so a failing call leaves the table as it was. Insert and
 * update bind through one helper, so their first six positions agree. selectPending maps each
 * returned row through the converter.
 */
package com.motorola.ptt.schedule.task.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.task.model.TaskLocationEvent;
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes task_location_event rows. The category is stored by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskLocationEventDao_Impl implements TaskLocationEventDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE: an event whose id already has a row overwrites that row rather than
  // failing.
  private final EntityInsertionAdapter<TaskLocationEvent> __insertionAdapterOfTaskLocationEvent;

  private final EntityDeletionOrUpdateAdapter<TaskLocationEvent> __deletionAdapterOfTaskLocationEvent;

  private final EntityDeletionOrUpdateAdapter<TaskLocationEvent> __updateAdapterOfTaskLocationEvent;

  // One reusable statement for clearTable; acquire hands it out and release takes it back.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public TaskLocationEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskLocationEvent = new EntityInsertionAdapter<TaskLocationEvent>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `task_location_event`(`id`,`task_id`,`task_remote_id`,`timestamp`,`is_pending`,`category`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskLocationEvent value) {
        __bindTaskLocationEvent(stmt, value);
      }
    };
    this.__deletionAdapterOfTaskLocationEvent = new EntityDeletionOrUpdateAdapter<TaskLocationEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `task_location_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskLocationEvent value) {
        // A null id binds NULL, which matches no row, so the delete then does nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTaskLocationEvent = new EntityDeletionOrUpdateAdapter<TaskLocationEvent>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten; position 7 carries the WHERE id, so a null id updates
        // nothing.
        return "UPDATE OR ABORT `task_location_event` SET `id` = ?,`task_id` = ?,`task_remote_id` = ?,`timestamp` = ?,`is_pending` = ?,`category` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskLocationEvent value) {
        __bindTaskLocationEvent(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getId());
        }
      }
    };
    // The DELETE takes no arguments, so the shared statement needs no binding before each run.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task_location_event";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 6 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindTaskLocationEvent(SupportSQLiteStatement stmt, TaskLocationEvent value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.getId());
    }
    if (value.getTaskId() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, value.getTaskId());
    }
    if (value.getTaskRemoteId() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getTaskRemoteId());
    }
    if (value.getTimestamp() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, value.getTimestamp());
    }
    // Pending is a primitive boolean, bound as 1 or 0 every time, which is what the is_pending = 1
    // filter in selectPending relies on.
    stmt.bindLong(5, value.isPending() ? 1 : 0);
    // Whatever text the converter returns is stored; a null from it is stored as NULL.
    final String _tmpCategory = TaskLocationEventCategory.Converter.toString(value.getCategory());
    if (_tmpCategory == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, _tmpCategory);
    }
  }

  @Override
  public long insert(final TaskLocationEvent taskLocationEvent) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTaskLocationEvent.insertAndReturnId(taskLocationEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends TaskLocationEvent> taskLocationEvents) {
    __db.beginTransaction();
    try {
      // One transaction for the whole list: ids return in input order, and a failure keeps none of
      // the rows.
      List<Long> _result = __insertionAdapterOfTaskLocationEvent.insertAndReturnIdsList(taskLocationEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TaskLocationEvent taskLocationEvent) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskLocationEvent.handle(taskLocationEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends TaskLocationEvent> taskLocationEvents) {
    __db.beginTransaction();
    try {
      // Each event's DELETE runs in turn inside this transaction.
      __deletionAdapterOfTaskLocationEvent.handleMultiple(taskLocationEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TaskLocationEvent taskLocationEvent) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskLocationEvent.handle(taskLocationEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TaskLocationEvent> taskLocationEvents) {
    __db.beginTransaction();
    try {
      // Updates each event by id; an abort on one rolls back the ones before it.
      __updateAdapterOfTaskLocationEvent.handleMultiple(taskLocationEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TaskLocationEvent> selectPending() {
    final String _sql = "SELECT * FROM task_location_event WHERE is_pending = 1 ORDER BY timestamp ASC";
    // Zero arguments: the filter is the literal is_pending = 1, so only rows flagged pending
    // return, oldest timestamp first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // An empty result gives an empty list, not null.
        final List<TaskLocationEvent> _result = new ArrayList<TaskLocationEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTaskModelTaskLocationEvent(_cursor));
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Closed and released in finally, so an exception from the converter still frees the
        // cursor and the pooled query.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    final String _sql = "DELETE FROM task_location_event";
    // Takes the shared statement; its release runs after endTransaction in the same finally, so it
    // is returned whether or not the delete succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Removes every row, pending or not, in one statement.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Maps the cursor's current row to a new TaskLocationEvent; column indexes are looked up by name
  // on every call, and an absent column throws IllegalArgumentException.
  private TaskLocationEvent __entityCursorConverter_comMotorolaPttScheduleTaskModelTaskLocationEvent(Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfTaskId = cursor.getColumnIndexOrThrow("task_id");
    final int _cursorIndexOfTaskRemoteId = cursor.getColumnIndexOrThrow("task_remote_id");
    final int _cursorIndexOfTimestamp = cursor.getColumnIndexOrThrow("timestamp");
    final int _cursorIndexOfPending = cursor.getColumnIndexOrThrow("is_pending");
    final int _cursorIndexOfCategory = cursor.getColumnIndexOrThrow("category");
    final TaskLocationEvent _entity = new TaskLocationEvent();
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setTaskId(cursor.isNull(_cursorIndexOfTaskId) ? null : cursor.getLong(_cursorIndexOfTaskId));
    _entity.setTaskRemoteId(cursor.isNull(_cursorIndexOfTaskRemoteId) ? null : cursor.getLong(_cursorIndexOfTaskRemoteId));
    _entity.setTimestamp(cursor.isNull(_cursorIndexOfTimestamp) ? null : cursor.getLong(_cursorIndexOfTimestamp));
    // Any nonzero is_pending reads as true.
    _entity.setPending(cursor.getInt(_cursorIndexOfPending) != 0);
    // The stored category text goes back through the same converter that wrote it.
    _entity.setCategory(TaskLocationEventCategory.Converter.fromString(cursor.getString(_cursorIndexOfCategory)));
    return _entity;
  }
}
