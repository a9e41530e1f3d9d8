package com.motorola.ptt.data.db.upgrade.newDataModelUpgrader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.data.db.upgrade.IDbUpgrader;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.StringUtils;

public class OldDataModelUpgrader implements IDbUpgrader {
    /* Class attributes */
    private static final String TAG = "OldDataModelUpgrader";
    /* Instance attributes */
    private SQLiteDatabase mDb;

    /**
     * {@inheritDoc}
     */
    public void upgrade(SQLiteDatabase db) {
        mDb = db;
        // The code below uses no breaks to execute commands from the last known
        // version to the next until the current version is updated.
        switch (db.getVersion()) {
            // Versions 101 and 102 share the first step. Each case falls through to the next, so
            // an old database runs every later step in order up to 111. Any version not listed
            // here, below 101 or already 111, matches no case and is left unchanged.
            case 101:
            case 102: {
                OLog.i(TAG, "upgrade, upgrading to db version 103");
                DbUtils.executeSqlScript(mDb,
                        "ALTER TABLE calls ADD COLUMN subtype;" +
                        "ALTER TABLE calls ADD COLUMN auxdata");
                // Each step stores its version as soon as it finishes, so the stored version names
                // the last completed step. Any step that reads columns or tables depends on the
                // steps before it having run.
                db.setVersion(103);
            }
            case 103: {
                OLog.i(TAG, "upgrade, upgrading to db version 104");
                DbUtils.executeSqlScript(mDb,
                        "CREATE TABLE capabilities (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "number TEXT," +
                            "om_capable INTEGER);");
                db.setVersion(104);
            }
            case 104: {
                OLog.i(TAG, "upgrade, upgrading to db version 105");
                DbUtils.executeSqlScript(mDb,
                        "CREATE TABLE threads (" +
                            "_id INTEGER UNIQUE ON CONFLICT REPLACE," +
                            "number TEXT," +
                            "date INTEGER," +
                            "duration INTEGER," + 
                            "type INTEGER," +
                            "new INTEGER," +
                            "name TEXT," +
                            "numbertype INTEGER," + 
                            "numberlabel TEXT," +
                            "subtype INTEGER NOT NULL DEFAULT " +
                                "0," +
                            "auxdata TEXT" +
                        ");" +

                        "CREATE TABLE addresses (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "number TEXT UNIQUE" +
                        ");" +

                        "ALTER TABLE calls ADD COLUMN thread_id;" +
                        "ALTER TABLE calls ADD COLUMN group_id;");
                // Now lets migrate the data
                long nMaxThreadId = updateCalls();
                // This relies on updateCalls having set every migrated call's thread_id, and on
                // the returned id being the highest thread id.
                updateCallsGrouping(nMaxThreadId);
                db.setVersion(105);
            }
            case 105: {
                OLog.i(TAG, "upgrade, upgrading to db version 106");
                DbUtils.executeSqlScript(mDb,
                        "ALTER TABLE calls ADD COLUMN status;" +
                        "ALTER TABLE threads ADD COLUMN status;" +
                        "ALTER TABLE capabilities ADD COLUMN feature_capabilities;" +
                        "ALTER TABLE capabilities ADD COLUMN capability_acquire_time;");
                db.setVersion(106);
            }
            case 106: {
                OLog.i(TAG, "upgrade, upgrading to db version 107");
                DbUtils.executeSqlScript(mDb,
                        "ALTER TABLE calls ADD COLUMN vnid;" +
                        "ALTER TABLE threads ADD COLUMN vnId;");
                db.setVersion(107);
            }
            case 107: {
                OLog.i(TAG,"upgrade, upgrading to db version 108");
                DbUtils.executeSqlScript(mDb,
                        "ALTER TABLE capabilities ADD COLUMN om_fail_count;" +
                        "ALTER TABLE capabilities ADD COLUMN om_fail_time;");
                db.setVersion(108);
            }
            case 108: {
                OLog.i(TAG,"upgrade, upgrading to db version 109");
                DbUtils.executeSqlScript(mDb,
                        "CREATE TABLE crowd (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "server_id TEXT UNIQUE, " +
                            "alias TEXT, " +
                            "owner_id TEXT, " +
                            "active INTEGER, " +
                            "version INTEGER" +
                        ");" +
                        
                        "CREATE TABLE crowd_member (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "crowd_id INTEGER, " +
                            "ufmi TEXT, " +
                            "UNIQUE (crowd_id, ufmi) " +
                            "FOREIGN KEY(crowd_id) REFERENCES crowd(_id) ON DELETE CASCADE" +
                        ");" +

                        "ALTER TABLE calls ADD COLUMN crowd_orig_id TEXT;" +
                        "ALTER TABLE threads ADD COLUMN crowd_orig_id TEXT;"); 
                db.setVersion(109);
            }
            case 109: {
                OLog.i(TAG,"upgrade, upgrading to db version 110");
                DbUtils.executeSqlScript(mDb,
                        "ALTER TABLE crowd ADD COLUMN alias_normalized TEXT");

                // If the normalization fails, it logs and rolls back, but the version still moves
                // to 110. The alias_normalized column then stays null for existing crowds.
                addNormalizedCrowdAlias();
                db.setVersion(110);
            }
            case 110: {
                OLog.i(TAG,"upgrade, upgrading to db version 111");
                DbUtils.executeSqlScript(mDb,
                        "ALTER TABLE capabilities ADD COLUMN share_location INTEGER;" +
                        "ALTER TABLE threads ADD COLUMN location_data TEXT;" +
                        "ALTER TABLE calls ADD COLUMN location_data TEXT;");
                db.setVersion(111);
            }
        }
    }

