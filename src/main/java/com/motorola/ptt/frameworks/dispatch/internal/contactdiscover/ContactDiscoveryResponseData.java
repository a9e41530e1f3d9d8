/*
 * Holds the result of a contact discovery request: the sender, the page index and count, the
 * discovered contacts with their UFMIs, and a free-text description. It can be filled either at
 * construction or field by field through setters. Two public string constants name synchronous and
 * asynchronous response types.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

/**
 * This class represents a response object for a contact discovery request.
 */

public class ContactDiscoveryResponseData {

    public static final String RESPONSE_TYPE_SYNC = "SYNC";

    public static final String RESPONSE_TYPE_ASYNC = "ASYNC";

    /** Contacts associated with the contact discovery */
    private List<ContactDiscoveredInfo> mContacts;

    private int mCount;

    /** The index of the current page */
    private int mPage;

    private String mOrig;

    /** response description */
    private String mResponseDescription;

    /**
     * Leaves every field at its Java default, with null lists and strings and zero page and count,
     * for a caller to fill through the setters.
     */
    public ContactDiscoveryResponseData() {
    }

    /**
     * The last argument becomes the description, and the contacts list is kept as the same
     * reference, not copied.
     */
    public ContactDiscoveryResponseData(String orig, int page, int count,
                                        List<ContactDiscoveredInfo> contacts, String response) {
        mOrig = orig;
        mPage = page;
        mCount = count;
        mContacts = contacts;
        mResponseDescription = response;
    }

    public List<ContactDiscoveredInfo> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactDiscoveredInfo> mContacts) {
        this.mContacts = mContacts;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public String getOrig() {
        return mOrig;
    }

    public void setOrig(String orig) {
        this.mOrig = orig;
    }

    /**
     * The description has no getter here and is read back only through toString.
     */
    public void setResponseDescription(String response) {
        this.mResponseDescription = response;
    }

    @Override
    public String toString() {
        String contactDiscoveryResponseData = "ContactDiscoveryResponseData [mOrig=" + mOrig
                + ", mPage=" + mPage + ", mCount=" + mCount + ", mContacts=" + mContacts
                + ", mResponseDescription=" + mResponseDescription + "]";
        return contactDiscoveryResponseData;
    }
}
