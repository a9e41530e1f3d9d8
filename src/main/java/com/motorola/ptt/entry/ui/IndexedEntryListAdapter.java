/*
 * Adds fast-scroll indexing to the entry list adapter over the Section rows among its items.
 * setItems records each section's normalized name and list position before passing the items on.
 * The SectionIndexer methods then read that map to convert between section indexes and row
 * positions.
 */
package com.motorola.ptt.entry.ui;

import android.content.Context;
import android.widget.SectionIndexer;

import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;

final class IndexedEntryListAdapter extends EntryListAdapter implements SectionIndexer {
    /**
     * Maps each normalized section key to its row position, in list order. A repeated key keeps
     * its first slot but takes the later position.
     */
    private LinkedHashMap<String, Integer> mSections = new LinkedHashMap<>();

    IndexedEntryListAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void setItems(List<? extends NamedListItem> items) {
        mSections.clear();
        for (int i = 0; i < items.size(); i++) {
            NamedListItem item = items.get(i);
            if (item instanceof Section) {
                Section section = (Section) item;

                mSections.put(StringUtils.getNormalizedIndex(section.getName()),
                        Integer.valueOf(i));
            }
        }
        super.setItems(items);
    }

    @Override
    public Object[] getSections() {
        return mSections.keySet().toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        Object[] sections = mSections.keySet().toArray();
        // A section index past the end is clamped to the last section.
        section = Math.min(section, sections.length - 1);
        String key = (String) sections[section];
        return mSections.get(key).intValue();
    }

    @Override
    public int getSectionForPosition(int position) {
        int i = 0;
        int end = mSections.size();
        while (i != end) {
            // Narrows the range [i, end) to the first section that starts after position. For
            // example, with sections at 0, 3 and 7 and position 5, the loop ends with i = 2, so
            // section 1 (start 3) is returned.
            int mystart = (end - i) / 4 + i;
            if (getPositionForSection(mystart) <= position) {
                i = mystart + 1;
            } else {
                end = mystart;
            }
        }
        i--;
        return Math.max(0, i);
    }
}
