/*
 * Removes duplicates in place from a list of items that can merge with each other, comparing each
 * remaining item with every later one.
 */
package com.motorola.ptt.util;

import java.util.List;

/**
 * Merges the items of a list that stand for the same thing, keeping the first of each group.
 */
public final class Collapser {

    public interface Collapsible<T> {
        /**
         * Merges t into this item; returns true when they were merged.
         */
        boolean collapseWith(T t);

        boolean shouldCollapseWith(T t);
    }

    private Collapser() {
    }

    /**
     * Each item is merged into the first earlier item it collapses with and then removed, so the
     * list keeps its order.
     */
    public static <T extends Collapsible<T>> void collapseList(List<T> list) {
        // list.size() is read again on every pass because removals shrink the list.
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            for (int j = i + 1; j < list.size(); ) {
                T other = list.get(j);
                // An item is removed only when shouldCollapseWith agrees and collapseWith reports
                // a merge; a refused merge keeps both. For [a, b, a2] with a and a2 matching, a2
                // is merged into a and the list becomes [a, b].
                if (item.shouldCollapseWith(other) && item.collapseWith(other)) {
                    // j is not advanced after a removal, because the next item has moved into
                    // index j.
                    list.remove(j);
                } else {
                    j++;
                }
            }
        }
    }
}
