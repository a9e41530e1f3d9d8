/*
 * Keeps registrants in an ArrayList guarded by the instance lock. To notify, it walks the list and
 * lets each registrant send its own message. A registrant whose handler is gone is cleared during
 * that walk, and the next add or remove removes it.
 */
package com.motorola.ptt.frameworks.os;

import android.os.Handler;

import java.util.ArrayList;

/**
 * The handlers registered for one event. Registrants whose handler is gone are dropped when the
 * list is notified.
 */
public class RegistrantList {
    private final ArrayList<Registrant> registrants = new ArrayList<>();

    public synchronized void add(Handler h, int what, Object obj) {
        add(new Registrant(h, what, obj));
    }

    public synchronized void addUnique(Handler h, int what, Object obj) {
        // Removing first leaves the handler with exactly one registration, whatever what and obj
        // it had before.
        remove(h);
        add(new Registrant(h, what, obj));
    }

    public synchronized void add(Registrant r) {
        removeCleared();
        registrants.add(r);
    }

    private synchronized void removeCleared() {
        for (int i = registrants.size() - 1; i >= 0; i--) {
            if (registrants.get(i).refH == null) {
                registrants.remove(i);
            }
        }
    }

    private synchronized void internalNotifyRegistrants(Object result, Throwable exception) {
        // Entries cleared during this loop are not removed here, so the loop never changes the
        // list it iterates.
        for (Registrant r : registrants) {
            r.internalNotifyRegistrant(result, exception);
        }
    }

    public void notifyResult(Object result) {
        internalNotifyRegistrants(result, null);
    }

    public void notifyRegistrants(AsyncResult ar) {
        internalNotifyRegistrants(ar.result, ar.exception);
    }

    public synchronized void remove(Handler h) {
        for (Registrant r : registrants) {
            Handler rh = r.getHandler();
            // Besides the given handler, entries whose handler is already gone are cleared and
            // purged.
            if (rh == null || rh == h) {
                r.clear();
            }
        }
        removeCleared();
    }
}
