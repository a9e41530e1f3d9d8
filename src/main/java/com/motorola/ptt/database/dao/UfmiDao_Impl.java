/*
 * Persists Ufmi objects to the ufmi table: single and list insert, delete and update, removal of
 * all rows for one profile, and clearing the table. The constructor fixes each operation's SQL and
 * placeholder binding in a Room adapter or shared statement, which the public methods then reuse.
 * Every method runs its write inside a transaction on the shared RoomDatabase and commits only
 * after the statement returns, so an exception leaves the table as it was.
 */
package com.motorola.ptt.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.model.profile.Ufmi;

import java.util.List;

public final class UfmiDao_Impl implements UfmiDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<Ufmi> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<Ufmi> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<Ufmi> updateAdapter;

    private final SharedSQLiteStatement deleteByProfileUfmiStatement;

    private final SharedSQLiteStatement clearTableStatement;

    public UfmiDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<Ufmi>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Ufmi value) {
                // Binds the three columns id, profile_ufmi, ufmi at positions 1 to 3 in the
                // INSERT's column order; a null value becomes SQL NULL rather than being unboxed
                // or passed to bindString.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getProfileUfmi() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getProfileUfmi());
                }
                if (value.getUfmi() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getUfmi());
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE: a row clashing with an existing one on a unique or primary key
                // constraint replaces it, so re-inserting a known id overwrites the stored values.
                return "INSERT OR REPLACE INTO `ufmi`(`id`,`profile_ufmi`,`ufmi`) VALUES (?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Ufmi>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Ufmi value) {
                // With a null id the clause becomes id = NULL, which is never true, so nothing is
                // deleted.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `ufmi` WHERE `id` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Ufmi>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Ufmi value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getProfileUfmi() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getProfileUfmi());
                }
                if (value.getUfmi() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getUfmi());
                }
                // This table has one column fewer, so the WHERE id lands at placeholder 4: id 5
                // gives SET id = 5, ... WHERE id = 5, leaving the key as is.
                if (value.getId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.getId());
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT raises an exception on a constraint violation, which skips
                // setTransactionSuccessful and rolls the transaction back.
                return "UPDATE OR ABORT `ufmi` SET `id` = ?,`profile_ufmi` = ?,`ufmi` = ? WHERE `id` = ?";
            }
        };
        this.deleteByProfileUfmiStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM ufmi WHERE profile_ufmi = ?";
            }
        };
        this.clearTableStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row in the table is removed.
                return "DELETE FROM ufmi";
            }
        };
    }

    @Override
    public long insert(Ufmi ufmi) {
        this.db.beginTransaction();
        try {
            long result = this.insertionAdapter.insertAndReturnId(ufmi);
            this.db.setTransactionSuccessful();
            return result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<Long> insert(List<? extends Ufmi> ufmiList) {
        this.db.beginTransaction();
        try {
            List<Long> result = this.insertionAdapter.insertAndReturnIdsList(ufmiList);
            this.db.setTransactionSuccessful();
            return result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(Ufmi ufmi) {
        this.db.beginTransaction();
        try {
            this.deletionAdapter.handle(ufmi);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(List<? extends Ufmi> ufmiList) {
        this.db.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(ufmiList);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(Ufmi ufmi) {
        this.db.beginTransaction();
        try {
            this.updateAdapter.handle(ufmi);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(List<? extends Ufmi> ufmiList) {
        this.db.beginTransaction();
        try {
            this.updateAdapter.handleMultiple(ufmiList);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteByProfileUfmi(String str) {
        // Acquiring before the transaction lets the finally block release the statement on every
        // path, including a failed delete.
        SupportSQLiteStatement stmt = this.deleteByProfileUfmiStatement.acquire();
        this.db.beginTransaction();
        try {
            // A null profile is bound as NULL; profile_ufmi = NULL matches no row, so the call
            // removes nothing.
            if (str == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, str);
            }
            stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.deleteByProfileUfmiStatement.release(stmt);
        }
    }

    @Override
    public void clearTable() {
        SupportSQLiteStatement stmt = this.clearTableStatement.acquire();
        this.db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            // Released after the transaction ends, returning the reusable statement for the next
            // call.
            this.clearTableStatement.release(stmt);
        }
    }
}
