/*
 * Holds one set of in-call parameters (frequency, size, send-in-all-states flag, fast-dormancy
 * size) and converts a map of them, keyed by MCC/MNC, to and from a single string. Entries in that
 * string are separated by ";" and fields by ",", and the key "0" holds the defaults.
 * encodeInCallEwParams writes what decodeInCallEwParams reads back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class InCallEwParamsData {
    final long freq;
    final int size;
    final boolean sendInAllStates;
    final int fastDormancySize;

    private static final String TAG = "InCallEwParamsData";

    public static final String DEFAULT_MCC_MNC = "0";

    public static final long DEFAULT_FREQ = 2500;
    public static final int DEFAULT_SIZE = 0;
    public static final boolean DEFAULT_SEND_IN_ALL_STATES = false;
    public static final int DEFAULT_FAST_DORMANCY_SIZE = 512;

    /**
     * With the defaults this reads "0,2500,0,false,512", one entry in the encoded format.
     */
    public static final String DEFAULT_IN_CALL_EW_PARAMS =
        DEFAULT_MCC_MNC + "," +
        DEFAULT_FREQ + "," +
        DEFAULT_SIZE + "," +
        DEFAULT_SEND_IN_ALL_STATES + "," +
        DEFAULT_FAST_DORMANCY_SIZE;

    public InCallEwParamsData() {
        this(DEFAULT_FREQ, DEFAULT_SIZE, DEFAULT_SEND_IN_ALL_STATES, DEFAULT_FAST_DORMANCY_SIZE);
    }

    public InCallEwParamsData(long freq,
                             int size,
                             boolean sendInAllStates,
                             int fastDormancySize) {
        this.freq = freq;
        this.size = size;
        this.sendInAllStates = sendInAllStates;
        this.fastDormancySize = fastDormancySize;
    }

    public static Map<String, InCallEwParamsData> createDefaultMap() {
        // Holds a single entry under the "0" key with every default value.
        Map<String, InCallEwParamsData> map = new HashMap<String, InCallEwParamsData>(2);
        map.put(InCallEwParamsData.DEFAULT_MCC_MNC, new InCallEwParamsData());
        return map;
    }

    public static String encodeInCallEwParams(Map<String, InCallEwParamsData> paramsMap) {
        boolean firstEntry = true;
        StringBuilder builder = new StringBuilder();
        // HashMap key order is not defined, so the order of entries in the output string can vary
        // between calls.
        for (String mccMnc : paramsMap.keySet()) {
            if (firstEntry) {
                firstEntry = false;
            } else {
                builder.append(";");
            }

            // A null value writes nothing for its key except a ";" separator when it is not first;
            // the decoder's tokenizer skips the resulting empty segment.
            InCallEwParamsData data = paramsMap.get(mccMnc);
            if (data != null) {
                builder.append(mccMnc)
                       .append(",")
                       .append(data.freq)
                       .append(",")
                       .append(data.size)
                       .append(",")
                       .append(data.sendInAllStates)
                       .append(",")
                       .append(data.fastDormancySize);
            }
        }

        return builder.toString();
    }

    public static Map<String, InCallEwParamsData> decodeInCallEwParams(String params) {
        Map<String, InCallEwParamsData> map = new HashMap<String, InCallEwParamsData>();

        // Both separators are treated alike and empty tokens are skipped, so "0,2500,0,false,512"
        // gives five tokens and one entry keyed "0"; an empty string gives zero tokens and an
        // empty map.
        StringTokenizer tokens = new StringTokenizer(params, ";,");
        // A token count that is not a multiple of five only logs and returns an empty map; a bad
        // number in a well-sized string throws NumberFormatException from the parse calls.
        if ((tokens.countTokens() % 5) == 0) {
            while (tokens.hasMoreTokens()) {
                String mccMnc = tokens.nextToken();
                long freq = Long.parseLong(tokens.nextToken());
                int size = Integer.parseInt(tokens.nextToken());
                // Any text other than "true" (ignoring case) decodes as false.
                boolean sendInAllStates = Boolean.parseBoolean(tokens.nextToken());
                int fastDormancySize = Integer.parseInt(tokens.nextToken());

                InCallEwParamsData data = new InCallEwParamsData(freq,
                                                                 size,
                                                                 sendInAllStates,
                                                                 fastDormancySize);
                // A repeated MCC/MNC keeps only its last entry.
                map.put(mccMnc, data);
            }
        } else {
            /* We expect a set of 5 items per entry (mccmnc and the four parameters) */
            OLog.e(TAG, "invalid InCallEwParamsData: " + params);
        }

        return map;
    }
}
