/*
 * Loads the crowd entries on a background thread through loadCrowds and asks for a reload whenever
 * content under the crowds URI changes, using an observer that is registered and unregistered
 * through the base-class hooks.
 */
package com.motorola.ptt.entry.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.GenericEntryLoader;

import java.util.List;

public class CrowdListLoader extends GenericEntryLoader<List<Entry>> {

    /**
     * The Handler is built on the thread that constructs the loader, so change callbacks are
     * posted to that thread's Looper before onContentChanged triggers a reload.
     */
    private final ContentObserver mCrowdObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean self) {
            onContentChanged();
        }
    };

    @NonNull
    @Override
    public List<Entry> loadInBackground() {
        return loadCrowds();
    }

    public CrowdListLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void registerObservers() {
        // Passing true also reports changes to URIs beneath CROWDS_URI, not just the URI itself.
        getContext().getContentResolver().registerContentObserver(NdmContract.CROWDS_URI, true, mCrowdObserver);
    }

    @Override
    protected void unregisterObservers() {
        getContext().getContentResolver().unregisterContentObserver(mCrowdObserver);
    }
}
