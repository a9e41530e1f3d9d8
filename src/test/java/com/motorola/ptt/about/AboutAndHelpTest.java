/*
 * Walks the about screen, the legal information and the help page as the user reaches them. The
 * about preferences show the version and open a licence list, and the first entry of that list
 * opens its licence text. The legal and help entries load pages built from the help URL kept in
 * preferences. Each screen is built with LocalServers.show, and the screen that an entry opens is
 * built from the intent that started returns. Without a signed-in account the help page does not
 * open and hands over to the main screen.
 */
package com.motorola.ptt.about;

import static com.motorola.ptt.LocalServers.show;
import static com.motorola.ptt.LocalServers.started;
import static com.motorola.ptt.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.EulaDialog;
import com.motorola.ptt.HelpActivity;
import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The about screen with its version and open-source licences, the legal information, and the help
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndHelpTest {

    /**
     * No page really loads under Robolectric, so the URL is read from the WebView shadow's record
     * of the last load request.
     */
    private static String loadedUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsTheVersionAndEachLicenceOfTheList() throws Exception {
        // The about preferences live in a PreferenceFragmentCompat inside content_frame;
        // about_app_version must show OMEGA-6-10-0-37, the version the package reports.
        AboutActivity about = show(Robolectric.buildActivity(AboutActivity.class)).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) about.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        assertEquals("OMEGA-6-10-0-37", fragment.findPreference("about_app_version").getSummary());

        // Clicking the licences entry starts OssListActivity, and started returns that intent, so
        // the list is built with its extras.
        fragment.findPreference("about_licenses").performClick();
        OssListActivity list = show(Robolectric.buildActivity(OssListActivity.class,
                started(OssListActivity.class))).get();
        RecyclerView entries = list.findViewById(R.id.oss_list);
        // The list is still empty when show returns, so waitFor polls until the adapter holds
        // rows.
        waitFor("the licence list", () -> entries.getAdapter().getItemCount() > 0);
        // Robolectric lays nothing out by itself; measuring and laying out at 480 by 800 makes
        // getChildAt(0) return a row.
        entries.measure(0, 0);
        entries.layout(0, 0, 480, 800);
        TextView first = entries.getChildAt(0).findViewById(R.id.name);
        assertEquals("AndroidX libraries", first.getText().toString());
        entries.getChildAt(0).performClick();

        OssViewerActivity viewer = show(Robolectric.buildActivity(OssViewerActivity.class,
                started(OssViewerActivity.class))).get();
        String licence = ((TextView) viewer.findViewById(R.id.OssLicense)).getText().toString();
        assertTrue(licence, licence.contains("Copyright The Android Open Source Project."));
    }

    @Test
    public void legalInformationAndHelpOpenTheConfiguredHelpPages() {
        // Signs an account in and points preference_help_url at a local page; commit writes it
        // synchronously, so the screens below read it.
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_help_url", "http://127.0.0.1:8080/help").commit();

        AboutActivity about = show(Robolectric.buildActivity(AboutActivity.class)).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) about.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The legal entry adds EulaDialog through a fragment transaction; idling the main looper
        // runs that transaction before the fragments are searched.
        fragment.findPreference("about_legal_information").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment eula = (DialogFragment) fragment.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EulaDialog).findFirst().get();
        String eulaUrl = loadedUrl(eula.getDialog().findViewById(R.id.eula));
        // The EULA URL is the help URL with a query that starts with m= and ends with topic=EULA;
        // the value of m is not checked.
        assertTrue(eulaUrl, eulaUrl.startsWith("http://127.0.0.1:8080/help?m="));
        assertTrue(eulaUrl, eulaUrl.endsWith("&topic=EULA"));

        // The help screen loads the same base URL, with client and app-version parameters in its
        // query.
        HelpActivity help = show(Robolectric.buildActivity(HelpActivity.class)).get();
        String helpUrl = loadedUrl(help.findViewById(R.id.help));
        assertTrue(helpUrl, helpUrl.startsWith("http://127.0.0.1:8080/help?m="));
        assertTrue(helpUrl, helpUrl.contains("&client=com.motorola.mototalk&app-version="));
    }

    @Test
    public void helpWithoutAnAccountHandsOverToTheMainScreen() {
        // With no account signed in, the help screen finishes at once and starts MainActivity,
        // which started asserts.
        HelpActivity help = show(Robolectric.buildActivity(HelpActivity.class)).get();
        assertTrue(help.isFinishing());
        started(MainActivity.class);
    }
}
