package com.motorola.ptt.crowd;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Data access object of Group entity. This class implements all the specific
 * methods related to group access. The operations are done over the
 * ContentResolver.
 * <p>
 * Important: Get***Cursor() methods are provided in order to supply
 * CursorAdapter on the UI.
 */
public final class CrowdDAO {
    /** Column indexes of the crowd projection. */
    public enum CrowdProjectionIndexesEnum {
        /** Crowd ID. */
        Id,
        /** Crowd address. */
        Address,
        /** Crowd alias. */
        Alias,
        /** Crowd normalized alias. */
        AliasNormalized,
        /** Owner address. */
        OwnerAddress,
        /** Is active. */
        IsActive,
        /** Version. */
        Version,
        /** Auto voice note flag. */
        AutoVoiceNoteEnabled
    }

    /** Crowd projection. */
    private static final String[] CROWD_PROJECTION_ALL = {
            "_id",
            "address",
            "alias",
            "alias_normalized",
            "owner_address",
            "is_active",
            "version",
            "voice_note_enabled"
    };

    /**
     * Adds a new crowd (group) into database, with its participants (crowd
     * members). The passed crowd instance will be updated with its generated
     * ID.
     *
     * @param context the application context.
     * @param crowdInstance the crowd instance to be added.
     * @param members the member addresses to be added.
     * @return the new Crowd (database) ID.
     * @throws CrowdOperationException whenever a database operation fails.
     */
    public long addCrowd(Context context, Crowd crowdInstance,
            Set<String> members) throws CrowdOperationException {
        // Throws IllegalArgumentException if the crowd already has an ID or has no owner address.
        // Members are added only when the insert yields an ID.
        long crowdId = addCrowdInstance(context, crowdInstance);
        // A null member set leaves the crowd's member list untouched. If a member insert throws,
        // the crowd row and any members inserted before it stay in the database.
        if (crowdId > -1 && members != null) {
            List<CrowdMember> crowdMembers = addCrowdMembers(context, crowdId,
                    members.toArray(new String[0]));
            crowdInstance.setCrowdMembers(crowdMembers);
        }
        return crowdId;
    }

