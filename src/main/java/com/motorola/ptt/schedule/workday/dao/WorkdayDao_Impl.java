/*
 * Maps `Workday` objects to rows of the `workday` table and back, running every statement through
 * the shared `RoomDatabase` held in `__db`. The write paths use adapters built once in the
 * constructor; each adapter binds the sixteen columns by position in one fixed order. The read
 * paths look up the same columns by name on a cursor and rebuild a `Workday` from each row. Every
 * public method opens a transaction on `__db` and ends it in a `finally` block, so work is
 * committed only when `setTransactionSuccessful` is reached before an exception. Prepared
 * statements and queries are acquired before use and released in `finally` blocks so they can be
 * reused.
 */
package com.motorola.ptt.schedule.workday.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.workday.model.Workday;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter fields are declared with raw types, so passing a `Workday` or a list of them to
 * their methods is an unchecked call; this annotation silences those warnings for the whole class.
 */
@SuppressWarnings("unchecked")
public final class WorkdayDao_Impl implements WorkdayDao {
  /**
   * Every adapter and shared statement below is bound to this same database, so all their writes
   * and the queries share its transactions.
   */
  private final RoomDatabase __db;

  /**
   * Its statement uses INSERT OR REPLACE: when a new row conflicts with a uniqueness constraint,
   * the conflicting row is removed and the new one written, instead of the insert failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfWorkday;

  /**
   * Its DELETE matches only on `id`, so all other fields of the `Workday` passed in are ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWorkday;

  /**
   * Its UPDATE uses OR ABORT: a constraint conflict aborts the statement with an exception, and
   * the enclosing method then never reaches `setTransactionSuccessful`.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfWorkday;

  /**
   * Compiled once and lent out through `acquire`/`release`, so repeated calls to `clearTable`
   * reuse one statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  /**
   * Reused in the same way by `deleteWorkdayByDate`; its one placeholder is rebound on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteWorkdayByDate;

  /**
   * Runs no SQL itself; it only builds the adapters and shared statements, whose `createQuery`
   * supplies the SQL when a statement is first needed.
   */
  public WorkdayDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWorkday = new EntityInsertionAdapter<Workday>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the placeholder positions 1 to 16 that `bind` fills; adding,
        // removing or reordering a column means shifting every bind index below to match.
        return "INSERT OR REPLACE INTO `workday`(`id`,`date`,`start_time`,`start_time_tolerance`,`end_time`,`end_time_tolerance`,`start_interval`,`end_interval`,`interval`,`location`,`location_tolerance`,`evidence_support`,`is_location_mandatory`,`is_recurrent`,`remote_id`,`timezone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Workday value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(2);
        } else {
          // The date is stored as text, so the later lookups by date and the BETWEEN range compare
          // it as a string.
          stmt.bindString(2, value.getDate());
        }
        if (value.getStartTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getStartTime());
        }
        if (value.getStartTimeTolerance() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getStartTimeTolerance());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getEndTime());
        }
        if (value.getEndTimeTolerance() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndTimeTolerance());
        }
        if (value.getStartInterval() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartInterval());
        }
        if (value.getEndInterval() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEndInterval());
        }
        if (value.getInterval() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getInterval());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLocation());
        }
        if (value.getLocationTolerance() == null) {
          stmt.bindNull(11);
        } else {
          // The location tolerance is the only field bound as a REAL; all other numeric fields are
          // bound as integers.
          stmt.bindDouble(11, value.getLocationTolerance());
        }
        // Evidence support has no null branch: it is always written as 1 for true or 0 for false.
        final int _tmp;
        _tmp = value.getEvidenceSupport() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isLocationMandatory() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        // Recurrence is tri-state: null is written as NULL, true as 1 and false as 0, going
        // through a nullable `Integer` so the null case survives the conversion.
        final Integer _tmp_2;
        if (value.isRecurrent() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.isRecurrent() ? 1 : 0;
        }
        // Binding the `Integer` only after the null check avoids unboxing null into `bindLong`.
        if (_tmp_2 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_2);
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getRemoteId());
        }
        if (value.getTimezone() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTimezone());
        }
      }
    };
    // Only the `id` is bound; with a null id the clause becomes `id = NULL`, which is never true
    // in SQL, so no row is deleted.
    this.__deletionAdapterOfWorkday = new EntityDeletionOrUpdateAdapter<Workday>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `workday` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Workday value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfWorkday = new EntityDeletionOrUpdateAdapter<Workday>(__db) {
      @Override
      public String createQuery() {
        // Sets every column, `id` included, but position 17 in the WHERE clause gets the same id,
        // so the row's id is never changed; a null id matches no row and nothing is updated.
        return "UPDATE OR ABORT `workday` SET `id` = ?,`date` = ?,`start_time` = ?,`start_time_tolerance` = ?,`end_time` = ?,`end_time_tolerance` = ?,`start_interval` = ?,`end_interval` = ?,`interval` = ?,`location` = ?,`location_tolerance` = ?,`evidence_support` = ?,`is_location_mandatory` = ?,`is_recurrent` = ?,`remote_id` = ?,`timezone` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Workday value) {
        // Positions 1 to 16 follow the same order and null handling as the insertion adapter, so
        // both must be edited together.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDate());
        }
        if (value.getStartTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getStartTime());
        }
        if (value.getStartTimeTolerance() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getStartTimeTolerance());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getEndTime());
        }
        if (value.getEndTimeTolerance() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndTimeTolerance());
        }
        if (value.getStartInterval() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartInterval());
        }
        if (value.getEndInterval() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEndInterval());
        }
        if (value.getInterval() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getInterval());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLocation());
        }
        if (value.getLocationTolerance() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindDouble(11, value.getLocationTolerance());
        }
        // Written as 1 or 0, matching the `!= 0` test used when rows are read back.
        final int _tmp;
        _tmp = value.getEvidenceSupport() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isLocationMandatory() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        // The same tri-state mapping as on insert, so a stored NULL stays distinct from false.
        final Integer _tmp_2;
        if (value.isRecurrent() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.isRecurrent() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_2);
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getRemoteId());
        }
        if (value.getTimezone() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTimezone());
        }
        // Position 17 is the WHERE `id = ?` key, filled from the same getter as position 1.
        if (value.getId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM workday";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteWorkdayByDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null date binds NULL, and `date = NULL` matches no row.
        final String _query = "DELETE FROM workday WHERE date = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Workday workday) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfWorkday.insertAndReturnId(workday);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Workday> workdays) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfWorkday.insertAndReturnIdsList(workdays);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Workday workday) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfWorkday.handle(workday);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Workday> workdays) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfWorkday.handleMultiple(workdays);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Workday workday) {
    __db.beginTransaction();
    try {
      __updateAdapterOfWorkday.handle(workday);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Workday> workdays) {
    __db.beginTransaction();
    try {
      __updateAdapterOfWorkday.handleMultiple(workdays);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    // Borrowing the shared statement here means it must be released exactly once, which the
    // `finally` block guarantees.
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

  @Override
  public int deleteWorkdayByDate(final String selectedDate) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWorkdayByDate.acquire();
    __db.beginTransaction();
    try {
      // The shared statement is reused across calls, so the placeholder is bound again on every
      // call before it runs.
      int _argIndex = 1;
      if (selectedDate == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, selectedDate);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteWorkdayByDate.release(_stmt);
    }
  }

  @Override
  public Workday select(final long id) {
    final String _sql = "SELECT * FROM workday WHERE id = ?";
    // Acquires a pooled query sized for one argument; it must be released, which happens in the
    // inner `finally`.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Even a read runs inside a transaction here, and the transaction is marked successful only
    // once the row has been mapped.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Column positions are resolved by name once, before any row is read;
        // `getColumnIndexOrThrow` throws if the table is missing one of these columns.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
        final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
        final int _cursorIndexOfStartTimeTolerance = _cursor.getColumnIndexOrThrow("start_time_tolerance");
        final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
        final int _cursorIndexOfEndTimeTolerance = _cursor.getColumnIndexOrThrow("end_time_tolerance");
        final int _cursorIndexOfStartInterval = _cursor.getColumnIndexOrThrow("start_interval");
        final int _cursorIndexOfEndInterval = _cursor.getColumnIndexOrThrow("end_interval");
        final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
        final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
        final int _cursorIndexOfLocationTolerance = _cursor.getColumnIndexOrThrow("location_tolerance");
        final int _cursorIndexOfEvidenceSupport = _cursor.getColumnIndexOrThrow("evidence_support");
        final int _cursorIndexOfIsLocationMandatory = _cursor.getColumnIndexOrThrow("is_location_mandatory");
        final int _cursorIndexOfIsRecurrent = _cursor.getColumnIndexOrThrow("is_recurrent");
        final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
        final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
        final Workday _result;
        // Only the first row is read; an empty cursor gives null, not an exception.
        if(_cursor.moveToFirst()) {
          final Long _tmpId;
          // Each nullable wrapper column is checked with `isNull` first, so a stored NULL becomes
          // null instead of 0.
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          // Evidence support is read as an int with no NULL check: any nonzero value, such as 1 or
          // 2, gives true, and 0 gives false.
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          // NULL gives null, 0 gives false and any other value gives true, matching how `bind`
          // wrote the field.
          final Boolean _tmpIsRecurrent;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfIsRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRecurrent);
          }
          if (_tmp_2 == null) {
            _tmpIsRecurrent = null;
          } else {
            _tmpIsRecurrent = _tmp_2 != 0;
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          // The constructor arguments follow the table's column order, so they must be kept in
          // step with the column list used on insert.
          _result = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpIsRecurrent,_tmpRemoteId,_tmpTimezone);
        } else {
          _result = null;
        }
        // Marked successful only after the row is fully mapped; a throw during mapping ends the
        // transaction unsuccessfully.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the query returned to its pool before the transaction ends, so
        // neither may be used after this block.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Workday select(final String selectedDate) {
    // Nothing stops several rows from sharing a date, and there is no ORDER BY, so with duplicates
    // the row returned is whichever the cursor yields first.
    final String _sql = "SELECT * FROM workday WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL keeps the call from failing on a null date, but `date = NULL` never matches, so
    // the result is then null.
    if (selectedDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, selectedDate);
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
        final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
        final int _cursorIndexOfStartTimeTolerance = _cursor.getColumnIndexOrThrow("start_time_tolerance");
        final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
        final int _cursorIndexOfEndTimeTolerance = _cursor.getColumnIndexOrThrow("end_time_tolerance");
        final int _cursorIndexOfStartInterval = _cursor.getColumnIndexOrThrow("start_interval");
        final int _cursorIndexOfEndInterval = _cursor.getColumnIndexOrThrow("end_interval");
        final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
        final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
        final int _cursorIndexOfLocationTolerance = _cursor.getColumnIndexOrThrow("location_tolerance");
        final int _cursorIndexOfEvidenceSupport = _cursor.getColumnIndexOrThrow("evidence_support");
        final int _cursorIndexOfIsLocationMandatory = _cursor.getColumnIndexOrThrow("is_location_mandatory");
        final int _cursorIndexOfIsRecurrent = _cursor.getColumnIndexOrThrow("is_recurrent");
        final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
        final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
        final Workday _result;
        // As in the lookup by id, only the first row is used and an empty result gives null.
        if(_cursor.moveToFirst()) {
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          // Read with the same nonzero-means-true rule as the other lookups.
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          // Recurrence keeps its three states here as well: NULL gives null.
          final Boolean _tmpIsRecurrent;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfIsRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRecurrent);
          }
          if (_tmp_2 == null) {
            _tmpIsRecurrent = null;
          } else {
            _tmpIsRecurrent = _tmp_2 != 0;
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          _result = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpIsRecurrent,_tmpRemoteId,_tmpTimezone);
        } else {
          _result = null;
        }
        // The transaction is marked successful even when no row is found, since a miss is not an
        // error.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Released in this order so the pooled query is handed back only after the cursor built
        // from it is closed.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Workday> selectAll() {
    final String _sql = "SELECT * FROM workday";
    // Acquired with zero arguments because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
        final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
        final int _cursorIndexOfStartTimeTolerance = _cursor.getColumnIndexOrThrow("start_time_tolerance");
        final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
        final int _cursorIndexOfEndTimeTolerance = _cursor.getColumnIndexOrThrow("end_time_tolerance");
        final int _cursorIndexOfStartInterval = _cursor.getColumnIndexOrThrow("start_interval");
        final int _cursorIndexOfEndInterval = _cursor.getColumnIndexOrThrow("end_interval");
        final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
        final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
        final int _cursorIndexOfLocationTolerance = _cursor.getColumnIndexOrThrow("location_tolerance");
        final int _cursorIndexOfEvidenceSupport = _cursor.getColumnIndexOrThrow("evidence_support");
        final int _cursorIndexOfIsLocationMandatory = _cursor.getColumnIndexOrThrow("is_location_mandatory");
        final int _cursorIndexOfIsRecurrent = _cursor.getColumnIndexOrThrow("is_recurrent");
        final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
        final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
        // The list is sized from the cursor's row count up front, so adding rows never has to grow
        // it.
        final List<Workday> _result = new ArrayList<Workday>(_cursor.getCount());
        // The cursor starts before the first row, so `moveToNext` visits each row once and an
        // empty cursor skips the loop.
        while(_cursor.moveToNext()) {
          final Workday _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          // Evidence support is rebuilt as true for any nonzero value, as in the single-row
          // lookups.
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          // A NULL recurrence stays null here rather than becoming false.
          final Boolean _tmpIsRecurrent;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfIsRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRecurrent);
          }
          if (_tmp_2 == null) {
            _tmpIsRecurrent = null;
          } else {
            _tmpIsRecurrent = _tmp_2 != 0;
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          // Each row becomes its own `Workday`, added in the order the cursor yields rows; with no
          // ORDER BY that order is unspecified.
          _item = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpIsRecurrent,_tmpRemoteId,_tmpTimezone);
          _result.add(_item);
        }
        // Committed only after every row has been mapped, so a failure midway returns nothing.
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
  public List<Workday> selectBetweenDate(final String startingDate, final String endingDate) {
    // BETWEEN compares the text values, character by character: "10" sorts before "9", so date
    // strings must share a fixed-width format for the range to follow calendar order.
    final String _sql = "SELECT * FROM workday WHERE date BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null bound is bound as NULL; comparing against NULL is never true, so the result is then
    // an empty list.
    if (startingDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startingDate);
    }
    // The second placeholder holds the upper bound; if it sorts before the lower bound, no row can
    // match and the list is empty.
    _argIndex = 2;
    if (endingDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endingDate);
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
        final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
        final int _cursorIndexOfStartTimeTolerance = _cursor.getColumnIndexOrThrow("start_time_tolerance");
        final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
        final int _cursorIndexOfEndTimeTolerance = _cursor.getColumnIndexOrThrow("end_time_tolerance");
        final int _cursorIndexOfStartInterval = _cursor.getColumnIndexOrThrow("start_interval");
        final int _cursorIndexOfEndInterval = _cursor.getColumnIndexOrThrow("end_interval");
        final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
        final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
        final int _cursorIndexOfLocationTolerance = _cursor.getColumnIndexOrThrow("location_tolerance");
        final int _cursorIndexOfEvidenceSupport = _cursor.getColumnIndexOrThrow("evidence_support");
        final int _cursorIndexOfIsLocationMandatory = _cursor.getColumnIndexOrThrow("is_location_mandatory");
        final int _cursorIndexOfIsRecurrent = _cursor.getColumnIndexOrThrow("is_recurrent");
        final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
        final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
        // The list is sized to the number of rows that matched, read before the loop starts.
        final List<Workday> _result = new ArrayList<Workday>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Workday _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          // Read with the same nonzero-means-true rule as the other queries.
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          // Recurrence keeps its three states, mapped exactly as in the other queries.
          final Boolean _tmpIsRecurrent;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfIsRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRecurrent);
          }
          if (_tmp_2 == null) {
            _tmpIsRecurrent = null;
          } else {
            _tmpIsRecurrent = _tmp_2 != 0;
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          // Built with the same argument order as every other query, so the four read paths must
          // change together.
          _item = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpIsRecurrent,_tmpRemoteId,_tmpTimezone);
          _result.add(_item);
        }
        // Marked successful after all matching rows are mapped, just as in the other list query.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor and pooled query are released here, before the outer `finally` ends the
        // transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
