/*
 * upgrade receives the open SQLiteDatabase and changes it in place; it returns nothing.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

/**
 * Moves the ndm database up from the version it is chosen for by DbUpgraderFactory; each
 * implementation sets the next version itself.
 */
public interface IDbUpgrader {

    void upgrade(SQLiteDatabase db);
}
