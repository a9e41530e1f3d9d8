/*
 * Exercises NdmContentProvider through a ContentResolver: inserts, queries, updates and deletes by
 * item id, by query parameter and through derived URIs and views. setUp registers the provider
 * under the contract's authority. tearDown closes NdmDatabaseHelper's private static singleton and
 * clears it by reflection, so the next test's provider opens a new database. Small helpers insert
 * minimal conversation and event rows and count the rows behind a URI.
 */
package com.motorola.ptt.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.db.NdmDatabaseHelper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider over a freshly created ndm.db, through the URIs and query parameters its DAOs use.
 */
@RunWith(RobolectricTestRunner.class)
public class NdmContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        // The field is private, so it is reached by reflection; setting it to null after closing
        // keeps the next test from being handed the closed instance.
        Field singleton = NdmDatabaseHelper.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        NdmDatabaseHelper helper = (NdmDatabaseHelper) singleton.get(null);
        // The helper is null if the database was never opened.
        if (helper != null) {
            helper.close();
        }
        singleton.set(null, null);
    }

    private long insertConversation(String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("last_event_timestamp", 1L);
        return ContentUris.parseId(resolver.insert(NdmContract.CONVERSATION_URI, values));
    }

    /**
     * Each event is inserted with is_new set to 1, so it counts under NEW_EVENTS_URI until it is
     * marked read.
     */
    private long insertEvent(long conversationId, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("direction", 0);
        values.put("timestamp", timestamp);
        values.put("type", 0);
        values.put("subtype", 0);
        values.put("is_new", 1);
        return ContentUris.parseId(resolver.insert(NdmContract.CONVERSATION_EVENTS_URI, values));
    }

    /**
     * Counts every row the URI returns, and closes the cursor in finally even if getCount throws.
     */
    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void conversationsAreInsertedQueriedUpdatedAndDeleted() {
        long id = insertConversation("1*2*3");
        insertConversation("4*5*6");

        // The "address" query parameter filters by address, so only the first of the two
        // conversations comes back.
        Uri byAddress = NdmContract.CONVERSATION_URI.buildUpon().appendQueryParameter("address", "1*2*3").build();
        Cursor cursor = resolver.query(byAddress, new String[]{"_id"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(id, cursor.getLong(0));
        assertEquals(1, cursor.getCount());
        cursor.close();

        Uri item = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, id);
        ContentValues values = new ContentValues();
        values.put("last_event_timestamp", 99L);
        // An update through the item URI touches exactly that row.
        assertEquals(1, resolver.update(item, values, null, null));
        cursor = resolver.query(item, new String[]{"last_event_timestamp"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(99L, cursor.getLong(0));
        cursor.close();

        assertEquals(1, resolver.delete(item, null, null));
        // Only the conversation 4*5*6 is left after the delete.
        assertEquals(1, count(NdmContract.CONVERSATION_URI));
    }

    @Test
    public void eventsAreFilteredByConversationStatusAndAddress() {
        long conversationId = insertConversation("1*2*3");
        insertEvent(conversationId, 10L);
        long newest = insertEvent(conversationId, 20L);

        // The newest URI, filtered by conversation, returns only the event with timestamp 20 and
        // not the one with 10.
        Uri newestUri = NdmContract.CONVERSATION_EVENTS_NEWEST_URI.buildUpon()
                .appendQueryParameter("conversation_id", String.valueOf(conversationId)).build();
        Cursor cursor = resolver.query(newestUri, new String[]{"_id"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(newest, cursor.getLong(0));
        assertEquals(1, cursor.getCount());
        cursor.close();

        for (String address : new String[]{"4*5*6", "7*8*9"}) {
            ContentValues status = new ContentValues();
            status.put("conversation_event_id", newest);
            status.put("address", address);
            // The newest event gets two status rows: value 1 for 4*5*6 and value 2 for 7*8*9.
            status.put("status", address.equals("4*5*6") ? 1 : 2);
            resolver.insert(NdmContract.EVENT_STATUS_URI, status);
        }
        Uri statusUri = NdmContract.EVENT_STATUS_URI.buildUpon()
                .appendQueryParameter("conversation_event_id", String.valueOf(newest))
                .appendQueryParameter("address", "7*8*9").build();
        // With both parameters, exactly one of the two status rows matches.
        assertEquals(1, count(statusUri));
        Uri pendingView = NdmContract.CONVERSATION_EVENTS_VIEW_URI.buildUpon()
                .appendQueryParameter("event_status", "1").build();
        // The view filtered by event_status 1 returns one row, even though the event has two
        // statuses.
        assertEquals(1, count(pendingView));

        assertEquals(2, count(NdmContract.NEW_EVENTS_URI));
        Uri byConversation = NdmContract.CONVERSATION_EVENTS_URI.buildUpon()
                .appendQueryParameter("conversation_id", String.valueOf(conversationId)).build();
        ContentValues read = new ContentValues();
        read.put("is_new", 0);
        // Both events of the conversation are marked read in one update, which returns 2.
        assertEquals(2, resolver.update(byConversation, read, null, null));
        assertEquals(0, count(NdmContract.NEW_EVENTS_URI));

        // Deleting the conversation removes its events and their statuses.
        resolver.delete(ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversationId), null, null);
        assertEquals(0, count(NdmContract.EVENT_STATUS_URI));
    }

    @Test
    public void crowdsCountTheirMembersAndCapabilitiesAreFoundByAddress() {
        ContentValues crowd = new ContentValues();
        crowd.put("address", "#crowd1");
        crowd.put("owner_address", "1*2*3");
        crowd.put("version", 1);
        long crowdId = ContentUris.parseId(resolver.insert(NdmContract.CROWDS_URI, crowd));
        for (String address : new String[]{"1*2*3", "4*5*6"}) {
            ContentValues member = new ContentValues();
            member.put("crowd_id", crowdId);
            member.put("address", address);
            resolver.insert(NdmContract.CROWDS_MEMBER_URI, member);
        }
        // Looked up by the crowd's id, the count view reports the two members inserted above.
        Cursor cursor = resolver.query(ContentUris.withAppendedId(NdmContract.CROWDS_WITH_MEMBERS_COUNT_URI, crowdId),
                new String[]{"number_members"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(0));
        cursor.close();

        ContentValues capability = new ContentValues();
        capability.put("address", "1*2*3");
        capability.put("timestamp", 5L);
        capability.put("type_bitmask", "3");
        resolver.insert(NdmContract.CAPABILITIES_URI, capability);
        Uri byAddress = NdmContract.CAPABILITIES_URI.buildUpon().appendQueryParameter("address", "1*2*3").build();
        assertEquals(1, count(byAddress));
        // Delete also takes a plain selection with arguments instead of a query parameter, and
        // reports the one capability row it removed.
        assertEquals(1, resolver.delete(NdmContract.CAPABILITIES_URI, "address = ?", new String[]{"1*2*3"}));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRejected() {
        // BASE_URI plus "unknown" matches no route, so the query throws the
        // IllegalArgumentException the annotation expects.
        resolver.query(Uri.parse(NdmContract.BASE_URI + "unknown"), null, null, null, null);
    }
}
