/*
 * Mutable holder for the fields of a contact discovery request: the sender, the page index and
 * count, the contact records, a list of UFMI strings, and a SIM country ISO code. Until a setter
 * runs, page and count are 0 and every other field is null. toString joins all fields in one line.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

public class ContactDiscoveryRequestData {

    private String mFrom;

    private int mPage;

    private int mCount;

    private List<ContactDiscoveryInfo> mContacts;

    private List<String> mUfmis;

    private String mSimCountryIsoCode;

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public List<ContactDiscoveryInfo> getContacts() {
        return mContacts;
    }

    /**
     * The list is stored as given without copying, so later changes the caller makes to it show in
     * this request; null is accepted.
     */
    public void setContacts(List<ContactDiscoveryInfo> contacts) {
        this.mContacts = contacts;
    }

    public List<String> getUfmis() {
        return mUfmis;
    }

    public void setUfmis(List<String> ufmis) {
        this.mUfmis = ufmis;
    }

    public String getSimCountryIsoCode() {
        return mSimCountryIsoCode;
    }

    public void setSimCountryIsoCode(String simCountryIsoCode) {
        this.mSimCountryIsoCode = simCountryIsoCode;
    }

    @Override
    public String toString() {
        // Lists print through their own toString, and null fields print as the text null.
        String contactDiscoveryRequestData = "ContactDiscoveryRequestData [mFrom=" + mFrom
                + ", mPage=" + mPage + ", mCount=" + mCount + ", mContacts=" + mContacts
                + ", mUfmis=" + mUfmis + ", mSimCountryIsoCode=" + mSimCountryIsoCode + "]";
        return contactDiscoveryRequestData;
    }
}
