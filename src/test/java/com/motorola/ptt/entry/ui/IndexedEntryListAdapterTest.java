/*
 * Checks IndexedEntryListAdapter's section index and filter over one fixed list. setItems gives
 * the rows A(0), Ann(1), Ávila(2), B(3), Bob(4), C(5) and Crew(6), and each test reads positions
 * and names back through getCount and getItem.
 */
package com.motorola.ptt.entry.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.motorola.ptt.entry.CrowdEntry;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The entry lists' section index and search, over rows laid out as EntryListFragment lays them.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexedEntryListAdapterTest {
    /**
     * The crowd's address; a search for its prefix shows that crowd addresses are not matched.
     */
    private static final String CROWD = "0a1b2c3d-0000-1111-2222-333344445555";

    private IndexedEntryListAdapter adapter;

    @Before
    public void setUp() {
        adapter = new IndexedEntryListAdapter(RuntimeEnvironment.getApplication());
        List<NamedListItem> items = new ArrayList<>(Arrays.asList(
                new Section("A"),
                new Entry("Ann", "1*2*3", null),
                new Entry("Ávila", "1*2*5", null),
                new Section("B"),
                new Entry("Bob", "1*2*4", null),
                new Section("C"),
                new CrowdEntry("Crew", CROWD, true)));
        adapter.setItems(items);
    }

    /**
     * Names of the visible rows in order, headers included, so the assertions see which sections
     * survive a filter.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    @Test
    public void sectionsIndexTheirHeaderRows() {
        assertArrayEquals(new Object[]{"A", "B", "C"}, adapter.getSections());
        // Section 1 is "B", whose header is row 3; row 4 (Bob) maps back to section 1.
        assertEquals(3, adapter.getPositionForSection(1));
        assertEquals(1, adapter.getSectionForPosition(4));
        assertEquals(0, adapter.getPositionForSection(0));
    }

    @Test
    public void searchMatchesNamesWithoutAccentsAndDropsEmptySections() {
        // "avi" matches "Ávila" once accents are ignored; Ann drops out, A stays as Ávila's
        // header, and the emptied B and C go. The search count is 1 because it counts the entry
        // but not its header.
        adapter.filter("avi");
        assertEquals(Arrays.asList("A", "Ávila"), names());
        assertEquals(1, adapter.getSearchItemsCount());

        // An entry's address is searched too: "2*4" is in Bob's.
        adapter.filter("2*4");
        assertEquals(Arrays.asList("B", "Bob"), names());

        // An empty filter brings back all seven rows.
        adapter.filter("");
        assertEquals(7, adapter.getCount());
    }

    @Test
    public void crowdsAreFoundByNameOnly() {
        // The crowd's address prefix finds nothing, not even its section.
        adapter.filter("0a1b");
        assertEquals(0, adapter.getCount());

        adapter.filter("cre");
        assertEquals(Arrays.asList("C", "Crew"), names());
    }
}
