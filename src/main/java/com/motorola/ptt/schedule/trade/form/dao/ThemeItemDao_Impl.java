/*
 * Implements the theme queries over a RoomDatabase. A shared binder fills positions 1 to 4 for
 * both insert and update, so their column lists must keep its order, and the update adds the id
 * again for its WHERE clause. Each public method runs in its own transaction that is marked
 * successful only after the work completes, so an exception leaves nothing committed. Reads walk a
 * cursor and rebuild each theme through its setters.
 */
package com.motorola.ptt.schedule.trade.form.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.ThemeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes theme_item rows.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ThemeItemDao_Impl implements ThemeItemDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a row that clashes on a unique constraint is deleted and the new one is
  // written in its place.
  private final EntityInsertionAdapter<ThemeItem> __insertionAdapterOfThemeItem;

  // Deletes by id alone, whatever the other fields hold.
  private final EntityDeletionOrUpdateAdapter<ThemeItem> __deletionAdapterOfThemeItem;

  // UPDATE OR ABORT: a constraint clash throws, so the transaction is not marked successful.
  private final EntityDeletionOrUpdateAdapter<ThemeItem> __updateAdapterOfThemeItem;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public ThemeItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfThemeItem = new EntityInsertionAdapter<ThemeItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `theme_item`(`id`,`name`,`form_id`,`remote_id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItem value) {
        __bindThemeItem(stmt, value);
      }
    };
    this.__deletionAdapterOfThemeItem = new EntityDeletionOrUpdateAdapter<ThemeItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `theme_item` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItem value) {
        // A null id binds NULL, which matches no row, so nothing is deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfThemeItem = new EntityDeletionOrUpdateAdapter<ThemeItem>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `theme_item` SET `id` = ?,`name` = ?,`form_id` = ?,`remote_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItem value) {
        // Position 5 is the WHERE id. For id 3, positions 1 and 5 both get 3, so the key stays the
        // same.
        __bindThemeItem(stmt, value);
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM theme_item";
        return _query;
      }
    };
  }

  /**
   * Binds positions 1 to 4 in the column order of the INSERT and the UPDATE's SET list.
   */
  private static void __bindThemeItem(SupportSQLiteStatement stmt, ThemeItem value) {
    // All four fields are boxed or nullable, so each one binds NULL explicitly instead of passing
    // a null to bindLong or bindString.
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.getId());
    }
    if (value.getName() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getName());
    }
    if (value.getFormId() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getFormId());
    }
    if (value.getRemoteId() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, value.getRemoteId());
    }
  }

  // Returns the rowid SQLite reports for the written row.
  @Override
  public long insert(final ThemeItem themeItem) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfThemeItem.insertAndReturnId(themeItem);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // All rows are written in one transaction, and the ids come back in input order.
  @Override
  public List<Long> insert(final List<? extends ThemeItem> themeItems) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfThemeItem.insertAndReturnIdsList(themeItems);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The affected-row count is dropped, so a theme that is not stored is deleted without error.
  @Override
  public void delete(final ThemeItem themeItem) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfThemeItem.handle(themeItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends ThemeItem> themeItems) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfThemeItem.handleMultiple(themeItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites the row whose id equals the theme's id; a null or unknown id changes nothing.
  @Override
  public void update(final ThemeItem themeItem) {
    __db.beginTransaction();
    try {
      __updateAdapterOfThemeItem.handle(themeItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ThemeItem> themeItems) {
    __db.beginTransaction();
    try {
      __updateAdapterOfThemeItem.handleMultiple(themeItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ThemeItem> selectByFormId(final long formId) {
    // No ORDER BY, so callers must not rely on the order of the rows.
    final String _sql = "SELECT * FROM theme_item WHERE form_id = ?";
    // The pooled query goes back in the finally block below, even if reading fails.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    // The transaction is marked successful only after every row has been converted.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // A form with no themes gives an empty list, never null.
        final List<ThemeItem> _result = new ArrayList<ThemeItem>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_comMotorolaPttScheduleTradeFormModelThemeItem(_cursor));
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
    final String _sql = "DELETE FROM theme_item";
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Deletes every theme row, with no filter by form.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Column indexes are looked up by name on each call, and a missing column throws
  // IllegalArgumentException.
  private ThemeItem __entityCursorConverter_comMotorolaPttScheduleTradeFormModelThemeItem(Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfName = cursor.getColumnIndexOrThrow("name");
    final int _cursorIndexOfFormId = cursor.getColumnIndexOrThrow("form_id");
    final int _cursorIndexOfRemoteId = cursor.getColumnIndexOrThrow("remote_id");
    final ThemeItem _entity = new ThemeItem();
    // Numeric columns are checked with isNull first, so a NULL id, form_id or remote_id comes back
    // as null rather than 0.
    _entity.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
    _entity.setName(cursor.getString(_cursorIndexOfName));
    _entity.setFormId(cursor.isNull(_cursorIndexOfFormId) ? null : cursor.getLong(_cursorIndexOfFormId));
    _entity.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
    return _entity;
  }
}
