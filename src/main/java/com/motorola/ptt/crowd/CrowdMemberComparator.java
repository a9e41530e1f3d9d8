/*
 * Orders crowd call participants for display. The local user comes first, matched by address
 * against the dispatch ID read once at construction. The rest are grouped by status, and ties
 * within a group are broken by display name, with valid PTT addresses before other addresses. The
 * priority from getGroupPriority decides first, and compareNames is used only when two groups are
 * equal.
 */
package com.motorola.ptt.crowd;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.util.PttUtils;

import java.util.Comparator;

public final class CrowdMemberComparator
        implements Comparator<CrowdCallParticipant> {
    /** The own dispatch ID. */
    private final String mOwnUfmi;

    /** Creates a CrowdMemberComparator instance. */
    public CrowdMemberComparator() {
        mOwnUfmi = MainApp.getInstance().getIpDispatch().getDispatchId();
    }

    private int compareNames(String requestAddress, String addressToCompare) {
        boolean isPtt = PttUtils.isValidPttAddress(requestAddress);
        boolean isPttToCompare = PttUtils.isValidPttAddress(addressToCompare);

        int result;
        // Checks if both are PTT or PSTN numbers.
        if (isPtt == isPttToCompare) {
            // Both names are of the same kind, so plain String.compareTo decides, which is
            // case-sensitive: "Zed" sorts before "amy".
            result = requestAddress.compareTo(addressToCompare);
        } else if (isPtt) {
            // PTT number has priority of a PSTN number.
            result = -1;
        } else {
            result = 1;
        }
        return result;
    }

    private int getGroupPriority(CrowdCallParticipant crowdCallParticipant) {

        int priority;
        // The own participant gets priority 0 whatever its status, so it always sorts ahead of
        // everyone else.
        if (crowdCallParticipant.getAddress().equals(mOwnUfmi)) {
            priority = 0;
        } else {
            // For example, Joined (1) sorts before Left (2), then any unlisted status (3), and
            // NotCapable (4) comes last.
            switch (crowdCallParticipant.getStatus()) {
                case Joined:
                    priority = 1;
                    break;
                case Left:
                    priority = 2;
                    break;
                case NotCapable:
                    priority = 4;
                    break;
                default:
                    priority = 3;
            }
        }
        return priority;
    }

    @Override
    public int compare(CrowdCallParticipant requestMember,
            CrowdCallParticipant requestMemberToCompare) {

        int thisGroup = getGroupPriority(requestMember);
        int thatGroup = getGroupPriority(requestMemberToCompare);

        int result;
        // Two participants in the same group, such as two Joined members, are ordered by their
        // display names.
        if (thisGroup == thatGroup) {
            // Compares the names.
            String thisName = requestMember.getDisplayName();
            String thatName = requestMemberToCompare.getDisplayName();
            result = compareNames(thisName, thatName);
        } else {
            if (thisGroup < thatGroup) {
                result = -1;
            } else {
                result = 1;
            }
        }
        return result;
    }
}
