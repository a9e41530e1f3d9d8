/*
 * Maps ReportTemplate objects to rows of the report_template table through Room. The constructor
 * prepares one insert, delete, update and clear statement holder. Each write method wraps its
 * statement in beginTransaction, setTransactionSuccessful and endTransaction, so a failure before
 * setTransactionSuccessful rolls back the whole call. The two query methods share one
 * cursor-to-object mapping. The aggregation type and main axis are stored as integers through
 * their Converter classes, and read back through the reverse converters.
 */
package com.motorola.ptt.report.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.report.model.AggregationType;
import com.motorola.ptt.report.model.AxisType;
import com.motorola.ptt.report.model.ReportTemplate;

import java.util.ArrayList;
import java.util.List;

public final class ReportTemplateDao_Impl implements ReportTemplateDao {
  /**
   * All statements and queries run on this database, on the calling thread.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so inserting an id that already exists replaces that row instead of
   * failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfReportTemplate;

  /**
   * Deletes by id only; the other fields of the passed object are ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfReportTemplate;

  /**
   * Uses UPDATE OR ABORT, so a constraint conflict aborts the statement rather than replacing
   * rows.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfReportTemplate;

  /**
   * Acquired and released around each clearTable() call so the compiled statement can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  /**
   * Only builds the statement holders; no SQL runs here.
   */
  public ReportTemplateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReportTemplate = new EntityInsertionAdapter<ReportTemplate>(__db) {
      @Override
      public String createQuery() {
        // The eleven placeholders follow the column list, and bind() must fill indices 1 to 11 in
        // the same order.
        return "INSERT OR REPLACE INTO `report_template`(`id`,`creation_timestamp`,`creation_date`,`name`,`start_date`,`end_date`,`form_id`,`form_remote_id`,`question_id`,`aggregation_type`,`main_axis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReportTemplate value) {
        // Each nullable field binds SQL NULL when its getter returns null, instead of a number or
        // string.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCreationTimestamp() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCreationTimestamp());
        }
        if (value.getCreationDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreationDate());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getStartDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getStartDate());
        }
        if (value.getEndDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndDate());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getFormId());
        }
        if (value.getFormRemoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFormRemoteId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getQuestionId());
        }
        // These two columns have no null branch, and the value written is whatever the converter
        // returns.
        stmt.bindLong(10, AggregationType.Converter.aggregationTypeToOrdinal(value.getAggregationType()));
        stmt.bindLong(11, AxisType.Converter.axisTypeToOrdinal(value.getMainAxis()));
      }
    };
    this.__deletionAdapterOfReportTemplate = new EntityDeletionOrUpdateAdapter<ReportTemplate>(__db) {
      @Override
      public String createQuery() {
        // A null id binds NULL, and `id = NULL` is never true in SQL, so such an object deletes
        // nothing.
        return "DELETE FROM `report_template` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReportTemplate value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfReportTemplate = new EntityDeletionOrUpdateAdapter<ReportTemplate>(__db) {
      @Override
      public String createQuery() {
        // Twelve placeholders: 1 to 11 set every column, including id, and 12 is the WHERE key.
        return "UPDATE OR ABORT `report_template` SET `id` = ?,`creation_timestamp` = ?,`creation_date` = ?,`name` = ?,`start_date` = ?,`end_date` = ?,`form_id` = ?,`form_remote_id` = ?,`question_id` = ?,`aggregation_type` = ?,`main_axis` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReportTemplate value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCreationTimestamp() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCreationTimestamp());
        }
        if (value.getCreationDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreationDate());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getStartDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getStartDate());
        }
        if (value.getEndDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndDate());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getFormId());
        }
        if (value.getFormRemoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFormRemoteId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getQuestionId());
        }
        stmt.bindLong(10, AggregationType.Converter.aggregationTypeToOrdinal(value.getAggregationType()));
        stmt.bindLong(11, AxisType.Converter.axisTypeToOrdinal(value.getMainAxis()));
        // Index 12 repeats the id, so the row is found by the object's current id, and a null id
        // updates nothing.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row is removed.
        final String _query = "DELETE FROM report_template";
        return _query;
      }
    };
  }

  @Override
  public long insert(ReportTemplate item) {
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the inserted row.
      long _result = __insertionAdapterOfReportTemplate.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(List<? extends ReportTemplate> items) {
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction: either every item is stored or none is. The
      // returned ids follow the order of items.
      List<Long> _result = __insertionAdapterOfReportTemplate.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ReportTemplate item) {
    __db.beginTransaction();
    try {
      // An item with no matching row leaves the table unchanged without an error.
      __deletionAdapterOfReportTemplate.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<? extends ReportTemplate> items) {
    __db.beginTransaction();
    try {
      // All deletions share one transaction, so a failure part-way undoes the earlier ones.
      __deletionAdapterOfReportTemplate.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ReportTemplate item) {
    __db.beginTransaction();
    try {
      // Changes only the row whose id matches the item's id.
      __updateAdapterOfReportTemplate.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<? extends ReportTemplate> items) {
    __db.beginTransaction();
    try {
      // All updates share one transaction and apply in list order.
      __updateAdapterOfReportTemplate.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int clearTable() {
    // Acquired before the transaction, and released in finally after endTransaction, so the shared
    // statement is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // The number of rows deleted; an empty table gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public List<ReportTemplate> getTemplates(String date) {
    // An exact text match on creation_date, so the stored string and the argument must be
    // identical.
    final String _sql = "SELECT * FROM report_template WHERE creation_date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null date binds NULL, which no row can equal, so the result is then an empty list.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    // Runs synchronously; the cursor and statement are released in the finally block below.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved once before the loop, and a missing column throws instead of
      // reading the wrong field.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCreationTimestamp = _cursor.getColumnIndexOrThrow("creation_timestamp");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creation_date");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
      final int _cursorIndexOfFormId = _cursor.getColumnIndexOrThrow("form_id");
      final int _cursorIndexOfFormRemoteId = _cursor.getColumnIndexOrThrow("form_remote_id");
      final int _cursorIndexOfQuestionId = _cursor.getColumnIndexOrThrow("question_id");
      final int _cursorIndexOfAggregationType = _cursor.getColumnIndexOrThrow("aggregation_type");
      final int _cursorIndexOfMainAxis = _cursor.getColumnIndexOrThrow("main_axis");
      // Sized from the row count, so no resizing is needed while rows are added.
      final List<ReportTemplate> _result = new ArrayList<ReportTemplate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReportTemplate _item;
        _item = new ReportTemplate();
        final Long _tmpId;
        // The isNull check keeps a SQL NULL as a null Long instead of reading it as a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpCreationTimestamp;
        if (_cursor.isNull(_cursorIndexOfCreationTimestamp)) {
          _tmpCreationTimestamp = null;
        } else {
          _tmpCreationTimestamp = _cursor.getLong(_cursorIndexOfCreationTimestamp);
        }
        _item.setCreationTimestamp(_tmpCreationTimestamp);
        final String _tmpCreationDate;
        // Text columns are read directly and carry no null check.
        _tmpCreationDate = _cursor.getString(_cursorIndexOfCreationDate);
        _item.setCreationDate(_tmpCreationDate);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final Long _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _item.setStartDate(_tmpStartDate);
        final Long _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _item.setEndDate(_tmpEndDate);
        final Long _tmpFormId;
        if (_cursor.isNull(_cursorIndexOfFormId)) {
          _tmpFormId = null;
        } else {
          _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        }
        _item.setFormId(_tmpFormId);
        final Long _tmpFormRemoteId;
        if (_cursor.isNull(_cursorIndexOfFormRemoteId)) {
          _tmpFormRemoteId = null;
        } else {
          _tmpFormRemoteId = _cursor.getLong(_cursorIndexOfFormRemoteId);
        }
        _item.setFormRemoteId(_tmpFormRemoteId);
        final Long _tmpQuestionId;
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _tmpQuestionId = null;
        } else {
          _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
        }
        _item.setQuestionId(_tmpQuestionId);
        final int _tmpAggregationType;
        // Read as an int and turned back into an enum by ordinalToAggregationType, the reverse of
        // the converter used when binding.
        _tmpAggregationType = _cursor.getInt(_cursorIndexOfAggregationType);
        _item.setAggregationType(AggregationType.Converter.ordinalToAggregationType(_tmpAggregationType));
        final int _tmpMainAxis;
        // Read and converted back through AxisType.Converter the same way as the aggregation type.
        _tmpMainAxis = _cursor.getInt(_cursorIndexOfMainAxis);
        _item.setMainAxis(AxisType.Converter.ordinalToAxisType(_tmpMainAxis));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally keeps both from leaking
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReportTemplate> getSortedTemplates() {
    // ORDER BY sorts creation_date as text in descending order, so the newest rows come first only
    // if the strings sort that way.
    final String _sql = "SELECT * FROM report_template ORDER BY creation_date DESC";
    // Acquired with zero arguments because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCreationTimestamp = _cursor.getColumnIndexOrThrow("creation_timestamp");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creation_date");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
      final int _cursorIndexOfFormId = _cursor.getColumnIndexOrThrow("form_id");
      final int _cursorIndexOfFormRemoteId = _cursor.getColumnIndexOrThrow("form_remote_id");
      final int _cursorIndexOfQuestionId = _cursor.getColumnIndexOrThrow("question_id");
      final int _cursorIndexOfAggregationType = _cursor.getColumnIndexOrThrow("aggregation_type");
      final int _cursorIndexOfMainAxis = _cursor.getColumnIndexOrThrow("main_axis");
      // Each row is turned into a ReportTemplate field by field, with the same null and enum
      // handling as getTemplates.
      final List<ReportTemplate> _result = new ArrayList<ReportTemplate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReportTemplate _item;
        _item = new ReportTemplate();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpCreationTimestamp;
        if (_cursor.isNull(_cursorIndexOfCreationTimestamp)) {
          _tmpCreationTimestamp = null;
        } else {
          _tmpCreationTimestamp = _cursor.getLong(_cursorIndexOfCreationTimestamp);
        }
        _item.setCreationTimestamp(_tmpCreationTimestamp);
        final String _tmpCreationDate;
        _tmpCreationDate = _cursor.getString(_cursorIndexOfCreationDate);
        _item.setCreationDate(_tmpCreationDate);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final Long _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _item.setStartDate(_tmpStartDate);
        final Long _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _item.setEndDate(_tmpEndDate);
        final Long _tmpFormId;
        if (_cursor.isNull(_cursorIndexOfFormId)) {
          _tmpFormId = null;
        } else {
          _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        }
        _item.setFormId(_tmpFormId);
        final Long _tmpFormRemoteId;
        if (_cursor.isNull(_cursorIndexOfFormRemoteId)) {
          _tmpFormRemoteId = null;
        } else {
          _tmpFormRemoteId = _cursor.getLong(_cursorIndexOfFormRemoteId);
        }
        _item.setFormRemoteId(_tmpFormRemoteId);
        final Long _tmpQuestionId;
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _tmpQuestionId = null;
        } else {
          _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
        }
        _item.setQuestionId(_tmpQuestionId);
        final int _tmpAggregationType;
        _tmpAggregationType = _cursor.getInt(_cursorIndexOfAggregationType);
        _item.setAggregationType(AggregationType.Converter.ordinalToAggregationType(_tmpAggregationType));
        final int _tmpMainAxis;
        _tmpMainAxis = _cursor.getInt(_cursorIndexOfMainAxis);
        _item.setMainAxis(AxisType.Converter.ordinalToAxisType(_tmpMainAxis));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The finally block mirrors getTemplates: the cursor is closed and the statement released on
      // every exit.
      _cursor.close();
      _statement.release();
    }
  }
}
