/*
 * Immutable pair of a discovery type and a key string, compared by value so that records can be
 * matched and hashed by type and key together.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import android.text.TextUtils;

public class ContactDiscoveryInfo {

    private final String mKey;

    private final ContactDiscoveryType mType;

    public ContactDiscoveryInfo(ContactDiscoveryType type, String key) {
        this.mKey = key;
        this.mType = type;
    }

    public String getKey() {
        return mKey;
    }

    public ContactDiscoveryType getType() {
        return mType;
    }

    @Override
    public String toString() {
        String contactDiscoveryInfo = "ContactDiscoveryInfo [type=" + mType + ", key=" + mKey
                + "]";
        return contactDiscoveryInfo;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqualObj = false;
        if(obj instanceof ContactDiscoveryInfo) {
            ContactDiscoveryInfo other = (ContactDiscoveryInfo) obj;
            // Enum constants can be compared with ==, and TextUtils.equals treats two null keys as
            // equal, so two null-key records of the same type match.
            if(this.mType == other.mType && (TextUtils.equals(mKey, other.mKey))){
                isEqualObj = true;
            }
        }
        return isEqualObj;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mirrors equals, with a null key or type adding 0 so equal records hash alike; for
        // example, null key and null type give 31*(31*1+0)+0 = 961.
        result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }
}
