/*
 * Reads and writes rows of the form table through Room's adapters and statements. Single-entity
 * insert, delete and update go through entity adapters whose placeholders __bindForm fills. Bulk
 * deletes and markAsSent reuse shared statements that are acquired and then released in a finally
 * block. Selects bind their arguments into a pooled RoomSQLiteQuery and map each cursor row back
 * into a Form through the cursor converter at the end.
 */
package com.motorola.ptt.schedule.trade.form.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.Form;
import com.motorola.ptt.schedule.trade.form.model.FormTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes form rows. The theme is stored by name; questions and theme items live in
 * their own tables. Every query runs in a transaction, as FormDao marks them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FormDao_Impl implements FormDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE means a new row that clashes with an existing key replaces the old row
  // instead of failing.
  private final EntityInsertionAdapter<Form> __insertionAdapterOfForm;

  // Deletes by primary key only; the other fields of the Form are not looked at.
  private final EntityDeletionOrUpdateAdapter<Form> __deletionAdapterOfForm;

  // UPDATE OR ABORT means a constraint clash aborts the statement and throws instead of replacing
  // rows.
  private final EntityDeletionOrUpdateAdapter<Form> __updateAdapterOfForm;

  // Shared statements are compiled once and reused; each use must acquire and then release them.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  private final SharedSQLiteStatement __preparedStmtOfMarkAsSent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByPos;

  public FormDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfForm = new EntityInsertionAdapter<Form>(__db) {
      @Override
      public String createQuery() {
        // The twelve columns are listed in the order __bindForm binds positions 1 to 12.
        return "INSERT OR REPLACE INTO `form`(`id`,`remote_id`,`date`,`title`,`description`,`is_mandatory`,`theme`,`is_sent`,`pos_id`,`has_goal`,`allows_multiple_answers`,`version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Form value) {
        __bindForm(stmt, value);
      }
    };
    this.__deletionAdapterOfForm = new EntityDeletionOrUpdateAdapter<Form>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `form` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Form value) {
        // A form with a null id binds NULL, and "id = NULL" matches no row in SQL, so nothing is
        // deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfForm = new EntityDeletionOrUpdateAdapter<Form>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 12 take the new values and placeholder 13 selects the row by its id.
        return "UPDATE OR ABORT `form` SET `id` = ?,`remote_id` = ?,`date` = ?,`title` = ?,`description` = ?,`is_mandatory` = ?,`theme` = ?,`is_sent` = ?,`pos_id` = ?,`has_goal` = ?,`allows_multiple_answers` = ?,`version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Form value) {
        // The id is bound twice, once as the value to set and once as the WHERE key at 13; a null
        // id updates no row.
        __bindForm(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Form WHERE Form.date = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Form";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAsSent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the sent flag changes; the rest of the row is left as it is.
        final String _query = "UPDATE Form SET is_sent = 1 WHERE Form.id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes a date's forms for a single point of sale and leaves the other points of sale
        // alone.
        final String _query = "DELETE FROM Form WHERE Form.date = ? AND Form.pos_id = ?";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 12 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindForm(SupportSQLiteStatement stmt, Form value) {
    // Nullable fields bind NULL, and Booleans are stored as 1 or 0.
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
    if (value.getDate() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getDate());
    }
    if (value.getTitle() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getTitle());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getDescription());
    }
    if (value.isMandatory() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindLong(6, value.isMandatory() ? 1 : 0);
    }
    // The theme is stored as the converter's string, and a null result becomes NULL.
    final String _tmpTheme = FormTheme.Converter.toString(value.getTheme());
    if (_tmpTheme == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, _tmpTheme);
    }
    if (value.isSent() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindLong(8, value.isSent() ? 1 : 0);
    }
    if (value.getPosId() == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindLong(9, value.getPosId());
    }
    // These three fields are not null-checked, so they are always bound as values.
    stmt.bindLong(10, value.getHasGoal() ? 1 : 0);
    stmt.bindLong(11, value.getAllowsMultipleAnswers() ? 1 : 0);
    stmt.bindLong(12, value.getVersion());
  }

  @Override
  public long insert(final Form form) {
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row, which after a replace is the new row.
      long _result = __insertionAdapterOfForm.insertAndReturnId(form);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Form> forms) {
    __db.beginTransaction();
    try {
      // The ids come back in the order of the list given.
      List<Long> _result = __insertionAdapterOfForm.insertAndReturnIdsList(forms);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Form form) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfForm.handle(form);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Form> forms) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfForm.handleMultiple(forms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Form form) {
    __db.beginTransaction();
    try {
      __updateAdapterOfForm.handle(form);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Form> forms) {
    __db.beginTransaction();
    try {
      __updateAdapterOfForm.handleMultiple(forms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final String date) {
    final String _sql = "DELETE FROM Form WHERE Form.date = ?";
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null date binds NULL, which never equals anything in SQL, so delete(null) removes
      // nothing and select(null) returns an empty list.
      if (date == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, date);
      }
      // Returns how many rows were deleted; a date with no forms gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even when the statement threw, so the shared
      // statement can be used again.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public int clearTable() {
    final String _sql = "DELETE FROM Form";
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Returns how many rows the whole table held before it was cleared.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public int markAsSent(final long formId) {
    final String _sql = "UPDATE Form SET is_sent = 1 WHERE Form.id = ?";
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsSent.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, formId);
      // Returns 1 when a form with that id exists and 0 otherwise.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAsSent.release(_stmt);
    }
  }

  @Override
  public List<Form> select(final String date) {
    final String _sql = "SELECT * FROM Form WHERE Form.date = ?";
    // The query object comes from a pool and goes back to it in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // The list is sized up front from the cursor's row count.
        final List<Form> _result = new ArrayList<Form>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeFormModelForm(_cursor));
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
  public List<Form> selectByRemoteId(final List<Long> formRemoteIdList) {
    // One placeholder is added per id, so three ids give "IN (?,?,?)" with three arguments; a null
    // id binds NULL and matches nothing.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM Form WHERE Form.remote_id IN (");
    final int _inputSizeFormRemoteIdList = formRemoteIdList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSizeFormRemoteIdList);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSizeFormRemoteIdList);
    int _argIndex = 1;
    for (Long _item : formRemoteIdList) {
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
        final List<Form> _result = new ArrayList<Form>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeFormModelForm(_cursor));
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
  public List<Form> select(final String date, final long posId) {
    final String _sql = "SELECT * FROM Form WHERE Form.date = ? AND Form.pos_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The date goes to placeholder 1 and posId to placeholder 2, in the order of the WHERE clause.
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex ++;
    _statement.bindLong(_argIndex, posId);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final List<Form> _result = new ArrayList<Form>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeFormModelForm(_cursor));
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
  public int delete(final String date, final long posId) {
    final String _sql = "DELETE FROM Form WHERE Form.date = ? AND Form.pos_id = ?";
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPos.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (date == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, date);
      }
      _argIndex ++;
      // posId is a primitive, so it is always bound as a value.
      _stmt.bindLong(_argIndex, posId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByPos.release(_stmt);
    }
  }

  @Override
  public Form selectById(final long formId) {
    final String _sql = "SELECT * FROM Form WHERE Form.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final Form _result;
        // Only the first row is read; when no form has that id the result is null.
        if(_cursor.moveToFirst()) {
          _result = __entityCursorConverter_comMotorolaPttScheduleTradeFormModelForm(_cursor);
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

  private Form __entityCursorConverter_comMotorolaPttScheduleTradeFormModelForm(Cursor cursor) {
    // Columns are found by name, so the query's column order does not matter; a missing column
    // throws.
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final int _cursorIndexOfDate = cursor.getColumnIndexOrThrow("date");
    final int _cursorIndexOfTitle = cursor.getColumnIndexOrThrow("title");
    final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
    final int _cursorIndexOfMandatory = cursor.getColumnIndexOrThrow("is_mandatory");
    final int _cursorIndexOfTheme = cursor.getColumnIndexOrThrow("theme");
    final int _cursorIndexOfSent = cursor.getColumnIndexOrThrow("is_sent");
    final int _cursorIndexOfPosId = cursor.getColumnIndexOrThrow("pos_id");
    final int _cursorIndexOfHasGoal = cursor.getColumnIndexOrThrow("has_goal");
    final int _cursorIndexOfAllowsMultipleAnswers = cursor.getColumnIndexOrThrow("allows_multiple_answers");
    final int _cursorIndexOfVersion = cursor.getColumnIndexOrThrow("version");
    final Form _entity = new Form();
    // NULL in a nullable long column comes back as null rather than 0.
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
    // String columns are read directly, so NULL comes back as null.
    _entity.setDate(cursor.getString(_cursorIndexOfDate));
    _entity.setTitle(cursor.getString(_cursorIndexOfTitle));
    _entity.setDescription(cursor.getString(_cursorIndexOfDescription));
    // Any non-zero value reads as true, and NULL stays null.
    _entity.setMandatory(cursor.isNull(_cursorIndexOfMandatory) ? null : cursor.getInt(_cursorIndexOfMandatory) != 0);
    // The stored theme string is turned back into a FormTheme by the same converter that wrote it.
    _entity.setTheme(FormTheme.Converter.toFormTheme(cursor.getString(_cursorIndexOfTheme)));
    _entity.setSent(cursor.isNull(_cursorIndexOfSent) ? null : cursor.getInt(_cursorIndexOfSent) != 0);
    _entity.setPosId(cursor.isNull(_cursorIndexOfPosId) ? null : cursor.getLong(_cursorIndexOfPosId));
    // These fields have no null check, so NULL reads as 0 and therefore as false or version 0.
    _entity.setHasGoal(cursor.getInt(_cursorIndexOfHasGoal) != 0);
    _entity.setAllowsMultipleAnswers(cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0);
    _entity.setVersion(cursor.getInt(_cursorIndexOfVersion));
    return _entity;
  }
}
