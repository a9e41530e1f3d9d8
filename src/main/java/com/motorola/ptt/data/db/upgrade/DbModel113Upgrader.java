/*
 * Schema step from version 112 to 113. It checks that the database is exactly at 112, adds the
 * new_contacts table whose contact_id column may hold each value only once, then records version
 * 113 so the upgrade loop can move on.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

public class DbModel113Upgrader implements IDbUpgrader {
    private static final String TAG = "DbModel113Upgrader";

    private static final int MIN_VERSION = 112;
    private static final String NEW_CONTACTS_TABLE = "new_contacts";

    private interface NewContactColumns extends BaseColumns {
        String NEW_CONTACT_ID = "contact_id";
    }

    private static final String CREATE_NEW_CONTACTS_TABLE = "CREATE TABLE " + NEW_CONTACTS_TABLE + " (" +
            NewContactColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            NewContactColumns.NEW_CONTACT_ID + " INTEGER NOT NULL UNIQUE);"
            ;

    @Override
    public void upgrade(SQLiteDatabase db) {
        // Any other version is refused, so running this step twice or out of order throws rather
        // than failing on the already existing table.
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected, expected: " + MIN_VERSION + " got: " + db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 113");

        DbUtils.executeSqlScript(db, CREATE_NEW_CONTACTS_TABLE);

        // Raising the version is what lets NdmDatabaseHelper's upgrade loop pick the next step.
        db.setVersion(MIN_VERSION + 1);
    }
}
