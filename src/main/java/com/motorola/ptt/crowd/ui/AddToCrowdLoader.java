/*
 * Builds the picker list from the active crowds returned by CrowdDAO, one AddToCrowdEntry per
 * crowd, in their returned order. A crowd counts as owned when its owner address equals this
 * device's dispatch id. Only owned crowds have their members read, to check whether the contact is
 * already present and whether the member count equals the maximum from CrowdManager.
 */
package com.motorola.ptt.crowd.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.ui.CrowdListLoader;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class AddToCrowdLoader extends CrowdListLoader {
    private final String mAddressToAdd;
    private final int mMaxMembers;

    public AddToCrowdLoader(Context context, String addressToAdd) {
        super(context);
        mAddressToAdd = addressToAdd;
        // The maximum is read once, when the loader is constructed.
        mMaxMembers = CrowdManager.getInstance().getMaxCrowdMembers();
    }

    @Override
    protected List<Entry> loadCrowds() {
        List<Crowd> crowds = new CrowdDAO().getActiveCrowds(getContext());
        List<Entry> entries = new ArrayList<Entry>(crowds.size());
        if (!crowds.isEmpty()) {
            // The dispatch id is fetched only when at least one crowd exists.
            String myAddress = MainApp.getInstance().ipDispatch.getDispatchId();

            // The loop stops as soon as the background load is canceled, leaving a partial list.
            for (final ListIterator<Crowd> it = crowds.listIterator(); it.hasNext() && !isLoadInBackgroundCanceled();) {
                Crowd crowd = it.next();

                boolean owner = myAddress.equals(crowd.getOwnerAddress());
                boolean alreadyMember = false;
                boolean memberLimitReached = false;

                // Non-owned crowds keep both flags false; canAdd is already false for them because
                // of ownership.
                if (owner) {
                    List<CrowdMember> members = new CrowdDAO().getCrowdMembers(getContext(), crowd.getId());

                    for (CrowdMember member : members) {
                        if (member.getAddress().equals(mAddressToAdd)) {
                            alreadyMember = true;
                            break;
                        }
                    }

                    // Example: with a maximum of 20, a crowd holding exactly 20 members is marked
                    // full.
                    if (members.size() == mMaxMembers) {
                        memberLimitReached = true;
                    }
                }

                entries.add(new AddToCrowdEntry(crowd.getAlias(), crowd.getAddress(), owner, alreadyMember, memberLimitReached));
            }
        }
        return entries;
    }
}
