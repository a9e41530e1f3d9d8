/*
 * Adds a UFMI string to the key-and-type discovery record; equals and hashCode come from the
 * parent and compare only key and type, so two records differing only in UFMI are equal.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

public class ContactDiscoveredInfo extends ContactDiscoveryInfo {

    private final String mUfmi;

    public ContactDiscoveredInfo(ContactDiscoveryType type, String ufmi, String key) {
        super(type, key);
        this.mUfmi = ufmi;
    }

    public String getUfmi() {
        return mUfmi;
    }

    @Override
    public String toString() {
        String contactDiscoveredInfo = "ContactDiscoveredInfo [ufmi=" + mUfmi + ", key="
                + super.getKey() + ", type=" + super.getType() + "]";
        return contactDiscoveredInfo;
    }
}
