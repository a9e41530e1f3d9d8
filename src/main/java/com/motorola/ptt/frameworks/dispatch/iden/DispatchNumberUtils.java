/*
 * Validates, normalizes, encodes and decodes dispatch ids written as three asterisk-separated
 * integers, urban*fleet*mobile, and converts them to and from chat ids with a domain suffix. The
 * device's own urban and fleet parts are read lazily from the app's dispatch id and cached in
 * static fields. amendNumberToDispatchNumber, decodeUfmiId and the fallback in isValidUfmi fill
 * missing or zero parts from that cache. resetParserPrivateIdFlag must be called after the own id
 * changes, or stale parts keep being used. Byte encoding is done by native methods, and Java
 * reorders bytes between their 8-byte layout and a 5-byte form.
 */
package com.motorola.ptt.frameworks.dispatch.iden;

import android.text.TextUtils;
import android.util.SparseArray;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Arrays;

public class DispatchNumberUtils {
    private static final String TAG = "DispatchNumberUtils-Omega";

    /**
     * Set only after a complete own id with a non-empty mobile part has been parsed; until then
     * every getter call re-reads the id.
     */
    private static boolean sHasParsedPrivateId = false;
    private static String sPrivateId;
    private static String sUrbanId;
    private static String sFleetId;

    /**
     * Maps an inclusive upper bound on the urban id to pairs of inclusive upper bounds on the
     * fleet id and mobile id allowed with it. SparseArray keeps its keys sorted, so keyAt walks
     * them from 1023 upward.
     */
    private static final SparseArray<Integer[][]> sValidUfmisTable = new SparseArray<Integer[][]>(4);

    static {
        sValidUfmisTable.put(1023, new Integer[][] { new Integer[] { 15, 1048575 }, new Integer[] { 127, 262143 },
                new Integer[] { 1023, 32767 }, new Integer[] { 16383, 2047 }, new Integer[] { 131071, 255 },
                new Integer[] { 1048575, 31 } });

        sValidUfmisTable.put(16383, new Integer[][] { new Integer[] { 15, 131071 }, new Integer[] { 127, 16383 },
                new Integer[] { 1023, 2047 }, new Integer[] { 16383, 127 }, new Integer[] { 131071, 15 } });

        sValidUfmisTable.put(131071, new Integer[][] { new Integer[] { 15, 16383 }, new Integer[] { 127, 2047 },
                new Integer[] { 1023, 255 }, new Integer[] { 16383, 15 } });

        sValidUfmisTable.put(1048575, new Integer[][] { new Integer[] { 15, 2047 }, new Integer[] { 127, 255 },
                new Integer[] { 1023, 31 } });
    }

    /**
     * Accepts only exactly three positive integer tokens no larger than 1048575. Some table pair
     * must then cover the fleet and mobile ids under a key at least as large as the urban id. For
     * example, 500*100*200000 passes through key 1023 and pair {127, 262143}. Non-numeric tokens,
     * or a missing own urban id during the fallback, end in the catch and give false.
     */
    public static boolean isValidUfmi(String ufmi) {
        boolean validUfmi = false;
        
        if (TextUtils.isEmpty(ufmi)) {
            return validUfmi;
        }

        // split drops trailing empty strings, so "1*2*" yields two tokens and is rejected, while
        // "1**3" yields three and then fails in parseInt.
        String[] tokens = ufmi.split("\\*");

        if (tokens == null || 3 != tokens.length) {
            return validUfmi;
        }

        try {
            int urbanId = Integer.parseInt(tokens[0]);
            int fleetId = Integer.parseInt(tokens[1]);
            int iMobileId = Integer.parseInt(tokens[2]);

            if (urbanId <= 0 || urbanId > 1048575 || fleetId <= 0 || fleetId > 1048575 || iMobileId <= 0
                    || iMobileId > 1048575) {
                return false;
            }

            /* Validates UM|FM|I, according to iDEN table */
            validUfmi = false;
            for (int index = 0; index < sValidUfmisTable.size(); index++) {
                int key = sValidUfmisTable.keyAt(index);
                // Only the inner loop breaks and later keys are still checked, so the result is
                // true if any key at or above the urban id has a covering pair.
                if (urbanId <= key) {
                    Integer[][] validPairs = sValidUfmisTable.get(key);
                    for (Integer[] validPair : validPairs) {
                        if (validPair[0] >= fleetId && validPair[1] >= iMobileId) {
                            validUfmi = true;
                            break;
                        }
                    }
                }
            }

            /* If (UM|FM|I) is invalid, check if it matches private UM|FM*I */
            if (!validUfmi) {
                // Fallback: an id in the device's own urban with a mobile id up to 65535 is
                // accepted whatever the table says, provided it passed the range check above.
                if ((Integer.parseInt(DispatchNumberUtils.getOwnUrbanId()) == urbanId) && (iMobileId <= 65535)) {
                    validUfmi = true;
                }
            }

        } catch (NumberFormatException e) {
            OLog.e(TAG, "Fail to validate UFMI.");
        }

        return validUfmi;
    }

