/*
 * Holds the single current conversation controller for the process. getConversationController
 * destroys the previous controller, picks a controller class from the address type, stores the new
 * one and gives it the address. The query methods then answer about that stored controller. Every
 * query except isVoiceNoteRecording also requires the screen to be on.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.callmanager.crowd.CrowdCallController;
import com.motorola.ptt.callmanager.privatecall.PrivateCallController;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;

public class ConversationControllerFactory {
    /**
     * Created on the first getInstance call, under a class-level lock.
     */
    private static ConversationControllerFactory sSingleton;

    private IConversationController mCurrentCallActivityController;

    private ConversationControllerFactory() {
    }

    public static ConversationControllerFactory getInstance() {
        if (sSingleton == null) {
            synchronized (ConversationControllerFactory.class) {
                if (sSingleton == null) {
                    sSingleton = new ConversationControllerFactory();
                }
            }
        }
        return sSingleton;
    }

    public IConversationController getConversationController(
            IConversationContainer container, String addrs) {

        IConversationController controller = null;

        // The old controller is destroyed before it is replaced, so it stops the listeners and
        // loads it started.
        if (mCurrentCallActivityController != null) {
            mCurrentCallActivityController.destroy();
        }

        switch (PttUtils.getAddressType(addrs)) {
        case Crowd:
            controller = new CrowdCallController(container);
            break;
        case TalkGroup:
            // With the feature off, control falls through to default, so a talk-group address gets
            // a PrivateCallController.
            if (MainApp.isTalkGroupFeatureOn()) {
                controller = new TalkgroupCallController(container);
                break;
            }
            // The default action will be handling non talk group and crowd numbers
        default:
            controller = new PrivateCallController(container);
            break;
        }

        mCurrentCallActivityController = controller;
        // The address is set only after the controller is stored; for contact-based controllers
        // this starts the first contact load.
        mCurrentCallActivityController.setAddress(addrs);
        return controller;
    }

    /**
     * Needs an exact, non-null address match; a controller with a null address is never visible.
     */
    public boolean isConversationVisible(String addrs) {
        return PowerManagerUtils.isScreenOn()
                && mCurrentCallActivityController != null
                && mCurrentCallActivityController.getAddress() != null
                && mCurrentCallActivityController.getAddress().equals(addrs)
                && mCurrentCallActivityController.isVisible();
    }

    /**
     * A null addrs matches any address, which is how the no-argument overload asks whether any
     * conversation is active.
     */
    public boolean isConversationActive(String addrs) {
        return PowerManagerUtils.isScreenOn()
                && mCurrentCallActivityController != null
                && (addrs == null || (mCurrentCallActivityController.getAddress() != null && mCurrentCallActivityController
                .getAddress().equals(addrs)))
                && mCurrentCallActivityController.isActive();
    }

    public boolean isConversationActive() {
        return isConversationActive(null);
    }

    public boolean isVoiceNoteRecording() {
        return mCurrentCallActivityController != null
                && mCurrentCallActivityController.isVoiceNoteRecording();
    }

    /**
     * Returns the address only while isConversationActive holds for it, so it returns null when
     * the screen is off or the controller is inactive.
     */
    public String getCurrentActiveAddress() {
        if (mCurrentCallActivityController != null) {
            String addr = mCurrentCallActivityController.getAddress();
            if (addr != null && isConversationActive(addr)) {
                return addr;
            }
        }
        return null;        
    }
}
