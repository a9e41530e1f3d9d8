package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractContentRequestData extends AbstractContentData {
    /**
     * Every constructor creates this map, so it is never null. An empty map produces an empty JSON
     * object.
     */
    protected final Map<String, String> mMetaData;

    public AbstractContentRequestData() {
        mMetaData = new HashMap<String, String>();
    }

    public AbstractContentRequestData(String originatorJid, String address) {
        super(originatorJid);
        mMetaData = new HashMap<String, String>();
        setTargetAddress(address);
    }

    /**
     * Gets the input stream to read data from.
     * 
     * @param offset The starting point to read from.
     * 
     * @return The input stream to read from or null if could not create input stream.
     * @throws IOException
     */
    InputStream openInputStream(long offset) throws IOException {
        // By default there is no data to upload. Subclasses that carry content override this.
        return null;
    }

    /**
     * Gets the length of the data to transfer in bytes.
     * 
     * @return The length of the data to transfer in bytes.
     */
    public long getLength() {
        return 0l;
    }

    /**
     * Every value must be non-null, because getBytes is called on each one. Values are
     * Base64-encoded without line breaks, so "ab" is put as "YWI=".
     */
    public JSONObject buildMetaDataJson() throws JSONException {
        JSONObject metaJson = new JSONObject();
        for (String key : mMetaData.keySet()) {
            String b64Value = Base64.encodeToString(mMetaData.get(key).getBytes(), Base64.NO_WRAP);
            metaJson.put(key, b64Value);
        }
        return metaJson;
    }

    /**
     * These are relative routes shared by all request data.
     */
    private static final String UPLOAD_ROUTE = "v2/contentUpload";
    private static final String HANDSHAKE_ROUTE = "v2/handshake";

    /**
     * Gets the route for the uploading content
     * @return uploading route
     */
    public String getUploadRoute(){
        return UPLOAD_ROUTE;
    }

    /**
     * Gets the route for the handshake
     * @return handshake route
     */
    public String getHandshakeRoute(){
        return HANDSHAKE_ROUTE;
    }

    /**
     * Gets the attachment mime type.
     * @return attachment mime type.
     */
    public abstract String getMimeType();
}
