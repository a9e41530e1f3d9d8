/*
 * Shows the talkgroup entries from TalkgroupListLoader inside the shared contact-list base
 * fragment, and fills the base's empty-state views with a group icon, help text and a button that
 * runs the base's floating-action-button handler. A long press builds a context menu titled with
 * the pressed entry's display name. Choosing an item looks the entry up again by adapter position.
 * It then views or edits the entry through its lookup URI, confirms and deletes it, or opens a
 * conversation with its address. A confirmed delete runs on a new background thread against the
 * content resolver.
 */
package com.motorola.ptt.entry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.TalkgroupListLoader;
import com.motorola.ptt.util.PttUtils;

import java.util.List;
import java.util.Objects;

public final class TalkgroupListFragment extends AbstractContactListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyImage.setImageResource(R.drawable.ic_empty_screen_group);
        // The help text takes the app name as its format argument.
        mEmptyTextTitle.setText(getString(R.string.noTalkgroupsHelpText,
                getString(R.string.app_name)));
        mEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFloatingActionButtonClicked();
            }
        });
        // The empty-state button uses the same label resource as the floating action button, so
        // both read alike.
        mEmptyButton.setText(getFloatingActionButtonDescription());
    }

    @Override
    protected Loader<List<Entry>> getNewLoader() {
        return new TalkgroupListLoader(getContext());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast assumes the menu was raised from an AdapterView row; info.position indexes the
        // adapter used on the next lines.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.group_list_context_menu, menu);
        }

        // Any touch listener on the list view is cleared once the context menu is built.
        getListView().setOnTouchListener(null);

        menu.setHeaderTitle(((Entry) mEntryListAdapter.getItem(info.position)).getDisplayName());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Entry entry;
        String ufmiNumber;
        Uri uri;
        AdapterView.AdapterContextMenuInfo info;
        // Starts true so each matched menu id reports the event handled; only unknown ids return
        // false and are passed on to other handlers.
        boolean consumed = true;

        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The entry is fetched before the switch, so its address and URI are read even when the id
        // matches no case.
        entry = (Entry) mEntryListAdapter.getItem(info.position);
        ufmiNumber = entry.getAddress();
        uri = entry.getLookupUri();

        switch (item.getItemId()) {
            case R.id.menu_view_group:
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.menu_edit_group:
                startActivity(new Intent(Intent.ACTION_EDIT, uri));
                break;
            case R.id.menu_delete_group:
                deleteTalkGroup(uri);
                break;
            case R.id.menu_talk_group_call:
                //Make call.
                PttUtils.openConversation(getActivity(), ufmiNumber);
                break;
            default:
                consumed = false;
        }

        return consumed;
    }

    /**
     * requireNonNull throws if the fragment is no longer attached when the dialog is built; the
     * null negative listener just dismisses it.
     */
    private void deleteTalkGroup(final Uri key) {
        AlertDialog dialog = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.group_delete)
                .setMessage(R.string.talkgroup_delete_confirm)
                .setNegativeButton(R.string.cancel_label, null)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The application context is taken at click time so the background thread
                        // holds no reference to the activity.
                        final Context context = Objects.requireNonNull(getActivity())
                                .getApplicationContext();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // With null selection arguments the delete is scoped by the URI
                                // alone; the returned row count is ignored.
                                context.getContentResolver().delete(key, null, null);
                            }
                        }).start();
                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (null != activity) {
            // The title is set again on each resume, after other screens of the host activity may
            // have changed it.
            activity.setTitle(R.string.menu_talkgroup);
        }
    }

    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.add_talkgroup;
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_add;
    }
}
