/*
 * Hosts a RecyclerView of crowd participants backed by a CrowdMemberListAdapter. The adapter
 * exists from construction, so setMembers may be called before or after the view is created; the
 * list is attached to the RecyclerView in onViewCreated.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;

import java.util.List;

public final class CrowdMemberListFragment extends Fragment {

    /**
     * Created with the fragment, not the view, so members set before onViewCreated are kept and
     * shown once the adapter is attached.
     */
    private final CrowdMemberListAdapter mAdapter = new CrowdMemberListAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crowd_member_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.crowd_member_recycler);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter's data changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Forwards to the adapter, which sorts the given list in place and refreshes all rows.
     */
    public void setMembers(List<CrowdCallParticipant> members) {
        mAdapter.setMembers(members);
    }

}
