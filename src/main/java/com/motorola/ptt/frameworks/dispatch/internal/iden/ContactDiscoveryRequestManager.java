/*
 * Builds contact discovery requests, posts them over HTTPS and passes the discovered contacts to
 * registered listeners. requestContacts fills a request object. sendContactsRequest turns it into
 * JSON through generateRequestData, gzips it with compressRequestData, posts it with retries
 * through post, and parses the reply in handleResponse. A parsed contact list is delivered on a
 * new thread. Responses pushed by the dispatch commands interface arrive as messages on a
 * dedicated handler thread, and handleMessage routes them into the same listener notification.
 * Listeners are held weakly in one set, synchronized on itself, and notification iterates a copy.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryListener;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactDiscoveryRequestManager extends Handler {
    private static final String TAG = ContactDiscoveryRequestManager.class.getSimpleName();

    /**
     * Default limit on request body bytes: 980 * 1024 = 1,003,520. A preference read in post can
     * override it, and the check applies to the gzipped body whenever compression succeeded.
     */
    public static final int DEFAULT_MAX_PAYLOAD_SIZE = 980 * 1024;
    private static final String MSG_DESCRIPTION_TAG = "msg";

    private static final String CMD_CONTACT_REQUEST = "contact/load";

    private static final String JSON_TAG_FROM = "from";
    private static final String JSON_TAG_SIM_COUNTRY_ISO_CODE = "simCountryIsoCode";
    private static final String JSON_TAG_CONTACTS = "contacts";
    private static final String JSON_TAG_UFMIS = "ufmis";
    private static final String JSON_TAG_RESPONSE_MODE = "responseMode";

    /**
     * Weak keys let a listener that nothing else references drop out without
     * removeContactDiscoveryListener being called. Every access locks on the set itself.
     */
    private final Set<ContactDiscoveryListener> mContactDiscoveryListeners = Collections
            .newSetFromMap(new WeakHashMap<ContactDiscoveryListener, Boolean>());

    /**
     * Message code registered with the dispatch commands interface. handleMessage acts on no other
     * code.
     */
    private static final int CONTACT_DISCOVERY_RESPONSE = 0;

    private static final String JSON_TAG_KEY = "KEY";
    private static final String JSON_TAG_TYPE = "TYPE";
    private static final String JSON_TAG_UFMI = "UFMI";
    private static final String JSON_TAG_DATA = "data";
    private static final String JSON_TAG_CONTACT_TYPE = "contactType";
    private static final String JSON_TAG_CONTACT_INFO = "contactInfo";
    /**
     * Together these allow at most three attempts. Each failed attempt, the last included, sleeps
     * 3000 ms, so a total failure spends about 9 s sleeping.
     */
    private static final int MAX_TRIES = 3;
    private static final int INTERVAL_RETRY = 3000;

    private static ContactDiscoveryRequestManager sInstance;

    private final String mDefaultContactDiscoveryServerAddress;

    private ContactDiscoveryRequestManager(Looper looper) {
        super(looper);

        mDefaultContactDiscoveryServerAddress = MainApp.getInstance()
                .getString(R.string.contact_discovery_server);
    }

    /**
     * Returns null while the application has no dispatch phone, so callers must check the result.
     * On the first non-null path it starts a handler thread and registers for pushed responses.
     * Later calls return the stored instance without any checks.
     */
    public static ContactDiscoveryRequestManager getInstance() {
        if (sInstance == null) {
            final IdenDispatchPhone ipDispatch = (IdenDispatchPhone) MainApp.getInstance()
                    .getIpDispatch();
            if (ipDispatch == null) {
                OLog.w(TAG, "DispatchPhone returned null");
                return null;
            }
            
            // The handler is bound to this thread's looper, so handleMessage runs here and not on
            // the caller's thread.
            final HandlerThread thread = new HandlerThread("ContactDiscoveryThread");
            thread.start();

            sInstance = new ContactDiscoveryRequestManager(thread.getLooper());
            // Pushed responses come back as CONTACT_DISCOVERY_RESPONSE messages carrying an
            // AsyncResult in obj.
            ipDispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForContactDiscoveryResponse(sInstance, CONTACT_DISCOVERY_RESPONSE,
                            null);
        }
        return sInstance;

    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CONTACT_DISCOVERY_RESPONSE:
                OLog.v(TAG, "CONTACT_DISCOVERY_RESPONSE");
                AsyncResult ar = (AsyncResult) msg.obj;
                // The AsyncResult's result is cast to ContactDiscoveryResponseData, and its
                // exception becomes the error passed to listeners.
                handleContactDeliveryResponse((ContactDiscoveryResponseData) ar.result, ar.exception);
                break;
            default:
                break;
        }
    }

    /**
     * Any throwable is wrapped in ContactDiscoveryException. The response is still forwarded
     * alongside the error.
     */
    private void handleContactDeliveryResponse(ContactDiscoveryResponseData response, Throwable ex) {
        if (ex == null) {
            notifyContactDiscoveryResponse(response, null);
        } else {
            notifyContactDiscoveryResponse(response, new ContactDiscoveryException(ex));
        }
        return;
    }

    public void addContactDiscoveryListener(ContactDiscoveryListener listener) {
        synchronized (mContactDiscoveryListeners) {
            mContactDiscoveryListeners.add(listener);
        }
    }

    public void removeContactDiscoveryListener(ContactDiscoveryListener listener) {
        synchronized (mContactDiscoveryListeners) {
            mContactDiscoveryListeners.remove(listener);
        }
    }

    /**
     * The set is copied under the lock and the listeners are called outside it, so a callback can
     * add or remove listeners without disturbing the iteration. A null response reaches listeners
     * as a null contact list.
     */
    public void notifyContactDiscoveryResponse(ContactDiscoveryResponseData response,
            ContactDiscoveryException ex) {
        final List<ContactDiscoveryListener> listeners;
        synchronized (mContactDiscoveryListeners) {
            listeners = new ArrayList<ContactDiscoveryListener>(mContactDiscoveryListeners);
        }
        for (ContactDiscoveryListener listener : listeners) {
            listener.onContactDiscoveryResponse(response != null ? response.getContacts() : null,
                    ex);
        }
    }

    /**
     * The asyncronous flag only selects the responseMode value, "ASYNC" or "SYNC". The boolean
     * result comes straight from sendContactsRequest.
     */
    public boolean requestContacts(String countryIso, List<ContactDiscoveryInfo> contacts,
            List<String> ufmis, boolean asyncronous) throws ContactDiscoveryException {
        OLog.v(TAG, "Requesting UFMIs");
        final String responseMode = asyncronous ? "ASYNC" : "SYNC";

        final IdenDispatchPhone ipDispatch = (IdenDispatchPhone) MainApp.getInstance()
                .getIpDispatch();

        final ContactDiscoveryRequestData overviewRequest = new ContactDiscoveryRequestData();
        overviewRequest.setFrom(ipDispatch.getDispatchId());
        overviewRequest.setContacts(contacts);
        overviewRequest.setUfmis(ufmis);
        overviewRequest.setSimCountryIsoCode(countryIso);
        return sendContactsRequest(overviewRequest, responseMode);
    }

    /**
     * Returns true when post returns null or handleResponse accepts the body. It returns false
     * when the JSON cannot be built, when post throws after its retries, or when the body does not
     * parse.
     */
    private boolean sendContactsRequest(ContactDiscoveryRequestData request, String responseMode) {
        boolean result = false;

        Map<String, Object> data = new HashMap<String, Object>();
        data.put(JSON_TAG_FROM, request.getFrom());
        data.put(JSON_TAG_SIM_COUNTRY_ISO_CODE, request.getSimCountryIsoCode());
        // Contacts travel under the "data" key of this map because generateRequestData reads them
        // from there and writes them to the JSON "contacts" field.
        data.put(JSON_TAG_DATA, request.getContacts());
        data.put(JSON_TAG_UFMIS, request.getUfmis());
        data.put(JSON_TAG_RESPONSE_MODE, responseMode);

        byte[] json = generateRequestData(request.getFrom(), CMD_CONTACT_REQUEST, data);
        if (json != null) {
            // If gzip fails, the raw JSON is sent and the compressed flag stays false for the HTTP
            // helper.
            byte[] compressedJson = compressRequestData(json);
            boolean compressed = false;
            if (compressedJson != null) {
                json = compressedJson;
                compressed = true;
            }

            try {
                String resp = post(CMD_CONTACT_REQUEST, json, compressed);
                result = (resp == null) || handleResponse(resp);
            } catch (ContactDiscoveryException e) {
                OLog.e(TAG, "Fail to post request.", e);
            }
        } else {
            OLog.e(TAG, "Can not create json request");
        }
        return result;
    }

    /**
     * Accepts two shapes. The first has a "contacts" array whose elements each need an int TYPE
     * plus UFMI and KEY strings. The second has a "msg" string instead. A missing field in either
     * shape throws JSONException, and the method then returns false.
     */
    private boolean handleResponse(String strResponse) {
        boolean result = false;

        try {
            final JSONObject response = new JSONObject(strResponse);

            final ContactDiscoveryResponseData contactDiscoveryResponseData = new ContactDiscoveryResponseData();
            if (!response.has(JSON_TAG_CONTACTS)) {
                contactDiscoveryResponseData.setResponseDescription(response
                        .getString(MSG_DESCRIPTION_TAG));
            } else {
                final JSONArray contactArray = response.getJSONArray(JSON_TAG_CONTACTS);

                final List<ContactDiscoveredInfo> contacts = new ArrayList<ContactDiscoveredInfo>();
                for (int counter = 0; counter < contactArray.length(); counter++) {
                    final JSONObject jsonObject = contactArray.getJSONObject(counter);
                    final ContactDiscoveredInfo contact = new ContactDiscoveredInfo(
                            ContactDiscoveryType.getByCode(jsonObject.getInt(JSON_TAG_TYPE)),
                            jsonObject.getString(JSON_TAG_UFMI), jsonObject.getString(JSON_TAG_KEY));

                    contacts.add(contact);
                }
                contactDiscoveryResponseData.setContacts(contacts);
                // Delivery runs on a fresh thread, so this method and sendContactsRequest return
                // without waiting for listeners.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        handleContactDeliveryResponse(contactDiscoveryResponseData, null);
                        
                    }}).start();
            }
            // Reached after any successful parse, including one with an empty contacts array.
            result = true;
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to parse json response", e);
        }
        return result;
    }

    /**
     * Only the DEFAULT environment consults the user preference, which falls back to the resource
     * string. Other environments use their own server. The trailing slash makes the command append
     * as a path, so an address ending "api" yields one ending "api/contact/load".
     */
    private String getContactDiscoveryServerAddress() {
        String address;
        if (AccountOverrides.environment == AccountOverrides.Env.DEFAULT) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(MainApp.getInstance());
            address = sharedPreferences.getString(
                    "preference_contact_discovery_server_address",
                    mDefaultContactDiscoveryServerAddress);
        } else {
            address = AccountOverrides.environment.contactDiscoveryServer;
        }
        if (!address.endsWith("/")) {
            address += "/";
        }
       
        return address;
    }

    /**
     * Returns the body decoded with the platform default charset. It throws
     * ContactDiscoveryException(1) when every try fails or the body is null. When the payload is
     * over the limit, it returns null without sending anything.
     */
    private String post(String command, byte[] data, boolean compressed)
            throws ContactDiscoveryException {
        final String address = getContactDiscoveryServerAddress() + command;

        byte[] result = null;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(MainApp.getInstance());
        long maxRequestSize = preferences
                .getLong("preference_contact_discovery_max_request_size",
                        DEFAULT_MAX_PAYLOAD_SIZE);
        // For example, a 1,100,000-byte body exceeds the default 1,003,520 and is never sent.
        if (data.length > maxRequestSize) {
            OLog.e(TAG,
                    "Contact discovery payload exceed maximum size. No contact discovery will be done.");

        } else {
            int tryCount = 0;
            boolean sucess;
            URL url;
            do {
                // The flag is reset each pass, so only an IOException in the current attempt
                // triggers another loop.
                sucess = true;
                try {
                    url = new URL(address);
                    HttpsUtils.HttpResponse res = HttpsUtils.sendPayloadWithAuthorization(url, data,
                            "application/json", compressed);
                    result = res.getBody();
                } catch (IOException e) {
                    sucess = false;
                    OLog.e(TAG, e.getMessage(), e);

                    // Do not give up too quickly
                    try {
                        Thread.sleep(INTERVAL_RETRY);
                    } catch (InterruptedException ie) {
                        OLog.w(TAG, ie.getMessage());
                    }
                }
            } while (!sucess && (++tryCount < MAX_TRIES));

            if (!sucess || result == null) {
                throw new ContactDiscoveryException(1);
            }
        }
        
        
        // After the throw check above, result can be null only in the oversize branch.
        return (result != null) ? new String(result) : null;
    }

    /**
     * The unchecked casts rely on sendContactsRequest having put a List<ContactDiscoveryInfo>
     * under "data" and a List<String> under "ufmis". A null list becomes an empty JSON array. The
     * what argument is used only for logging.
     */
    private byte[] generateRequestData(String from, String what, Map<String, Object> data) {
        byte[] json = null;
        try {
            final JSONObject request = new JSONObject();

            final List<ContactDiscoveryInfo> overview = (List<ContactDiscoveryInfo>) data
                    .get(JSON_TAG_DATA);

            JSONArray contactArray = new JSONArray();
            if (overview != null) {
                for (ContactDiscoveryInfo contacts : overview) {
                    final JSONObject contact = new JSONObject()
                            .put(JSON_TAG_CONTACT_TYPE, contacts.getType().getCode())
                            .put(JSON_TAG_CONTACT_INFO, contacts.getKey());
                    contactArray.put(contact);
                }
            }

            final List<String> ufmis = (List<String>) data
                    .get(JSON_TAG_UFMIS);

            JSONArray ufmiArray = new JSONArray();
            if (ufmis != null) {
                for (String ufmiValue : ufmis) {
                    ufmiArray.put(ufmiValue);
                }
            }

            // assemble whole request
            request.put(JSON_TAG_FROM, from).put(JSON_TAG_SIM_COUNTRY_ISO_CODE,
                    data.get(JSON_TAG_SIM_COUNTRY_ISO_CODE)).put(JSON_TAG_CONTACTS, contactArray)
                    .put(JSON_TAG_UFMIS, ufmiArray)
                    .put(JSON_TAG_RESPONSE_MODE, data.get(JSON_TAG_RESPONSE_MODE));

            // log
            OLog.v(TAG, "Request (" + what + ")");

            // convert object to string
            json = request.toString().getBytes();
        } catch (JSONException e) {
            OLog.e(TAG, "Cannot create JSON String", e);
        }

        return json;
    }

    /**
     * Returns null on IOException so the caller falls back to raw data.
     */
    private byte[] compressRequestData(byte[] data) {
        final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        byte[] result = null;
        try {
            gos = new GZIPOutputStream(byteOutput);
            gos.write(data);
            // finish writes the gzip trailer, so it must run before toByteArray or the output
            // would be truncated.
            gos.finish();
            result = byteOutput.toByteArray();
        } catch (IOException e) {
            OLog.e(TAG, "Failed to compress request data, using raw data instead");

        } finally {
            // Closing the gzip stream also closes byteOutput. The else branch covers a failure
            // while constructing the gzip stream.
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException e) {
                    // no action
                }
            } else {
                try {
                    byteOutput.close();
                } catch (IOException e) {
                    // no action
                }
            }
        }
        return result;
    }

}
