/*
 * Maps SurveyAnswer objects to and from the survey_answer table of a Room database. The
 * constructor builds one insert adapter, one delete adapter, one update adapter and three shared
 * delete statements, each with fixed SQL and bind order. Each public method runs its work inside a
 * transaction on that database. The transaction is marked successful only after the statement or
 * query completes, so an exception leaves it unmarked and endTransaction rolls it back. The two
 * selects rebuild each row column by column into a new SurveyAnswer, while the two-list delete
 * composes its SQL at call time because its placeholder count depends on the list sizes.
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

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SurveyItemDao_Impl implements SurveyItemDao {
  private final RoomDatabase db;

  /**
   * Writes all eleven columns with INSERT OR REPLACE, so a row that conflicts with an existing
   * one, for example on the same id, is removed and the new values written instead of the insert
   * failing.
   */
  private final EntityInsertionAdapter insertionAdapterOfSurveyAnswer;

  /**
   * Deletes by id alone; the other fields of the passed object play no part in which row is
   * removed.
   */
  private final EntityDeletionOrUpdateAdapter deletionAdapterOfSurveyAnswer;

  /**
   * Rewrites every column of the row whose id matches the object's id.
   */
  private final EntityDeletionOrUpdateAdapter updateAdapterOfSurveyAnswer;

  /**
   * Shared statements hold SQL with at most one fixed parameter; each method acquires one before
   * use and must release it afterwards so it can be reused.
   */
  private final SharedSQLiteStatement deleteBySurveyIdStatement;

  private final SharedSQLiteStatement deleteByAnswerStatement;

  private final SharedSQLiteStatement clearTableStatement;

  /**
   * All adapters and statements are bound to the given database, the same one every method opens
   * transactions on.
   */
  public SurveyItemDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfSurveyAnswer = new EntityInsertionAdapter<SurveyAnswer>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `survey_answer`(`id`,`form_id`,`remote_form_id`,`question_id`,`remote_question_id`,`theme_id`,`remote_product_id`,`remote_brand_id`,`survey_id`,`remote_pos_id`,`answer`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyAnswer value) {
        // Each nullable field binds SQL NULL when absent, otherwise its value; parameters 1 to 11
        // must follow the column order in the INSERT string above, or values land in the wrong
        // columns.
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
        if (value.getRemoteFormId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getRemoteFormId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getQuestionId());
        }
        if (value.getRemoteQuestionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getRemoteQuestionId());
        }
        if (value.getThemeId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getThemeId());
        }
        if (value.getRemoteProductId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRemoteProductId());
        }
        if (value.getRemoteBrandId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemoteBrandId());
        }
        if (value.getSurveyId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getSurveyId());
        }
        if (value.getRemotePosId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getRemotePosId());
        }
        if (value.getAnswer() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAnswer());
        }
      }
    };
    this.deletionAdapterOfSurveyAnswer = new EntityDeletionOrUpdateAdapter<SurveyAnswer>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `survey_answer` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyAnswer value) {
        // A null id binds NULL, and since id = NULL is never true in SQL, such an object deletes
        // nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.updateAdapterOfSurveyAnswer = new EntityDeletionOrUpdateAdapter<SurveyAnswer>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation undo this statement's change and raise an
        // exception, which then also leaves the surrounding transaction unmarked and rolled back.
        return "UPDATE OR ABORT `survey_answer` SET `id` = ?,`form_id` = ?,`remote_form_id` = ?,`question_id` = ?,`remote_question_id` = ?,`theme_id` = ?,`remote_product_id` = ?,`remote_brand_id` = ?,`survey_id` = ?,`remote_pos_id` = ?,`answer` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyAnswer value) {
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
        if (value.getRemoteFormId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getRemoteFormId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getQuestionId());
        }
        if (value.getRemoteQuestionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getRemoteQuestionId());
        }
        if (value.getThemeId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getThemeId());
        }
        if (value.getRemoteProductId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRemoteProductId());
        }
        if (value.getRemoteBrandId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemoteBrandId());
        }
        if (value.getSurveyId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getSurveyId());
        }
        if (value.getRemotePosId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getRemotePosId());
        }
        if (value.getAnswer() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAnswer());
        }
        // The id is bound twice: slot 1 rewrites the id column and slot 12 is the WHERE key, so
        // the row is found by the object's id and keeps that same id.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
    // The three statements below are plain deletes; only the first two take a parameter, bound at
    // index 1 by their callers.
    this.deleteBySurveyIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM survey_answer WHERE survey_id = ?";
        return _query;
      }
    };
    this.deleteByAnswerStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM survey_answer WHERE answer = ?";
        return _query;
      }
    };
    this.clearTableStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM survey_answer";
        return _query;
      }
    };
  }

  @Override
  public long insert(SurveyAnswer surveyAnswer) {
    // Begin, mark successful, then end in finally: endTransaction commits only if
    // setTransactionSuccessful ran, so a failed insert leaves nothing written.
    this.db.beginTransaction();
    try {
      // Returns the row id of the inserted row as produced by the insertion adapter.
      long _result = this.insertionAdapterOfSurveyAnswer.insertAndReturnId(surveyAnswer);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(List<? extends SurveyAnswer> surveyAnswer) {
    this.db.beginTransaction();
    try {
      // All answers go in under one transaction, so a failure on any element rolls back the whole
      // list; the returned ids follow the input order.
      List<Long> _result = this.insertionAdapterOfSurveyAnswer.insertAndReturnIdsList(surveyAnswer);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void delete(SurveyAnswer obj) {
    this.db.beginTransaction();
    try {
      // The adapter reports how many rows it changed, but this method discards that count.
      this.deletionAdapterOfSurveyAnswer.handle(obj);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void delete(List<? extends SurveyAnswer> obj) {
    this.db.beginTransaction();
    try {
      // Every object in the list is deleted inside the same transaction, so either all deletions
      // persist or none do.
      this.deletionAdapterOfSurveyAnswer.handleMultiple(obj);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(SurveyAnswer surveyAnswer) {
    this.db.beginTransaction();
    try {
      // Matches by id; an answer whose id is not in the table changes no row and raises no error
      // here.
      this.updateAdapterOfSurveyAnswer.handle(surveyAnswer);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(List<? extends SurveyAnswer> surveyAnswer) {
    this.db.beginTransaction();
    try {
      // Applies each update in turn within one transaction, so a constraint failure on any element
      // discards the earlier ones too.
      this.updateAdapterOfSurveyAnswer.handleMultiple(surveyAnswer);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void deleteBySurveyId(long surveyId) {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = this.deleteBySurveyIdStatement.acquire();
    this.db.beginTransaction();
    try {
      int _argIndex = 1;
      // The only placeholder is survey_id = ?, hence index 1.
      _stmt.bindLong(_argIndex, surveyId);
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.deleteBySurveyIdStatement.release(_stmt);
    }
  }

  @Override
  public void deleteByAnswer(String answer) {
    final SupportSQLiteStatement _stmt = this.deleteByAnswerStatement.acquire();
    this.db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null answer binds NULL, and because answer = NULL matches no row, passing null deletes
      // nothing.
      if (answer == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, answer);
      }
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.deleteByAnswerStatement.release(_stmt);
    }
  }

  @Override
  public int clearTable() {
    // Same acquire, transaction and release order as the other shared-statement deletes.
    final SupportSQLiteStatement _stmt = this.clearTableStatement.acquire();
    this.db.beginTransaction();
    try {
      // executeUpdateDelete gives the number of rows removed, which becomes the return value: a
      // table of 5 rows yields 5, an empty table 0.
      int _result = _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
      this.clearTableStatement.release(_stmt);
    }
  }

  @Override
  public List<SurveyAnswer> findByFormId(long formId) {
    // The query object is taken from RoomSQLiteQuery's pool with room for one argument and must be
    // released once the cursor is done.
    final String _sql = "SELECT * FROM survey_answer WHERE form_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    // The read runs inside a transaction, and success is marked only after every row has been
    // read.
    this.db.beginTransaction();
    try {
      final Cursor _cursor = this.db.query(_statement);
      try {
        // Column positions are looked up by name once before the loop, so SELECT * order is not
        // relied on; a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfFormId = _cursor.getColumnIndexOrThrow("form_id");
        final int _cursorIndexOfRemoteFormId = _cursor.getColumnIndexOrThrow("remote_form_id");
        final int _cursorIndexOfQuestionId = _cursor.getColumnIndexOrThrow("question_id");
        final int _cursorIndexOfRemoteQuestionId = _cursor.getColumnIndexOrThrow("remote_question_id");
        final int _cursorIndexOfThemeId = _cursor.getColumnIndexOrThrow("theme_id");
        final int _cursorIndexOfRemoteProductId = _cursor.getColumnIndexOrThrow("remote_product_id");
        final int _cursorIndexOfRemoteBrandId = _cursor.getColumnIndexOrThrow("remote_brand_id");
        final int _cursorIndexOfSurveyId = _cursor.getColumnIndexOrThrow("survey_id");
        final int _cursorIndexOfRemotePosId = _cursor.getColumnIndexOrThrow("remote_pos_id");
        final int _cursorIndexOfAnswer = _cursor.getColumnIndexOrThrow("answer");
        // The list is sized to the cursor's row count; when no row has this form_id the result is
        // an empty list, never null.
        final List<SurveyAnswer> _result = new ArrayList<SurveyAnswer>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SurveyAnswer _item;
          final Long _tmpId;
          // Each Long column is tested with isNull first, so a NULL column becomes a null field
          // rather than a number.
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpFormId;
          if (_cursor.isNull(_cursorIndexOfFormId)) {
            _tmpFormId = null;
          } else {
            _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
          }
          final Long _tmpRemoteFormId;
          if (_cursor.isNull(_cursorIndexOfRemoteFormId)) {
            _tmpRemoteFormId = null;
          } else {
            _tmpRemoteFormId = _cursor.getLong(_cursorIndexOfRemoteFormId);
          }
          final Long _tmpQuestionId;
          if (_cursor.isNull(_cursorIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
          }
          final Long _tmpRemoteQuestionId;
          if (_cursor.isNull(_cursorIndexOfRemoteQuestionId)) {
            _tmpRemoteQuestionId = null;
          } else {
            _tmpRemoteQuestionId = _cursor.getLong(_cursorIndexOfRemoteQuestionId);
          }
          final Long _tmpThemeId;
          if (_cursor.isNull(_cursorIndexOfThemeId)) {
            _tmpThemeId = null;
          } else {
            _tmpThemeId = _cursor.getLong(_cursorIndexOfThemeId);
          }
          final Long _tmpRemoteProductId;
          if (_cursor.isNull(_cursorIndexOfRemoteProductId)) {
            _tmpRemoteProductId = null;
          } else {
            _tmpRemoteProductId = _cursor.getLong(_cursorIndexOfRemoteProductId);
          }
          final Long _tmpRemoteBrandId;
          if (_cursor.isNull(_cursorIndexOfRemoteBrandId)) {
            _tmpRemoteBrandId = null;
          } else {
            _tmpRemoteBrandId = _cursor.getLong(_cursorIndexOfRemoteBrandId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          final String _tmpAnswer;
          // Unlike the Long columns, answer has no isNull check; its value is taken straight from
          // getString.
          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          // Constructor arguments follow the table's column order, from id to answer, the same
          // order used when binding inserts.
          _item = new SurveyAnswer(_tmpId,_tmpFormId,_tmpRemoteFormId,_tmpQuestionId,_tmpRemoteQuestionId,_tmpThemeId,_tmpRemoteProductId,_tmpRemoteBrandId,_tmpSurveyId,_tmpRemotePosId,_tmpAnswer);
          _result.add(_item);
        }
        this.db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the query returned to its pool before the outer finally ends
        // the transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public List<SurveyAnswer> selectBySurveyId(long surveyId) {
    // Same row mapping as findByFormId, filtered on survey_id instead; no match gives an empty
    // list.
    final String _sql = "SELECT * FROM survey_answer WHERE survey_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    this.db.beginTransaction();
    try {
      final Cursor _cursor = this.db.query(_statement);
      try {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfFormId = _cursor.getColumnIndexOrThrow("form_id");
        final int _cursorIndexOfRemoteFormId = _cursor.getColumnIndexOrThrow("remote_form_id");
        final int _cursorIndexOfQuestionId = _cursor.getColumnIndexOrThrow("question_id");
        final int _cursorIndexOfRemoteQuestionId = _cursor.getColumnIndexOrThrow("remote_question_id");
        final int _cursorIndexOfThemeId = _cursor.getColumnIndexOrThrow("theme_id");
        final int _cursorIndexOfRemoteProductId = _cursor.getColumnIndexOrThrow("remote_product_id");
        final int _cursorIndexOfRemoteBrandId = _cursor.getColumnIndexOrThrow("remote_brand_id");
        final int _cursorIndexOfSurveyId = _cursor.getColumnIndexOrThrow("survey_id");
        final int _cursorIndexOfRemotePosId = _cursor.getColumnIndexOrThrow("remote_pos_id");
        final int _cursorIndexOfAnswer = _cursor.getColumnIndexOrThrow("answer");
        final List<SurveyAnswer> _result = new ArrayList<SurveyAnswer>(_cursor.getCount());
        // Rows come back in whatever order SQLite returns them, since the query has no ORDER BY.
        while(_cursor.moveToNext()) {
          final SurveyAnswer _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpFormId;
          if (_cursor.isNull(_cursorIndexOfFormId)) {
            _tmpFormId = null;
          } else {
            _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
          }
          final Long _tmpRemoteFormId;
          if (_cursor.isNull(_cursorIndexOfRemoteFormId)) {
            _tmpRemoteFormId = null;
          } else {
            _tmpRemoteFormId = _cursor.getLong(_cursorIndexOfRemoteFormId);
          }
          final Long _tmpQuestionId;
          if (_cursor.isNull(_cursorIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
          }
          final Long _tmpRemoteQuestionId;
          if (_cursor.isNull(_cursorIndexOfRemoteQuestionId)) {
            _tmpRemoteQuestionId = null;
          } else {
            _tmpRemoteQuestionId = _cursor.getLong(_cursorIndexOfRemoteQuestionId);
          }
          final Long _tmpThemeId;
          if (_cursor.isNull(_cursorIndexOfThemeId)) {
            _tmpThemeId = null;
          } else {
            _tmpThemeId = _cursor.getLong(_cursorIndexOfThemeId);
          }
          final Long _tmpRemoteProductId;
          if (_cursor.isNull(_cursorIndexOfRemoteProductId)) {
            _tmpRemoteProductId = null;
          } else {
            _tmpRemoteProductId = _cursor.getLong(_cursorIndexOfRemoteProductId);
          }
          final Long _tmpRemoteBrandId;
          if (_cursor.isNull(_cursorIndexOfRemoteBrandId)) {
            _tmpRemoteBrandId = null;
          } else {
            _tmpRemoteBrandId = _cursor.getLong(_cursorIndexOfRemoteBrandId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          final String _tmpAnswer;
          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          _item = new SurveyAnswer(_tmpId,_tmpFormId,_tmpRemoteFormId,_tmpQuestionId,_tmpRemoteQuestionId,_tmpThemeId,_tmpRemoteProductId,_tmpRemoteBrandId,_tmpSurveyId,_tmpRemotePosId,_tmpAnswer);
          _result.add(_item);
        }
        this.db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void deleteByQuestionId(List<Long> remoteQuestionId, List<Long> surveyIds) {
    // The SQL is built per call because each IN list needs one placeholder per element, so no
    // shared statement can hold it.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM survey_answer WHERE remote_question_id IN (");
    final int _inputSize = remoteQuestionId.size();
    // For example, 2 question ids and 3 survey ids give "remote_question_id IN (?,?) AND survey_id
    // IN (?,?,?)", so 5 parameters in all.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND survey_id IN (");
    final int _inputSize_1 = surveyIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call rather than taken from a pool, since its text changes with the
    // list sizes.
    final SupportSQLiteStatement _stmt = this.db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : remoteQuestionId) {
      // A null element binds NULL, which no IN test matches, so it removes no row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Survey ids bind immediately after the question ids: with 2 question ids they take parameters
    // 3, 4 and 5.
    _argIndex = 1 + _inputSize;
    for (Long _item_1 : surveyIds) {
      if (_item_1 == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    // The transaction opens only after all binding is done, so only executing the delete happens
    // inside it.
    this.db.beginTransaction();
    try {
      // Deletes only rows matching both lists at once, one of the given question ids and one of
      // the given survey ids, and does not return the number of rows removed.
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }
}
