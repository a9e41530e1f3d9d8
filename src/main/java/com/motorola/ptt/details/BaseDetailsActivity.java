/*
 * Shared base for the detail screens: it keeps the conversation address across recreation. While
 * the screen is in the foreground it publishes that address as an input override and asks the app
 * to start early wakeup of it. onSaveInstanceState copies all launch extras into the saved state,
 * so onCreate can read "address" from either source. onResume sets the override and the wakeup,
 * onPause stops the wakeup, and onStop clears only overrides whose origin is event details.
 * Subclasses call getBarTitle to turn an event's type and subtype into a toolbar title.
 */
package com.motorola.ptt.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;

public abstract class BaseDetailsActivity extends BaseActivity {
    /**
     * Conversation address read under the "address" key; it stays null when neither the launch
     * extras nor the saved state carry it, and is then passed as null to the wakeup and override
     * calls.
     */
    protected String mAddress;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Intent i = getIntent();
        // Copying every launch extra, not only the address, lets a recreated instance read from
        // savedInstanceState the same keys that a fresh launch reads from the intent.
        Bundle extras = i.getExtras();
        if (extras != null) {
          outState.putAll(extras);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the intent; after recreation the saved state holds the copied
        // extras, so the same key is read there instead.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            if (extras != null) {
                mAddress = extras.getString("address", null);
            }
        } else {
            mAddress = savedInstanceState.getString("address", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing by origin removes only an override set with EVENT_DETAILS, so an override set
        // by another origin stays in place.
        InputManager.getInstance().clearOverriddenAddressFrom(
                OverriddenOrigin.EVENT_DETAILS);
    }

    @Override
    protected void onPause() {
        // Wakeup is stopped before the superclass pause, mirroring onResume, which starts it after
        // the superclass resume.
        MainApp.getInstance().stopEarlyWakeupOfTarget();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.getInstance().startEarlyWakeupOfTarget(mAddress);
        // Each resume installs a new override for this address and onStop clears it, so the
        // override lasts only while the screen is visible.
        InputManager.getInstance().setOverriddenAddress(
                new OverriddenAddress(mAddress, OverriddenOrigin.EVENT_DETAILS));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // The toolbar's up button behaves like the back key; other items go to the superclass.
        if (itemId == android.R.id.home) {

            onBackPressed();
            handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Call and Media events get a subtype-specific title, Location and Alert have fixed titles,
     * and any other type falls back to the generic details string.
     */
    protected String getBarTitle(ConversationEvent event) {
        int resId;

        switch (event.getType()) {
            case Call:
                resId = getCallDetailsTitle(event.getSubtype());
                break;

            case Media:
                resId = getMediaDetailsTitle(event.getSubtype());
                break;

            case Location:
                resId = R.string.details_location;
                break;

            case Alert:
                resId = R.string.details_alert;
                break;

            default:
                resId = R.string.details;
                break;
        }
        return getString(resId);
    }

    private int getCallDetailsTitle(int subtype) {
        // The subtype int is used as an index into the enum's declaration order, so it must lie
        // between 0 and values().length - 1 or the array access throws; constants not listed below
        // keep the generic title.
        ConversationEvent.EventCallSubtype callSubtype = ConversationEvent.EventCallSubtype.values()[subtype];
        int resId = R.string.details;
        switch (callSubtype) {
            case Private:
                resId = R.string.details_ptt_call;
                break;

            case FullDuplex:
                resId = R.string.details_fd_call;
                break;

            case Talkgroup:
                resId = R.string.details_tg;
                break;

            case Crowd:
                resId = R.string.details_crowd;
                break;
            default:
                break;

        }
        return resId;

    }

    private int getMediaDetailsTitle(int subtypeIndex) {

        int resId;
        // As for calls, the int is an ordinal into EventMediaSubtype and must be in range;
        // unlisted constants fall back to the generic details string.
        ConversationEvent.EventMediaSubtype subtype = ConversationEvent.EventMediaSubtype.values()[subtypeIndex];

        switch (subtype) {
            case TextOnly:
                resId = R.string.details_message;
                break;

            case VoiceNote:
                resId = R.string.details_voice_note;
                break;

            case Image:
                resId = R.string.details_image;
                break;

            case File:
                resId = R.string.details_file;
                break;

            case Contact:
                resId = R.string.details_contact;
                break;
            default:
                resId = R.string.details;
                break;
        }

        return resId;
    }

    /**
     * Returning true unconditionally keeps the options menu displayed whatever the subclass has
     * added to it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
}
