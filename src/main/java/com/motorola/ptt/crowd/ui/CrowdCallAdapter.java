/*
 * Array adapter of crowd-member contacts with two modes, set by the action constant. In suggestion
 * mode it shows contacts filtered from a full list as the user types; in selection mode each row
 * carries a delete button. The displayed list starts empty, and ArrayFilter replaces it with
 * contacts whose normalized name or number contains the query, then asks the activity to request
 * profiles for them. getView reuses rows through a ViewCache tag and loads each contact's photo
 * through ProfileUtils. Deleting a row tells the activity and then removes the contact from this
 * adapter.
 */
package com.motorola.ptt.crowd.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CrowdCallAdapter extends ArrayAdapter<CrowdMemberContact> {
    /**
     * Stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewCache {
        public final TextView title;
        public final TextView subtitle;
        public final ImageView suggestionPhoto;
        public final ImageView contactDelete;

        public ViewCache(final TextView title, final TextView subtitle, final ImageView suggestionPhoto, final ImageView imageView) {
            this.title = title;
            this.subtitle = subtitle;
            this.suggestionPhoto = suggestionPhoto;
            this.contactDelete = imageView;
        }
    }

    private final int mAction;
    private final CrowdManagementActivity mCrowdCallActivity;
    private final LayoutInflater mInflater;
    /**
     * The full list that searches run against. The displayed items live separately in the
     * ArrayAdapter's own list.
     */
    private final List<CrowdMemberContact> mAllResultContacts;
    private Filter mCustomFilter;
    public static final int ACTION_SUGGESTION = 0;
    public static final int ACTION_SELECTION = 1;

    public CrowdCallAdapter(final CrowdManagementActivity crowdCallActivity, final List<CrowdMemberContact> allResultContacts,
        final int action) {
        // The base list is a new empty ArrayList, so nothing shows until items are added, for
        // example by publishResults.
        super(crowdCallActivity, R.layout.crowd_suggestion_contact, new ArrayList<CrowdMemberContact>());
        mCrowdCallActivity = crowdCallActivity;
        mAllResultContacts = allResultContacts;
        mAction = action;
        Context context = crowdCallActivity.getApplicationContext();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TextView titleTextView;
        final TextView subtitleTextView;
        final ImageView photoImageView;
        final ImageView deleteImageView;

        View internalConvertView = convertView;
        if (internalConvertView == null) {
            internalConvertView = mInflater.inflate(R.layout.crowd_suggestion_contact, parent, false);
            titleTextView = (TextView) internalConvertView.findViewById(R.id.title);
            subtitleTextView = (TextView) internalConvertView.findViewById(R.id.subtitle);
            photoImageView = (ImageView) internalConvertView.findViewById(R.id.suggestion_photo);
            deleteImageView = (ImageView) internalConvertView.findViewById(R.id.contact_delete);
            // The delete listener is attached only when a row is inflated. mAction is final, so
            // recycled rows in selection mode already have it.
            if (mAction == ACTION_SELECTION) {
                deleteImageView.setOnClickListener(mDeleteContactListener);
            }
            final ViewCache viewCache = new ViewCache(titleTextView, subtitleTextView, photoImageView, deleteImageView);
            internalConvertView.setTag(viewCache);
        } else {
            final ViewCache viewCache = (ViewCache) internalConvertView.getTag();
            titleTextView = viewCache.title;
            subtitleTextView = viewCache.subtitle;
            photoImageView = viewCache.suggestionPhoto;
            deleteImageView = viewCache.contactDelete;
        }
        final CrowdMemberContact entry = getItem(position);
        if (entry != null) {
            final String name = entry.getName();
            final String pttNumber = entry.getPttNumber();
            // The name becomes the title with the number as subtitle only when the name is present
            // and differs from the number. For example, name "Ann" with number "100" shows Ann
            // over 100; a null name shows 100 with the subtitle hidden.
            if (name != null && !name.isEmpty() && !name.equals(pttNumber)) {
                titleTextView.setText(name);
                subtitleTextView.setText(pttNumber);
                subtitleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setText(pttNumber);
                subtitleTextView.setVisibility(View.GONE);
            }
            final Profile profile = new Profile(pttNumber, name);
            ProfileUtils.loadImage(profile, photoImageView);
        }
        if (mAction == ACTION_SELECTION) {
            deleteImageView.setVisibility(View.VISIBLE);
            // The position is rewritten on every bind because recycled rows move. The delete
            // listener reads it back to find the contact.
            deleteImageView.setTag(position);
            internalConvertView.setFocusable(true);
        } else {
            deleteImageView.setVisibility(View.GONE);
            internalConvertView.setFocusable(false);
        }
        return internalConvertView;
    }

    private final View.OnClickListener mDeleteContactListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The tag is parsed back from its string form. The contact is looked up before remove
            // runs, so the activity and the adapter both act on the same object.
            final CrowdMemberContact entry = getItem(Integer.parseInt(view.getTag().toString()));
            mCrowdCallActivity.removeContact(entry);
            remove(entry);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        // Created lazily, giving one filter per adapter.
        if (mCustomFilter == null) {
            mCustomFilter = new ArrayFilter();
        }
        return mCustomFilter;
    }

    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence prefix) {
            final FilterResults results = new FilterResults();
            // A null, empty or whitespace-only prefix sets values to null and count to 0, which
            // leaves the display empty after publishResults clears it.
            if (prefix != null && prefix.toString().trim().length() != 0) {
                // The query is trimmed, normalized and lowercased. Names are lowercased and
                // normalized before the contains test, while the number is tested as it is; for
                // example, query "12" matches any contact whose number contains "12".
                final String query = StringUtils.getNormalizedString(prefix.toString().trim()).toLowerCase();
                // Sized for the whole list, since every contact could match.
                final List<CrowdMemberContact> entries = new ArrayList<CrowdMemberContact>(mAllResultContacts.size());
                for (final CrowdMemberContact entry : mAllResultContacts) {
                    String name = entry.getName();
                    String address = entry.getPttNumber();
                    // A null name is treated as empty, so only the number can match.
                    if (name != null) {
                        name = name.toLowerCase();
                    } else {
                        name = "";
                    }
                    if (StringUtils.getNormalizedString(name).contains(query) || address.contains(query)) {
                        entries.add(entry);
                    }
                }
                results.values = entries;
                results.count = entries.size();
            } else {
                results.values = null;
                results.count = 0;
            }
            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // publishResults runs on the UI thread after performFiltering completes on a worker
            // thread. The old items are cleared before the matches are added.
            clear();
            if (results.values != null) {
                final ArrayList<CrowdMemberContact> result = (ArrayList<CrowdMemberContact>) results.values;
                final List<Profile> profiles = new ArrayList<Profile>();
                addAll(result);
                for (int i = 0; i < result.size(); i++) {
                    profiles.add(new Profile(result.get(i).getPttNumber()));
                }
                // Profiles are requested only for the contacts now displayed.
                mCrowdCallActivity.requestProfiles(profiles);
            }
            // With no matches the adapter reports invalidated data instead of a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Checks the full list, not the filtered display, using CrowdMemberContact.equals, which
     * compares both name and number.
     */
    public boolean contains(final CrowdMemberContact contact) {
        return mAllResultContacts.contains(contact);
    }

}