    /**
     * Updates an existing crowd from database, including with participants (
     * {@link CrowdMember}) additions or removes.
     *
     * @param context the application context.
     * @param crowd the crowd instance to be updated with new data.
     * @param membersAdd the member addresses to be added.
     * @param membersRemove the member addresses to be removed.
     * @return true if the crowd was successfully update at database.
     * @throws CrowdOperationException whenever add/remove crowd participants
     *             (members) fails.
     */
    public boolean updateCrowd(Context context, Crowd crowd,
            Set<String> membersAdd, Set<String> membersRemove) throws CrowdOperationException {
        long crowdId = crowd.getId();
        String crowdAddress = crowd.getAddress();

        ContentValues contentValues = new ContentValues();
        // Every column is written, including NULL alias and version. An update therefore clears
        // fields that are unset on the instance.
        fillCrowdValues(contentValues, crowd);

        Uri uri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId);
        OLog.v(TAG, "updateCrowd, updating crowd [ID: " + crowdId
                + ", address: " + crowdAddress + "] into database");
        ContentResolver cr = context.getContentResolver();
        int result = cr.update(uri, contentValues, null, null);
        // Members are changed only if the crowd row was updated. When no row matches the ID, both
        // member sets are ignored and false is returned.
        if (result > 0) {
            List<CrowdMember> crowdMembersUnion = null;
            List<CrowdMember> crowdMembers;
            List<CrowdMember> addedCrowdMembers = null;

            if (membersAdd != null) {
                // Additions run before removals.
                crowdMembers = addCrowdMembers(context, crowdId,
                        membersAdd.toArray(new String[0]));
                addedCrowdMembers = crowdMembers;
            }

            if (membersRemove != null) {
                removeCrowdMembers(context, crowdId,
                        membersRemove.toArray(new String[0]));
            }

            // Updates the crowd instance passed with its current
            // status from database.
            crowdMembers = crowd.getCrowdMembers();
            // Members never loaded: read the full list from the database. Otherwise patch the
            // in-memory list, matching removed members by address, to avoid a query.
            if (crowdMembers == null) {
                crowdMembersUnion = getCrowdMembers(context, crowdId);
            } else {
                crowdMembersUnion = new ArrayList<CrowdMember>(
                        crowdMembers.size());
                for (CrowdMember crowdMember : crowdMembers) {
                    if (membersRemove == null || !membersRemove.contains(
                            crowdMember.getAddress())) {
                        crowdMembersUnion.add(crowdMember);
                    }
                }

                if (addedCrowdMembers != null) {
                    crowdMembersUnion.addAll(addedCrowdMembers);
                }
            }
            // The stored list becomes unmodifiable.
            crowd.setCrowdMembers(crowdMembersUnion);
        }
        return result > 0;
    }

    /**
     * Gets the version of the crowd, if exists and it is defined.
     *
     * @param context the application context.
     * @param address the crowd address.
     * @return the crowd version, otherwise -1.
     */
    public int getCrowdVersion(Context context, String address) {
        // Stays -1 when no crowd has this address or the query returns no cursor.
        int version = -1;

        String selection = "address = ?";
        String[] selectionArgs = new String[] {
                address
        };
        String[] projection = { "version" };

        Cursor cursor = getCrowdsCursor(context, selection, selectionArgs,
                projection, null);
        if (cursor != null) {
            try {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    version = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Gets a crowd (group) record representation from its address. If the crowd
     * doesn't exist at database, null is returned. In addition to crowd data,
     * this call may also retrieve group participants (crowd members).
     *
     * @param context the application context.
     * @param address the crowd address.
     * @param includeMembers true if the crowd members (participant list) is to
     *            be included.
     * @return the Crowd record instance.
     */
    public Crowd getCrowd(Context context, String address,
            boolean includeMembers) {
        String selection = "address = ?";
        String[] selectionArgs = new String[] {
            address
        };

        Crowd crowd = null;
        Cursor cursor = getCrowdsCursor(context, selection, selectionArgs, CROWD_PROJECTION_ALL, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getCrowd(Cursor) reads columns by position, so this query must use
                    // CROWD_PROJECTION_ALL.
                    crowd = getCrowd(cursor);
                }
            } finally {
                cursor.close();
            }

            // Members are queried only after the crowd cursor is closed, so at most one cursor is
            // open at a time.
            if (crowd != null && includeMembers) {
                List<CrowdMember> crowdMembers = getCrowdMembers(context, crowd.getId());
                crowd.setCrowdMembers(crowdMembers);
            }
        }

        return crowd;
    }

    /**
     * Gets a crowd (group) record representation from its ID. If the crowd
     * doesn't exist at database, null is returned. In addition to crowd data,
     * this call may also retrieve group participants (crowd members).
     *
     * @param context the application context.
     * @param crowdId the crowd ID.
     * @param includeMembers true if the crowd members (participant list) is to
     *            be included.
     * @return the Crowd record instance.
     */
    public Crowd getCrowd(Context context, long crowdId,
            boolean includeMembers) {
        Crowd crowd = null;
        Uri uri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId);
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, CROWD_PROJECTION_ALL, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    crowd = getCrowd(cursor);
                }
            } finally {
                cursor.close();
            }

            if (crowd != null && includeMembers) {
                List<CrowdMember> crowdMembers = getCrowdMembers(context, crowdId);
                crowd.setCrowdMembers(crowdMembers);
            }
        }
        return crowd;
    }

    public boolean setCrowdActiveStatus(Context context, long crowdId, boolean active) {
        ContentValues contentValues = new ContentValues();
        // Stored as 1 or 0, the values the "is_active = 1" and "is_active=0" selections test for.
        contentValues.put("is_active", active ? 1 : 0);

        boolean ret;
        Uri uri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId);
        OLog.v(TAG, "setCrowdInactive, updating crowd in database [ID:" + crowdId + "]");
        ContentResolver cr = context.getContentResolver();
        int crowd_update_result =  cr.update(uri, contentValues, null, null);
        ret = crowd_update_result > 0;
        return ret;
    }

    /**
     * Returns the number of rows deleted.
     */
    public long deleteInactiveCrowds(Context context) {
        ContentResolver cr = context.getContentResolver();

        Uri uri = NdmContract.CROWDS_URI;
        String selection = "is_active=0";
        String[] selectionArgs = null;

        int countResult = cr.delete(uri, selection, selectionArgs);

        return countResult;
    }

    /**
     * Deletes every crowd row, active or not. The deleted count is discarded.
     */
    public void deleteAllCrowds(Context context) {
        ContentResolver cr = context.getContentResolver();

        Uri uri = NdmContract.CROWDS_URI;
        String selection = null;
        String[] selectionArgs = null;

        cr.delete(uri, selection, selectionArgs);
    }

    /**
     * Gets the database ID of a crowd from its address. If the crowd doesn't
     * exist at database, -1 is returned.
     *
     * @param context the application context.
     * @param address the crowd address.
     * @return the crowd (group) ID.
     */
    public long getCrowdId(Context context, String address) {
        String selection = "address = ?";
        String[] selectionArgs = new String[] {
            address
        };
        String[] projection = { "_id" };

        long crowdId = -1;
        Cursor crowdCursor = getCrowdsCursor(context, selection, selectionArgs, projection, null);
        if (crowdCursor != null) {
            try {
                if (crowdCursor.moveToFirst()) {
                    crowdId = crowdCursor.getLong(0);
                }
            } finally {
                crowdCursor.close();
            }
        }
        return crowdId;
    }

    /**
     * Gets the crowd (group) alias. If the crowd doesn't exist at database,
     * null is returned.
     *
     * @param context the application context.
     * @param groupId the group ID.
     * @return the crowd (group) alias.
     */
    public String getCrowdAlias(Context context, long groupId) {
        String alias = null;
        String[] projection = { "alias" };
        Uri uri = ContentUris.withAppendedId(NdmContract.CROWDS_URI, groupId);
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    alias = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return alias;
    }

    /**
     * Gets the cursor of all the active crowds instance. The sort order used is
     * by crowd alias normalized.
     *
     * @param context the application context.
     * @return the cursor instance.
     */
    public Cursor getActiveCrowdsCursor(Context context) {
        // COLLATE LOCALIZED sorts by the device locale rather than byte order.
        return getActiveCrowdsCursor(
                        context,
                        null,
                        null,
                        "alias_normalized COLLATE LOCALIZED");
    }

    /**
     * Gets the whole list (all active crowds inside a List<Crowd> object.
     *
     * @param context the application context.
     * @return the crowds instance.
     */
    public List<Crowd> getActiveCrowds(Context context) {
        List<Crowd> crowds = null;
        Cursor cursor = null;
        try {
            cursor = getActiveCrowdsCursor(context);
            // The list is sized to the row count. Each row is read by column position, which the
            // projection used by getActiveCrowdsCursor provides.
            crowds = new ArrayList<Crowd>(cursor.getCount());
            while (cursor.moveToNext()) {
                crowds.add(getCrowd(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return crowds;
    }

    public boolean isCrowdActive(Context ctx, String crowdAddress) {
        ContentResolver cr = ctx.getContentResolver();

        Uri uri = NdmContract.CROWDS_URI;
        String[] projection = new String[] {
            "is_active"
        };
        // Returns false both when the crowd is inactive and when no crowd has this address.
        String selection = "is_active = ? AND address = ?";
        String[] selectionArgs = new String[] {
                "1", crowdAddress
        };

        int count = 0;
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return count > 0;
    }

    /**
     * Gets the cursor of the active crowds matching the given selection.
     *
     * @param context the application context.
     * @param selection the additional selection statement. Can be empty.
     * @param selectionArgs the arguments to the selection statement.
     * @param sortOrder the sort order.
     * @return the cursor instance.
     */
    public Cursor getActiveCrowdsCursor(Context context, String selection,
            String[] selectionArgs, String sortOrder) {
        // The caller's selection is put in parentheses so an OR inside it cannot bypass the active
        // filter. For example, "a OR b" becomes "(is_active = 1) AND (a OR b)".
        if (!TextUtils.isEmpty(selection)) {
            selection = "(is_active = 1) AND ("
                    + selection + ")";
        } else {
            selection = "is_active = 1";
        }
        return getCrowdsCursor(context, selection, selectionArgs, CROWD_PROJECTION_ALL, sortOrder);
    }

    /**
     * Gets all the group members from a specified group ID.
     *
     * @param context the application context.
     * @param groupId the group ID.
     * @return the list of group members.
     */
    public List<CrowdMember> getCrowdMembers(Context context, long groupId) {
        List<CrowdMember> crowdMembers = new ArrayList<CrowdMember>();

        Cursor cursor = null;
        try {
            // A negative group ID gives a null cursor, so the result is an empty list, never null.
            cursor = getCrowdMembersCursor(context, groupId, CROWD_MEMBERS_PROJECTION_ALL);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    crowdMembers.add(getCrowdMember(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return crowdMembers;
    }

    /**
     * Gets a generic crowd cursor, with its selection arguments, projection and
     * sort order specified. No optimization (like join) is made.
     *
     * @param context the application context.
     * @param selection the selection statement. Can be null.
     * @param selectionArgs the arguments to the selection statement.
     * @param projection the projection.
     * @param sortOrder the sort order. Can be null.
     * @return a Cursor instance of the result of the query.
     */
    public Cursor getCrowdsCursor(
            Context context, String selection, String[] selectionArgs,
            String[] projection, String sortOrder) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(NdmContract.CROWDS_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Adds a new crowd instance into database. The passed crowd instance will
     * be updated, aside of it, with its generated ID.
     *
     * @param context the application context.
     * @param crowdInstance the crowd instance.
     * @return the new database ID, or -1 if the insertion failed.
     */
    private long addCrowdInstance(Context context, Crowd crowdInstance) {
        long idReturned = -1;

        long crowdId = crowdInstance.getId();
        // An ID above -1 means the crowd was already inserted, so it is rejected rather than
        // inserted a second time.
        if (crowdId > -1) {
            throw new IllegalArgumentException("Crowd already exists. [ID:"
                    + crowdId + "]");
        }

        String crowdAddress = crowdInstance.getAddress();
        // The owner address is required. The crowd address itself is not checked here.
        if (TextUtils.isEmpty(crowdInstance.getOwnerAddress())) {
            throw new IllegalArgumentException(
                    "Crowd instance must have owner address.");
        }

        ContentValues contentValues = new ContentValues();
        fillCrowdValues(contentValues, crowdInstance);

        OLog.v(TAG, "addCrowdInstance, inserting crowd [address: "
                + crowdAddress + "] into database");
        ContentResolver cr = context.getContentResolver();
        Uri sessionChatUri = cr.insert(NdmContract.CROWDS_URI, contentValues);
        if (sessionChatUri != null) {
            // The new row ID is the last segment of the returned URI. On failure idReturned stays
            // -1 and the instance keeps its ID.
            idReturned = ContentUris.parseId(sessionChatUri);
            OLog.v(TAG, "addCrowd, inserting into database with result = "
                    + sessionChatUri);
        } else {
            OLog.w(TAG,
                    "addCrowd, failed to insert into database the crowd = "
                            + crowdAddress);
        }

        if (idReturned > -1) {
            crowdInstance.setId(idReturned);
        }

        return idReturned;
    }

    /**
     * Gets a cursor over the crowd members of a specified crowd, or null if the
     * crowd ID is invalid.
     *
     * @param context the application context.
     * @param groupId the crowd ID.
     * @param projection the projection.
     * @return the cursor of crowd members.
     */
    private Cursor getCrowdMembersCursor(Context context, long groupId, String[] projection) {
        Cursor cursor = null;
        // Negative IDs never reach the provider; the method returns null instead.
        if (groupId > -1) {
            String selection = "crowd_id= ?";
            String[] selectionArgs = new String[] {
                    String.valueOf(groupId)
            };
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(NdmContract.CROWDS_MEMBER_URI, projection, selection,
                    selectionArgs, null);
        }
        return cursor;
    }

    /** Column indexes of the crowd member projection. */
    private enum CrowdMembersProjectionIndexesEnum {
        /**
         * Ordinals must follow the order of CROWD_MEMBERS_PROJECTION_ALL. The fourth column,
         * android_contact_id, has no entry and is not read.
         */
        Id, CrowdId, Address
    }

    /** Crowd member projection. */
    private static final String[] CROWD_MEMBERS_PROJECTION_ALL = {
            "_id",
            "crowd_id",
            "address",
            "android_contact_id"
    };

    /** The class name used in the Log system. */
    private static final String TAG = CrowdDAO.class.getSimpleName();

    /**
     * Extracts a crowd from a cursor instance and returns the corresponding
     * Crowd object. The cursor must be positioned on the row to read.
     *
     * @param cursor the cursor instance.
     * @return the corresponding crowd instance.
     */
    private static Crowd getCrowd(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Null instance: cursor");
        }

        // Each ordinal is used as a column index into CROWD_PROJECTION_ALL. Reordering either the
        // enum or the array makes fields read the wrong columns.
        int idIndex = CrowdProjectionIndexesEnum.Id.ordinal();
        int addressIndex = CrowdProjectionIndexesEnum.Address.ordinal();
        int aliasIndex = CrowdProjectionIndexesEnum.Alias.ordinal();
        int aliasNormalizedIndex = CrowdProjectionIndexesEnum.AliasNormalized.ordinal();
        int isActiveIndex = CrowdProjectionIndexesEnum.IsActive.ordinal();
        int ownerAddressIndex = CrowdProjectionIndexesEnum.OwnerAddress.ordinal();
        int versionIndex = CrowdProjectionIndexesEnum.Version.ordinal();
        int autoVoiceNoteEnalbedIndex = CrowdProjectionIndexesEnum.AutoVoiceNoteEnabled.ordinal();

        Long id = cursor.getLong(idIndex);
        Crowd crowdInstance = new Crowd();
        crowdInstance.setId(id);
        crowdInstance.setAddress(cursor.getString(addressIndex));
        crowdInstance.setOwnerAddress(cursor.getString(ownerAddressIndex));
        crowdInstance.setAlias(cursor.getString(aliasIndex));
        // Replaces the value setAlias just computed, so the stored normalized alias wins.
        crowdInstance.setAliasNormalized(cursor.getString(aliasNormalizedIndex));
        // Any positive value counts as active.
        crowdInstance.setActive(cursor.getInt(isActiveIndex) > 0);
        crowdInstance.setAutoVoiceNoteEnabled(cursor.getInt(autoVoiceNoteEnalbedIndex));

        // A NULL version leaves the -1 default.
        if (!cursor.isNull(versionIndex)) {
            crowdInstance.setVersion(cursor.getInt(versionIndex));
        }

        return crowdInstance;
    }

    /**
     * Extracts a crowd member from a cursor instance and returns the
     * corresponding CrowdMember object. The cursor must be positioned on the
     * row to read.
     *
     * @param cursor the cursor instance.
     * @return the corresponding crowd member instance.
     */
    private static CrowdMember getCrowdMember(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Null instance: cursor");
        }

        int idIndex = CrowdMembersProjectionIndexesEnum.Id.ordinal();
        int addressIndex = CrowdMembersProjectionIndexesEnum.Address.ordinal();

        Long id = cursor.getLong(idIndex);
        CrowdMember crowdMember = new CrowdMember();
        crowdMember.setId(id);
        crowdMember.setAddress(cursor.getString(addressIndex));

        return crowdMember;
    }

    /**
     * Fills a ContentValues instance from a Crowd object.
     *
     * @param contentValues the ContentValues instance to fill up.
     * @param crowdInstance the crowd instance.
     */
    private static void fillCrowdValues(
            ContentValues contentValues, Crowd crowdInstance) {
        if (crowdInstance == null) {
            throw new IllegalArgumentException("Null instance: crowd");
        }

        String alias = crowdInstance.getAlias();
        String crowdAddress = crowdInstance.getAddress();
        long crowdVersion = crowdInstance.getVersion();
        String ownerAddress = crowdInstance.getOwnerAddress();
        int autoVoiceNoteEnabled = crowdInstance.getAutoVoiceNoteEnabled();

        contentValues.put("address",
                crowdAddress);
        contentValues.put("owner_address",
                ownerAddress);
        contentValues.put("voice_note_enabled",
                autoVoiceNoteEnabled);

        // A null or empty alias is stored as NULL in both alias columns, so an empty alias reads
        // back as null.
        if (TextUtils.isEmpty(alias)) {
            contentValues.putNull("alias");
            contentValues.putNull("alias_normalized");
        } else {
            contentValues.put("alias", alias);
            contentValues.put("alias_normalized",
                    crowdInstance.getAliasNormalized());
        }

        // Only -1 and above are meaningful; -1 is written as NULL.
        if (crowdVersion > -1) {
            contentValues.put("version",
                    crowdVersion);
        } else {
            contentValues.putNull("version");
        }

        contentValues.put("is_active",
                crowdInstance.isActive() ? 1 : 0);
    }

    /**
     * Adds new crowd members into database and associates them with a crowd
     * instance.
     *
     * @param context the application context.
     * @param crowdId the crowd ID.
     * @param crowdMembersAddress the crowd member addresses.
     * @return the new crowd member instances, with their database IDs.
     * @throws CrowdOperationException whenever a database operation fails.
     */
    private List<CrowdMember> addCrowdMembers(Context context, long crowdId, String... crowdMembersAddress)
            throws CrowdOperationException {
        // 0 is accepted; only negative IDs are rejected.
        if (crowdId < 0) {
            throw new IllegalArgumentException(
                    "Invalid crowd. ID must be 0 or greater");
        }
        List<CrowdMember> crowdMembers = new ArrayList<CrowdMember>();

        if (crowdMembersAddress != null) {
            long crowdMemberId;
            for (String crowdMemberAddress : crowdMembersAddress) {
                try {
                    // Null or empty addresses are skipped without error, so the returned list can
                    // be shorter than the input.
                    if (!TextUtils.isEmpty(crowdMemberAddress)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("crowd_id", crowdId);
                        contentValues.put("address", crowdMemberAddress);

                        ContentResolver cr = context.getContentResolver();
                        Uri uri = cr.insert(NdmContract.CROWDS_MEMBER_URI, contentValues);
                        crowdMemberId = uri != null ? ContentUris.parseId(uri) : -1;
                        // A null URI or a negative parsed ID counts as a failed insert, and the
                        // remaining addresses are not processed.
                        if (uri == null || crowdMemberId <= -1) {
                            throw new CrowdOperationException("Failed to insert into database user ["
                                    + crowdMemberAddress
                                    + "] into group: " + crowdId);
                        }
                        CrowdMember crowdMember = new CrowdMember();
                        crowdMember.setId(crowdMemberId);
                        crowdMember.setAddress(crowdMemberAddress);
                        crowdMembers.add(crowdMember);
                        OLog.v(TAG, "addCrowdMember, inserting into database with result = " + uri);
                    }
                } catch (SQLiteConstraintException sce) {
                    // Members inserted earlier in this call are not rolled back.
                    throw new CrowdOperationException("Failed to insert into database user ["
                            + crowdMemberAddress
                            + "] into group: " + crowdId, sce);
                }
            }
        }
        return crowdMembers;
    }

    /**
     * Returns the total number of rows deleted. An address with no matching row adds 0.
     */
    private long removeCrowdMembers(Context context, long crowdId, String... crowdMembersAddress) {
        if (crowdId < 0) {
            throw new IllegalArgumentException("Invalid crowd. ID must be 0 or greater");
        }

        long countResult = 0;
        if (crowdMembersAddress != null) {
            for (String crowdMemberAddress : crowdMembersAddress) {
                ContentResolver cr = context.getContentResolver();

                Uri uri = NdmContract.CROWDS_MEMBER_URI;
                String selection = "address= ? AND crowd_id= ?";
                String[] selectionArgs = new String[] {
                        crowdMemberAddress, String.valueOf(crowdId)
                };
                int rowsAffectedCount = cr.delete(uri, selection, selectionArgs);
                countResult += rowsAffectedCount;
            }
        }
        return countResult;
    }

}
