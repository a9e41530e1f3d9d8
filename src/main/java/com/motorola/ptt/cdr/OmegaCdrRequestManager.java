/*
 * Uploads one saved record file to the metrics server and deletes the file once the server
 * confirms it was stored. The file is read into a single string and posted with authorization as
 * application/json to a URL from default shared preferences, falling back to a string resource.
 * The reply is then parsed as JSON. The file is deleted on a 200 reply whose body has a nonzero
 * insertId, or at once on a 400 reply; any other status keeps the file for a later send.
 */
package com.motorola.ptt.cdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class OmegaCdrRequestManager {
    private static final String TAG = OmegaCdrRequestManager.class.getSimpleName();

    /**
     * Counts only attempts that end in an exception, since a server reply stops the loop at once.
     */
    private static final int MAX_TRIES = 3;
    /**
     * Wait in milliseconds after each failed attempt, the last one included, so three failures
     * take about 9 seconds.
     */
    private static final int INTERVAL_RETRY = 3000;

    static void postOmegaCdr(Context context, File file) {
        String json = readJsonFromCdrFile(file);
        boolean shouldDeleteCdrFile = false;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String metricsUrl = sharedPreferences.getString("preference_omega_cdr_server_address",
                context.getString(R.string.cdr_metrics_server));

        // A file that cannot be read yields null and stays on disk without any request being made.
        if (json != null) {
            byte[] sendContentBytes = json.getBytes();

            int curTry = 0;
            do {
                try {
                    HttpsUtils.HttpResponse response = HttpsUtils.sendPayloadWithAuthorization(
                            new URL(metricsUrl),
                            sendContentBytes,
                            "application/json", false);

                    if (response != null) {
                        if (response.getStatusCode() == HttpsUtils.HTTP_STATUS_OK && response.getBody() != null) {
                            // A body that is not JSON throws JSONException and is retried the same
                            // way as a network failure.
                            JSONObject resultObj = new JSONObject(new String(response.getBody()));

                            // optLong gives 0 when the key is missing or not a number, and the
                            // file is then kept; a body of {"insertId":42} leads to deletion.
                            long isInserted = resultObj.optLong("insertId", 0);
                            shouldDeleteCdrFile = (isInserted != 0);
                            break;
                        } else if (response.getStatusCode() == HttpsUtils.HTTP_STATUS_BAD_REQUEST) {
                            OLog.e(TAG, "Got Bad Request, deleting possibly malformed Omega Cdr file.");
                            // Deleted here and not through shouldDeleteCdrFile, so the success log
                            // below is not written.
                            file.delete();
                        }
                    }
                    // Only exceptions are retried; any server answer ends the loop
                    break;
                } catch (IOException e) {
                    OLog.e(TAG, "Fail to post OmegaCdr.", e);
                } catch (JSONException e) {
                    OLog.e(TAG, "Invalid result.", e);
                }

                try {
                    //noinspection BusyWait
                    Thread.sleep(INTERVAL_RETRY);
                } catch (InterruptedException ignored) {
                }
                curTry++;
            } while (curTry < MAX_TRIES);
        }

        if (shouldDeleteCdrFile && file.delete()) {
            OLog.d(TAG, "Deleted Omega Cdr file after send it.");
        }
    }

    private static String readJsonFromCdrFile(File file) {
        BufferedReader br;
        String json = null;
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(new FileInputStream(file));
            br = new BufferedReader(inputStreamReader);
            StringBuilder jsonBuilder = new StringBuilder();
            // Lines are joined without separators, and JSON from OmegaCdr.toJson is a single
            // compact line, so nothing is lost.
            for (String line; (line = br.readLine()) != null;) {
                jsonBuilder.append(line);
            }
            json = jsonBuilder.toString();
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Fail to find file.", e);
        } catch (IOException e) {
            OLog.e(TAG, "Fail to read file.", e);
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Null if the file could not be opened or read.
        return json;
    }
}