    private void addNormalizedCrowdAlias() {
        final String table = "crowd";
        final String alias_normalized = "alias_normalized";

        final String sqlKeyServer = "server_id";
        final String sqlKeyAlias = "alias";
        final String sqlQuery = sqlKeyServer + " = ?";

        Cursor c = mDb.query(table,
                new String[] { sqlKeyServer, sqlKeyAlias},
                null, null, null, null, null);
        if (c != null) {
            // All alias updates share one transaction, so the rows are committed together or not
            // at all.
            mDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();

                while (c.moveToNext()) {
                    String server_id = c.getString(0);
                    values.put(alias_normalized, StringUtils.getNormalizedString(c.getString(1)));
                    // The update is keyed by server_id, which is UNIQUE in crowd, so each row
                    // matches at most one update.
                    mDb.update(table, values, sqlQuery, new String[]{server_id});
                    // The values are cleared on every row so one row's alias never carries over to
                    // the next.
                    values.clear();
                }

                mDb.setTransactionSuccessful();

            } catch (Exception e) {
                OLog.e(TAG, "onUpgrade, failed to add normalized alias.", e);
            } finally {
                mDb.endTransaction();
                c.close();
            }
        }
    }

    /**
     * Adds, if necessary, a contact's address to the database
     * 
     */
    private long addContactAddress(String address) {
        long nThreadId = -1;

        Cursor cursor = null;
        try {
            cursor = mDb.query("addresses", new String[] {"_id", "number"},
                    "number=?", new String[] {address}, null, null, null);

            // An existing address reuses its _id. Otherwise a new row is inserted, and insert
            // returns -1 on failure.
            if ((cursor != null) && (cursor.moveToFirst())) {
                String sId = cursor.getString(0);
                if (sId != null) {
                    nThreadId = Long.valueOf(sId);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("number", address);
                nThreadId = mDb.insert("addresses", null, values);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return nThreadId;
    }
    /**
     * Adds a thread entry for a call to the threads table, keyed by thread id.
     */
    private long addCall(String name, String numType, String label, long threadId, String address, int status,
            int type, int subtype, long date, int duration, boolean newVal) {
        // Populate a ContentValues object with all the fields
        ContentValues values = new ContentValues();
        values.put("_id", threadId);
        values.put("number", address);
        values.put("type", type);
        values.put("subtype", subtype);
        values.put("date", date);
        values.put("duration", (long) duration);
        values.put("new", newVal ? 1 : 0);
        values.put("name", name);
        values.put("numbertype", numType);
        values.put("numberlabel", label);
        // The threads _id is declared UNIQUE ON CONFLICT REPLACE, so a second insert for the same
        // thread replaces the first and each address keeps one thread row.
        long id = mDb.insert("threads", null, values);
        OLog.v(TAG, "addCall, inserting with _id =" + threadId
                    + " into database with id = " + id);
        return id;
    }

    /**
     * Updates the calls table to the new format.
     * 
     * Basically what is done here is a crude on device simulation of the call
     * logic from calls and threads: we add all the entries from the old format
     * to their corresponding contacts, and generate new _ids for them. The
     * groups are not done here as they can be done as a subsequent query (if
     * needed)
     */
    private long updateCalls() {
        Cursor cursor = null;
        long maxThreadId = 0;
        try {
            // GROUP BY number gives one row per distinct number. The non-aggregated columns come
            // from whichever row of that group SQLite picks, and "date ASC" orders these group
            // rows, not the calls within a number.
            cursor = mDb.query("calls", new String[] {"number", "numbertype",
                    "name", "numberlabel", "date", "duration", "type",
                    "subtype", "new"}, "number NOT NULL", null, "number",
                    null, "date ASC");
            if (cursor != null) {
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    // ok lets simulate things
                    String address = cursor.getString(0);
                    // add new thread if needed.
                    long threadId = addContactAddress(address);
                    // The addresses table was created empty in this same step, and each group has
                    // a distinct number. Every call therefore inserts a new address with a rising
                    // AUTOINCREMENT id, which makes the last id the highest. With no calls, the
                    // result stays 0.
                    maxThreadId = threadId;
                    boolean newVal = (cursor.getInt(8) == 1);
                    addCall(cursor.getString(2), cursor.getString(1), cursor
                            .getString(3), threadId, address, 0, cursor
                            .getInt(6), cursor.getInt(7), cursor.getLong(4),
                            cursor.getInt(5), newVal);

                    // Now fill the values for the update.
                    values.clear();
                    values.put("thread_id", threadId);
                    values.put("group_id", 1);
                    String[] selArgs = new String[] {address};
                    // Every call with this number gets the thread id and group 1. Only
                    // updateCallsGrouping later splits these calls into further groups.
                    mDb.update("calls", values, "number=?", selArgs);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return maxThreadId;
    }

    /**
     * Updates the grouping of all calls in the Calls DB. Threads with a single
     * call keep the group_id = 1 set by updateCalls().
     */
    private void updateCallsGrouping(long nMaxThreadId) {
        // The group counter restarts at 1 for each thread, so group ids are counted per thread.
        // The first call of each thread keeps the group_id 1 written by updateCalls.
        int nCurGroupId = 1;
        int nPrevNumberType = 1000;
        int nPrevType = 0;
        int callsDB_ID = 0;
        Cursor cursor = null;

        String[] arrayColumns = { "_id", "numbertype", "type" };

        ContentValues values = new ContentValues();

        // Walk all thread ids up to the highest one
        for (int nThreadId = 0; nThreadId <= nMaxThreadId; nThreadId++) {
            nCurGroupId = 1;
            try {
                // Read all calls of the particular thread_id
                cursor = mDb.query("calls", arrayColumns, "thread_id="
                        + nThreadId, null, null, null, "date ASC");
                if ((cursor != null)) {
                    // A thread with zero or one call needs no regrouping.
                    if (cursor.getCount() > 1) {
                        // the first call of the thread is the reference for
                        // comparing with the next call
                        if (cursor.moveToFirst()) {
                            // These values replace the starting value of 1000 before any
                            // comparison, so that value is never compared.
                            nPrevNumberType = cursor.getInt(1);
                            nPrevType = cursor.getInt(2);
                        }

                        while (cursor.moveToNext()) {
                            // callsDB_ID = _id of the calls row whose group
                            // is written
                            callsDB_ID = cursor.getInt(0);
                            // Each call is compared with the call just before it (by date), not
                            // with the first call of its group.
                            if (isCallsSameGroup(cursor.getInt(1), cursor
                                    .getInt(2), nPrevNumberType, nPrevType) == true) {
                                // same group
                                OLog.d(TAG, " :same number type. group them");
                            } else {
                                // new group
                                nCurGroupId++;
                            }

                            values.clear();
                            values.put("group_id", nCurGroupId);

                            mDb.update("calls", values, "_id=?",
                                    new String[] { String.valueOf(callsDB_ID) });
                            // update the previous numbertype and type
                            nPrevNumberType = cursor.getInt(1);
                            nPrevType = cursor.getInt(2);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // check whether calls have the same group
    private static boolean isCallsSameGroup(int nNumberType1, int nType1,
            int nNumberType2, int nType2) {
        boolean fSameGroup = false;

        // CASE 1: type 4 or number type 1005 on either call
        if ((nType1 == 4) || (nType2 == 4) || (nNumberType1 == 1005)
                || (nNumberType2 == 1005)) {
            // -> new group
        } else if (  ((nType1 == 3) && (nType2 != 3)) || ((nType1 != 3) && (nType2 == 3)) ) {
            // only one of the calls has type 3 -> new group
        }
        // CASE 2: same number type
        else if (nNumberType1 == nNumberType2) {
            // same NumberType -> same group
            fSameGroup = true;
        }
        // CASE 3: number types 1004 and 1001 are grouped together
        else if ((nNumberType1 == 1004) && (nNumberType2 == 1001)
                || (nNumberType2 == 1004) && (nNumberType1 == 1001)) {
            // && binds tighter than ||, so the pair matches in either order. For example, (1004,
            // 1) next to (1001, 1) shares a group, while (1004, 1) next to (1002, 1) does not.
            fSameGroup = true;
        }
        // Different NumberType or new NumberType -> new group will be created
        return fSameGroup;
    }
}
