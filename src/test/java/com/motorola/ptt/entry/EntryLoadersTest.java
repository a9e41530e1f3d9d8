/*
 * Tests ContactListLoader and TalkgroupListLoader against FakeContactsProvider, which is
 * registered under the contacts authority so that every contacts query the loaders make reaches
 * it. Each test fills the static ROWS and grants or denies READ_CONTACTS through the shadow
 * application. It then runs a loader through load, which registers a listener, starts the loader,
 * and idles the main looper until the single result arrives. The static query counter shows
 * whether a loader touched the provider at all.
 */
package com.motorola.ptt.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.loader.content.Loader;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contact and talkgroup list loaders over a contacts provider that answers with fixed rows.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryLoadersTest {

    /** Answers every query with ROWS (id, name, number, photo, key), in the columns asked for; others are null. */
    public static class FakeContactsProvider extends ContentProvider {
        /**
         * Kept static because Robolectric creates the provider instance itself. setUp clears it
         * because static state outlives each test.
         */
        public static final List<Object[]> ROWS = new ArrayList<>();
        /**
         * Counts query calls; setUp resets it to 0.
         */
        static int sQueries;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sQueries++;
            // The cursor has exactly the requested columns in the requested order, so the loader
            // reads the column indexes it works out for itself.
            MatrixCursor cursor = new MatrixCursor(projection);
            // This fixed order matches the positions in each ROWS array. For example, a projection
            // of NUMBER then CONTACT_ID yields row[2] then row[0].
            List<String> columns = Arrays.asList(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.LOOKUP_KEY);
            for (Object[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int column = columns.indexOf(projection[i]);
                    // Any requested column not in this list gets null, like a provider with no
                    // data for it.
                    values[i] = column < 0 ? null : row[column];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        FakeContactsProvider.ROWS.clear();
        FakeContactsProvider.sQueries = 0;
        // Registered again in each setUp, which binds the authority to a new provider instance.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Runs the loader as a LoaderManager does and waits for its result on the main thread. */
    private List<Entry> load(Loader<List<Entry>> loader) throws InterruptedException {
        final List<List<Entry>> results = new ArrayList<>();
        // Collects every result delivered; the assertion below allows exactly one.
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        // Polls up to 500 times at 10 ms, about 5 seconds in all, and idles the main looper on
        // each pass so that a result posted to it gets delivered.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // reset stops the loader, so it delivers nothing after the result has been taken.
        loader.reset();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void contactsKeepOneEntryPerContactNumberAndTakeTheFoundPhoto() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Two rows for the same contact and number, with only the later one carrying a photo. They
        // are expected to merge into one entry, so adding Bob gives 2 entries.
        FakeContactsProvider.ROWS.add(new Object[]{7L, "Ann", "1*2*3", null, "ann"});
        FakeContactsProvider.ROWS.add(new Object[]{7L, "Ann", "1*2*3", "content://photo/7", "ann"});
        FakeContactsProvider.ROWS.add(new Object[]{8L, "Bob", "1*2*4", null, "bob"});

        List<Entry> entries = load(new ContactListLoader(application));

        assertEquals(2, entries.size());
        assertEquals("Ann", entries.get(0).getName());
        // The photo from the later row is kept, even though the earlier row for the same contact
        // had none.
        assertEquals(Uri.parse("content://photo/7"), entries.get(0).getPhoto());
        assertEquals("1*2*4", entries.get(1).getAddress());
    }

    @Test
    public void talkgroupsCarryTheirContactsLookupUri() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        FakeContactsProvider.ROWS.add(new Object[]{9L, "Dispatch", "#12", null, "tg"});

        List<Entry> entries = load(new TalkgroupListLoader(application));

        assertEquals(1, entries.size());
        assertEquals("#12", entries.get(0).getAddress());
        // The expected lookup uri is built from the row's contact id 9 and lookup key.
        assertEquals(ContactsContract.Contacts.getLookupUri(9L, "tg"), entries.get(0).getLookupUri());
    }

    @Test
    public void withoutTheContactsPermissionNothingIsQueried() throws Exception {
        // With the permission denied, both loaders deliver empty lists and sQueries stays 0, so
        // the permission is checked before any query is made.
        shadowOf(application).denyPermissions(Manifest.permission.READ_CONTACTS);
        FakeContactsProvider.ROWS.add(new Object[]{9L, "Dispatch", "#12", null, "tg"});

        assertTrue(load(new TalkgroupListLoader(application)).isEmpty());
        assertTrue(load(new ContactListLoader(application)).isEmpty());
        assertEquals(0, FakeContactsProvider.sQueries);
    }
}
