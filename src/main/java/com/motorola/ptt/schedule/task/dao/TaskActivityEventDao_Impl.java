/*
 * Stores TaskActivityEvent objects as rows of the task_activity_event table and reads them back,
 * implementing TaskActivityEventDao on top of a Room database. The constructor builds three
 * statement adapters once, each holding one SQL statement and the code that binds an entity's
 * fields to its numbered placeholders; the insert, delete and update methods hand entities to
 * these adapters. The query methods bind their arguments, walk the cursor and rebuild a new
 * TaskActivityEvent from each row, turning status and evidence back through their converter
 * classes and the pending flag back from 0/1. Every public method runs inside a transaction that
 * is marked successful only once its work completes and is ended in a finally block, so an
 * exception leaves the transaction unmarked and it is rolled back.
 */
package com.motorola.ptt.schedule.task.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.task.model.TaskActivityEvent;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceConverter;
import com.motorola.ptt.schedule.task.model.TaskActivityStatus;
import com.motorola.ptt.schedule.task.model.TaskActivityStatusConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state beyond the database and the three adapters, all final and set once in the
 * constructor.
 */
public final class TaskActivityEventDao_Impl implements TaskActivityEventDao {
  /**
   * Database used for every transaction and query; the adapters are built against the same
   * instance.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole rows with INSERT OR REPLACE; used by both insert methods.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTaskActivityEvent;

  /**
   * Deletes rows by their id column only; used by both delete methods.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTaskActivityEvent;

  /**
   * Rewrites every column of the row whose id matches; used by both update methods.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTaskActivityEvent;

  public TaskActivityEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskActivityEvent = new EntityInsertionAdapter<TaskActivityEvent>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes below: id is 1, remote_id 2, and so on up
        // to is_pending at 8. OR REPLACE means a row that clashes with an existing one on a
        // primary key or unique constraint removes that row and takes its place instead of
        // failing.
        return "INSERT OR REPLACE INTO `task_activity_event`(`id`,`remote_id`,`finish_timestamp`,`remote_activity_id`,`next_activity_status`,`evidence`,`activity_id`,`is_pending`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivityEvent value) {
        // Each nullable Long field is checked first so that null binds SQL NULL; passing it
        // straight to bindLong would unbox null and throw NullPointerException.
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

        if (value.getFinishTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFinishTimestamp());
        }

        if (value.getRemoteActivityId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteActivityId());
        }

        final Integer _tmp;
        // Status is stored as an integer from TaskActivityStatusConverter, and a null result from
        // the converter is stored as NULL.
        _tmp = TaskActivityStatusConverter.toInt(value.getNextActivityStatus());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }

        final String _tmp_1;
        // Evidence is stored as text produced by TaskActivityEvidenceConverter; a null string is
        // stored as NULL.
        _tmp_1 = TaskActivityEvidenceConverter.toString(value.getEvidence());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }

        if (value.getActivityId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getActivityId());
        }

        final int _tmp_2;
        // The flag is a primitive boolean, so it is never NULL in the row: true binds 1 and false
        // binds 0.
        _tmp_2 = value.isPending() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
      }
    };
    this.__deletionAdapterOfTaskActivityEvent = new EntityDeletionOrUpdateAdapter<TaskActivityEvent>(__db) {
      @Override
      public String createQuery() {
        // Only the id identifies the row; every other field of the passed entity is ignored. A
        // null id binds NULL, and because NULL = NULL is not true in SQL, such an entity deletes
        // nothing.
        return "DELETE FROM `task_activity_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivityEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTaskActivityEvent = new EntityDeletionOrUpdateAdapter<TaskActivityEvent>(__db) {
      @Override
      public String createQuery() {
        // Eight SET placeholders carry the new values and a ninth carries the id for the WHERE
        // clause. OR ABORT makes a constraint clash abort this statement rather than replace
        // another row.
        return "UPDATE OR ABORT `task_activity_event` SET `id` = ?,`remote_id` = ?,`finish_timestamp` = ?,`remote_activity_id` = ?,`next_activity_status` = ?,`evidence` = ?,`activity_id` = ?,`is_pending` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivityEvent value) {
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

        if (value.getFinishTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFinishTimestamp());
        }

        if (value.getRemoteActivityId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteActivityId());
        }

        final Integer _tmp;
        _tmp = TaskActivityStatusConverter.toInt(value.getNextActivityStatus());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }

        final String _tmp_1;
        _tmp_1 = TaskActivityEvidenceConverter.toString(value.getEvidence());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }

        if (value.getActivityId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getActivityId());
        }

        final int _tmp_2;
        _tmp_2 = value.isPending() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);

        // The same id is bound both as the new value and as the lookup key, so an update cannot
        // move a row to a different id, and an entity with a null id updates no row.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
      }
    };
  }

  @Override
  public long insert(final TaskActivityEvent taskActivityEvent) {
    // Returns the SQLite row id that insertAndReturnId reports for the written row.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTaskActivityEvent.insertAndReturnId(taskActivityEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends TaskActivityEvent> taskActivityEvents) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTaskActivityEvent.insertAndReturnIdsList(taskActivityEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TaskActivityEvent taskActivityEvent) {
    // Removes the row matching the entity's id; a missing row is not an error.
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskActivityEvent.handle(taskActivityEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends TaskActivityEvent> taskActivityEvents) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskActivityEvent.handleMultiple(taskActivityEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TaskActivityEvent taskActivityEvent) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskActivityEvent.handle(taskActivityEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TaskActivityEvent> taskActivityEvents) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskActivityEvent.handleMultiple(taskActivityEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TaskActivityEvent> selectByActivityId(final long taskActivityId) {
    // Returns every event for one activity, oldest finish time first; SQLite sorts NULL timestamps
    // before all others in ascending order.
    final String _sql = "SELECT * FROM task_activity_event WHERE activity_id = ? ORDER BY finish_timestamp ASC";
    // The statement comes from Room's pool sized for one argument and must be released after use,
    // which the inner finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskActivityId);
    // The read runs in a transaction like the writes, so it sees the table in one state while the
    // rows are copied out.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Column positions are looked up once by name before the loop; a missing column throws
        // IllegalArgumentException rather than reading the wrong field.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
        final int _cursorIndexOfFinishTimestamp = _cursor.getColumnIndexOrThrow("finish_timestamp");
        final int _cursorIndexOfRemoteActivityId = _cursor.getColumnIndexOrThrow("remote_activity_id");
        final int _cursorIndexOfNextActivityStatus = _cursor.getColumnIndexOrThrow("next_activity_status");
        final int _cursorIndexOfEvidence = _cursor.getColumnIndexOrThrow("evidence");
        final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activity_id");
        final int _cursorIndexOfIsPending = _cursor.getColumnIndexOrThrow("is_pending");
        // The list is sized to the row count up front, so no row triggers a resize; an empty
        // result gives an empty list, never null.
        final List<TaskActivityEvent> _result = new ArrayList<TaskActivityEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final TaskActivityEvent _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpFinishTimestamp;
          if (_cursor.isNull(_cursorIndexOfFinishTimestamp)) {
            _tmpFinishTimestamp = null;
          } else {
            _tmpFinishTimestamp = _cursor.getLong(_cursorIndexOfFinishTimestamp);
          }
          final Long _tmpRemoteActivityId;
          if (_cursor.isNull(_cursorIndexOfRemoteActivityId)) {
            _tmpRemoteActivityId = null;
          } else {
            _tmpRemoteActivityId = _cursor.getLong(_cursorIndexOfRemoteActivityId);
          }
          final TaskActivityStatus _tmpNextActivityStatus;
          final Integer _tmp;
          // NULL is checked before getInt, since reading a NULL as an int would give a number the
          // converter could not tell apart from a stored value.
          if (_cursor.isNull(_cursorIndexOfNextActivityStatus)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfNextActivityStatus);
          }
          _tmpNextActivityStatus = TaskActivityStatusConverter.fromInt(_tmp);
          final TaskActivityEvidence _tmpEvidence;
          final String _tmp_1;
          // Evidence is read without a NULL check and passed straight to the converter, which gets
          // whatever getString returns for the column.
          _tmp_1 = _cursor.getString(_cursorIndexOfEvidence);
          _tmpEvidence = TaskActivityEvidenceConverter.fromString(_tmp_1);
          final Long _tmpActivityId;
          if (_cursor.isNull(_cursorIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _cursor.getLong(_cursorIndexOfActivityId);
          }
          final boolean _tmpIsPending;
          final int _tmp_2;
          // Any non-zero integer reads as pending: 1 gives true and 0 gives false.
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsPending);
          _tmpIsPending = _tmp_2 != 0;
          // The constructor arguments follow the same field order as the table's columns; swapping
          // two Long arguments would compile but mix up the values.
          _item = new TaskActivityEvent(_tmpId,_tmpRemoteId,_tmpFinishTimestamp,_tmpRemoteActivityId,_tmpNextActivityStatus,_tmpEvidence,_tmpActivityId,_tmpIsPending);
          _result.add(_item);
        }
        // Success is marked only after every row has been copied, and the cursor and statement are
        // closed in the inner finally before the transaction ends in the outer one.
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
  public List<TaskActivityEvent> selectPendingTaskActivityEvents(final long taskActivityId,
      final boolean isPending) {
    // The placeholders take is_pending first and activity_id second, so the bind indexes below
    // follow the order in the SQL, not the order of the method's parameters.
    final String _sql = "SELECT * FROM task_activity_event WHERE is_pending = ? AND activity_id = ? ORDER BY finish_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final int _tmp;
    // The flag is bound as 1 or 0 to match how the insert and update adapters store it; true
    // selects rows stored with 1.
    _tmp = isPending ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // taskActivityId fills the second placeholder, the activity_id filter.
    _statement.bindLong(_argIndex, taskActivityId);
    __db.beginTransaction();
    try {
      // The rows are mapped exactly as in selectByActivityId; a change to one mapping has to be
      // repeated in all three query methods.
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
        final int _cursorIndexOfFinishTimestamp = _cursor.getColumnIndexOrThrow("finish_timestamp");
        final int _cursorIndexOfRemoteActivityId = _cursor.getColumnIndexOrThrow("remote_activity_id");
        final int _cursorIndexOfNextActivityStatus = _cursor.getColumnIndexOrThrow("next_activity_status");
        final int _cursorIndexOfEvidence = _cursor.getColumnIndexOrThrow("evidence");
        final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activity_id");
        final int _cursorIndexOfIsPending = _cursor.getColumnIndexOrThrow("is_pending");
        final List<TaskActivityEvent> _result = new ArrayList<TaskActivityEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final TaskActivityEvent _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpFinishTimestamp;
          if (_cursor.isNull(_cursorIndexOfFinishTimestamp)) {
            _tmpFinishTimestamp = null;
          } else {
            _tmpFinishTimestamp = _cursor.getLong(_cursorIndexOfFinishTimestamp);
          }
          final Long _tmpRemoteActivityId;
          if (_cursor.isNull(_cursorIndexOfRemoteActivityId)) {
            _tmpRemoteActivityId = null;
          } else {
            _tmpRemoteActivityId = _cursor.getLong(_cursorIndexOfRemoteActivityId);
          }
          final TaskActivityStatus _tmpNextActivityStatus;
          final Integer _tmp_1;
          if (_cursor.isNull(_cursorIndexOfNextActivityStatus)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getInt(_cursorIndexOfNextActivityStatus);
          }
          _tmpNextActivityStatus = TaskActivityStatusConverter.fromInt(_tmp_1);
          final TaskActivityEvidence _tmpEvidence;
          final String _tmp_2;
          _tmp_2 = _cursor.getString(_cursorIndexOfEvidence);
          _tmpEvidence = TaskActivityEvidenceConverter.fromString(_tmp_2);
          final Long _tmpActivityId;
          if (_cursor.isNull(_cursorIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _cursor.getLong(_cursorIndexOfActivityId);
          }
          final boolean _tmpIsPending;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsPending);
          _tmpIsPending = _tmp_3 != 0;
          _item = new TaskActivityEvent(_tmpId,_tmpRemoteId,_tmpFinishTimestamp,_tmpRemoteActivityId,_tmpNextActivityStatus,_tmpEvidence,_tmpActivityId,_tmpIsPending);
          _result.add(_item);
        }
        // As in the other queries, success is marked only after the last row has been added to the
        // result.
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
  public List<TaskActivityEvent> selectPendingTaskActivityEvents(final boolean isPending) {
    // Same filter on the pending flag as the two-argument method, but across every activity at
    // once.
    final String _sql = "SELECT * FROM task_activity_event WHERE is_pending = ? ORDER BY finish_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = isPending ? 1 : 0;
    // true binds 1 and false binds 0, the values the write adapters store.
    _statement.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      // Rows come back ordered by finish_timestamp across all activities, so events of different
      // activities are interleaved by time.
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
        final int _cursorIndexOfFinishTimestamp = _cursor.getColumnIndexOrThrow("finish_timestamp");
        final int _cursorIndexOfRemoteActivityId = _cursor.getColumnIndexOrThrow("remote_activity_id");
        final int _cursorIndexOfNextActivityStatus = _cursor.getColumnIndexOrThrow("next_activity_status");
        final int _cursorIndexOfEvidence = _cursor.getColumnIndexOrThrow("evidence");
        final int _cursorIndexOfActivityId = _cursor.getColumnIndexOrThrow("activity_id");
        final int _cursorIndexOfIsPending = _cursor.getColumnIndexOrThrow("is_pending");
        // As before, the result is presized to the row count and is empty rather than null when
        // nothing matches.
        final List<TaskActivityEvent> _result = new ArrayList<TaskActivityEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final TaskActivityEvent _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpFinishTimestamp;
          if (_cursor.isNull(_cursorIndexOfFinishTimestamp)) {
            _tmpFinishTimestamp = null;
          } else {
            _tmpFinishTimestamp = _cursor.getLong(_cursorIndexOfFinishTimestamp);
          }
          final Long _tmpRemoteActivityId;
          if (_cursor.isNull(_cursorIndexOfRemoteActivityId)) {
            _tmpRemoteActivityId = null;
          } else {
            _tmpRemoteActivityId = _cursor.getLong(_cursorIndexOfRemoteActivityId);
          }
          final TaskActivityStatus _tmpNextActivityStatus;
          final Integer _tmp_1;
          if (_cursor.isNull(_cursorIndexOfNextActivityStatus)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getInt(_cursorIndexOfNextActivityStatus);
          }
          _tmpNextActivityStatus = TaskActivityStatusConverter.fromInt(_tmp_1);
          final TaskActivityEvidence _tmpEvidence;
          final String _tmp_2;
          _tmp_2 = _cursor.getString(_cursorIndexOfEvidence);
          _tmpEvidence = TaskActivityEvidenceConverter.fromString(_tmp_2);
          final Long _tmpActivityId;
          if (_cursor.isNull(_cursorIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _cursor.getLong(_cursorIndexOfActivityId);
          }
          final boolean _tmpIsPending;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsPending);
          // A stored 0 reads as not pending and any other value as pending, so passing false here
          // returns only rows stored with 0.
          _tmpIsPending = _tmp_3 != 0;
          _item = new TaskActivityEvent(_tmpId,_tmpRemoteId,_tmpFinishTimestamp,_tmpRemoteActivityId,_tmpNextActivityStatus,_tmpEvidence,_tmpActivityId,_tmpIsPending);
          _result.add(_item);
        }
        // Success is marked before the return; the finally blocks then close the cursor, release
        // the pooled statement and end the transaction in that order.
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
}
