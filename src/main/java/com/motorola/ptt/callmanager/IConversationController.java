package com.motorola.ptt.callmanager;

import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;

/**
 * Logic for one conversation screen. The factory keeps at most one instance and destroys it before
 * creating the next.
 */
public interface IConversationController extends IConversationDispatcher {

    /**
     * Forward the the user selection back to the controller so the action can be taken.
     * 
     * @param item
     *            the selected menu item
     * 
     * @return true if the event was handled, false otherwise
     */
    boolean onOptionsItemSelected(int item);

    /**
     * May depend on loaded contact data; TalkgroupCallController returns a different menu once a
     * contact is found.
     */
    int getMenuResource();

    TwoButtonsControlBar<? extends ControlBarListener> getBottomFragment(
            boolean isKeyguardSecure);

    TopBarFragment getTopFragment();

    void start();

    void stop();

    /**
     * Must release registrations and background tasks; the factory never reuses a destroyed
     * controller.
     */
    void destroy();

    /**
     * In contact-based controllers, this triggers a contact reload.
     */
    void setAddress(String address);

    /**
     * May be null, so callers check before comparing.
     */
    String getAddress();

    void setInitCallRequested(boolean originatedHere);

    boolean isVisible();

    void onBackStackEntryChanged(String top);

    void onBundleUpdated();

    void onResume();

    /**
     * Check with the controller to see if it's OK to exit the controller. Some of the controller
     * requires the call to be ended before exiting.
     * 
     * @return true if the controller knows it will be OK, false otherwise
     */
    boolean canDismissConversationContainer();

    /**
     * Returns what type of voice note the controller needs set.
     * 
     * @return the voice note type, or a negative number in case no change is required.
     */
    int getAutoVoiceNoteConfiguration();

    /**
     * Whenever the controller requires an earlier wakeup, this method should be called, but
     * only once, before pressing PTT. It doesn't mean that the user wants to talk at the moment
     * for sure.
     */
    void startEarlyWakeup();

    boolean isVoiceNoteRecording();

    boolean isActive();

    /**
     * The content of the view which in most case we want to replicate to the other frame on orient
     * changes.
     */
    ConversationContentFragment getContentFragment();
}
