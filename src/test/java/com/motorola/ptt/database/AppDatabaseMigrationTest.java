/*
 * Builds a version 1 database file by hand with raw SQLite, holding one profile and one phone row,
 * then opens it through AppDatabase.getInstance so that Room upgrades it with the registered
 * migrations. The profile is read back through the DAO on a single worker thread, away from the
 * test thread. tearDown closes and clears the singleton by reflection, so that the next
 * getInstance call opens the file again instead of returning the cached object.
 */
package com.motorola.ptt.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.ptt.model.profile.ProfileView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A version 1 database (the profile tables only) opened through AppDatabase.getInstance, which
 * runs MIGRATION_1_3 and every later step; Room then checks the result against version 10.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseMigrationTest {

    /**
     * One worker thread runs the DAO query away from the test thread; tearDown shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() throws Exception {
        // getInstance caches the database in a private static field named instance. Reflection
        // closes that object and resets the field to null, so no later test reuses a connection
        // left over from this one.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase db = (AppDatabase) instance.get(null);
        if (db != null) {
            db.close();
        }
        instance.set(null, null);
        executor.shutdown();
    }

    @Test
    public void versionOneDatabaseMigratesToTheCurrentSchema() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file name must be the one AppDatabase opens. The name Ann is read back after the
        // upgrade, which shows that Room opened and migrated this file rather than creating an
        // empty one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("database"), null);
        // The tables, indexes and foreign keys are written out as they stood at version 1, because
        // every later step starts from exactly this layout.
        old.execSQL("CREATE TABLE profile (ufmi TEXT NOT NULL, name TEXT, last_updated INTEGER, image_hash TEXT, PRIMARY KEY(ufmi))");
        old.execSQL("CREATE INDEX index_profile_ufmi ON profile (ufmi)");
        old.execSQL("CREATE TABLE phone (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_ufmi TEXT NOT NULL, number TEXT NOT NULL, type INTEGER, FOREIGN KEY(profile_ufmi) REFERENCES profile(ufmi) ON UPDATE NO ACTION ON DELETE CASCADE)");
        old.execSQL("CREATE INDEX index_phone_profile_ufmi ON phone (profile_ufmi)");
        old.execSQL("CREATE TABLE email (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_ufmi TEXT NOT NULL, email TEXT NOT NULL, type INTEGER, FOREIGN KEY(profile_ufmi) REFERENCES profile(ufmi) ON UPDATE NO ACTION ON DELETE CASCADE)");
        old.execSQL("CREATE INDEX index_email_profile_ufmi ON email (profile_ufmi)");
        old.execSQL("CREATE TABLE ufmi (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_ufmi TEXT NOT NULL, ufmi TEXT NOT NULL, FOREIGN KEY(profile_ufmi) REFERENCES profile(ufmi) ON UPDATE NO ACTION ON DELETE CASCADE)");
        old.execSQL("CREATE INDEX index_ufmi_profile_ufmi ON ufmi (profile_ufmi)");
        // There is one profile with a name and one phone row. The name must survive every step,
        // while the phone row is expected to be gone afterwards.
        old.execSQL("INSERT INTO profile (ufmi, name) VALUES ('1*2*3', 'Ann')");
        old.execSQL("INSERT INTO phone (profile_ufmi, number) VALUES ('1*2*3', '5551234')");
        // SQLite's user_version would otherwise stay 0, and it is this value that makes Room start
        // the upgrade at MIGRATION_1_3.
        old.setVersion(1);
        // The raw connection is closed before Room opens the same file.
        old.close();

        // Room opens the file lazily, so the migration runs on the first DAO access inside the
        // executor rather than here.
        final AppDatabase db = AppDatabase.getInstance(app);
        ProfileView view = executor.submit(new Callable<ProfileView>() {
            @Override
            public ProfileView call() {
                return db.profileDao().selectProfile("1*2*3");
            }
        }).get();

        assertEquals("Ann", view.getProfile().getName());
        // The 3 to 4 step clears the contact rows before adding their unique indexes.
        assertTrue(view.getPhones().isEmpty());
        // The version is read from the file after all migration steps have run.
        assertEquals(10, db.getOpenHelper().getReadableDatabase().getVersion());
    }
}
