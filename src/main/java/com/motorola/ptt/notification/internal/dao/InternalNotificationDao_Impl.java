/*
 * Persists InternalNotification rows in the internal_notification SQLite table through Room. Each
 * entity is bound column by column into positional parameters. The type and status enums are
 * stored as the strings their Converter classes produce and are read back through toFormTheme.
 * Every write, and both list queries, runs inside a transaction that is marked successful only
 * after the statement finishes, so an exception leaves endTransaction to roll the work back.
 * Fixed-shape statements are prepared once in the constructor and shared; the list queries take a
 * pooled query object per call, and the IN-list delete compiles its statement per call.
 */
package com.motorola.ptt.notification.internal.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.notification.internal.model.InternalNotification;
import com.motorola.ptt.notification.internal.model.NotificationStatus;
import com.motorola.ptt.notification.internal.model.NotificationType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InternalNotificationDao_Impl implements InternalNotificationDao {
    // Database that every adapter and statement below is bound to; all transactions begin and end
    // on it.
    private final RoomDatabase __db;
    // These adapters pair the insert, delete-by-id and update-by-id SQL with binders that map an
    // entity onto its parameters.
    private final EntityInsertionAdapter __insertionAdapterOfInternalNotification;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfInternalNotification;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfInternalNotification;
    // Shared statements for the status update and the table wipe; each use must acquire one and
    // release it afterwards.
    private final SharedSQLiteStatement __preparedStmtOfChangeNotificationStatus;
    private final SharedSQLiteStatement __preparedStmtOfClearTable;

    public InternalNotificationDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfInternalNotification = new EntityInsertionAdapter<InternalNotification>(database) {
            public String createQuery() {
                // OR REPLACE means a row that conflicts on a uniqueness constraint is removed and
                // this one is written, instead of the insert failing.
                return "INSERT OR REPLACE INTO `internal_notification`(`id`,`remote_id`,`type`,`timestamp`,`description`,`ufmi`,`name`,`status`) VALUES (?,?,?,?,?,?,?,?)";
            }

            // Parameter positions follow the column list: 1 is id and 8 is status. Boxed Longs and
            // Strings are checked and bound as SQL NULL instead of being unboxed.
            public void bind(SupportSQLiteStatement stmt, InternalNotification value) {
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

                // The enum is stored as its Converter string; a null converter result is bound as
                // NULL.
                String _tmp = NotificationType.Converter.toString(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }

                if (value.getTimestamp() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getTimestamp());
                }

                if (value.getDescription() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getDescription());
                }

                if (value.getUfmi() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getUfmi());
                }

                if (value.getName() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getName());
                }

                _tmp = NotificationStatus.Converter.toString(value.getStatus());
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp);
                }
            }
        };
        this.__deletionAdapterOfInternalNotification = new EntityDeletionOrUpdateAdapter<InternalNotification>(database) {
            public String createQuery() {
                // Deletion matches on id alone; a null id binds NULL, and `id = NULL` matches no
                // row, so nothing is deleted.
                return "DELETE FROM `internal_notification` WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, InternalNotification value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
            }
        };
        this.__updateAdapterOfInternalNotification = new EntityDeletionOrUpdateAdapter<InternalNotification>(database) {
            public String createQuery() {
                // OR ABORT makes a constraint conflict raise an error instead of replacing the
                // other row.
                return "UPDATE OR ABORT `internal_notification` SET `id` = ?,`remote_id` = ?,`type` = ?,`timestamp` = ?,`description` = ?,`ufmi` = ?,`name` = ?,`status` = ? WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, InternalNotification value) {
                // Positions 1 to 8 rewrite every column, id included, from the entity.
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

                String _tmp = NotificationType.Converter.toString(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }

                if (value.getTimestamp() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getTimestamp());
                }

                if (value.getDescription() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getDescription());
                }

                if (value.getUfmi() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getUfmi());
                }

                if (value.getName() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getName());
                }

                _tmp = NotificationStatus.Converter.toString(value.getStatus());
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp);
                }

                // Position 9 is the WHERE key, so the row is found by the entity's own id and
                // keeps that id; a null id updates nothing.
                if (value.getId() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.getId());
                }
            }
        };
        this.__preparedStmtOfChangeNotificationStatus = new SharedSQLiteStatement(database) {
            public String createQuery() {
                // Matches on remote_id rather than id, so every row sharing that remote id gets
                // the new status.
                return "UPDATE internal_notification SET status = ? WHERE remote_id = ?";
            }
        };
        this.__preparedStmtOfClearTable = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM internal_notification";
            }
        };
    }

    // Returns the rowid that insertAndReturnId reports for the written row.
    public long insert(InternalNotification internalNotification) {
        __db.beginTransaction();
        try {
            long insertedRow = __insertionAdapterOfInternalNotification.insertAndReturnId(internalNotification);
            __db.setTransactionSuccessful();
            return insertedRow;
        } finally {
            __db.endTransaction();
        }
    }

    // All rows go in one transaction, so if any insert throws, none of them is kept; one id comes
    // back per notification.
    public List<Long> insert(List<? extends InternalNotification> notifications) {
        __db.beginTransaction();
        try {
            List<Long> insertedRows = __insertionAdapterOfInternalNotification.insertAndReturnIdsList(notifications);
            __db.setTransactionSuccessful();
            return insertedRows;
        } finally {
            __db.endTransaction();
        }
    }

    public void delete(InternalNotification internalNotification) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfInternalNotification.handle(internalNotification);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public void delete(List<? extends InternalNotification> notifications) {
        __db.beginTransaction();
        try {
            // handleMultiple runs the delete once per entity, all inside this single transaction.
            __deletionAdapterOfInternalNotification.handleMultiple(notifications);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public void update(InternalNotification internalNotification) {
        __db.beginTransaction();
        try {
            // A row whose id is not present is left untouched; update never inserts.
            __updateAdapterOfInternalNotification.handle(internalNotification);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public void update(List<? extends InternalNotification> notifications) {
        __db.beginTransaction();
        try {
            __updateAdapterOfInternalNotification.handleMultiple(notifications);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // status is written exactly as given, so it must have the string form that
    // NotificationStatus.Converter.toString produces, or selectByStatus will not find these rows.
    public void changeNotificationStatus(long remoteId, String status) {
        SupportSQLiteStatement _stmt = __preparedStmtOfChangeNotificationStatus.acquire();
        __db.beginTransaction();
        try {
            if (status == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, status);
            }
            _stmt.bindLong(2, remoteId);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released in finally after endTransaction, so the shared statement is returned even
            // when the update throws.
            __preparedStmtOfChangeNotificationStatus.release(_stmt);
        }
    }

    public void clearTable() {
        SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearTable.release(_stmt);
        }
    }

    public List<InternalNotification> selectAll() {
        // Takes zero arguments; the query object comes from a pool and goes back through release
        // below.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM internal_notification", 0);
        // Reading inside a transaction keeps the row set consistent while the cursor is walked.
        __db.beginTransaction();

        try {
            List<InternalNotification> _result;
            Cursor _cursor = __db.query(_statement);
            try {
                // Column positions are resolved by name once, before the loop; a missing column
                // throws IllegalArgumentException.
                int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
                int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
                int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
                int _cursorIndexOfUfmi = _cursor.getColumnIndexOrThrow("ufmi");
                int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                // Sized to the row count, so three rows give a list of capacity 3.
                _result = new ArrayList<>(_cursor.getCount());

                while (_cursor.moveToNext()) {
                    Long _tmpId;
                    // isNull is checked first because getLong cannot return null; a NULL id
                    // becomes a boxed null instead of a number.
                    if (!_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                    } else {
                        _tmpId = null;
                    }

                    Long _tmpRemoteId;
                    if (!_cursor.isNull(_cursorIndexOfRemoteId)) {
                        _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
                    } else {
                        _tmpRemoteId = null;
                    }

                    // toFormTheme turns the stored string back into the enum, mirroring the
                    // Converter.toString used when binding.
                    NotificationType _tmpType = NotificationType.Converter.toFormTheme(_cursor.getString(_cursorIndexOfType));
                    Long _tmpTimestamp;
                    if (!_cursor.isNull(_cursorIndexOfTimestamp)) {
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                    } else {
                        _tmpTimestamp = null;
                    }

                    // String columns need no null check because getString returns null for a NULL
                    // column.
                    String _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                    String _tmpUfmi = _cursor.getString(_cursorIndexOfUfmi);
                    String _tmpName = _cursor.getString(_cursorIndexOfName);
                    NotificationStatus _tmpStatus = NotificationStatus.Converter.toFormTheme(_cursor.getString(_cursorIndexOfStatus));
                    InternalNotification _item = new InternalNotification(_tmpId, _tmpRemoteId, _tmpType,
                            _tmpTimestamp, _tmpDescription, _tmpUfmi, _tmpName, _tmpStatus);
                    _result.add(_item);
                }
                // Marked successful only after every row is mapped; a mapping exception skips this
                // line and propagates.
                __db.setTransactionSuccessful();
            } finally {
                // The cursor and pooled query are freed before the transaction ends, whether or
                // not mapping succeeded.
                _cursor.close();
                _statement.release();
            }
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    public List<InternalNotification> selectByStatus(NotificationStatus status) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM internal_notification WHERE status = ?", 1);
        // The status is converted the same way as on insert, so matching works on the stored
        // strings; a null result binds NULL, which `status = ?` never matches, so the list comes
        // back empty.
        String _tmp = NotificationStatus.Converter.toString(status);
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }

        // The rest mirrors selectAll: one transaction, columns resolved by name, and null checks
        // on each row.
        __db.beginTransaction();

        try {
            List<InternalNotification> _result;
            Cursor _cursor = __db.query(_statement);
            try {
                int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remote_id");
                int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
                int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
                int _cursorIndexOfUfmi = _cursor.getColumnIndexOrThrow("ufmi");
                int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                _result = new ArrayList<>(_cursor.getCount());

                while (_cursor.moveToNext()) {
                    Long _tmpId;
                    if (!_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                    } else {
                        _tmpId = null;
                    }

                    Long _tmpRemoteId;
                    if (!_cursor.isNull(_cursorIndexOfRemoteId)) {
                        _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
                    } else {
                        _tmpRemoteId = null;
                    }

                    NotificationType _tmpType = NotificationType.Converter.toFormTheme(_cursor.getString(_cursorIndexOfType));
                    Long _tmpTimestamp;
                    if (!_cursor.isNull(_cursorIndexOfTimestamp)) {
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                    } else {
                        _tmpTimestamp = null;
                    }

                    String _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                    String _tmpUfmi = _cursor.getString(_cursorIndexOfUfmi);
                    String _tmpName = _cursor.getString(_cursorIndexOfName);
                    NotificationStatus _tmpStatus = NotificationStatus.Converter.toFormTheme(_cursor.getString(_cursorIndexOfStatus));
                    InternalNotification _item = new InternalNotification(_tmpId, _tmpRemoteId, _tmpType,
                            _tmpTimestamp, _tmpDescription, _tmpUfmi, _tmpName, _tmpStatus);
                    _result.add(_item);
                }
                __db.setTransactionSuccessful();
            } finally {
                _cursor.close();
                _statement.release();
            }
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Takes the raw status string, so it must match the Converter form; unlike the list queries,
    // it runs without a transaction.
    public int getCountNotificationsByStatus(String status) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM internal_notification WHERE status = ?", 1);
        if (status == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, status);
        }

        Cursor _cursor = __db.query(_statement);

        int _count;
        try {
            // COUNT(*) returns one row; the 0 default covers a cursor that has no row.
            boolean hasRow = _cursor.moveToFirst();
            int _result = 0;
            if (hasRow) {
                _result = _cursor.getInt(0);
            }

            _count = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _count;
    }

    public void removeNotificationsByRemoteId(List<Long> remoteIds) {
        // Adds one placeholder per id; for example, three ids give `remote_id in (?,?,?)`, bound
        // at positions 1, 2 and 3.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM internal_notification WHERE remote_id in (");
        StringUtil.appendPlaceholders(_stringBuilder, remoteIds.size());
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // Compiled per call because the number of placeholders depends on the list size.
        SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;

        for (Long _item : remoteIds) {
            // A null entry binds NULL, which no row matches in an IN test, so it removes nothing.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }

        // Parameters are bound before the transaction starts; only the execution is wrapped in it.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
