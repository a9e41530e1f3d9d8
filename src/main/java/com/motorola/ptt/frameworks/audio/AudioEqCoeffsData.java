/*
 * Parses the equalizer file once on construction and again on each loadEQValues call, passing
 * every preloads element straight to NdmClient and keeping the two settings flags for the getters.
 * updateActiveAudioAccessory separately maps a path number onto the engine's accessory code.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.util.Xml;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;

/**
 * Equalizer tuning of the audio paths (0 handset, 1 speaker, 2 headset, 3 Bluetooth), read from
 * tuning_eq.xml that ConfigurationUpdateClient downloads into the files directory:
 * {@code <preloads path="0" stages="2" type="0" coeffs="1,2,..."/>} elements hand their
 * coefficients to the native engine, and a {@code <settings disableBluetooth="true"
 * disableVolBoost="true"/>} element turns those features off.
 */
public class AudioEqCoeffsData {
    private static final String TAG = "AudioEqCoeffsData";
    private static final String EQ_FILE = "tuning_eq.xml";

    private final Context mContext;
    private boolean mBluetoothDisabled;
    private boolean mVolBoostDisabled;

    public AudioEqCoeffsData(Context context) {
        mContext = context;
        loadEQValues();
    }

    /**
     * The engine knows three accessories: 0 handset or headset, 1 speakerphone, 2 Bluetooth.
     */
    public void updateActiveAudioAccessory(int path) {
        // Paths 0 and 2 both fall to 0, so handset and headset share one accessory; for example
        // path 3 becomes 2, and any other number, such as 7, becomes 0.
        int accessory = path == 1 ? 1 : path == 3 ? 2 : 0;
        NdmClient.setActiveAudioAccessory(accessory);
    }

    public void loadEQValues() {
        File file = new File(mContext.getFilesDir(), EQ_FILE);
        // With no file nothing is sent, and both flags keep whatever value they already had.
        if (!file.exists()) {
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("settings".equals(parser.getName())) {
                    // A missing attribute gives null, which never equals "true", so the flag
                    // becomes false; a later settings element overwrites an earlier one.
                    mBluetoothDisabled = "true".equals(parser.getAttributeValue(null, "disableBluetooth"));
                    mVolBoostDisabled = "true".equals(parser.getAttributeValue(null, "disableVolBoost"));
                } else if ("preloads".equals(parser.getName())) {
                    // A missing coeffs, stages, path or type attribute, or a value outside the
                    // short range of -32768 to 32767, throws; the catch below then stops parsing,
                    // and elements already passed to NdmClient are not undone.
                    String[] values = parser.getAttributeValue(null, "coeffs").split(",");
                    short[] coeffs = new short[values.length];
                    for (int i = 0; i < values.length; i++) {
                        // Spaces around each value are allowed: "1, -2" gives {1, -2}.
                        coeffs[i] = Short.parseShort(values[i].trim());
                    }
                    // The argument order is coeffs, stages, path, then type.
                    NdmClient.saveAudioEqCoeffs(coeffs,
                            Integer.parseInt(parser.getAttributeValue(null, "stages")),
                            Integer.parseInt(parser.getAttributeValue(null, "path")),
                            Integer.parseInt(parser.getAttributeValue(null, "type")));
                }
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load EQ tuning data", e);
        }
    }

    public boolean isBluetoothDisabled() {
        return mBluetoothDisabled;
    }

    public boolean isVolBoostDisabled() {
        return mVolBoostDisabled;
    }
}
