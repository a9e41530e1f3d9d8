/*
 * Finds the two services that the system binds for the app's account type through PackageManager,
 * reads the declared attribute from each one's meta-data XML, and then drives them directly. The
 * authenticator is bound through its IAccountAuthenticator binder and asked to add an account. It
 * answers with an intent for AuthenticatorActivity that carries the response, and signing in on
 * that screen answers the same response with the account name and type. The sync adapter is bound,
 * and a locale change for the signed-in account must request one manual contacts sync flagged
 * LOCALE_CHANGED.
 */
package com.motorola.ptt.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.sync.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import localserver.RestServer;

/**
 * The two services the system binds for the app's account type: the account authenticator, which
 * sends an account request to the login screen (which answers it with the account signed in), and
 * the contacts sync adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        LocalServers.stop();
    }

    /** The service the system finds for the action, and an attribute of its meta-data XML's root. */
    private ServiceInfo service(String action, String metaData, String attribute, String[] value) throws Exception {
        // Resolves the action only within the app's own package, with meta-data; exactly one
        // service must match, or the assertion fails before any XML is read.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo info = found.get(0).serviceInfo;
        // Opens the XML resource named under the meta-data key; null means the service declares no
        // such entry.
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), metaData);
        assertNotNull(metaData, xml);
        // Skips the document start and anything else up to the root element, whose attribute is
        // then read.
        while (xml.next() != XmlPullParser.START_TAG) {
            continue;
        }
        // A value given as a resource reference has a nonzero id, resolved through getString; a
        // literal gives 0, and the raw value is used instead. The result goes out through the
        // one-element array because the method already returns the ServiceInfo.
        int id = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", attribute, 0);
        value[0] = id != 0 ? app.getString(id) : xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
        return info;
    }

    @Test
    public void theAuthenticatorSendsAnAccountRequestToTheLoginScreen() throws Exception {
        // Filled in by service with the declared account type, which both addAccount and the final
        // check use.
        String[] accountType = new String[1];
        ServiceInfo info = service(AccountManager.ACTION_AUTHENTICATOR_INTENT,
                AccountManager.AUTHENTICATOR_META_DATA_NAME, "accountType", accountType);
        assertEquals(AuthenticatorService.class.getName(), info.name);
        assertEquals(app.getString(R.string.account_type), accountType[0]);

        // Grants ACCOUNT_MANAGER, which the framework's authenticator binder checks in its caller
        // before it handles addAccount.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Creates the service and wraps the binder that onBind returns for the authenticator
        // action, so calls reach the authenticator the way the system's calls would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle[] answer = new Bundle[1];
        // Only onResult is recorded; errors and continuations are ignored, so a failure shows up
        // as answer[0] staying null.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
        // The authenticator answers at once with an intent under KEY_INTENT rather than with an
        // account.
        authenticator.addAccount(response, accountType[0], "com.motorola.ptt", null, new Bundle());

        // The intent names AuthenticatorActivity and carries the response, through which that
        // screen answers the request later.
        Intent login = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        // The registration alarm has run; the user signs in by e-mail on that screen, which answers
        // the request with the new account.
        LocalServers.start("55*100*1", "alpha-secret");
        // waitFor holds the login screen back until preference_config_reg_initial_complete reads
        // true.
        RestServer.setSubscriptionState("55*100*1", "ACTIVE");
        app.sendBroadcast(new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION").setClass(app, MainReceiver.class));
        LocalServers.waitFor("the config registration", () -> PreferenceManager.getDefaultSharedPreferences(app)
                .getString("preference_config_reg_initial_complete", "").equals("true"));
        // btn_login is clicked twice, once before the e-mail and password fields are filled and
        // once after, with a pause between; the screen finishing marks the sign-in.
        AuthenticatorActivity screen = LocalServers.show(Robolectric.buildActivity(AuthenticatorActivity.class, login)).get();
        screen.findViewById(R.id.btn_login).performClick();
        LocalServers.pause();
        ((EditText) screen.findViewById(R.id.edit_text_email)).setText("alice@company.example");
        ((EditText) screen.findViewById(R.id.edit_text_password)).setText("alpha-secret");
        screen.findViewById(R.id.btn_login).performClick();
        LocalServers.waitFor("the sign-in", screen::isFinishing);
        // The same response now holds the account's name and the declared type, so answer[0] has
        // been overwritten by the screen's answer.
        assertEquals("alice@company.example", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(accountType[0], answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void theContactsSyncAdapterIsFoundAndALanguageChangeAsksItToRelabelTheRows() throws Exception {
        String[] authority = new String[1];
        // The sync adapter's action and its meta-data key are both android.content.SyncAdapter,
        // and its contentAuthority must be the contacts authority.
        ServiceInfo info = service("android.content.SyncAdapter", "android.content.SyncAdapter",
                "contentAuthority", authority);
        assertEquals(SyncService.class.getName(), info.name);
        assertEquals(ContactsContract.AUTHORITY, authority[0]);
        // A non-null binder shows that the service hands out its sync adapter.
        assertNotNull(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));

        // Signs in so that there is an account for the sync request to name.
        LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        Account account = AccountHelper.getCurrentAccount(app);
        // Idling the main looper lets the app's receivers handle the locale change before the
        // ContentResolver shadow's record for this account and the contacts authority is read.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
        // Exactly one sync request must be recorded, with LOCALE_CHANGED and the manual flag set
        // in its extras.
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean("LOCALE_CHANGED"));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }
}
