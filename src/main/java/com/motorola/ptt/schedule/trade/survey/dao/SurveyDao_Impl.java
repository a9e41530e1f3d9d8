/*
 * Backs SurveyDao over the survey table. The constructor prepares an insert-or-replace adapter, a
 * delete-by-id adapter, an update-by-id adapter and a shared clear statement; the insert and
 * update share __bindSurvey, and the delete binds only the id. Every public method runs in its own
 * transaction, which commits only if setTransactionSuccessful is reached before endTransaction in
 * the finally block. Reads acquire a RoomSQLiteQuery, map each cursor row through one converter,
 * and release both cursor and query in finally blocks. Writes go through the adapters or a
 * compiled statement.
 */
package com.motorola.ptt.schedule.trade.survey.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.survey.model.Survey;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes survey rows. Answers live in survey_answer. A draft is a survey still being
 * worked on (is_working) that is not waiting to be sent (is_pending).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SurveyDao_Impl implements SurveyDao {
  // Supplied by the caller; every adapter, query and transaction here runs on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Survey> __insertionAdapterOfSurvey;

  private final EntityDeletionOrUpdateAdapter<Survey> __deletionAdapterOfSurvey;

  private final EntityDeletionOrUpdateAdapter<Survey> __updateAdapterOfSurvey;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public SurveyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE: a survey whose id already exists replaces that row instead of failing the
    // insert.
    this.__insertionAdapterOfSurvey = new EntityInsertionAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `survey`(`id`,`form_id`,`form_remote_id`,`is_pending`,`is_working`,`timestamp`,`form_version`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        __bindSurvey(stmt, value);
      }
    };
    this.__deletionAdapterOfSurvey = new EntityDeletionOrUpdateAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `survey` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        // A null id binds NULL, and id = NULL is never true, so deleting an unsaved survey removes
        // nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // UPDATE OR ABORT stops the statement on a constraint clash. The row to change is found by the
    // id bound at position 8, after the seven SET values.
    this.__updateAdapterOfSurvey = new EntityDeletionOrUpdateAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `survey` SET `id` = ?,`form_id` = ?,`form_remote_id` = ?,`is_pending` = ?,`is_working` = ?,`timestamp` = ?,`form_version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        __bindSurvey(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getId());
        }
      }
    };
    // Compiled once and handed out through acquire and release, so repeated clears reuse the same
    // statement.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM survey";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 7 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindSurvey(SupportSQLiteStatement stmt, Survey value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.getId());
    }
    if (value.getFormId() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, value.getFormId());
    }
    if (value.getFormRemoteId() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getFormRemoteId());
    }
    // Booleans are stored as 1 or 0. This matches the converter's != 0 read and the is_pending = 1
    // and is_working = 1 tests in the queries.
    stmt.bindLong(4, value.isPending() ? 1 : 0);
    stmt.bindLong(5, value.isWorking() ? 1 : 0);
    if (value.getTimestamp() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindLong(6, value.getTimestamp());
    }
    // formVersion is a primitive and is always bound, never NULL.
    stmt.bindLong(7, value.getFormVersion());
  }

  @Override
  public long insert(final Survey survey) {
    __db.beginTransaction();
    try {
      // Returns the rowid of the row just written, whether it was new or replaced an existing one.
      long _result = __insertionAdapterOfSurvey.insertAndReturnId(survey);
      // Reached only when the insert did not throw; otherwise endTransaction in the finally rolls
      // the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Survey> surveys) {
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure partway leaves none of the surveys
      // written. The ids come back in input order.
      List<Long> _result = __insertionAdapterOfSurvey.insertAndReturnIdsList(surveys);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Survey survey) {
    __db.beginTransaction();
    try {
      // A survey with no matching id is passed over without error.
      __deletionAdapterOfSurvey.handle(survey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Survey> surveys) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfSurvey.handleMultiple(surveys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Survey survey) {
    __db.beginTransaction();
    try {
      // An update whose id matches no row changes nothing and raises no error.
      __updateAdapterOfSurvey.handle(survey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Survey> surveys) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSurvey.handleMultiple(surveys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Survey> selectByFormId(final long formId) {
    final String _sql = "SELECT * FROM survey WHERE form_id = ?";
    // Takes a pooled query with room for one argument; the release in the finally returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    // The read runs in a transaction like the writes, and commits once the list is filled.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Sized from getCount. When no survey has the form this is 0, so the caller gets an empty
        // list rather than null.
        final List<Survey> _result = new ArrayList<Survey>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeSurveyModelSurvey(_cursor));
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
  public List<Survey> selectByFormIdList(final List<Long> formIds) {
    // The placeholders follow the list size. For formIds = [4, 9] the SQL becomes SELECT * FROM
    // survey WHERE form_id IN (?,?), and the loop binds 4 at position 1 and 9 at position 2.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM survey WHERE form_id IN (");
    final int _inputSizeFormIds = formIds.size();
    // An empty list gives IN (), which SQLite accepts and which matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSizeFormIds);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSizeFormIds);
    int _argIndex = 1;
    for (Long _item : formIds) {
      // A null id binds NULL, which no form_id equals, so it matches nothing.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final List<Survey> _result = new ArrayList<Survey>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeSurveyModelSurvey(_cursor));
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
  public List<Survey> selectPending() {
    final String _sql = "SELECT * FROM survey WHERE is_pending = 1";
    // The query has no arguments, so it is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final List<Survey> _result = new ArrayList<Survey>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeSurveyModelSurvey(_cursor));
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

  /**
   * Returns 0 when the table is empty.
   */
  @Override
  public long latestId() {
    final String _sql = "SELECT MAX(id) FROM survey";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final long _result;
        // MAX returns one row even for an empty table, holding NULL, so the else branch runs only
        // if the cursor has no row at all.
        if(_cursor.moveToFirst()) {
          _result = _cursor.getLong(0);
        } else {
          _result = 0;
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
  public void deleteDraftsByFormId(final List<Long> formIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is spliced between fixed text. Two ids give ... IN (?,?) AND is_working = 1 AND
    // is_pending = 0, so a survey of those forms that is both working and pending survives, and so
    // does one that is not working.
    _stringBuilder.append("DELETE FROM survey WHERE form_id IN (");
    final int _inputSizeFormIds = formIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSizeFormIds);
    _stringBuilder.append(") AND is_working = 1 AND is_pending = 0");
    final String _sql = _stringBuilder.toString();
    // Compiled anew on each call because its placeholder count depends on the list size, unlike
    // the shared clear statement.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : formIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows is ignored; deleting nothing is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    final String _sql = "DELETE FROM survey";
    // Acquired before the transaction and released after it ends in the finally, so the shared
    // statement goes back even when the delete throws.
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

  private Survey __entityCursorConverter_comMotorolaPttScheduleTradeSurveyModelSurvey(Cursor cursor) {
    // Columns are found by name. Every select here uses SELECT *, so all seven are present; a
    // cursor missing one would throw IllegalArgumentException.
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfFormId = cursor.getColumnIndexOrThrow("form_id");
    final int _cursorIndexOfFormRemoteId = cursor.getColumnIndexOrThrow("form_remote_id");
    final int _cursorIndexOfPending = cursor.getColumnIndexOrThrow("is_pending");
    final int _cursorIndexOfWorking = cursor.getColumnIndexOrThrow("is_working");
    final int _cursorIndexOfTimestamp = cursor.getColumnIndexOrThrow("timestamp");
    final int _cursorIndexOfFormVersion = cursor.getColumnIndexOrThrow("form_version");
    final Survey _entity = new Survey();
    // Nullable columns are checked with isNull first, so NULL becomes null rather than 0.
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setFormId(cursor.isNull(_cursorIndexOfFormId) ? null : cursor.getLong(_cursorIndexOfFormId));
    _entity.setFormRemoteId(cursor.isNull(_cursorIndexOfFormRemoteId) ? null : cursor.getLong(_cursorIndexOfFormRemoteId));
    // Any non-zero integer reads as true, not only 1.
    _entity.setPending(cursor.getInt(_cursorIndexOfPending) != 0);
    _entity.setWorking(cursor.getInt(_cursorIndexOfWorking) != 0);
    _entity.setTimestamp(cursor.isNull(_cursorIndexOfTimestamp) ? null : cursor.getLong(_cursorIndexOfTimestamp));
    _entity.setFormVersion(cursor.getInt(_cursorIndexOfFormVersion));
    return _entity;
  }
}
