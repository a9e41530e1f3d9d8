/*
 * Dispatch connection that keeps its own address string and overrides getAddress to return it; the
 * address can be replaced later through setAddress.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

public class CallAlertConnection extends IdenDispatchConnection {
    private String mAddress;

    public void setAddress(String address) {
        mAddress = address;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    /**
     * Package-private constructor: the parent is built first, then the address is stored.
     */
    CallAlertConnection(Context context, String address, IdenCallTracker owner, int id,
            boolean isIncoming, Dispatch.Technology tech) {
        super(context, owner, id, isIncoming, tech);
        mAddress = address;
    }
}
