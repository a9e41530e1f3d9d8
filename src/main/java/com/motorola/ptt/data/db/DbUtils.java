/*
 * Runs a semicolon-separated SQL script statement by statement inside one transaction, so a
 * failing statement rolls back all earlier ones.
 */
package com.motorola.ptt.data.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public final class DbUtils {

    public static void executeSqlScript(SQLiteDatabase db, String sqlStatements)
            throws SQLException {
        // split drops the trailing empty pieces after a final ';'.
        String[] sqlStatementsArray = sqlStatements.split(";");
        try {
            db.beginTransaction();
            for (String statement : sqlStatementsArray) {
                db.execSQL(statement);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
