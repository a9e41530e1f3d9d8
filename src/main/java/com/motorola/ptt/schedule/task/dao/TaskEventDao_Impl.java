/*
 * Implements TaskEventDao over a RoomDatabase with three statement adapters and two queries it
 * reads by hand. Writes go through the insert, delete and update adapters. Every public method,
 * reads included, wraps its work in beginTransaction, setTransactionSuccessful and endTransaction,
 * so a thrown error rolls the whole call back. Insert and update share one binder so their column
 * positions stay in step. Both queries share one cursor converter that turns a row back into a
 * TaskEvent.
 */
package com.motorola.ptt.schedule.task.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.task.model.TaskEvent;
import com.motorola.ptt.schedule.task.model.TaskStatus;
import com.motorola.ptt.schedule.task.model.TaskStatusConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes task_event rows. The status is stored as its ordinal through
 * TaskStatusConverter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskEventDao_Impl implements TaskEventDao {
  private final RoomDatabase __db;

  // Writes whole rows with INSERT OR REPLACE, so inserting an event whose id already has a row
  // replaces that row instead of failing.
  private final EntityInsertionAdapter<TaskEvent> __insertionAdapterOfTaskEvent;

  // Deletes by id alone; the other fields of the passed event are ignored.
  private final EntityDeletionOrUpdateAdapter<TaskEvent> __deletionAdapterOfTaskEvent;

  // Rewrites every column of the row whose id matches, binding ten positions; the tenth is the
  // WHERE id.
  private final EntityDeletionOrUpdateAdapter<TaskEvent> __updateAdapterOfTaskEvent;

  public TaskEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskEvent = new EntityInsertionAdapter<TaskEvent>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `task_event`(`id`,`remote_id`,`timestamp`,`status`,`text_evidence`,`photo_evidence`,`pending`,`task_id`,`remote_task_id`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskEvent value) {
        __bindTaskEvent(stmt, value);
      }
    };
    this.__deletionAdapterOfTaskEvent = new EntityDeletionOrUpdateAdapter<TaskEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `task_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskEvent value) {
        // A null id binds NULL, and id = NULL matches no row, so deleting an event without an id
        // removes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTaskEvent = new EntityDeletionOrUpdateAdapter<TaskEvent>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure throw, which leaves the transaction unmarked so it
        // rolls back.
        return "UPDATE OR ABORT `task_event` SET `id` = ?,`remote_id` = ?,`timestamp` = ?,`status` = ?,`text_evidence` = ?,`photo_evidence` = ?,`pending` = ?,`task_id` = ?,`remote_task_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskEvent value) {
        __bindTaskEvent(stmt, value);
        // Position 10 is the WHERE id, bound from the same id as position 1, so the row keeps its
        // key.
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
  private static void __bindTaskEvent(SupportSQLiteStatement stmt, TaskEvent value) {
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
    if (value.getTimestamp() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getTimestamp());
    }
    // Status is bound on every write with no null branch, so the column always receives the
    // converter's int.
    final int _tmpStatus = TaskStatusConverter.toInt(value.getStatus());
    stmt.bindLong(4, _tmpStatus);
    if (value.getTextEvidence() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getTextEvidence());
    }
    if (value.getPhotoEvidence() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getPhotoEvidence());
    }
    if (value.getPending() == null) {
      stmt.bindNull(7);
    } else {
      // Booleans are stored as 1 or 0; a null stays NULL, which selectPendingTaskEvents can never
      // match with either value.
      stmt.bindLong(7, value.getPending() ? 1 : 0);
    }
    if (value.getTaskId() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindLong(8, value.getTaskId());
    }
    if (value.getRemoteTaskId() == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindLong(9, value.getRemoteTaskId());
    }
  }

  @Override
  public long insert(final TaskEvent taskEvent) {
    __db.beginTransaction();
    try {
      // Returns the row id that the insert reports.
      long _result = __insertionAdapterOfTaskEvent.insertAndReturnId(taskEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends TaskEvent> taskEvents) {
    __db.beginTransaction();
    try {
      // Ids come back in the order of the input list; all rows are written in one transaction, so
      // a failure partway through keeps none of them.
      List<Long> _result = __insertionAdapterOfTaskEvent.insertAndReturnIdsList(taskEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TaskEvent taskEvent) {
    __db.beginTransaction();
    try {
      // handle runs the DELETE for this one event; an id with no row is not treated as an error.
      __deletionAdapterOfTaskEvent.handle(taskEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends TaskEvent> taskEvents) {
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the statement once for each event, all inside this one
      // transaction.
      __deletionAdapterOfTaskEvent.handleMultiple(taskEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TaskEvent taskEvent) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskEvent.handle(taskEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TaskEvent> taskEvents) {
    __db.beginTransaction();
    try {
      // Each event is updated in turn; if any update aborts, the earlier ones roll back too.
      __updateAdapterOfTaskEvent.handleMultiple(taskEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TaskEvent> selectByTask(final Long taskId) {
    final String _sql = "SELECT * FROM task_event WHERE task_id = ? ORDER BY timestamp ASC";
    // Borrows a pooled statement sized for one argument; the release in the inner finally returns
    // it even when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null taskId binds NULL, and task_id = NULL is never true, so the result is an empty list,
    // not the events that have no task.
    if (taskId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, taskId);
    }
    // The read runs in a transaction like the writes, so all rows come from one consistent view of
    // the table.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // getCount sets the list's starting size; no matching rows yields an empty list, never
        // null.
        final List<TaskEvent> _result = new ArrayList<TaskEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTaskModelTaskEvent(_cursor));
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
  public List<TaskEvent> selectPendingTaskEvents(final boolean isPending) {
    final String _sql = "SELECT * FROM task_event WHERE pending = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as 1 or 0 to match how __bindTaskEvent stores pending; true selects pending events,
    // false selects the non-NULL rest.
    _statement.bindLong(_argIndex, isPending ? 1 : 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final List<TaskEvent> _result = new ArrayList<TaskEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTaskModelTaskEvent(_cursor));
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

  // Builds one TaskEvent from the cursor's current row, looking up every column index by name on
  // each call; a missing column throws IllegalArgumentException.
  private TaskEvent __entityCursorConverter_comMotorolaPttScheduleTaskModelTaskEvent(Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final int _cursorIndexOfTimestamp = cursor.getColumnIndexOrThrow("timestamp");
    final int _cursorIndexOfStatus = cursor.getColumnIndexOrThrow("status");
    final int _cursorIndexOfTextEvidence = cursor.getColumnIndexOrThrow("text_evidence");
    final int _cursorIndexOfPhotoEvidence = cursor.getColumnIndexOrThrow("photo_evidence");
    final int _cursorIndexOfPending = cursor.getColumnIndexOrThrow("pending");
    final int _cursorIndexOfTaskId = cursor.getColumnIndexOrThrow("task_id");
    final int _cursorIndexOfRemoteTaskId = cursor.getColumnIndexOrThrow("remote_task_id");
    final TaskEvent _entity = new TaskEvent();
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
    _entity.setTimestamp(cursor.isNull(_cursorIndexOfTimestamp) ? null : cursor.getLong(_cursorIndexOfTimestamp));
    // Status is read with no null check, as the write side above never stores NULL here.
    _entity.setStatus(TaskStatusConverter.fromInt(cursor.getInt(_cursorIndexOfStatus)));
    _entity.setTextEvidence(cursor.getString(_cursorIndexOfTextEvidence));
    _entity.setPhotoEvidence(cursor.getString(_cursorIndexOfPhotoEvidence));
    // Any nonzero value reads as true, so a row holding 2 still counts as pending; NULL becomes
    // null.
    _entity.setPending(cursor.isNull(_cursorIndexOfPending) ? null : cursor.getInt(_cursorIndexOfPending) != 0);
    _entity.setTaskId(cursor.isNull(_cursorIndexOfTaskId) ? null : cursor.getLong(_cursorIndexOfTaskId));
    _entity.setRemoteTaskId(cursor.isNull(_cursorIndexOfRemoteTaskId) ? null : cursor.getLong(_cursorIndexOfRemoteTaskId));
    return _entity;
  }
}
