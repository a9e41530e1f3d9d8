/*
 * Exercises AccountHelper's store on top of the platform AccountManager. It creates an account and
 * finds it by name, writes the NDM, XMPP and login strings as user data encrypted with the account
 * password, and decrypts them again. NdmAccount is initialized with the application before each
 * test and parses the stored NDM string, five fields separated by semicolons, into user, password,
 * BUID, server and talkgroup. A changed password re-encrypts the stored data, and without an
 * account or a password nothing is stored or parsed.
 */
package com.motorola.ptt.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Account storage: the NDM, XMPP and login data kept encrypted under the account password, as the
 * login screens write them and NdmAccount reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
    private Application mApp;

    @Before
    public void setUp() {
        // Runs before every test so that NdmAccount reads from this test's application.
        mApp = RuntimeEnvironment.getApplication();
        NdmAccount.Initialize(mApp);
    }

    @Test
    public void loginDataIsStoredEncryptedAndReadBackAsTheNdmAccount() {
        Account account = AccountHelper.newAccount(mApp, "a@b.example", "secret");
        assertEquals(account, AccountHelper.getCurrentAccount(mApp));
        assertEquals(account, AccountHelper.getAccount(mApp, "a@b.example"));
        assertNull(AccountHelper.getAccount(mApp, "A@b.example"));

        // The arguments are the password, then the NDM, XMPP and login strings; the second test
        // shows that a null string leaves the stored value as it is.
        AccountHelper.updateAccount(mApp, "secret", "ndm1;np;b1;s1;0", null, null);
        AccountHelper.setNIIAccount(mApp, "a@b.example;c2VjcmV0");
        // The raw value under ndm-data differs from the plain string, yet decrypting it with the
        // account password gives the string back.
        String raw = AccountManager.get(mApp).getUserData(account, "ndm-data");
        assertNotEquals("ndm1;np;b1;s1;0", raw);
        assertEquals("ndm1;np;b1;s1;0", AccountHelper.decrypt(raw, "secret"));
        assertEquals("a@b.example;c2VjcmV0", AccountHelper.getNIIAccount(mApp));

        // The stored string is split at semicolons in order: ndm1 is the user, np the password, b1
        // the BUID, s1 the server and 0 the talkgroup.
        NdmAccount ndm = NdmAccount.getCurrentNdmAccount();
        assertNotNull(ndm);
        assertEquals("ndm1", ndm.getUser());
        assertEquals("np", ndm.getPassword());
        assertEquals("b1", ndm.getBuid());
        assertEquals("s1", ndm.getServer());
        assertEquals("0", ndm.getTalkgroup());
        // Setting the talkgroup rewrites only the last field of the stored string, so 0 becomes
        // #7.
        NdmAccount.setTalkgroupId("#7");
        assertEquals("ndm1;np;b1;s1;#7", AccountHelper.getNdmAccount(mApp));
    }

    @Test
    public void aNewPasswordKeepsTheStoredDataReadable() {
        Account account = AccountHelper.newAccount(mApp, "u5551234", "old");
        AccountHelper.updateAccount(mApp, "old", "ndm1;np;b1;s1;0", "xmpp", "u5551234;b2xk");
        // The encrypted XMPP data is kept to show that it changes once the password does.
        String rawBefore = AccountManager.get(mApp).getUserData(account, "xmpp-data");

        // A new password with all strings null re-encrypts the existing data: the raw xmpp-data
        // changes, yet all three strings still read back unchanged.
        AccountHelper.updateAccount(mApp, "new", null, null, null);

        assertEquals("new", AccountManager.get(mApp).getPassword(account));
        assertNotEquals(rawBefore, AccountManager.get(mApp).getUserData(account, "xmpp-data"));
        assertEquals("ndm1;np;b1;s1;0", AccountHelper.getNdmAccount(mApp));
        assertEquals("xmpp", AccountHelper.getXmppAccount(mApp));
        assertEquals("u5551234;b2xk", AccountHelper.getNIIAccount(mApp));
    }

    @Test
    public void nothingIsReadOrKeptWithoutAnAccountOrPassword() {
        // With no account, the write is dropped, reads give null, and the auth token reads as an
        // empty string rather than null.
        AccountHelper.setNdmAccount(mApp, "ndm1;np;b1;s1;0");
        assertNull(AccountHelper.getNdmAccount(mApp));
        assertNull(NdmAccount.getCurrentNdmAccount());
        assertEquals("", AccountHelper.getAuthToken(mApp));

        // An account created with a null password still stores no NDM data.
        Account account = AccountHelper.newAccount(mApp, "a@b.example", null);
        AccountHelper.setNdmAccount(mApp, "ndm1;np;b1;s1;0");
        assertNull(AccountManager.get(mApp).getUserData(account, "ndm-data"));
        assertNull(AccountHelper.getNdmAccount(mApp));

        // Once a password is set, a string with two of the five fields yields no NdmAccount, while
        // the auth token is read back as written.
        AccountManager.get(mApp).setPassword(account, "pw");
        AccountHelper.setNdmAccount(mApp, "too;few");
        assertNull(NdmAccount.getCurrentNdmAccount());
        AccountHelper.setAuthToken(mApp, "jwt");
        assertEquals("jwt", AccountHelper.getAuthToken(mApp));
    }
}