    public static String getOwnUrbanId() {
        parsePrivateId();
        return sUrbanId;
    }

    private static String getOwnFleetId() {
        parsePrivateId();
        return sFleetId;
    }

    /**
     * Expands shortened input to full urban*fleet*mobile, taking missing or zero parts from the
     * own id. Returns "" for null or empty input and null when any part fails to parse, for
     * example "12*" or "1*2*3*4". Parsing also drops leading zeros, so "5*042" becomes
     * own-urban*5*42.
     */
    public static String amendNumberToDispatchNumber(String number) {
        if (number == null || number.length() < 1) {
            return "";
        }

        String dispatchNumber = null;
        int firstAsterisk = number.indexOf('*');
        // With no asterisk, firstAsterisk is -1 and this search starts at 0, so it is -1 as well.
        int secondAsterisk = number.indexOf('*', firstAsterisk + 1);

        try {
            if (firstAsterisk == -1) {
                // Format: only I => UM*FM*I
                dispatchNumber = getOwnUrbanId() + "*" + getOwnFleetId() + "*" + Integer.parseInt(number);
            } else if (secondAsterisk == -1 && number.length() > 1) {
                // Format: FM*I => UM*FM*I
                int fleetId = Integer.parseInt(number.substring(0, firstAsterisk));
                int iMobileId = Integer.parseInt(number.substring(firstAsterisk + 1));
                dispatchNumber = getOwnUrbanId() + "*" + fleetId + "*" + iMobileId;
            } else {
                // Format: UM*FM*I
                int urbanId = Integer.parseInt(number.substring(0, firstAsterisk));
                int fleetId = Integer.parseInt(number.substring(firstAsterisk + 1, secondAsterisk));
                int iMobileId = Integer.parseInt(number.substring(secondAsterisk + 1));
                if (fleetId == 0 && urbanId == 0) {
                    // Format 0*0*I => own UM*FM*I
                    dispatchNumber = getOwnUrbanId() + "*" + getOwnFleetId() + "*" + iMobileId;
                } else if (urbanId == 0) {
                    // Format 0*FM*I => own UM*FM*I
                    dispatchNumber = getOwnUrbanId() + "*" + fleetId + "*" + iMobileId;
                } else {
                    // Format: UM*FM*I => UM*FM*I
                    dispatchNumber = urbanId + "*" + fleetId + "*" + iMobileId;
                }
            }
        } catch (NumberFormatException nfe) {
            // DO NOTHING
        }

        return dispatchNumber;
    }

    /**
     * Forces the next getter call to re-read the dispatch id from the app.
     */
    public static void resetParserPrivateIdFlag() {
        sHasParsedPrivateId = false;
    }

    /**
     * Splits the app's dispatch id at its first two asterisks into the cached urban and fleet
     * parts. A partial id such as "100*20*" still updates both fields but leaves the flag unset,
     * so the next call parses again. A null or blank id, or one whose first asterisk is missing or
     * at position 0, leaves the fields unchanged.
     */
    private static void parsePrivateId() {
        if (sHasParsedPrivateId) {
            return;
        }

        sPrivateId = MainApp.getInstance().getIpDispatch().getDispatchId();

        if (sPrivateId != null && sPrivateId.trim().length() != 0) {
            // Check if we have UM*FM here
            int firstAsterisk = sPrivateId.indexOf('*');
            if (firstAsterisk <= 0) {
                return;
            } else {
                try {
                    sUrbanId = sPrivateId.substring(0, firstAsterisk);
                    int secondAsterisk = sPrivateId.indexOf('*', firstAsterisk + 1);

                    // indexOf after a positive firstAsterisk returns either -1 or a larger index,
                    // so this test means there is no second asterisk.
                    if (secondAsterisk <= 0) {
                        return;
                    } else {
                        sFleetId = sPrivateId.substring(firstAsterisk + 1, secondAsterisk);

                        if (secondAsterisk + 1 == sPrivateId.length()) {
                            return;
                        }
                        sHasParsedPrivateId = true;
                    }
                } catch (Exception e) {
                    log(e.toString());
                    return;
                }
            }
        } else {
            return;
        }
    }

