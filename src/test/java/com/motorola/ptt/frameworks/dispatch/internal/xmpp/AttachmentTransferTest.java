/*
 * Exercises attachment exchange between the signed-in app and a second user. Each test starts the
 * local REST server, signs the app in against its port, and waits until the app is in service;
 * signOff closes the session before stopping the server. App-to-peer sends go through
 * ContentManager and are observed as content-page stanzas at an OmicronPeer. The peer's HTTP side
 * fetches a JWT on first use and then calls the handshake, upload and download routes. Outcomes
 * are checked by polling event status in the conversation store with waitFor.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.DOMAIN;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.PEER_PASSWORD;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.PEER_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.callmanager.AbstractCallController;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentTypes;
import com.motorola.ptt.repository.SignedInRest;
import com.motorola.ptt.settings.ContentTransferSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import localserver.RestServer;

/**
 * Attachments between the app and a second user: the app, signed in at both local servers, uploads
 * through its content server settings and is paged by Omicron; the second user's side is plain HTTP
 * and XMPP on its own sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTransferTest {

    /**
     * Content type string matched in the pages the peer awaits and sent, base64-encoded, in the
     * peer's handshake.
     */
    private static final String FILE = ContentTypes.FILE.getValue();

    private SignedInApp mSession;

    @Before
    public void signIn() throws Exception {
        // The REST server must be running first, since its port is handed to the app's session.
        SignedInRest.start(SignedInRest.USER);
        mSession = new SignedInApp("alpha-secret", RestServer.port());
        shadowOf(mSession.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every test sends content, which needs the app in service.
        waitFor("the app in service", mSession::inService);
    }

    @After
    public void signOff() throws Exception {
        // mSession stays null if signing in failed, yet the REST server is still stopped.
        if (mSession != null) {
            mSession.close();
        }
        SignedInRest.stop();
    }

    @Test
    public void aFileIsUploadedToThePeerAndTheOneThePeerSendsIsDownloaded() throws Exception {
        // A file the user picks, not one of the app's own files: the audio tuning download, which
        // signing in starts on a thread of its own, empties the files folder when it unpacks.
        File report = new File(mSession.app.getCacheDir(), "report.txt");
        Files.write(report.toPath(), "Shelf counted: 12 facings".getBytes(StandardCharsets.UTF_8));

        ContentManager.getInstance().sendFile(Uri.fromFile(report), PEER_USER);

        try (OmicronPeer peer = mSession.peer()) {
            // Blocks until a stanza containing every given fragment arrives, here a file page.
            String page = peer.await("<content-page ", "ctype='" + FILE + "'");
            assertEquals(APP_USER + DOMAIN, attribute(page, "orig"));
            String cid = attribute(page, "cid");
            // The bytes the peer downloads under the page's content id must equal the file the app
            // sent.
            assertArrayEquals(Files.readAllBytes(report.toPath()), download(cid));
            // Answering the page is what moves the app's event to Delivered.
            peer.result(page);
            waitFor("the file delivered", () -> status(cid) == EventStatus.Status.Delivered);
        }

        // Files are fetched at once on mobile data too, as the user has chosen in the settings.
        PreferenceManager.getDefaultSharedPreferences(mSession.app).edit()
                .putInt("preferences_file_transfer", ContentTransferSettings.MOBILE | ContentTransferSettings.WIFI).commit();
        // The reverse direction: the peer uploads, the app fetches the file at once under the
        // chosen settings, and the event reaches Received under the same content id.
        byte[] photo = "the peer's shelf photo".getBytes(StandardCharsets.UTF_8);
        String sent = upload("shelf.jpg", photo);
        waitFor("the peer's file downloaded", () -> status(sent) == EventStatus.Status.Received);
        ConversationEvent received = new ConversationEventDAO().getContentEvent(mSession.app, sent,
                ConversationEvent.EventType.Media);
        assertArrayEquals(photo, Files.readAllBytes(new File(received.getRemoteMedia().getPath()).toPath()));
    }

    @Test
    public void aFileWithNoDotInItsNameInADottedFolderKeepsItsName() throws Exception {
        // The folder name has a dot and the file name none, so the sent name must stay "tally" and
        // not be cut at the folder's dot.
        File tally = new File(mSession.app.getCacheDir(), "week.12/tally");
        tally.getParentFile().mkdirs();
        Files.write(tally.toPath(), "Shelf counted: 12 facings".getBytes(StandardCharsets.UTF_8));

        ContentManager.getInstance().sendFile(Uri.fromFile(tally), PEER_USER);

        try (OmicronPeer peer = mSession.peer()) {
            peer.await("<content-page ", "ctype='" + FILE + "'");
        }
        // The first event in the conversation with the peer is this file.
        assertEquals("tally", DispatchUser.events(PEER_USER).get(0).getRemoteMedia().getName());
    }

    @Test
    public void aLocationTheServerRefusesWithNoAccountLeftFails() throws Exception {
        // With the account gone there is nothing to sign in again with when the server refuses the
        // request.
        AccountManager.get(mSession.app).removeAccountExplicitly(AccountHelper.getCurrentAccount(mSession.app));

        ContentManager.getInstance().sendLocation(52.37, 4.89, PEER_USER);

        assertEquals(EventStatus.Status.Failed, locationOutcome());
    }

    /**
     * The password was changed on another device: the stored token is refused, and so is the
     * sign-in the old password asks for a new one with.
     */
    @Test
    public void aLocationTheServerRefusesAgainAfterANewTokenFails() throws Exception {
        // Stores outdated credentials, so both the token and the new sign-in are refused.
        signInWithTheOldPassword();

        ContentManager.getInstance().sendLocation(52.37, 4.89, PEER_USER);

        assertEquals(EventStatus.Status.Failed, locationOutcome());
    }

    /** As above, for a file: its handshake is refused, and the file waits as pending. */
    @Test
    public void aFileTheServerRefusesAgainAfterANewTokenWaitsAsPending() throws Exception {
        signInWithTheOldPassword();
        File report = new File(mSession.app.getCacheDir(), "report.txt");
        Files.write(report.toPath(), "Shelf counted: 12 facings".getBytes(StandardCharsets.UTF_8));

        ContentManager.getInstance().sendFile(Uri.fromFile(report), PEER_USER);

        waitFor("the file pending again",
                () -> DispatchUser.events(PEER_USER).get(0).getGlobalStatus() == EventStatus.Status.Pending);
    }

    /**
     * A PTT to the peer while the peer is signed off, "Send voice notes when offline" on: the held
     * PTT records a note, which the user sends from the offline contact's dialog; the peer gets it
     * and the missed call at sign-in.
     */
    @Test
    public void aPttToThePeerSignedOffBecomesAVoiceNoteThePeerGetsAtSignIn() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            // Asks for the peer's capabilities while its session is open, so the app knows the
            // peer is Omicron capable before the session closes.
            CapabilityManager.getInstance(mSession.app).precheckUserCapability(PEER_USER);
            waitFor("the peer's capabilities",
                    () -> CapabilityManager.getInstance(mSession.app).isTargetOmicronCapable(PEER_USER));
        }
        // Turns on sending voice notes when the target is offline.
        PreferenceManager.getDefaultSharedPreferences(mSession.app).edit()
                .putInt("preference_source_auto_voice_note", 1).commit();
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(mSession.app, ConversationActivity.class).putExtra("address", PEER_USER)).setup().get();
        View ptt = conversation.findViewById(R.id.ptt_button);

        // The peer's session has closed, so the PTT ends as TARGET_NOT_REACHABLE and the
        // controller starts recording a note instead.
        touch(ptt, MotionEvent.ACTION_DOWN);
        assertEquals(DispatchConnection.DisconnectCause.TARGET_NOT_REACHABLE, mSession.awaitCallEnd());
        waitFor("the note recording", () -> ((AbstractCallController) ReflectionHelpers.getField(conversation,
                "mConversationController")).mIsPrivateAutoVoiceNoteRecording);
        // Keeps the button held for half a second, so the recording runs that long before release.
        Thread.sleep(500);
        touch(ptt, MotionEvent.ACTION_UP);
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mSession.app.getString(R.string.contact_offline_ptt_to_voice_not_title),
                ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        // Confirming the offline dialog sends the note; waiting for a Sent event shows it left.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the note sent", () -> DispatchUser.events(PEER_USER).stream()
                .anyMatch(event -> event.getGlobalStatus() == EventStatus.Status.Sent));

        // Opening a new peer session signs the peer in, which should bring the missed call naming
        // the app user and the voice note page.
        try (OmicronPeer peer = mSession.peer()) {
            assertTrue(attribute(peer.await("<missed-calls"), "data").contains(APP_USER + DOMAIN));
            assertNotNull(peer.await("<content-page ", "orig='" + APP_USER + DOMAIN + "'",
                    "ctype='" + ContentTypes.VOICE_NOTE_OPUS.getValue() + "'"));
        }
    }

    private static void touch(View view, int action) {
        // Down time and event time are both now; the event is at coordinates 0, 0 with no meta
        // state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    private EventStatus.Status status(String cid) {
        ConversationEvent event = new ConversationEventDAO().getContentEvent(mSession.app, cid,
                ConversationEvent.EventType.Media);
        // Null until an event with that content id exists, so the callers' waitFor keeps polling.
        return event == null ? null : event.getGlobalStatus();
    }

    // ------------------------------------------------------------------ the second user's HTTP side

    private String mPeerToken;

    private byte[] download(String cid) throws Exception {
        // Sends no content type and no body and returns the downloaded bytes.
        return exchange("v2/contentDownload", "{\"contentId\":\"" + cid + "\"}", null, null).body;
    }

    /** Sends a file to the app: a handshake gives the content id, then the bytes go; gives the id. */
    /** The stored sign-in and token are those of a password since changed on another device. */
    private void signInWithTheOldPassword() {
        // The stored account is the user, a ';', then the base64 of the password.
        AccountHelper.setNIIAccount(mSession.app, APP_USER + ";" + base64("the-old-password"));
        AccountHelper.setAuthToken(mSession.app, "token-of-the-old-password");
    }

    /** The location's status once it was sent or failed. */
    private EventStatus.Status locationOutcome() throws InterruptedException {
        // Waits for either end state, then reads the status of the first event.
        waitFor("the location's outcome", () -> DispatchUser.events(PEER_USER).stream().anyMatch(event ->
                event.getGlobalStatus() == EventStatus.Status.Sent || event.getGlobalStatus() == EventStatus.Status.Failed));
        return DispatchUser.events(PEER_USER).get(0).getGlobalStatus();
    }

    private String upload(String name, byte[] data) throws Exception {
        // The target JID and content type go base64-encoded in the Content-Info header; the
        // handshake body carries the base64 file name, and the answer's Content-Info holds the
        // content id.
        String info = "{\"targetJID\":\"" + base64(APP_USER + DOMAIN) + "\",\"ctype\":\"" + base64(FILE) + "\"}";
        String cid = new JSONObject(exchange("v2/handshake", info, "application/json",
                ("{\"fileName\":\"" + base64(name) + "\"}").getBytes(StandardCharsets.UTF_8)).contentInfo)
                .getString("contentId");
        // The bytes are uploaded under the id from the handshake; the response is not checked.
        exchange("v2/contentUpload", "{\"contentId\":\"" + cid + "\"}", "image/jpeg", data);
        return cid;
    }

    /**
     * The response's Content-Info header and body.
     */
    private static final class Answer {
        String contentInfo;
        byte[] body;
    }

    /** A content server call of the second user, signed in at the token issuer on first use. */
    private Answer exchange(String route, String contentInfo, String type, byte[] body) throws Exception {
        // On first use the peer is given an active subscription and posts an XML sign-in to the
        // jwt route; the token is cut out between the tags, where +5 skips the five characters of
        // "<jwt>".
        if (mPeerToken == null) {
            RestServer.setSubscriptionState(PEER_USER, "ACTIVE");
            String auth = "<?xml version=\"1.0\"?><omega><auth version=\"1\"><request><omicron><username>" + PEER_USER
                    + "</username><password>" + base64(PEER_PASSWORD) + "</password></omicron></request></auth></omega>";
            String answer = new String(answer(connection("jwt", "application/xml"), auth.getBytes(StandardCharsets.UTF_8))
                    .body, StandardCharsets.UTF_8);
            mPeerToken = answer.substring(answer.indexOf("<jwt>") + 5, answer.indexOf("</jwt>"));
        }
        HttpURLConnection connection = connection(route, type);
        connection.setRequestProperty("Authorization", "Bearer " + mPeerToken);
        connection.setRequestProperty("Content-Info", contentInfo);
        if ("v2/contentUpload".equals(route)) {
            // For the 22-byte photo this gives "bytes 0-21/22".
            connection.setRequestProperty("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
        }
        return answer(connection, body);
    }

    private static HttpURLConnection connection(String route, String type) throws Exception {
        // Every route is a POST to the local REST server's port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + RestServer.port() + "/"
                + route).openConnection();
        connection.setRequestMethod("POST");
        if (type != null) {
            connection.setRequestProperty("Content-Type", type);
        }
        return connection;
    }

    private static Answer answer(HttpURLConnection connection, byte[] body) throws Exception {
        // setDoOutput must come before getOutputStream; the stream is opened and closed even for a
        // null body, so an empty request is sent.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            if (body != null) {
                out.write(body);
            }
        }
        Answer answer = new Answer();
        answer.contentInfo = connection.getHeaderField("Content-Info");
        // An error status makes getInputStream throw, which fails the calling test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            answer.body = bytes.toByteArray();
        }
        return answer;
    }

    private static String base64(String text) {
        // Standard base64 with padding, over the UTF-8 bytes.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
