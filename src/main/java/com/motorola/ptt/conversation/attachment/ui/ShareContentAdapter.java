/*
 * Binds a ShareListData to the entry list. Call setData before filter or getFoundItemsCount.
 * filter lowercases, trims and normalizes the phrase, has the data rebuild its list from it, then
 * rebinds the items and refreshes the view.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;

import com.motorola.ptt.entry.ui.EntryListAdapter;
import com.motorola.ptt.util.StringUtils;

final class ShareContentAdapter extends EntryListAdapter {

    private ShareListData mShareListData;

    ShareContentAdapter(Context context) {
        super(context, false);
    }

    int getFoundItemsCount() {
        return mShareListData.getFoundItemsCount();
    }

    public void setData(ShareListData shareListData) {
        mShareListData = shareListData;
        setItems(shareListData.getFilteredList());
    }

    @Override
    public void filter(String constraint) {
        // A filter call made before setData is ignored rather than failing.
        if (mShareListData != null) {
            final String normalizedPhrase = StringUtils.getNormalizedString(constraint.toLowerCase().trim());
            mShareListData.createList(mContext, normalizedPhrase);
            setItems(mShareListData.getFilteredList());
            notifyDataSetChanged();
        }
    }
}
