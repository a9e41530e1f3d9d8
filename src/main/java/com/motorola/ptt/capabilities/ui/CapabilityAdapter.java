/*
 * Shows one checkbox row per capability flag from the CapabilityManager's overridden set, either
 * the device's own set or the target's depending on the constructor flag, and writes each change
 * back. Every change path (a checkbox toggle, enableMinimal or enableAll) fetches the current
 * Capabilities, changes it, and passes it to setCapabilities, which stores it and then calls
 * reload to rebuild the item list from the manager and refresh every row. Rows follow enum order
 * with All skipped, and each item id is its enum ordinal, so ids stay stable across reloads.
 */
package com.motorola.ptt.capabilities.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;

import java.util.ArrayList;

public final class CapabilityAdapter extends RecyclerView.Adapter<CapabilityViewHolder> {
    /**
     * Rebuilt in place by reload and sized to the enum count, since at most that many items (all
     * but All) are added.
     */
    private final ArrayList<CapabilityItem> mCapabilityItems;
    /**
     * Fixed at construction; picks own versus target capabilities for both reading and writing.
     */
    private final boolean mSelfCapabilities;

    /**
     * Applied to every checkbox on bind and false by default, so rows render disabled until
     * setEnabled(true) is called.
     */
    private boolean mEnabled;

    public CapabilityAdapter(Context context, boolean selfCapabilities) {
        mCapabilityItems = new ArrayList<>(CapabilitiesIndex.values().length);
        mSelfCapabilities = selfCapabilities;
        // Stable ids, taken from getItemId, let RecyclerView match rows across the
        // notifyDataSetChanged calls that reload makes.
        setHasStableIds(true);
        reload(context);
    }

    private Capabilities getCapabilities(Context context) {
        CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
        return mSelfCapabilities ? capabilityManager.getOwnCapabilitiesOverridden() :
                               capabilityManager.getTargetCapabilitiesOverridden();
    }

    private void reload(Context context) {
        mCapabilityItems.clear();
        Capabilities capabilities = getCapabilities(context);
        // A null set leaves the list empty, so the adapter shows no rows.
        if (capabilities != null) {
            for (CapabilitiesIndex mask : CapabilitiesIndex.values()) {
                // All gets no row of its own.
                if (mask != CapabilitiesIndex.All) {
                    boolean isCapable = capabilities.isCapabilityCapable(mask);
                    CapabilityItem item = new CapabilityItem(mask.name(), isCapable, mask);
                    mCapabilityItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public CapabilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.capability_entry, parent, false);
        return new CapabilityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CapabilityViewHolder holder, int position) {
        final CapabilityItem capabilityItem = mCapabilityItems.get(position);
        holder.mCheckBox.setEnabled(mEnabled);
        holder.mCheckBox.setText(capabilityItem.getName());
        // The old listener is removed before setChecked so that restoring the stored state on a
        // recycled holder does not fire the previous row's listener and write a change to the
        // manager.
        holder.mCheckBox.setOnCheckedChangeListener(null);
        holder.mCheckBox.setChecked(capabilityItem.isState());
        holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context context = holder.itemView.getContext();
                capabilityItem.setState(isChecked);
                Capabilities capabilities = getCapabilities(context);
                // Fetches a fresh set from the manager instead of using a cached one and flips
                // only this row's bit; setCapabilities then stores the set and reloads every row.
                capabilities.changeBitState(capabilityItem.getCapabilityMask(), isChecked);
                setCapabilities(context, capabilities);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCapabilityItems.size();
    }

    @Override
    public long getItemId(int position) {
        return mCapabilityItems.get(position).getId();
    }

    public void enableMinimal(Context context) {
        Capabilities capabilities = getCapabilities(context);
        if (capabilities == null) {
            // With no stored set, a Capabilities built with a null argument is used as the base.
            capabilities = new Capabilities(null);
        }
        capabilities.enableMinimal();
        setCapabilities(context, capabilities);
    }

    public void enableAll(Context context) {
        Capabilities capabilities = getCapabilities(context);
        if (capabilities == null) {
            capabilities = new Capabilities(null);
        }
        capabilities.enableAll();
        setCapabilities(context, capabilities);
    }

    private void setCapabilities(Context context, Capabilities capabilities) {
        CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
        if (mSelfCapabilities) {
            capabilityManager.setOwnCapabilitiesOverridden(capabilities);
        } else {
            capabilityManager.setTargetCapabilitiesOverridden(capabilities);
        }
        // Reloads so the rows show what the manager now returns, not only the bit just changed.
        reload(context);
    }

    public void setEnabled(boolean isEnabled) {
        mEnabled = isEnabled;
        // A full refresh is needed because the enabled flag is only applied during bind.
        notifyDataSetChanged();
    }
}
