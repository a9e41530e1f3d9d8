/*
 * Implements the option queries over a RoomDatabase. The insert and update adapters share one
 * binder for positions 1 to 6, so their column lists must stay in its order, and the delete binds
 * only the id. Each public method runs in its own transaction that is marked successful only after
 * the work completes, so an exception leaves nothing committed. Reads walk a cursor and collect
 * every column before building each option with a single constructor call.
 */
package com.motorola.ptt.schedule.trade.form.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes form_question_option rows; question_id holds the owning question's local id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FormQuestionOptionDao_Impl implements FormQuestionOptionDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a row that clashes on a unique constraint is deleted and replaced rather
  // than raising an error.
  private final EntityInsertionAdapter<FormQuestionOption> __insertionAdapterOfFormQuestionOption;

  // Deletes by id alone, and ignores every other field of the passed option.
  private final EntityDeletionOrUpdateAdapter<FormQuestionOption> __deletionAdapterOfFormQuestionOption;

  // UPDATE OR ABORT: a constraint clash throws, so the surrounding transaction ends without being
  // marked successful.
  private final EntityDeletionOrUpdateAdapter<FormQuestionOption> __updateAdapterOfFormQuestionOption;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public FormQuestionOptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFormQuestionOption = new EntityInsertionAdapter<FormQuestionOption>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `form_question_option`(`id`,`description`,`remote_id`,`question_order`,`question_id`,`is_active`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestionOption value) {
        __bindFormQuestionOption(stmt, value);
      }
    };
    this.__deletionAdapterOfFormQuestionOption = new EntityDeletionOrUpdateAdapter<FormQuestionOption>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `form_question_option` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestionOption value) {
        // A null id binds NULL, which equals no row in SQL, so nothing is deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfFormQuestionOption = new EntityDeletionOrUpdateAdapter<FormQuestionOption>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `form_question_option` SET `id` = ?,`description` = ?,`remote_id` = ?,`question_order` = ?,`question_id` = ?,`is_active` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestionOption value) {
        // Positions 1 to 6 fill the SET list, and the WHERE id takes position 7. An option with id
        // 12 gets 12 at both positions 1 and 7.
        __bindFormQuestionOption(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM form_question_option";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 6 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindFormQuestionOption(SupportSQLiteStatement stmt, FormQuestionOption value) {
    // The id and order are boxed, so they are checked for null before bindLong unboxes them.
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.getId());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getDescription());
    }
    // remote_id and question_id are written with no NULL branch, matching the plain longs the
    // reader passes to the constructor.
    stmt.bindLong(3, value.getRemoteId());
    if (value.getOrder() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, value.getOrder());
    }
    stmt.bindLong(5, value.getFormQuestionId());
    // Stored as 1 or 0; the reader treats any nonzero value as true.
    stmt.bindLong(6, value.isActive() ? 1 : 0);
  }

  @Override
  public long insert(final FormQuestionOption formQuestionOption) {
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite reports for the written row.
      long _result = __insertionAdapterOfFormQuestionOption.insertAndReturnId(formQuestionOption);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // All options are written in one transaction, so a failure leaves none of them; the ids come
  // back in input order.
  @Override
  public List<Long> insert(final List<? extends FormQuestionOption> formQuestionOptions) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfFormQuestionOption.insertAndReturnIdsList(formQuestionOptions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The affected-row count is discarded, so deleting an option that is not stored passes silently.
  @Override
  public void delete(final FormQuestionOption formQuestionOption) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestionOption.handle(formQuestionOption);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends FormQuestionOption> formQuestionOptions) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestionOption.handleMultiple(formQuestionOptions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Matches the stored row by id; if there is no such row, nothing changes.
  @Override
  public void update(final FormQuestionOption formQuestionOption) {
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestionOption.handle(formQuestionOption);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends FormQuestionOption> formQuestionOptions) {
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestionOption.handleMultiple(formQuestionOptions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FormQuestionOption> selectByFormQuestionId(final long formQuestionId) {
    // Options with a NULL question_order sort ahead of numbered ones.
    final String _sql = "SELECT * FROM form_question_option WHERE question_id = ? ORDER BY question_order ASC";
    // The pooled query is handed back in the finally block below, even if conversion throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formQuestionId);
    // The transaction is marked successful only after every row has been converted.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // getCount sizes the list in advance; a question with no options gives an empty list.
        final List<FormQuestionOption> _result = new ArrayList<FormQuestionOption>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeFormModelFormQuestionOption(_cursor));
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
  public void clearTable() {
    final String _sql = "DELETE FROM form_question_option";
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Deletes every option row, with no filter by question.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends so that it can be acquired again.
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Column indexes are resolved by name on each call, so a missing column throws
  // IllegalArgumentException while the table's column order does not matter.
  private FormQuestionOption __entityCursorConverter_comMotorolaPttScheduleTradeFormModelFormQuestionOption(Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final int _cursorIndexOfOrder = cursor.getColumnIndexOrThrow("question_order");
    final int _cursorIndexOfFormQuestionId = cursor.getColumnIndexOrThrow("question_id");
    final int _cursorIndexOfActive = cursor.getColumnIndexOrThrow("is_active");
    // Every column is read into a local first, because the option is built in one constructor
    // call.
    final Long _tmpId = cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId);
    final String _tmpDescription = cursor.getString(_cursorIndexOfDescription);
    // remote_id and question_id are read as plain longs with no isNull check.
    final long _tmpRemoteId = cursor.getLong(_cursorIndexOfRemoteId);
    final Integer _tmpOrder = cursor.isNull(_cursorIndexOfOrder) ? null : cursor.getInt(_cursorIndexOfOrder);
    final long _tmpFormQuestionId = cursor.getLong(_cursorIndexOfFormQuestionId);
    // Any nonzero is_active value reads as true.
    final boolean _tmpActive = cursor.getInt(_cursorIndexOfActive) != 0;
    return new FormQuestionOption(_tmpId,_tmpDescription,_tmpRemoteId,_tmpOrder,_tmpFormQuestionId,_tmpActive);
  }
}
