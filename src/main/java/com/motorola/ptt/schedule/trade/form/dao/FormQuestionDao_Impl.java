/*
 * Implements the question queries over a RoomDatabase. Writes bind an entity's fields to a
 * compiled SQL statement through an adapter, and reads walk a cursor and rebuild each entity
 * column by column. The insert and update adapters share one binder, so both column lists must
 * keep the order of its positions. Every public method opens its own transaction, marks it
 * successful only after the work finishes, and ends it in a finally block, so an exception ends it
 * without commit. Pooled queries and shared statements are handed back in finally blocks once the
 * work is done.
 */
package com.motorola.ptt.schedule.trade.form.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.FormQuestion;
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes form_question rows. The type is stored by name; options, theme, answers
 * and the visibility flag have no column.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FormQuestionDao_Impl implements FormQuestionDao {
  // The database handle on which every method opens and ends its own transaction.
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a row that clashes on a unique constraint is deleted and the new one is
  // written in its place instead of failing.
  private final EntityInsertionAdapter<FormQuestion> __insertionAdapterOfFormQuestion;

  // Deletes by id alone, so every other field of the passed entity is ignored.
  private final EntityDeletionOrUpdateAdapter<FormQuestion> __deletionAdapterOfFormQuestion;

  // UPDATE OR ABORT: a constraint clash aborts the statement and throws, so the enclosing
  // transaction is never marked successful.
  private final EntityDeletionOrUpdateAdapter<FormQuestion> __updateAdapterOfFormQuestion;

  // A reusable compiled statement for clearTable; each acquire must be paired with a release so
  // the statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public FormQuestionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFormQuestion = new EntityInsertionAdapter<FormQuestion>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `form_question`(`id`,`description`,`is_required`,`question_order`,`title`,`type`,`form_id`,`remote_id`,`min_answer_value`,`max_answer_value`,`remote_parent_option_id`,`is_active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestion value) {
        __bindFormQuestion(stmt, value);
      }
    };
    this.__deletionAdapterOfFormQuestion = new EntityDeletionOrUpdateAdapter<FormQuestion>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `form_question` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestion value) {
        // A null id binds NULL, and because NULL = NULL is not true in SQL, such an entity deletes
        // nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfFormQuestion = new EntityDeletionOrUpdateAdapter<FormQuestion>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `form_question` SET `id` = ?,`description` = ?,`is_required` = ?,`question_order` = ?,`title` = ?,`type` = ?,`form_id` = ?,`remote_id` = ?,`min_answer_value` = ?,`max_answer_value` = ?,`remote_parent_option_id` = ?,`is_active` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestion value) {
        // Positions 1 to 12 come from the shared binder and the WHERE id takes position 13. For id
        // 7 both positions 1 and 13 get 7, so the key is rewritten to itself.
        __bindFormQuestion(stmt, value);
        // A null id matches no row, so the update changes nothing and raises no error.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM form_question";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 12 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindFormQuestion(SupportSQLiteStatement stmt, FormQuestion value) {
    // Boxed values are checked before binding because unboxing a null for bindLong or bindDouble
    // would throw NullPointerException.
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
    // Booleans are stored as 1 or 0, and the cursor reader maps any nonzero value back to true.
    stmt.bindLong(3, value.isRequired() ? 1 : 0);
    if (value.getOrder() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, value.getOrder());
    }
    if (value.getTitle() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getTitle());
    }
    // The type is turned into text by the converter, and a null result from the converter is
    // stored as NULL.
    final String _tmpType = FormQuestionType.Converter.toString(value.getType());
    if (_tmpType == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, _tmpType);
    }
    if (value.getFormId() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, value.getFormId());
    }
    if (value.getRemoteId() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindLong(8, value.getRemoteId());
    }
    // Answer bounds are stored as REAL; a null bound stays NULL and reads back as null, not 0.0.
    if (value.getMinAnswerValue() == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindDouble(9, value.getMinAnswerValue());
    }
    if (value.getMaxAnswerValue() == null) {
      stmt.bindNull(10);
    } else {
      stmt.bindDouble(10, value.getMaxAnswerValue());
    }
    if (value.getRemoteParentOptionId() == null) {
      stmt.bindNull(11);
    } else {
      stmt.bindLong(11, value.getRemoteParentOptionId());
    }
    // is_active follows the same 1/0 rule as is_required.
    stmt.bindLong(12, value.isActive() ? 1 : 0);
  }

  // Returns the rowid that SQLite reports for the written row, which under REPLACE may have taken
  // the place of a clashing row.
  @Override
  public long insert(final FormQuestion formQuestion) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFormQuestion.insertAndReturnId(formQuestion);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // All rows are written in one transaction, so a failure midway leaves none of them; the ids come
  // back in list order.
  @Override
  public List<Long> insert(final List<? extends FormQuestion> formQuestions) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfFormQuestion.insertAndReturnIdsList(formQuestions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The affected-row count from the adapter is dropped, so deleting a row that does not exist
  // passes silently.
  @Override
  public void delete(final FormQuestion formQuestion) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestion.handle(formQuestion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All deletions share one transaction, and an exception on any item ends it uncommitted.
  @Override
  public void delete(final List<? extends FormQuestion> formQuestions) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestion.handleMultiple(formQuestions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites the row whose id equals the entity's id; if there is no such row, nothing changes.
  @Override
  public void update(final FormQuestion formQuestion) {
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestion.handle(formQuestion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends FormQuestion> formQuestions) {
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestion.handleMultiple(formQuestions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FormQuestion> selectByFormId(final long formId) {
    final String _sql = "SELECT * FROM form_question WHERE form_id = ? ORDER BY question_order ASC";
    // The query object comes from a shared pool and goes back to it in the finally block below,
    // even if conversion throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    // The rows are read inside a transaction that is marked successful only after every row has
    // been converted.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // getCount sizes the list in advance; an empty result gives an empty list, never null.
        final List<FormQuestion> _result = new ArrayList<FormQuestion>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeFormModelFormQuestion(_cursor));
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
  public FormQuestion selectById(final long id) {
    final String _sql = "SELECT * FROM form_question WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final FormQuestion _result;
        // Only the first row is read, and no matching row gives null.
        if(_cursor.moveToFirst()) {
          _result = __entityCursorConverter_comMotorolaPttScheduleTradeFormModelFormQuestion(_cursor);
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

  @Override
  public void clearTable() {
    final String _sql = "DELETE FROM form_question";
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Removes every question row with no filter; the count of deleted rows is not passed back.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement is released after the transaction ends, so it can be acquired again
      // even if the delete threw.
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Rebuilds one entity from the cursor's current row. Column indexes are looked up by name on
  // each call, so the table's column order does not matter, while a missing column makes
  // getColumnIndexOrThrow throw IllegalArgumentException.
  private FormQuestion __entityCursorConverter_comMotorolaPttScheduleTradeFormModelFormQuestion(Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
    final int _cursorIndexOfRequired = cursor.getColumnIndexOrThrow("is_required");
    final int _cursorIndexOfOrder = cursor.getColumnIndexOrThrow("question_order");
    final int _cursorIndexOfTitle = cursor.getColumnIndexOrThrow("title");
    final int _cursorIndexOfType = cursor.getColumnIndexOrThrow("type");
    final int _cursorIndexOfFormId = cursor.getColumnIndexOrThrow("form_id");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final int _cursorIndexOfMinAnswerValue = cursor.getColumnIndexOrThrow("min_answer_value");
    final int _cursorIndexOfMaxAnswerValue = cursor.getColumnIndexOrThrow("max_answer_value");
    final int _cursorIndexOfRemoteParentOptionId = cursor.getColumnIndexOrThrow("remote_parent_option_id");
    final int _cursorIndexOfActive = cursor.getColumnIndexOrThrow("is_active");
    final FormQuestion _entity = new FormQuestion();
    // Nullable numeric columns are checked with isNull first, because getLong and getInt return
    // primitives that cannot carry NULL.
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setDescription(cursor.getString(_cursorIndexOfDescription));
    // Any nonzero stored value reads as true: 2 gives true and 0 gives false.
    _entity.setRequired(cursor.getInt(_cursorIndexOfRequired) != 0);
    _entity.setOrder(cursor.isNull(_cursorIndexOfOrder) ? null : cursor.getInt(_cursorIndexOfOrder));
    _entity.setTitle(cursor.getString(_cursorIndexOfTitle));
    // The stored text goes back through the converter to a question type.
    _entity.setType(FormQuestionType.Converter.toFormTheme(cursor.getString(_cursorIndexOfType)));
    _entity.setFormId(cursor.isNull(_cursorIndexOfFormId) ? null : cursor.getLong(_cursorIndexOfFormId));
    _entity.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
    _entity.setMinAnswerValue(cursor.isNull(_cursorIndexOfMinAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMinAnswerValue));
    _entity.setMaxAnswerValue(cursor.isNull(_cursorIndexOfMaxAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMaxAnswerValue));
    _entity.setRemoteParentOptionId(cursor.isNull(_cursorIndexOfRemoteParentOptionId) ? null : cursor.getLong(_cursorIndexOfRemoteParentOptionId));
    _entity.setActive(cursor.getInt(_cursorIndexOfActive) != 0);
    return _entity;
  }
}
