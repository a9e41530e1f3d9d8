/*
 * Routes dispatch phone requests to the call tracker (mCT), service state tracker (mSST), SAND
 * pinger and one command interface per technology: NDM through mNdmRil and OMICRON through
 * mXmppRil. Either interface may be null, and a ServiceMaskTracker is created only for an
 * interface that exists. attach() registers this object for self-capability changes and pushes the
 * private-fleet flag to both interfaces. detach(boolean) unregisters it, while attach(boolean)
 * only forwards to mSST and does not register. Calls that pick no technology default to NDM,
 * except crowd calls, which always use OMICRON.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchPhoneBase;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * {@hide}
 */
public class IdenDispatchPhone extends DispatchPhoneBase implements
        CapabilityManager.ISelfCapabilitiesChangedListener {

    /**
     * Tag passed to every OLog call in this class.
     */
    static final String LOG_TAG = "Omega";

    // Holds command interface for each supported technology
    final DispatchCommandsInterface mNdmRil;
    /**
     * Either interface may be null; a null one is skipped only where the code checks for it
     * (constructor, maskServices, updatePrivateFleet, setTalkgroupSilentSetting), so the other
     * callers need that interface to exist.
     */
    final DispatchCommandsInterface mXmppRil;

    // Service masking tracker for each supported type
    ServiceMaskTracker mNdmServiceMaskTracker;
    /**
     * Each stays null when its command interface was null at construction, so every use checks it
     * first.
     */
    ServiceMaskTracker mXmppServiceMaskTracker;

    // Trackers
    final IdenCallTracker mCT;
    final IdenServiceStateTracker mSST;
    final SandPinger mSandPinger;

    public IdenDispatchPhone(Context context, DispatchCommandsInterface ndmRil,
            DispatchCommandsInterface xmppRil) {
        super(context);

        mNdmRil = ndmRil;
        mXmppRil = xmppRil;
        // The trackers get this phone and work through it; the interface fields are already set
        // before they are built.
        mSandPinger = new SandPinger(this);
        mCT = new IdenCallTracker(this);
        mSST = new IdenServiceStateTracker(this);

        // Create trackers for each interface available in this product;
        if (mNdmRil != null) {
            // The NDM tracker masks the NDM interface and the XMPP tracker masks the OMICRON one;
            // maskServices relies on this pairing.
            mNdmServiceMaskTracker = new ServiceMaskTracker(mNdmRil, Dispatch.Technology.NDM);
        }

        if (mXmppRil != null) {
            mXmppServiceMaskTracker = new ServiceMaskTracker(mXmppRil, Dispatch.Technology.OMICRON);
        }
    }

    @Override
    public void notifyDispatchDisconnect(DispatchConnection cn) {
        mDispatchDisconnectRegistrants.notifyResult(cn);
    }

    @Override
    public DispatchConnection dialPrivate(String dial, Dispatch.Technology technology)
            throws DispatchCallStateException {
        // Without a duplex argument a private call is dialed as non-duplex.
        return mCT.dialPrivate(dial, technology, false);
    }

    @Override
    public DispatchConnection dialPrivate(String dial, Dispatch.Technology technology, boolean duplex)
            throws DispatchCallStateException {
        return mCT.dialPrivate(dial, technology, duplex);
    }

    @Override
    public DispatchConnection dialCrowd(String dial) throws DispatchCallStateException {
        // Crowd calls take no technology and always go over OMICRON.
        return mCT.dialCrowd(dial, Dispatch.Technology.OMICRON);
    }

    @Override
    public DispatchConnection dialGroup(int tgid, int callType) throws DispatchCallStateException {
        // Without a technology, group calls go over NDM.
        return dialGroup(tgid, callType, Dispatch.Technology.NDM);
    }

    @Override
    public DispatchConnection dialGroup(int tgid, int callType, Dispatch.Technology technology)
            throws DispatchCallStateException {
        return mCT.dialGroup(tgid, callType, technology);
    }

    @Override
    public DispatchConnection dialCallAlert(String dial, Dispatch.Technology technology)
            throws DispatchCallStateException {
        return mCT.dialCallAlert(dial, technology);
    }

    @Override
    public void affiliateGroup(String tgid) {
        // Without a technology, affiliation goes over NDM.
        affiliateGroup(tgid, Dispatch.Technology.NDM);
    }

    @Override
    public void affiliateGroup(String tgid, Dispatch.Technology technology) {
        mSST.affiliateGroup(tgid, technology);
    }

    @Override
    public DispatchServiceState getDispatchServiceState() {
        // Starts with the OMICRON state and switches to the NDM state only when all three checks
        // below hold; for example, a self Omega-capable device without forced Omicron calls whose
        // OMICRON state is 1 gets the NDM state, while forcing Omicron calls always keeps the
        // OMICRON state.
        DispatchServiceState state = mSST.getDispatchServiceState(Dispatch.Technology.OMICRON);
        final boolean forceOutgoingOmicronCalls = MainApp.getInstance().shouldForceOutgoingOmicronCalls();

        /*
         * If we can connect Omega, the service state is not in service and we don't have the
         * settings to force Omicron calls, try to attempt iDEN
         */
        if (CapabilityManager.getInstance(MainApp.getInstance()).isSelfOmegaCapable()
                && !forceOutgoingOmicronCalls
                && state.getState() != 0) {
            state = mSST.getDispatchServiceState(Dispatch.Technology.NDM);
        }

        return state;
    }

    @Override
    public DispatchServiceState getDispatchServiceState(Dispatch.Technology technology) {
        return mSST.getDispatchServiceState(technology);
    }

    @Override
    public Dispatch.DispatchState getDispatchState() {
        // Reads the tracker's field directly, so the value is whatever mCT holds at this moment.
        return mCT.dispatchState;
    }

    @Override
    public DispatchCall getForegroundDispatchCall() {
        return mCT.foregroundDispatchCall;
    }

    @Override
    public int getLastSelectTalkgroupID() {
        // Read from stored NDM settings, not from either command interface.
        return NdmSettings.getInstance(getContext()).getInt(NdmSettings.WIFI_PTT_TALKGROUPID);
    }

    @Override
    public boolean getTalkgroupSilentSetting() {
        return NdmSettings.getInstance(getContext()).getBoolean(6);
    }

    @Override
    public void setTalkgroupSilentSetting(boolean mode) {
        // Only the NDM interface is told; without NDM the call does nothing, and nothing is
        // written to NdmSettings here.
        if (mNdmRil != null) {
            mNdmRil.setTalkgroupSilent(mode);
        }
    }

    /**
     * Masks only the given technology's tracker; any other technology, or a technology with no
     * tracker, changes nothing.
     */
    public void maskServices(int mask, boolean maskService, int capability, Dispatch.Technology technology) {
        if ((technology == Dispatch.Technology.NDM) && (mNdmServiceMaskTracker != null))
            mNdmServiceMaskTracker.maskServices(mask, maskService, capability);

        if ((technology == Dispatch.Technology.OMICRON) && (mXmppServiceMaskTracker != null))
            mXmppServiceMaskTracker.maskServices(mask, maskService, capability);
    }

    @Override
    public void maskServices(int mask, boolean maskService, int capability) {
        // Applies the same mask, flag and capability to every tracker that exists.
        if (mNdmServiceMaskTracker != null) {
            mNdmServiceMaskTracker.maskServices(mask, maskService, capability);
        }

        if (mXmppServiceMaskTracker != null) {
            mXmppServiceMaskTracker.maskServices(mask, maskService, capability);
        }
    }

    @Override
    public void reattachXmpp() {
        ((XmppRil) mXmppRil).reattach();
    }

    @Override
    public void attach() {
        // Unlike attach(boolean), this also registers for capability changes and pushes the
        // current private-fleet flag at once.
        OLog.v(LOG_TAG, "attach");

        mSST.attach(true);
        CapabilityManager.getInstance(getContext()).addSelfCapabilitiesChangedListener(this);
        updatePrivateFleet();
    }

    public void initCallChannel(String ufmi) {
        // Opens no channel for an invalid UFMI, or while the foreground call's connection is
        // incoming.
        if (!DispatchNumberUtils.isValidUfmi(ufmi)) {
            return;
        }

        if ( getForegroundDispatchCall() != null
        && getForegroundDispatchCall().getConnection() != null
        && getForegroundDispatchCall().getConnection().isIncoming()) {
            return;
        }

        ((XmppRil) mXmppRil).openP2pChannel(ufmi);
    }

    /**
     * Closes only the outgoing P2P channel that initCallChannel opens; needs the XMPP interface to
     * exist.
     */
    public void closeCallChannel() {
        ((XmppRil) mXmppRil).closeOutgoingP2pChannel();
    }

    @Override
    public void validatePtxAuthentication() {
        // PTX authentication is checked through NDM only when the user has IP dispatch enabled;
        // otherwise the request is only logged.
        if (mSST.isIpDispatchEnabledByUser()) {
            ((NdmRil) mNdmRil).validatePtxAuthentication();
        } else {
            OLog.v(LOG_TAG, "validatePtxAuthentication, isIpDispatchEnabledByUser=false, ignoring");
        }
    }

    @Override
    public String getSIMSubscriptionInfo() {
        return mSST.getSIMSubscriptionInfo();
    }

    @Override
    public void disableDig() {
        mSST.disableDig();
    }

    @Override
    public void attach(boolean notifyUser) {
        OLog.v(LOG_TAG, "attach with force: " + notifyUser);

        mSST.attach(notifyUser);
    }

    @Override
    public void detach(boolean notifyUser) {
        mSST.detach(notifyUser);
        // Undoes the listener registration made in attach(), so capability changes stop reaching
        // updatePrivateFleet.
        CapabilityManager.getInstance(getContext()).removeSelfCapabilitiesChangedListener(this);
    }

    /**
     * Without an NDM interface the OMICRON one gives the id: its XMPP user name, which is the stored
     * UFMI unless overridden.
     */
    @Override
    public String getDispatchId() {
        return (mNdmRil != null) ? mNdmRil.getDispatchId() : mXmppRil.getDispatchId();
    }

    /**
     * The UFMI is written through the NDM interface only, so this needs NDM to exist.
     */
    @Override
    public void setDispatchId(String ufmi) {
        ((NdmRil) mNdmRil).writeOwnUfmi(ufmi);
    }

    /**
     * Returns null for any other technology, and also when the matching interface is absent.
     */
    public DispatchCommandsInterface getDispatchCommandsInterface(Dispatch.Technology technology) {
        if (technology == Dispatch.Technology.OMICRON) {
            return mXmppRil;
        } else if (technology == Dispatch.Technology.NDM) {
            return mNdmRil;
        }
        return null;
    }

    @Override
    public String getIpDispatchNetworkDescription() {
        return mSST.getAttemptedIpDispatchNetworkDescription();
    }

    @Override
    public int getIpDispatchNetworkType() {
        return mSST.getAttemptedIpDispatchNetworkType();
    }

    @Override
    public void startSandPing(int network, int stopDelayMillis) {
        // The network argument is passed through as the SandPinger key, and stopSandPing(network)
        // uses the same key.
        mSandPinger.startPing(network, stopDelayMillis);
    }

    @Override
    public void startSandPing(int network, String hostname, int stopDelayMillis) {
        mSandPinger.startPing(network, hostname, stopDelayMillis);
    }

    @Override
    public void stopSandPing(int network) {
        mSandPinger.stopPing(network);
    }

    @Override
    public void stopNonInCallSandPings() {
        // Stops the early-wakeup, session and UI-active pings; pings started under any other
        // source keep running.
        mSandPinger.stopPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
        mSandPinger.stopPing(SandPinger.SRC_SESSION);
        mSandPinger.stopPing(SandPinger.SRC_UI_ACTIVE);
    }

    @Override
    public void setNativeLogLevel(int moduleMask) {
        // Sets the level on both interfaces, so both must exist.
        mNdmRil.setNativeLogLevel(moduleMask);
        mXmppRil.setNativeLogLevel(moduleMask);
    }

    @Override
    public void setRadioDormant() {
        OLog.d(LOG_TAG, "setRadioDormant");
        // The dormancy vote goes only through the XMPP interface.
        mXmppRil.voteToGoDormant();
    }

    @Override
    public void foregroundStateChanged(boolean foreground) {
        mSST.foregroundStateChanged(foreground);
    }

    @Override
    public boolean getBackgroundDataState() {
        return mSST.getBackgroundDataState();
    }

    @Override
    public void acceptFullDuplex() throws DispatchCallStateException {
        // Both accept and reject go to the same tracker call; only the boolean differs.
        mCT.respondToFullDuplex(true);
    }

    @Override
    public void rejectFullDuplex() throws DispatchCallStateException {
        mCT.respondToFullDuplex(false);
    }

    /**
     * When waiting for an incoming in certain technology, mask out service
     * in the other
     */
    @Override
    public void maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology technology,
            boolean mask) {
        // Masks the opposite technology to the one given: an NDM call masks the XMPP tracker and
        // an OMICRON call masks the NDM one, with the same arguments and the given flag; with no
        // opposite tracker nothing happens.
        if ((technology == Dispatch.Technology.NDM) && (mXmppServiceMaskTracker != null)) {
            mXmppServiceMaskTracker
                    .maskServices(
                            84,
                            mask,
                            6);
        } else if ((technology == Dispatch.Technology.OMICRON) && (mNdmServiceMaskTracker != null)) {
            mNdmServiceMaskTracker
                    .maskServices(
                            84,
                            mask,
                            6);
        }
    }

    @Override
    public void sendCapabilityReq(String ufmi) {
        mXmppRil.sendCapabilityReq(ufmi);
    }

    @Override
    public boolean isXmppConnected() {
        return mXmppRil.isAuthenticated();
    }

    @Override
    public String getCurrentMccMnc() {
        return mSST.getCurrentMccMnc();
    }

    @Override
    public void onSelfCapabilitiesChanged() {
        // Re-reads the capability so both interfaces follow any change.
        updatePrivateFleet();
    }

    private void updatePrivateFleet() {
        // Looked up once so both interfaces get the same value.
        boolean self = CapabilityManager.getInstance(getContext()).isSelfPrivateFleetCapable();

        if (mNdmRil != null) {
            mNdmRil.setPrivateFleet(self);
        }

        if (mXmppRil != null) {
            mXmppRil.setPrivateFleet(self);
        }
    }
}
