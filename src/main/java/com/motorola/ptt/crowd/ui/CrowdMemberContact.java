/*
 * A mutable pair of name and PTT number. Equality and hash both use the two fields, comparing them
 * null-safely, so contacts match only when both name and number are equal or both null. Ordering
 * is by name, then by number, and compareTo returns 0 whenever either name is null.
 */
package com.motorola.ptt.crowd.ui;

/** Crowd member struct for list displaying and editing. */
public class CrowdMemberContact implements Comparable<CrowdMemberContact> {
    private String mName;
    private String mPttNumber;

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
    }

    public String getPttNumber() {
        return mPttNumber;
    }

    public void setPttNumber(final String pttNumber) {
        mPttNumber = pttNumber;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal contacts hash alike. Changing
        // either field after a contact is placed in a hash collection changes its hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + (mName == null ? 0 : mName.hashCode());
        result = prime * result + (mPttNumber == null ? 0 : mPttNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a
        // CrowdMemberContact.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CrowdMemberContact other = (CrowdMemberContact) obj;
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mPttNumber == null) {
            if (other.mPttNumber != null) {
                return false;
            }
        } else if (!mPttNumber.equals(other.mPttNumber)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns the name, which may be null.
        return mName;
    }

    /**
     * Compare this contact to another object.
     * @param another another object of type CrowdMemberContact
     * @return the result of comparison
     */
    @Override
    public int compareTo(final CrowdMemberContact another) {
        // Equal contacts compare as 0 before the name checks run.
        if (this == another || this.equals(another)) {
            return 0;
        }
        // Example: "Ann"/"1" against "Ann"/"2" ties on name, so the numbers decide and the result
        // is negative. If either name is null, the result is 0.
        if (mName != null && another.mName != null) {
            final int memberComp = mName.compareTo(another.mName);
            if (memberComp == 0) {
                return mPttNumber.compareTo(another.mPttNumber);
            }
            return memberComp;
        }
        return 0;
    }
}
