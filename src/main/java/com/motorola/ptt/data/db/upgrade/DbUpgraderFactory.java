/*
 * Maps a database's current version to the upgrader class that moves it one step on, and creates
 * that upgrader on request. Versions 101 to 110 all share OldDataModelUpgrader, and from 111
 * upward each version has its own class. For the classes shown here, the key equals the version
 * the upgrader requires; for example, 114 yields DbModel115Upgrader.
 */
package com.motorola.ptt.data.db.upgrade;

import android.util.SparseArray;

import com.motorola.ptt.data.db.upgrade.exception.DbUpgradeException;
import com.motorola.ptt.data.db.upgrade.newDataModelUpgrader.DbModel112Upgrader;
import com.motorola.ptt.data.db.upgrade.newDataModelUpgrader.OldDataModelUpgrader;

public class DbUpgraderFactory {

	private final SparseArray<Class<? extends IDbUpgrader>> dbUpgraderMap;

	public DbUpgraderFactory() {

		dbUpgraderMap = new SparseArray<Class<? extends IDbUpgrader>>();
		dbUpgraderMap.put(101, OldDataModelUpgrader.class);
		dbUpgraderMap.put(102, OldDataModelUpgrader.class);
		dbUpgraderMap.put(103, OldDataModelUpgrader.class);
		dbUpgraderMap.put(104, OldDataModelUpgrader.class);
		dbUpgraderMap.put(105, OldDataModelUpgrader.class);
		dbUpgraderMap.put(106, OldDataModelUpgrader.class);
		dbUpgraderMap.put(107, OldDataModelUpgrader.class);
		dbUpgraderMap.put(108, OldDataModelUpgrader.class);
		dbUpgraderMap.put(109, OldDataModelUpgrader.class);
		dbUpgraderMap.put(110, OldDataModelUpgrader.class);
		dbUpgraderMap.put(111, DbModel112Upgrader.class);
        dbUpgraderMap.put(112, DbModel113Upgrader.class);
        dbUpgraderMap.put(113, DbModel114Upgrader.class);
        dbUpgraderMap.put(114, DbModel115Upgrader.class);
        dbUpgraderMap.put(115, DbModel116Upgrader.class);
        dbUpgraderMap.put(116, DbModel117Upgrader.class);
        dbUpgraderMap.put(117, DbModel118Upgrader.class);
        dbUpgraderMap.put(118, DbModel119Upgrader.class);
        dbUpgraderMap.put(119, DbModel120Upgrader.class);
	}

	/**
	 * Returns a new instance on each call, or null when the version has no entry, such as 100 or
	 * 120. Reflection needs a no-argument constructor, and any failure is wrapped in
	 * DbUpgradeException.
	 */
	public IDbUpgrader getDbUpgrader(int version) throws DbUpgradeException {

		IDbUpgrader upgrader = null;
		Class<? extends IDbUpgrader> upgraderClass = null;

		try {
			upgraderClass = dbUpgraderMap.get(version);
			if (upgraderClass != null) {
				upgrader = upgraderClass.newInstance();
			}

		} catch (Exception e) {
			throw new DbUpgradeException(e);
		}
		return upgrader;

	}

}
