/*
 * Abstract AsyncTask that resolves one UFMI to a Contact on a background thread through
 * ContactLoadUtils.loadContact; subclasses receive the result. The Context is held weakly, so the
 * task does not keep it alive. The result is null when the context has been collected, contact
 * search is disabled, or the task was cancelled.
 */
package com.motorola.ptt.util.contactLoad;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ContactLoadTask extends AsyncTask<String, Void, Contact> {

    private final boolean mCanSearchContact;

    protected final WeakReference<Context> mWeakContext;

    public ContactLoadTask(Context context, boolean canReadContacts) {
        this(context, canReadContacts, true);
    }

    /**
     * The third flag is accepted but not stored; only the context and the contact-search flag
     * affect the load.
     */
    public ContactLoadTask(Context context,
            boolean canReadContacts,
            boolean addInserviceTaskFreeze) {

        mWeakContext = new WeakReference<>(context);
        mCanSearchContact = canReadContacts;
    }

    @Override
    protected Contact doInBackground(String[] params) {
        // execute must get exactly one UFMI; zero or two arguments throw here on the background
        // thread.
        if (params == null || params.length != 1) {
            throw new IllegalArgumentException(
                    "One address must be used as param at execute method");
        }

        if (isCancelled()) {
            return null;
        }

        String ufmi = params[0];
        Context context = mWeakContext.get();
        // Cancellation is checked again after getting the context, so a cancel arriving between
        // the two checks still skips the provider query.
        if (context != null && mCanSearchContact && !isCancelled()) {
            return ContactLoadUtils.loadContact(context, ufmi);
        }

        return null;
    }
}
