/*
 * Shows loaded entries grouped under section headers, lets the user search them from the options
 * menu, and opens a conversation when an entry is tapped. A subclass supplies the loader through
 * getNewLoader. onCreateLoader shows the progress bar and hides the empty views, and
 * onLoadFinished turns the result into Section and Entry rows for the shared
 * IndexedEntryListAdapter. Selection and focus changes publish the highlighted entry's address to
 * InputManager as an ENTRY_LIST override, which is cleared on focus loss, on empty selection and
 * in onStop. The search view exists only after the search item is first expanded, so code outside
 * the expand listener checks mSearchView for null.
 */
package com.motorola.ptt.entry.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class EntryListFragment extends ListFragment implements View.OnCreateContextMenuListener, LoaderManager.LoaderCallbacks<List<Entry>> {
    /**
     * Set only when the host context implements SearchListener, and told when search starts and
     * stops.
     */
    private SearchListener mSearchListener;
    /**
     * Assigned on the first expansion of the search menu item and null until then.
     */
    private SearchView mSearchView;
    protected static final int LOADER_ENTRIES = 0;

    /**
     * Created in onCreate, so it exists before the view setup and the loader callbacks use it.
     */
    protected IndexedEntryListAdapter mEntryListAdapter;
    protected View mEmptyView;
    protected ProgressBar mProgressBar;
    protected ImageView mEmptyImage;
    protected TextView mEmptyTextTitle;
    protected TextView mEmptyTextDescription;
    protected Button mEmptyButton;
    protected TextView mSearchHeader;
    protected ImageView mEmptySearchImage;
    protected TextView mEmptySearchTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEntryListAdapter = new IndexedEntryListAdapter(getContext());
        setListAdapter(mEntryListAdapter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        //Fast moving
        ListView listView = getListView();
        listView.setFastScrollEnabled(true);

        //Context menu
        listView.setOnCreateContextMenuListener(this);
        listView.setItemsCanFocus(true);

        // Keeps an empty view already attached to the list and otherwise uses the layout's empty
        // view.
        if (listView.getEmptyView() == null) {
            listView.setEmptyView(view.findViewById(R.id.empty));
        }

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // assignOverridenAddress skips section headers, so only entry rows publish an
                // address.
                assignOverridenAddress(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
            }
        });

        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
                } else {
                    // On gaining focus, position 1 is selected because after a load position 0 is
                    // the leading section header, and that entry's address is then published.
                    listView.requestFocus();
                    listView.setSelection(1);
                    assignOverridenAddress(listView.getSelectedItemPosition());
                }
            }
        });

        //Contacts list page and empty view
        mEmptyView = view.findViewById(R.id.empty);
        mProgressBar = view.findViewById(com.motorola.mototalk.R.id.progress_bar);
        mEmptyImage = view.findViewById(R.id.empty_image);
        mEmptyTextTitle = view.findViewById(R.id.empty_text_title);
        mEmptyTextDescription = view.findViewById(R.id.empty_text_description);
        mEmptyButton = view.findViewById(R.id.add_button);

        //Search page and empty search view
        mSearchHeader = view.findViewById(R.id.search_header);
        mEmptySearchImage = view.findViewById(com.motorola.mototalk.R.id.image_view_empty_search);
        mEmptySearchTitle = view.findViewById(R.id.title_empty_search);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Publishes the selected entry's address again on return. When nothing is selected the
        // position is negative, and assignOverridenAddress ignores it.
        assignOverridenAddress(getListView().getSelectedItemPosition());
        FloatingActionButton floatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
        // The action button is shown only while the adapter holds rows.
        if (floatingActionButton != null) {
            if (mEntryListAdapter.getCount() == 0 && getActivity() != null) {
                floatingActionButton.hide();
            } else {
                floatingActionButton.show();
            }
        }
        // A non-empty query means search results are on screen, so the regular empty view stays
        // hidden.
        if ((mSearchView != null && mSearchView.getQuery() != null && !mSearchView.getQuery().toString().equals(""))) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Publishes the address of the row at position as the entry list's input override. Negative
     * positions and Section rows leave the current override unchanged.
     */
    private void assignOverridenAddress(int position) {
        if (position >= 0) {
            NamedListItem item = mEntryListAdapter.getItem(position);
            if (item instanceof Entry) {
                String address = ((Entry) item).getAddress();
                InputManager.getInstance().setOverriddenAddress(new OverriddenAddress(address, OverriddenOrigin.ENTRY_LIST));
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Only a host that implements SearchListener is kept; any other host leaves
        // mSearchListener null.
        if (context instanceof SearchListener) {
            mSearchListener = (SearchListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Dropped so the detached fragment keeps no reference to the host.
        mSearchListener = null;
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears this list's override so its address does not outlast the visible screen.
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Taps on section headers do nothing, and an entry tap opens a conversation for its
        // address.
        NamedListItem item = mEntryListAdapter.getItem(position);
        if (item instanceof Entry) {
            String address = ((Entry) item).getAddress();
            PttUtils.openConversation(getActivity(), address);
        }
    }

    @Override
    public Loader<List<Entry>> onCreateLoader(int id, Bundle args) {
        // Each new load starts with the progress bar shown and the empty-state views hidden, so no
        // empty message shows while data is pending.
        mProgressBar.setVisibility(View.VISIBLE);

        View emptyView = getListView().getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        } else {
            // When the list has no empty view, each view referenced by the activity's empty Group
            // is hidden one by one.
            Activity activity = getActivity();
            if (activity != null) {
                Group group = activity.findViewById(R.id.empty);
                for (int referencedId : group.getReferencedIds()) {
                    activity.findViewById(referencedId).setVisibility(View.GONE);
                }
            }
        }
        if (getActivity() != null) {
            // Requests a rebuild of the options menu for the new load.
            getActivity().invalidateOptionsMenu();
        }

        return getNewLoader();
    }

    /**
     * Subclasses return the loader that supplies this list's entries.
     */
    protected abstract Loader<List<Entry>> getNewLoader();

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tears down the entries loader together with the fragment.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ENTRIES);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Entry>> loader, List<Entry> result) {
        mProgressBar.setVisibility(View.GONE);
        List<NamedListItem> items = new ArrayList<>(result.size() + 27);
        String lastInitial = null;
        // Adds a Section whenever an entry's normalized index differs from the previous one, so
        // the result must already be ordered by that index to get one header per group. For
        // example, if Anna and Alex map to one index and Bob to another, the rows become section,
        // Anna, Alex, section, Bob. The first entry always gets a header because lastInitial
        // starts as null.
        for (Entry entry : result) {
            String title = StringUtils.getNormalizedIndex(entry.getDisplayName());
            if (!title.equals(lastInitial)) {
                items.add(new Section(title));
                lastInitial = title;
            }

            items.add(entry);
        }

        // Read before setItems, so focus moves to the list only on the first fill of an empty
        // adapter and later reloads keep the user's place.
        boolean shouldScroll = mEntryListAdapter.getCount() == 0;

        mEntryListAdapter.setItems(items);
        updateSearchHeader();

        // Position 1 is the first entry, just after the leading header. This is skipped while the
        // search view has focus, so typing is not interrupted.
        if (mSearchView != null && !mSearchView.hasFocus() && shouldScroll) {
            getListView().requestFocus();
            getListView().setSelection(1);
        }

        FloatingActionButton floatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
        // An empty result hides both the options menu, which removes search, and the action
        // button.
        if (result.size() == 0 && getActivity() != null) {
            setHasOptionsMenu(false);
            floatingActionButton.hide();
        } else {
            setHasOptionsMenu(true);
            floatingActionButton.show();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Entry>> loader) {
        // The loader's data is no longer valid, so the rows are dropped and the progress bar stays
        // up until the next result.
        mProgressBar.setVisibility(View.VISIBLE);
        mEntryListAdapter.clear();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final FloatingActionButton floatingActionButton = ((MainActivity) getActivity()).getFloatingActionButton();
        MenuItem menuItem = menu.findItem(R.id.search);

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The SearchView is fetched on expansion, and its query listener is attached again
                // each time the item expands.
                mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
                mSearchView.setQueryHint(getString(R.string.share_search_hint));
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filters on every keystroke. When nothing matches, the empty-search image
                        // and title replace the regular empty view and the count header.
                        mEntryListAdapter.filter(newText);

                        if (mEntryListAdapter.getCount() == 0 && getActivity() != null) {
                            floatingActionButton.hide();
                            mEmptySearchImage.setVisibility(View.VISIBLE);
                            mEmptySearchImage.setImageResource(R.drawable.empty_search);
                            mEmptySearchTitle.setVisibility(View.VISIBLE);
                            mEmptySearchTitle.setText(R.string.empty_search);
                            mEmptyView.setVisibility(View.GONE);
                            mSearchHeader.setVisibility(View.GONE);
                        } else {
                            floatingActionButton.show();
                            mEmptySearchImage.setVisibility(View.GONE);
                            mEmptySearchTitle.setVisibility(View.GONE);
                            // The count header comes back only when the filtered adapter has rows.
                            if (!mEntryListAdapter.isEmpty()) {
                                mSearchHeader.setVisibility(View.VISIBLE);
                            }
                        }
                        updateSearchHeader();
                        return false;
                    }
                });

                // Entering search swaps the regular empty-state texts and image for the search
                // header.
                mSearchHeader.setVisibility(View.VISIBLE);
                mEmptyTextTitle.setVisibility(View.GONE);
                mEmptyTextDescription.setVisibility(View.GONE);
                mEmptyImage.setVisibility(View.GONE);

                mSearchListener.onSearchStart();

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mEmptyTextTitle.setVisibility(View.VISIBLE);
                mEmptyTextDescription.setVisibility(View.VISIBLE);
                mEmptyImage.setVisibility(View.VISIBLE);
                if (mSearchView != null) {
                    // The query is cleared before the listener is detached, so the text change
                    // still reaches the filter and the list is not left filtered.
                    mSearchView.setQuery("", false);
                    mSearchView.clearFocus();
                    mEmptySearchTitle.setText("");

                    mSearchListener.onSearchStop();
                    mEmptySearchImage.setVisibility(View.GONE);
                    mEmptySearchTitle.setVisibility(View.GONE);
                    mSearchHeader.setVisibility(View.GONE);
                    // Leaving search shows the regular empty view again only when the adapter has
                    // no rows.
                    if (mEntryListAdapter.getCount() <= 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                    mSearchView.setOnQueryTextListener(null);
                }

                return true;
            }
        });
    }

    /**
     * The match count both selects the plural form and fills in the number; in English, a count of
     * 1 picks the "one" form and 5 picks the "other" form.
     */
    private void updateSearchHeader() {
        mSearchHeader.setText(getResources().getQuantityString(R.plurals.search_found_count, mEntryListAdapter.getSearchItemsCount(), mEntryListAdapter.getSearchItemsCount()));
    }
}
