/*
 * Checks whether a typed password matches a stored SHA-1 hex digest, and holds the dial strings
 * that other screens compare user input against. checkPassword hashes the input with getHash,
 * turns the digest into hex and compares it with the stored value.
 */
package com.motorola.ptt.hiddensettings;

import com.motorola.ptt.frameworks.logger.OLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HiddenSettingsUnlocker {

    private static final String TAG = "HiddenSettings";
    public static final String UNLOCK_PASSWORD_HASH_SHA1 = "0f84bf335ed2edab1b3de4a217a158f73deb141e";

    public static final String UNLOCK_STRING = "##6564#";
    public static final String UNLOCK_EUL_STRING = "##33284#";
    public static final String CBS_APN_VALIDATOR_STRING = "##84626#";

    public static boolean checkPassword(String testedPassword) {
        boolean result = false;

        byte[] hashByte = getHash(testedPassword);

        if(hashByte != null){
            // A SHA-1 digest is 20 bytes, so the format is "%040X". That zero-pads the uppercase
            // hex to 40 digits and keeps leading zero bytes. The comparison then ignores case
            // against the lowercase constant.
            String hash = String.format("%0" + hashByte.length * 2 + "X", new BigInteger(1, hashByte));
            result = hash.equalsIgnoreCase(UNLOCK_PASSWORD_HASH_SHA1);
        }

        return result;
    }

    private static byte[] getHash(String password) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            OLog.e(TAG, "getHash, SHA-1 algorithm not supported", e);
            return null;
        }

        digest.reset();
        // Uses the platform default charset. A null return, when SHA-1 is unavailable, makes
        // checkPassword answer false.
        return digest.digest(password.getBytes());
    }

}
