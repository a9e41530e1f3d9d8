/*
 * Base row of the entry list: an item type that the adapter also uses as its view type, plus a
 * display name that can be changed.
 */
package com.motorola.ptt.entry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NamedListItem {

    public static final int LIST_ITEM = 0;
    public static final int LIST_SECTION = 1;
    public static final int LIST_RECENT = 2;
    private final int mItemType;
    protected String mName;

    NamedListItem(@ListItemType int itemType, String name) {
        mItemType = itemType;
        mName = name;
    }

    public int getItemType() {
        return mItemType;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both names are null and the types match, or when the names are equal. In the
        // named case the type is not compared, so Section("A").equals(x) holds for any item x
        // named "A".
        return o instanceof NamedListItem
                && ((((NamedListItem)o).getItemType() == getItemType() && ((NamedListItem)o).getName() == null && getName() == null)
                || (((NamedListItem)o).getName() != null && ((NamedListItem)o).getName().equals(getName())));
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ListItemType {}
}
