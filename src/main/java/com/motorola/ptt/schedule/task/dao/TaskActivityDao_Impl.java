/*
 * Implements TaskActivityDao over a RoomDatabase. The constructor builds the insert, delete and
 * update adapters once, and __bindTaskActivity fills the shared column values for both insert and
 * update. Every public method opens a transaction and runs one adapter or query. It marks the
 * transaction successful only after that work finishes and ends it in a finally block, so an
 * exception rolls the change back. Reads map each row through one cursor converter, which turns
 * the stored numbers back into TaskActivityEvidenceType and TaskActivityStatus through the two
 * converters.
 */
package com.motorola.ptt.schedule.task.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.task.model.TaskActivity;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceTypeConverter;
import com.motorola.ptt.schedule.task.model.TaskActivityStatus;
import com.motorola.ptt.schedule.task.model.TaskActivityStatusConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes task_activity rows. Evidence type and status are stored as ordinals; the
 * events of an activity live in task_activity_event.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskActivityDao_Impl implements TaskActivityDao {
  // Every statement and transaction below runs against this database, and the adapters are bound
  // to it at construction.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TaskActivity> __insertionAdapterOfTaskActivity;

  private final EntityDeletionOrUpdateAdapter<TaskActivity> __deletionAdapterOfTaskActivity;

  private final EntityDeletionOrUpdateAdapter<TaskActivity> __updateAdapterOfTaskActivity;

  public TaskActivityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row whose id or other unique key already exists is replaced
    // instead of making the insert fail.
    this.__insertionAdapterOfTaskActivity = new EntityInsertionAdapter<TaskActivity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `task_activity`(`id`,`remote_id`,`task_id`,`remote_task_id`,`description`,`evidence_type`,`activity_status`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivity value) {
        __bindTaskActivity(stmt, value);
      }
    };
    // Deletes by id alone and ignores every other field of the passed object. A null id binds
    // NULL, and id = NULL matches no row, so nothing is deleted.
    this.__deletionAdapterOfTaskActivity = new EntityDeletionOrUpdateAdapter<TaskActivity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `task_activity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // Rewrites all seven columns of the row with a matching id. OR ABORT makes a constraint
    // violation abort the statement, and through the caller's transaction it aborts the whole
    // call.
    this.__updateAdapterOfTaskActivity = new EntityDeletionOrUpdateAdapter<TaskActivity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `task_activity` SET `id` = ?,`remote_id` = ?,`task_id` = ?,`remote_task_id` = ?,`description` = ?,`evidence_type` = ?,`activity_status` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivity value) {
        __bindTaskActivity(stmt, value);
        // The WHERE id fills slot 8, after the seven SET values. Because it repeats the same id,
        // an update never moves a row to another id, and a null id updates nothing.
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getId());
        }
      }
    };
  }

  /**
   * Binds positions 1 to 7 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindTaskActivity(SupportSQLiteStatement stmt, TaskActivity value) {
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
    if (value.getTaskId() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getTaskId());
    }
    if (value.getRemoteTaskId() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, value.getRemoteTaskId());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getDescription());
    }
    // Evidence type always binds a number because its converter returns a primitive int. Status
    // may come back null and is then stored as NULL.
    final int _tmpEvidenceType = TaskActivityEvidenceTypeConverter.toInt(value.getEvidenceType());
    stmt.bindLong(6, _tmpEvidenceType);
    final Integer _tmpStatus = TaskActivityStatusConverter.toInt(value.getStatus());
    if (_tmpStatus == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, _tmpStatus);
    }
  }

  // Returns the row id SQLite gives the written row.
  @Override
  public long insert(final TaskActivity taskActivity) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTaskActivity.insertAndReturnId(taskActivity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The whole list is inserted in one transaction, so a failure on any item rolls back all of
  // them. The returned ids follow the list order.
  @Override
  public List<Long> insert(final List<? extends TaskActivity> taskActivitys) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTaskActivity.insertAndReturnIdsList(taskActivitys);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TaskActivity taskActivity) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskActivity.handle(taskActivity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each item by id inside one transaction. Items that match no row are skipped without
  // error.
  @Override
  public void delete(final List<? extends TaskActivity> taskActivitys) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskActivity.handleMultiple(taskActivitys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TaskActivity taskActivity) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskActivity.handle(taskActivity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // One transaction covers every item, so if any update aborts, none of the list's changes are
  // kept.
  @Override
  public void update(final List<? extends TaskActivity> taskActivitys) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskActivity.handleMultiple(taskActivitys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list, never null, when the task has no activities. The cursor's row count
  // only sizes the list, and the query sets no order.
  @Override
  public List<TaskActivity> selectByTaskId(final long taskId) {
    final String _sql = "SELECT * FROM task_activity WHERE task_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    // The read runs in a transaction that is marked successful only after every row has been
    // converted.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final List<TaskActivity> _result = new ArrayList<TaskActivity>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTaskModelTaskActivity(_cursor));
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the pooled query released even if conversion throws. The query
        // must not be used after release.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TaskActivity selectById(final Long id) {
    final String _sql = "SELECT * FROM task_activity WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which equals no row, so the method then returns null just as it does
    // for an unknown id.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final TaskActivity _result;
        // Only the first row is read, and the result is null when no row matches.
        if(_cursor.moveToFirst()) {
          _result = __entityCursorConverter_comMotorolaPttScheduleTaskModelTaskActivity(_cursor);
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

  // Columns are looked up by name on each call, so the order of SELECT * does not matter, but a
  // missing column makes getColumnIndexOrThrow throw.
  private TaskActivity __entityCursorConverter_comMotorolaPttScheduleTaskModelTaskActivity(Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final int _cursorIndexOfTaskId = cursor.getColumnIndexOrThrow("task_id");
    final int _cursorIndexOfRemoteTaskId = cursor.getColumnIndexOrThrow("remote_task_id");
    final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
    final int _cursorIndexOfEvidenceType = cursor.getColumnIndexOrThrow("evidence_type");
    final int _cursorIndexOfStatus = cursor.getColumnIndexOrThrow("activity_status");
    final TaskActivity _entity = new TaskActivity();
    // Nullable ids are checked with isNull first, since getLong returns a primitive and cannot
    // express a missing value. A NULL remote_id therefore stays null.
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
    _entity.setTaskId(cursor.isNull(_cursorIndexOfTaskId) ? null : cursor.getLong(_cursorIndexOfTaskId));
    _entity.setRemoteTaskId(cursor.isNull(_cursorIndexOfRemoteTaskId) ? null : cursor.getLong(_cursorIndexOfRemoteTaskId));
    _entity.setDescription(cursor.getString(_cursorIndexOfDescription));
    // Evidence type is read with no null check, matching the write side, which always stores a
    // number. Status reaches its converter as null when the column is NULL.
    _entity.setEvidenceType(TaskActivityEvidenceTypeConverter.fromInt(cursor.getInt(_cursorIndexOfEvidenceType)));
    _entity.setStatus(TaskActivityStatusConverter.fromInt(cursor.isNull(_cursorIndexOfStatus) ? null : cursor.getInt(_cursorIndexOfStatus)));
    return _entity;
  }
}
