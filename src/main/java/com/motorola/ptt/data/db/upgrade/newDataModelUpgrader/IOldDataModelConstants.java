/*
 * Each constant's ordinal is its column position, counting from 0: CONVERSATION_ID is 0, DATE is 3
 * and NUMBER_TYPE is 10, so inserting a constant shifts every one after it.
 */
package com.motorola.ptt.data.db.upgrade.newDataModelUpgrader;

public interface IOldDataModelConstants {

    /**
     * Column positions of the calls query in DbModel112Upgrader.migrateEvents, in the order of
     * its SELECT list.
     */
    enum MigrateEventsCallQueryIndex {
        CONVERSATION_ID,
        TYPE,
        SUBTYPE,
        DATE,
        DURATION,
        CROWD_ORIG_ID,
        AUX_DATA,
        VNID,
        STATUS,
        LOCATION_DATA,
        NUMBER_TYPE
    }
}
