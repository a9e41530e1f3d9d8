/*
 * Shared XML plumbing for the subscription calls, plus the account lookup itself. getSubAccount
 * splits the account string and builds elements with element and escapeXml. postXml wraps them in
 * an omega envelope, posts them through HttpsUtils and flattens the answer with parse into a
 * name-to-text map. The map's keys fill SubscriptionLoginResult, and storeAccountState then writes
 * or clears the account-state preferences. SimplifiedLoginRetrieval reuses element and postXml for
 * its own requests.
 */
package com.motorola.ptt.subscription;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.UrlUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Looks up the subscription of an account ("user;Base64(password)") at the provisioning info
 * servlet. The answer gives the account status, the NDM credentials and, on error, an error code;
 * the pending and suspended states and the server's error text are stored in preferences, where
 * AccountUtils reads them.
 */
public class SubscriptionLoginRetrieval {
    private static final String TAG = "SubscriptionLoginRetrieval";

    /**
     * Plain holder filled from the answer map; any element the server leaves out stays null.
     */
    public static class SubscriptionLoginResult {
        public String Status;
        public String Username;
        public String UsernameSec;
        public String Password;
        public String BUID;
        public String Server;
        public String UFMI;
        public boolean omicronProvisioned;
        public String errorCode;
        public String errorDetail;
    }

    /**
     * Throws IOException when the account string is missing or malformed, the server cannot be
     * reached or answers other than 200.
     */
    public SubscriptionLoginResult getSubAccount(Context context, String niiAccount)
            throws IOException {
        // Splits on the first semicolon: "name;XYZ " gives username "name" and password "XYZ"
        // after the trim; a later semicolon stays in the password.
        int separator = niiAccount == null ? -1 : niiAccount.indexOf(';');
        if (separator < 0) {
            throw new IOException("No account to look up");
        }
        // Language code of the default locale, such as "en"; it is stored beside an error message
        // to record which language that message came in.
        String language = Locale.getDefault().getLanguage();
        String request = "<subscription version=\"1\"><request>"
                + element("username", niiAccount.substring(0, separator))
                + element("password", niiAccount.substring(separator + 1).trim())
                + element("language", language)
                + "</request></subscription>";
        Map<String, String> response =
                postXml(UrlUtils.getOmegaProvisioningInfoServletUrl(context), request);

        SubscriptionLoginResult result = new SubscriptionLoginResult();
        result.Status = response.get("status");
        result.Username = response.get("username");
        result.UsernameSec = response.get("usernameSec");
        result.Password = response.get("password");
        result.BUID = response.get("buid");
        result.Server = response.get("server");
        result.UFMI = response.get("ufmi");
        // True only for a case-insensitive "true"; a missing element gives false.
        result.omicronProvisioned = Boolean.parseBoolean(response.get("omicronProvisioned"));
        result.errorCode = response.get("errorCode");
        result.errorDetail = response.get("errorDetail");
        OLog.d(TAG, "status " + result.Status + ", error " + result.errorCode);

        storeAccountState(context, result, language);
        return result;
    }

    private static void storeAccountState(Context context, SubscriptionLoginResult result,
                                          String language) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // An ACTIVE status clears all four keys. Only the two error codes below write anything,
        // and any other answer leaves the stored values as they were.
        if ("ACTIVE".equals(result.Status)) {
            editor.remove("preference_subscription_pending")
                    .remove("preference_account_suspended")
                    .remove("preference_account_error_message")
                    .remove("preference_account_error_language");
        } else if ("SUBSCRIPTION_PENDING".equals(result.errorCode)
                || "ACCOUNT_SUSPENDED".equals(result.errorCode)) {
            editor.putString("preference_account_error_message", result.errorDetail)
                    .putString("preference_account_error_language", language);
            if ("SUBSCRIPTION_PENDING".equals(result.errorCode)) {
                editor.putBoolean("preference_subscription_pending", true);
            } else {
                editor.putBoolean("preference_account_suspended", true);
            }
        }
        // apply writes asynchronously, so getSubAccount returns without waiting for the disk.
        editor.apply();
    }

    static String escapeXml(String value) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * An element with escaped text; a null value gives an empty element.
     */
    public static String element(String name, String value) {
        // For example, element("step", "1") gives "<step>1</step>", and a null value gives
        // "<step></step>".
        return "<" + name + ">" + (value == null ? "" : escapeXml(value)) + "</" + name + ">";
    }

    /**
     * POSTs body inside an omega document and returns the text of every element of the answer by
     * local name (the last one wins; empty elements are left out).
     */
    public static Map<String, String> postXml(String url, String body) throws IOException {
        String request = "<?xml version=\"1.0\"?>"
                + "<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">" + body + "</omega>";
        HttpsUtils.HttpResponse response = HttpsUtils.sendPayload(new URL(url),
                request.getBytes("UTF-8"), HttpsUtils.XML_CONTENT_TYPE, false);
        // Any status other than 200, or a missing body, becomes an IOException naming the status.
        if (response.getStatusCode() != HttpsUtils.HTTP_STATUS_OK || response.getBody() == null) {
            throw new IOException("Server answered " + response.getStatusCode());
        }
        return parse(response.getBody());
    }

    /**
     * Nesting is ignored: <a><b>x</b></a> yields only b=x, since a's own text is empty by the time
     * it closes.
     */
    private static Map<String, String> parse(byte[] body) throws IOException {
        final Map<String, String> values = new HashMap<>();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // Every external entity or DTD reference resolves to empty content instead of being
            // loaded.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.setContentHandler(new DefaultHandler() {
                private final StringBuilder mText = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) {
                    // Reset on each start tag, so text that comes before a child element is
                    // dropped.
                    mText.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    mText.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    String text = mText.toString().trim();
                    if (!text.isEmpty()) {
                        // The key is the local name, because the parser is namespace aware, so a
                        // namespace prefix does not change the key.
                        values.put(localName, text);
                    }
                    mText.setLength(0);
                }
            });
            reader.parse(new InputSource(new ByteArrayInputStream(body)));
        } catch (Exception e) {
            throw new IOException("Unreadable answer", e);
        }
        return values;
    }
}
