/*
 * Runs contact discovery against the local REST server of a signed-in session, with device
 * contacts faked by DeviceContacts. signIn starts the session, stores a token fetched from the
 * local issuer on a worker thread, points discovery at that server and grants contact permissions.
 * signOut stops the session and clears three singletons by reflection, so the next test starts
 * without cached state. phones reads one contact's data rows in insertion order as
 * number|type|label strings, the form every assertion compares.
 */
package com.motorola.ptt.contacts.discovery;

import static com.motorola.ptt.repository.SignedInRest.PEER;
import static com.motorola.ptt.repository.SignedInRest.USER;
import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.onWorker;
import static com.motorola.ptt.repository.SignedInRest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.contacts.DeviceContacts;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.repository.SignedInRest;
import com.motorola.ptt.subscription.TokenRetrieval;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A run of contact discovery sends the address book's numbers to the discovery server and writes
 * the UFMIs it finds into the matching native contacts, under the app's label; a row of that label
 * that was not found again is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDiscoveryManagerTest {
    /**
     * Contact ids used as raw contact ids too; DeviceContacts copies each into contact_id.
     */
    private static final long BRUNO = 10;
    private static final long STRANGER = 11;
    private static final long CARLA = 12;

    @Before
    public void signIn() throws Exception {
        SignedInRest.start(USER);
        // The discovery server address is a setting only in the default environment; the token comes
        // from the local issuer first, as a signed-in app already holds one.
        AccountHelper.setAuthToken(app(), onWorker(() -> new TokenRetrieval().requestToken(app())));
        // Only the DEFAULT environment reads the discovery server address from the setting, so the
        // environment is set and the address stored pointing at the local server.
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT;
        prefs().edit().putString("preference_contact_discovery_server_address", "http://127.0.0.1:8080").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @After
    public void signOut() throws Exception {
        // The singletons are cleared after the session stops, so no state is left for the next
        // test.
        SignedInRest.stop();
        ReflectionHelpers.setStaticField(ContactDiscoveryManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LastSentContacts.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ContactDiscoveryRequestManager.class, "sInstance", null);
    }

    /**
     * Ordering by _id keeps insertion order; email rows share the number column, and their empty
     * type and label concatenate as "null".
     */
    private List<String> phones(long contactId) {
        List<String> numbers = new ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(Data.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL}, Data.CONTACT_ID + " = " + contactId, null, "_id")) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
            }
        }
        return numbers;
    }

    @Test
    public void discoveredUfmisAreWrittenIntoTheMatchingContacts() throws Exception {
        DeviceContacts contacts = DeviceContacts.install();
        contacts.addPhone(BRUNO, "+5511990000002", Phone.TYPE_MOBILE, null);
        contacts.addPhone(STRANGER, "+5511977776666", Phone.TYPE_MOBILE, null);
        // STRANGER starts with a PTT-labelled row, so the run below can show such a row being
        // removed when it is not found again.
        contacts.addPhone(STRANGER, "55*100*9", Phone.TYPE_CUSTOM, "PTT");

        ContactDiscoveryManager.getInstance().runContactDiscovery();

        // Discovery runs in the background; the wait ends when BRUNO has gained a row and STRANGER
        // has lost one.
        awaitUntil(() -> phones(BRUNO).size() == 2 && phones(STRANGER).size() == 1);
        // The written row comes after the existing mobile row, with a custom type and the PTT
        // label.
        assertEquals("55*100*2|" + Phone.TYPE_CUSTOM + "|PTT", phones(BRUNO).get(1));
        // Only STRANGER's PTT row goes; rows under other labels are left alone.
        assertEquals(Collections.singletonList("+5511977776666|" + Phone.TYPE_MOBILE + "|null"), phones(STRANGER));
        // Only the contact that gained a UFMI is recorded as new.
        assertEquals(Collections.singletonList(BRUNO), new NewContactDAO().getAllNewContacts(app()));
        // The run stores when it last synced, so the stored time is above the 0 default.
        assertTrue(prefs().getLong("preference_contact_discovery_last_sync", 0) > 0);
    }

    /** The call alert rings in from the engine; the app looks its caller up by the phone filter. */
    @Test
    public void aDiscoveredContactIsNoLongerNewOnceItsUfmiSendsACallAlert() throws Exception {
        // Seeds BRUNO and waits until discovery marks him as new, so the call alert below has
        // something to clear.
        DeviceContacts.install().addPhone(BRUNO, "+5511990000002", Phone.TYPE_MOBILE, null);
        ContactDiscoveryManager.getInstance().runContactDiscovery();
        awaitUntil(() -> new NewContactDAO().getAllNewContacts(app()).equals(Collections.singletonList(BRUNO)));

        // The filter lookup in DeviceContacts matches numbers exactly, so PEER is found only
        // through the row discovery wrote into BRUNO's contact.
        DispatchUser.engine().notifyCallAlertPagingRequest(PEER, (char) 0);

        DispatchUser.idleUntil(() -> new NewContactDAO().getAllNewContacts(app()).isEmpty());
    }

    @Test
    public void aUfmiFoundByEmailIsWrittenOnceIntoItsContact() throws Exception {
        // Email discovery is off unless this setting is on.
        prefs().edit().putBoolean("preference_contact_discovery_email_enabled", true).commit();
        DeviceContacts contacts = DeviceContacts.install();
        contacts.addPhone(BRUNO, "+5511990000002", Phone.TYPE_MOBILE, null);
        // Email rows are inserted through the provider directly, since addPhone writes only phone
        // rows; CARLA has an email and nothing else.
        for (Object[] email : new Object[][] {{BRUNO, "bruno@company.example"}, {CARLA, "carla@company.example"}}) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, (Long) email[0]);
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            values.put(Email.ADDRESS, (String) email[1]);
            contacts.insert(Data.CONTENT_URI, values);
        }

        ContactDiscoveryManager.getInstance().runContactDiscovery();

        // Both contacts become new: BRUNO found by phone and email, CARLA by email alone.
        awaitUntil(() -> new NewContactDAO().getAllNewContacts(app()).size() == 2);
        // Found twice, BRUNO still gets a single PTT row, added after his mobile and email rows.
        assertEquals(Arrays.asList("+5511990000002|" + Phone.TYPE_MOBILE + "|null", "bruno@company.example|null|null",
                "55*100*2|" + Phone.TYPE_CUSTOM + "|PTT"), phones(BRUNO));
        assertEquals(Arrays.asList("carla@company.example|null|null", "55*100*3|" + Phone.TYPE_CUSTOM + "|PTT"),
                phones(CARLA));
    }

    @Test
    public void aLastSentFileOfAnUnknownTypeIsDeletedAndStartsEmpty() throws Exception {
        // Mode 0 is private mode; the entry's FAX type is one the loader does not recognise.
        try (FileOutputStream out = app().openFileOutput("lastSentContacts.json", 0)) {
            out.write("{\"LastSentContactDiscoveryInfo\":[{\"type\":\"FAX\",\"key\":\"+5511990000002\"}]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Clearing the singleton makes the next getInstance load the file just written.
        ReflectionHelpers.setStaticField(LastSentContacts.class, "sInstance", null);

        assertTrue(LastSentContacts.getInstance().getList().isEmpty());
        // Loading the unrecognised file both empties the list and deletes the file.
        assertFalse(new File(app().getFilesDir(), "lastSentContacts.json").exists());
    }
}
