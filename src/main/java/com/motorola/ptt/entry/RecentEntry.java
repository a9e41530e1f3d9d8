/*
 * Entry for a recent conversation, typed LIST_RECENT so the adapter gives it a recent-row holder.
 */
package com.motorola.ptt.entry;

import com.motorola.ptt.conversation.RecentConversation;

public class RecentEntry extends Entry {
    private final RecentConversation mRecentConversation;

    public RecentEntry(RecentConversation recentConversation) {
        super(LIST_RECENT, recentConversation.getCrowdAlias(), recentConversation.getAddress(), null);

        mRecentConversation = recentConversation;
    }

    public RecentConversation getRecentConversation() {
        return mRecentConversation;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another RecentEntry with an equal conversation that also passes Entry's
        // own check.
        return o instanceof RecentEntry
                && mRecentConversation.equals((((RecentEntry) o).mRecentConversation))
                && super.equals(o);
    }
}
