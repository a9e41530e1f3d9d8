/*
 * Turns Email objects into SQL writes on the email table: insert, delete and update by entity,
 * plus delete-by-profile and clear-table. The constructor builds one Room adapter or shared
 * statement per operation, each pairing a fixed SQL string with code that binds an Email's fields
 * to its ? placeholders in order. Every public method runs its statement in a transaction on the
 * one RoomDatabase and marks it successful only after the write returns, so an exception rolls the
 * write back.
 */
package com.motorola.ptt.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.model.profile.Email;

import java.util.List;

public final class EmailDao_Impl implements EmailDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<Email> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<Email> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<Email> updateAdapter;

    private final SharedSQLiteStatement deleteByProfileUfmiStatement;

    private final SharedSQLiteStatement clearTableStatement;

    public EmailDao_Impl(RoomDatabase database) {
        this.db = database;
        // Placeholders 1 to 4 follow the INSERT column order id, profile_ufmi, email, type; a null
        // field is bound as SQL NULL rather than being unboxed or passed to bindString.
        this.insertionAdapter = new EntityInsertionAdapter<Email>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Email value) {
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
                if (value.getEmail() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getEmail());
                }
                if (value.getType() == null) {
                    statement.bindNull(4);
                } else {
                    // The boxed type is widened to the long that bindLong takes, so a type of 2 is
                    // stored as the integer 2.
                    statement.bindLong(4, value.getType().intValue());
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE: when the new row collides with an existing one on a unique or
                // primary key constraint, SQLite deletes the old row and inserts this one, so
                // re-inserting an existing id overwrites instead of throwing.
                return "INSERT OR REPLACE INTO `email`(`id`,`profile_ufmi`,`email`,`type`) VALUES (?,?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Email>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Email value) {
                // Only the id is bound; a null id turns the test into id = NULL, which SQL never
                // treats as true, so no row is deleted.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `email` WHERE `id` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Email>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Email value) {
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
                if (value.getEmail() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getEmail());
                }
                if (value.getType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.getType().intValue());
                }
                // The id is bound twice, at 1 for SET and at 5 for WHERE, so the row is found by
                // its id and keeps it: id 7 runs SET id = 7, ... WHERE id = 7 and rewrites only
                // the other three columns.
                if (value.getId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getId());
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT: a constraint violation stops this statement with an exception, leaving
                // the caller's transaction unmarked so endTransaction rolls it back.
                return "UPDATE OR ABORT `email` SET `id` = ?,`profile_ufmi` = ?,`email` = ?,`type` = ? WHERE `id` = ?";
            }
        };
        this.deleteByProfileUfmiStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM email WHERE profile_ufmi = ?";
            }
        };
        // With no WHERE clause this removes every row of the table.
        this.clearTableStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM email";
            }
        };
    }

    @Override
    public long insert(Email email) {
        this.db.beginTransaction();
        try {
            long result = this.insertionAdapter.insertAndReturnId(email);
            this.db.setTransactionSuccessful();
            return result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<Long> insert(List<? extends Email> emailList) {
        this.db.beginTransaction();
        try {
            List<Long> result = this.insertionAdapter.insertAndReturnIdsList(emailList);
            this.db.setTransactionSuccessful();
            return result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(Email email) {
        this.db.beginTransaction();
        try {
            this.deletionAdapter.handle(email);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(List<? extends Email> emailList) {
        this.db.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(emailList);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(Email email) {
        this.db.beginTransaction();
        try {
            this.updateAdapter.handle(email);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(List<? extends Email> emailList) {
        this.db.beginTransaction();
        try {
            this.updateAdapter.handleMultiple(emailList);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteByProfileUfmi(String str) {
        // Acquired before the transaction begins so the finally block can release it even when
        // binding or execution throws.
        SupportSQLiteStatement stmt = this.deleteByProfileUfmiStatement.acquire();
        this.db.beginTransaction();
        try {
            // A null profile is bound as NULL; since profile_ufmi = NULL is never true, the call
            // then deletes nothing.
            if (str == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, str);
            }
            stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            // Released last so the cached compiled statement is free for the next call.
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
            this.clearTableStatement.release(stmt);
        }
    }
}