    /**
     * Returns null when the native encoder reports failure. On success the 5-byte result is byte 0
     * followed by bytes 7, 6, 5 and 4 of the native output; bytes 1 to 3 are dropped.
     */
    public static byte[] encodeUfmiId(int urbanId, int fleetId, int iMobileId) {
        // The native encoder fills 8 bytes
        byte[] ufmi = new byte[8];

        /* Encode through native code */
        if (encodeUfmiIdNative(urbanId, fleetId, iMobileId, ufmi)) {

            byte[] byteAux = new byte[5];

            /* Keep the first byte */
            byteAux[0] = ufmi[0];

            /* Copy the last four bytes in reverse order to byteAux[1-4] */
            for (int i = 1; i < 5; ++i) {
                byteAux[i] = ufmi[8 - i];
            }

            return byteAux;
        } else {
            // Encoding failed
            return null;
        }
    }

    /**
     * Inverse of encodeUfmiId: byte 0 stays in place, bytes 1 to 4 go to positions 7, 6, 5 and 4,
     * and positions 1 to 3 stay zero. Returns null for a null array, a length other than 5, or a
     * native failure. A decoded urban and fleet of 0 are replaced by the device's own parts.
     */
    public static String decodeUfmiId(byte[] ufmi) {
        String ufmiDisplay = null;
        
        if (ufmi != null && ufmi.length == 5) {
            
            /* Receives the decoded UM, FM and I */
            int[] ufmiIds = new int[3];

            byte[] byteAux = new byte[8];
            /* ZERO bits */
            Arrays.fill(byteAux, (byte) 0);

            /* First byte stays in place */
            byteAux[0] = ufmi[0];
            /* Remaining four bytes go in reverse order to byteAux[4-7] */
            for (int i = 4; i < 8; ++i) {
                byteAux[i] = ufmi[8 - i];
            }

            /* Decode through native code */
            if (decodeUfmiIdNative(byteAux, ufmiIds)) {
                if (ufmiIds[0] == 0 && ufmiIds[1] == 0) {
                    // If decoding of UM and FM are null, replace with PRIVATE urbanId*fleetId
                    ufmiDisplay = DispatchNumberUtils.getOwnUrbanId() + "*" + DispatchNumberUtils.getOwnFleetId() + "*"
                            + ufmiIds[2];
                } else {
                    ufmiDisplay = ufmiIds[0] + "*" + ufmiIds[1] + "*" + ufmiIds[2];
                }
            }
        }
        
        return ufmiDisplay;
    }

    private static void log(String msg) {
        OLog.d(TAG, msg == null ? "null" : msg);
    }

    /**
     * True when the number has at least two asterisks, so "1*2" is false and "1*2*3" is true; the
     * parts are not checked for being numeric.
     */
    public static boolean isUrbanPresent(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        int firstAsterisk = number.indexOf('*');
        int secondAsterisk = number.indexOf('*', firstAsterisk + 1);

        return secondAsterisk != -1;
    }

    public static String getJidFromUfmi(String ufmi) {
        String jidText = ufmi;
        // The test is a substring match anywhere in the string, not only after an '@'.
        if(!ufmi.contains(XmppAccount.getDomain())){
            jidText += "@"+XmppAccount.getDomain();
        }
        return jidText;
    }
    
    /**
     * Keeps everything before the first '@'; input without one is returned unchanged.
     */
    public static String getUfmiFromJid(String jidText) {
        String ufmi = jidText;
        if(jidText.contains("@")){
            ufmi = jidText.substring(0, jidText.indexOf("@"));
        }
        
        return ufmi;
    }

    /**
     * Native decoder: fills returnedVal with UM, FM and I.
     *
     * @param ufmi
     * Encoded UFMI bytes
     * @param returnedVal
     * Receives UM, FM and I
     * @return true if decoding succeeded
     */
    private native static boolean decodeUfmiIdNative(byte[] ufmi, int[] returnedVal);

    /**
     * Native encoder: fills ufmi with the encoded id.
     * 
     * @param urbanId
     * @param fleetId
     * @param iMobileId
     * @param ufmi
     * Receives the encoded bytes
     * @return true if encoding succeeded
     */
    private native static boolean encodeUfmiIdNative(int urbanId, int fleetId, int iMobileId, byte[] ufmi);
}
