/*
 * Base for IQ packets that carry two server timestamps, leaving the XML body to each subclass. The
 * setters take the raw attribute text and turn it into a long, so once a setter has run its field
 * holds either the parsed value or the local clock.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.logger.OLog;

public abstract class AbstractCrowdIndicationIq extends IQ {
    private static final String TAG = ContentPageIq.class.getSimpleName();

    private long mServerReceivingDate;
    private long mServerCurrentDate;

    @Override
    public abstract String getChildElementXML();

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    /**
     * Null or empty input falls back to System.currentTimeMillis(). Text such as "12x" is logged
     * and also replaced by the current time, so a bad value never leaves the field unset.
     */
    public void setServerReceivingDate(String serverReceivingDate) {
        if (!TextUtils.isEmpty(serverReceivingDate)) {
            try {
                mServerReceivingDate = Long.parseLong(serverReceivingDate);
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Server receiving date for crowd creation is not valid!", e);
                mServerReceivingDate = System.currentTimeMillis();
            }
        } else {
            mServerReceivingDate = System.currentTimeMillis();
        }
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    /**
     * Same rules as setServerReceivingDate: "1700" gives 1700, while "" or null gives the current
     * time. An unparsable string is logged and also gives the current time.
     */
    public void setServerCurrentDate(String serverCurrentDate) {
        if (!TextUtils.isEmpty(serverCurrentDate)) {
            try {
                mServerCurrentDate = Long.parseLong(serverCurrentDate);
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Server current date for crowd creation is not valid!", e);
                mServerCurrentDate = System.currentTimeMillis();
            }
        } else {
            mServerCurrentDate = System.currentTimeMillis();
        }
    }
}
