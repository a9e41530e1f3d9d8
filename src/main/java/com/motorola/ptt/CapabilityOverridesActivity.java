/*
 * Edits capability overrides for the device itself and for targets, each in its own RecyclerView
 * backed by a CapabilityAdapter (true for self, false for target) with "minimal" and "assume all"
 * buttons. A checkbox per side gates editing: setSelfViewStatus and setTargetViewStatus enable or
 * disable that side's adapter, list and both buttons together. Unchecking also clears that side's
 * overrides in CapabilityManager by passing null. At the end of onCreate the checkboxes are seeded
 * from the manager's current override state, and the view status is applied explicitly as well.
 */
package com.motorola.ptt;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.capabilities.ui.CapabilityAdapter;

public class CapabilityOverridesActivity extends BaseActivity {

  private RecyclerView mSelfRecyclerView;
  private RecyclerView mTargetRecyclerView;
  private CapabilityAdapter mSelfAdapter;
  private CapabilityAdapter mTargetAdapter;

  private View mMinimalSelfButton;
  private View mAllSelfButton;
  private View mMinimalTargetButton;
  private View mAllTargetButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.capability_settings);

    final Toolbar toolbar = (Toolbar) findViewById(com.motorola.mototalk.R.id.tool_bar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // Shows the up arrow in the toolbar set as the action bar just above.
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    // Setup the self Capability List
    mSelfRecyclerView = findViewById(R.id.self_capabilities_list);
    mSelfRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    // Fixed size lets the list skip re-measuring itself when adapter contents change.
    mSelfRecyclerView.setHasFixedSize(true);
    mSelfRecyclerView.setItemAnimator(new DefaultItemAnimator());
    mSelfAdapter = new CapabilityAdapter(this, true);
    mSelfRecyclerView.setAdapter(mSelfAdapter);
    // Starts disabled; the real state is applied once the checkbox state is read at the end of
    // onCreate.
    mSelfRecyclerView.setEnabled(false);

    // Setup the Target Capability List
    mTargetRecyclerView = findViewById(R.id.target_capabilities_list);
    mTargetRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    mTargetRecyclerView.setHasFixedSize(true);
    mTargetRecyclerView.setItemAnimator(new DefaultItemAnimator());
    mTargetAdapter = new CapabilityAdapter(this, false);
    mTargetRecyclerView.setAdapter(mTargetAdapter);
    mTargetRecyclerView.setEnabled(false);

    // Setup Self Minimal Button
    mMinimalSelfButton = findViewById(R.id.self_minimal);

    mMinimalSelfButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The clicked view's context is passed on, so the adapter can reach app resources or
        // services when applying the minimal set.
        mSelfAdapter.enableMinimal(v.getContext());
      }
    });

    // Setup Self Assume All Button
    mAllSelfButton = findViewById(R.id.self_assume_all);

    mAllSelfButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same pattern as the minimal button, but applies the adapter's "all" set.
        mSelfAdapter.enableAll(v.getContext());
      }
    });

    // Setup Target Minimal Button
    mMinimalTargetButton = findViewById(R.id.target_minimal);
    mMinimalTargetButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mTargetAdapter.enableMinimal(v.getContext());
      }
    });

    // Setup Target Assume All Button
    mAllTargetButton = findViewById(R.id.target_assume_all);

    mAllTargetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mTargetAdapter.enableAll(v.getContext());
      }
    });

    // Setup Target Checkbox
    final CapabilityManager capabilityManager = CapabilityManager.getInstance(this);
    final CheckBox targetCheckBox = (CheckBox) findViewById(R.id.target_checkbox);
    targetCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
          // Passing null drops all target overrides; checking the box only unlocks editing and
          // writes nothing by itself.
          capabilityManager.setTargetCapabilitiesOverridden(null);
        }
        // Runs for both states so the list and buttons follow the box.
        setTargetViewStatus(isChecked);
      }
    });

    // Setup Self Checkbox
    final CheckBox selfCheckBox = (CheckBox) findViewById(R.id.self_checkbox);
    selfCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
          // Same as the target box: unchecking clears the self overrides before locking the
          // controls.
          capabilityManager.setOwnCapabilitiesOverridden(null);
        }
        setSelfViewStatus(isChecked);
      }
    });

    // Initialize checkbox and view status.
    boolean enabled = capabilityManager.areTargetsCapsOverridden();
    targetCheckBox.setChecked(enabled);
    setTargetViewStatus(enabled);

    // The self side repeats the same seeding from its own override flag.
    enabled = capabilityManager.areSelfCapsOverridden();
    selfCheckBox.setChecked(enabled);
    setSelfViewStatus(enabled);
  }

  /**
   * The adapter, list and both buttons are always toggled together, so no control stays active
   * while its checkbox is off.
   */
  private void setSelfViewStatus(boolean enabled) {
    mSelfAdapter.setEnabled(enabled);
    mSelfRecyclerView.setEnabled(enabled);
    mAllSelfButton.setEnabled(enabled);
    mMinimalSelfButton.setEnabled(enabled);
  }

  private void setTargetViewStatus(boolean enabled) {
    // Mirrors setSelfViewStatus for the target adapter, list and buttons.
    mTargetAdapter.setEnabled(enabled);
    mTargetRecyclerView.setEnabled(enabled);
    mAllTargetButton.setEnabled(enabled);
    mMinimalTargetButton.setEnabled(enabled);
  }

}
