/*
 * Writes Phone objects to the phone table: single and list insert, delete and update, deletion of
 * all numbers for one profile, and emptying the table. Each operation's SQL text and placeholder
 * binding is fixed once in the constructor as a Room adapter or shared statement, then reused by
 * the public methods. Each method opens a transaction on the shared RoomDatabase, runs its
 * statement, marks success and ends the transaction in finally, so a thrown exception discards the
 * change.
 */
package com.motorola.ptt.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.model.profile.Phone;

import java.util.List;

public final class PhoneDao_Impl implements PhoneDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<Phone> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<Phone> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<Phone> updateAdapter;

    private final SharedSQLiteStatement deleteByProfileUfmiStatement;

    private final SharedSQLiteStatement clearTableStatement;

    public PhoneDao_Impl(RoomDatabase database) {
        this.db = database;
        // Binding order must match the column list id, profile_ufmi, number, type in createQuery;
        // each null getter result becomes an SQL NULL instead of being unboxed or handed to
        // bindString.
        this.insertionAdapter = new EntityInsertionAdapter<Phone>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Phone value) {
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
                if (value.getNumber() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getNumber());
                }
                if (value.getType() == null) {
                    statement.bindNull(4);
                } else {
                    // intValue widens the boxed type to a long for bindLong; a type of 3 is stored
                    // as 3.
                    statement.bindLong(4, value.getType().intValue());
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE makes a clash on a unique or primary key constraint delete the
                // existing row and insert this one, so saving a Phone whose id is already stored
                // replaces that row.
                return "INSERT OR REPLACE INTO `phone`(`id`,`profile_ufmi`,`number`,`type`) VALUES (?,?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Phone>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Phone value) {
                // A null id yields WHERE id = NULL, which matches no row, so such a Phone deletes
                // nothing.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `phone` WHERE `id` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Phone>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Phone value) {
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
                if (value.getNumber() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getNumber());
                }
                if (value.getType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.getType().intValue());
                }
                // Placeholder 5 repeats the id for the WHERE clause, so a Phone with id 12 updates
                // only the row with id 12, writing its id back unchanged alongside the new
                // profile_ufmi, number and type.
                if (value.getId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getId());
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT turns a constraint violation into an exception that propagates out of
                // update before setTransactionSuccessful, rolling the transaction back.
                return "UPDATE OR ABORT `phone` SET `id` = ?,`profile_ufmi` = ?,`number` = ?,`type` = ? WHERE `id` = ?";
            }
        };
        this.deleteByProfileUfmiStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Bound per call in deleteByProfileUfmi; one call can remove several rows if a
                // profile has several numbers.
                return "DELETE FROM phone WHERE profile_ufmi = ?";
            }
        };
        this.clearTableStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM phone";
            }
        };
    }

    @Override
    public long insert(Phone phone) {
        this.db.beginTransaction();
        try {
            long result = this.insertionAdapter.insertAndReturnId(phone);
            this.db.setTransactionSuccessful();
            return result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<Long> insert(List<? extends Phone> phoneList) {
        this.db.beginTransaction();
        try {
            List<Long> result = this.insertionAdapter.insertAndReturnIdsList(phoneList);
            this.db.setTransactionSuccessful();
            return result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(Phone phone) {
        this.db.beginTransaction();
        try {
            this.deletionAdapter.handle(phone);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(List<? extends Phone> phoneList) {
        this.db.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(phoneList);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(Phone phone) {
        this.db.beginTransaction();
        try {
            this.updateAdapter.handle(phone);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(List<? extends Phone> phoneList) {
        this.db.beginTransaction();
        try {
            this.updateAdapter.handleMultiple(phoneList);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteByProfileUfmi(String str) {
        // Taken before beginTransaction so the finally block can release it whether or not the
        // delete succeeds.
        SupportSQLiteStatement stmt = this.deleteByProfileUfmiStatement.acquire();
        this.db.beginTransaction();
        try {
            // A null profile is bound as NULL, and because profile_ufmi = NULL never holds,
            // nothing is deleted.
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
        // Same acquire, transaction, release order as deleteByProfileUfmi, without a value to
        // bind.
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
