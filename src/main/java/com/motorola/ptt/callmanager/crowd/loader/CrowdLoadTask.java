/*
 * Loads one crowd by its ID on a background thread and turns each member into a
 * CrowdCallParticipant keyed by address. It can also attach matching contacts, then hands the
 * crowd and participants to a listener on the main thread. Context and listener are held weakly. A
 * collected context makes doInBackground return null, and a collected listener silently drops the
 * result. Cancellation is checked between members and between contacts, and AsyncTask routes a
 * cancelled task's result to onCancelled rather than onPostExecute.
 */
package com.motorola.ptt.callmanager.crowd.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CrowdLoadTask extends AsyncTask<String, Void, LoadedCrowd> {
    private final WeakReference<Context> mWeakContext;
    private final WeakReference<CrowdLoadTaskListener> mWeakListener;
    private final boolean mCanSearchContact;

    /**
     * Default constructor for a {@link CrowdLoadTask}.
     *
     * @param context Context
     * @param listener {@link CrowdLoadTaskListener} to receive crowd updates.
     * @param canSearchContact Flag to control the contact search.
     */
    public CrowdLoadTask(Context context, boolean canSearchContact, CrowdLoadTaskListener listener) {
        mWeakContext = new WeakReference<>(context);
        mWeakListener = new WeakReference<>(listener);
        mCanSearchContact = canSearchContact;
    }

    @Override protected LoadedCrowd doInBackground(String... params) {
        final Context context = mWeakContext.get();

        // Exactly one crowd ID must be passed to execute. None or several throw here on the worker
        // thread, before any loading.
        if (params == null || params.length != 1) {
            throw new IllegalArgumentException("One address must be used as param at execute " +
                    "method");
        }

        LoadedCrowd loadedCrowd = null;
        if (context != null && !isCancelled()) {
            final String crowdId = params[0];

            final Crowd crowd = new CrowdDAO().getCrowd(context, crowdId, true);

            final Map<String, CrowdCallParticipant> participantsMap = new HashMap<>();

            final List<CrowdMember> members = crowd.getCrowdMembers();
            for (Iterator<CrowdMember> i = members.iterator(); i.hasNext() && !isCancelled(); ) {
                final CrowdMember member = i.next();
                // Ownership is an exact string match between the member address and the crowd's
                // owner address.
                final boolean isOwner = member.getAddress().equals(crowd.getOwnerAddress());
                final CrowdCallParticipant participant =
                        new CrowdCallParticipant(member, isOwner);
                // The map is keyed by address, so members sharing an address collapse into one
                // participant, with the later member replacing the earlier one.
                participantsMap.put(participant.getAddress(), participant);
            }

            final Map<String, CrowdCallParticipant> checkedParticipantsMap;
            if (mCanSearchContact) {
                checkedParticipantsMap = loadCrowdContacts(context, participantsMap);
            } else {
                checkedParticipantsMap = participantsMap;
            }

            // The list order follows HashMap iteration, not the crowd's member order.
            final List<CrowdCallParticipant> participants =
                    new ArrayList<>(checkedParticipantsMap.values());
            loadedCrowd = new LoadedCrowd(crowd, participants);
        }

        return loadedCrowd;
    }

    /**
     * Runs on the main thread. A null result, from a collected context or cancellation before
     * loading, produces no callback at all.
     */
    @Override protected void onPostExecute(LoadedCrowd loadedCrowd) {
        if (loadedCrowd != null) {
            final CrowdLoadTaskListener listener = mWeakListener.get();
            if (listener != null) {
                listener.onCrowdUpdated(loadedCrowd.getCrowd(), loadedCrowd.getParticipants());
            }
        }
    }

    /**
     * Looks up contacts for all participant addresses in one call. Each contact is attached to the
     * participant whose address equals the contact's UFMI, and contacts with no matching
     * participant are ignored. The same map is mutated and returned.
     */
    private Map<String, CrowdCallParticipant> loadCrowdContacts(Context context,
            Map<String, CrowdCallParticipant> participantsMap) {
        final List<Contact> contactList =
                ContactLoadUtils.loadContacts(context, participantsMap.keySet());

        for (final Iterator<Contact> i = contactList.iterator(); !isCancelled() && i.hasNext(); ) {
            final Contact contact = i.next();
            final CrowdCallParticipant foundParticipant = participantsMap.get(contact.getUfmi());
            if (foundParticipant != null) {
                foundParticipant.setContact(contact);
            }
        }

        // The local user's participant gets the "me" contact, replacing any match from the loop
        // above. This step runs even if cancellation stopped the loop early.
        final CrowdCallParticipant meParticipant =
                participantsMap.get(MainApp.getInstance().getIpDispatch().getDispatchId());
        if (meParticipant != null) {
            meParticipant.setContact(Contact.getMeContact(context));
        }

        return participantsMap;
    }
}
