/*
 * Records campaign IDs in a content-provider table and answers whether a given ID is already
 * stored. Every call goes through the context's ContentResolver at NdmContract.CAMPAIGN_URI,
 * filtering on the campaign_id column.
 */
package com.motorola.ptt.campaign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

public final class CampaignMessagesDAO {

    private static final String[] CAMPAIGN_PROJECTION_ALL = {
            "_id",
            "campaign_id"
    };

    private static final String SQL_WHERE_BY_CAMPAIGN_ID = "campaign_id = ?";

    private static final String TAG = CampaignMessagesDAO.class.getSimpleName();

    /**
     * A null or empty ID throws. An ID already present is logged as a warning and skipped instead
     * of being inserted again.
     */
    public void addCampaign(Context context, String campaignId) {
        if (TextUtils.isEmpty(campaignId)) {
            throw new IllegalArgumentException("Campaign ID is invalid.");
        }
        if (hasCampaign(context, campaignId)) {
            OLog.w(TAG, "Campaign ID [" + campaignId + "] already exists.");
        } else {
            OLog.v(TAG, "addCampaign, adding a new Campaign message [campaignId: " + campaignId
                    + "] into database");
            ContentValues cv = new ContentValues();
            cv.put("campaign_id", campaignId);
            context.getContentResolver().insert(NdmContract.CAMPAIGN_URI, cv);
        }
    }

    /**
     * Null selection and arguments delete every row in the table.
     */
    public void deleteAllCampaigns(Context context) {
        context.getContentResolver().delete(NdmContract.CAMPAIGN_URI, null, null);
    }

    /**
     * Returns false for a null or empty id, or when the resolver returns a null cursor. Otherwise
     * it is true if at least one row matches. The cursor is closed in the finally block even if
     * getCount throws.
     */
    public boolean hasCampaign(Context context, String id) {
        boolean found = false;

        if (!TextUtils.isEmpty(id)) {
            final String selectionArgs[] = new String[] {id};
            Cursor cursor = context.getContentResolver().query(
                    NdmContract.CAMPAIGN_URI,
                    CAMPAIGN_PROJECTION_ALL,
                    SQL_WHERE_BY_CAMPAIGN_ID ,
                    selectionArgs,
                    null
            );
            if (cursor != null) {
                try {
                    found = cursor.getCount() != 0;
                } finally {
                    cursor.close();
                }
            }
        }
        return found;
    }
}
