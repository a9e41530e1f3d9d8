/*
 * Keeps the locally stored crowds (group conversations) in step with a remote crowd management
 * server, which it calls over HTTPS with base64-encoded JSON, and with crowd indications that
 * XmppRil delivers. The public request methods only queue a Message; handleMessage runs on the
 * CrowdManagerThread looper and routes each what code to a dispatch method. That method calls the
 * server through post, then a handle method applies the result through CrowdDAO, writes
 * conversation control events and notifies the registered listeners. Indications registered in
 * getInstance arrive as AsyncResult messages on the same looper, so request results and
 * indications are handled one at a time on that thread. Shared state includes the cached server
 * address, which the preference listener refreshes, and mUserUpdatingCrowdAddress, which links the
 * user's own update request to how later member removals are labelled.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.location.ui.LocationUtils;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.crowd.CrowdOperationException;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that is both the Handler for its own background looper and the listener for changes to
 * the crowd server preference; use getInstance, because the constructor needs a looper and
 * getInstance also does the indication and preference registration.
 */
public final class CrowdManager extends Handler implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Fallback that getMaxCrowdMembers returns when preference_max_crowdcall_size has never been
     * stored.
     */
    public static final int DEFAULT_MAX_CROWD_SIZE = 21;

    private static final String TAG = "CrowdManager";

    /**
     * JSON keys shared by requests and responses; apart from rsp, every value is base64 text on
     * the wire in both directions, encoded by CrowdRequest.toJson and decoded by
     * decodeJsonResponse.
     */
    private static final String TAG_ALIAS = "alias";
    private static final String TAG_CROWD_ID = "crowd-id";
    private static final String TAG_CODE = "code";
    private static final String TAG_CROWDS = "crowds";
    private static final String TAG_OWNER = "owner";
    private static final String TAG_MEMBERS = "members";
    private static final String TAG_MEMBERS_TO_ADD = "add";
    private static final String TAG_MEMBERS_TO_REMOVE = "remove";
    private static final String TAG_CROWD_VERSION = "version";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_RSP = "rsp";

    /**
     * Command names that post appends to the server address as the last path segment, for example
     * a server value followed by "/create".
     */
    private static final String CMD_CROWD_CREATE = "create";
    private static final String CMD_CROWD_DELETE = "delete";
    private static final String CMD_CROWD_UPDATE = "update";
    private static final String CMD_QUERY_ALL_CROWDS = "query";
    private static final String CMD_QUERY_CROWD = "get";

    /**
     * What codes for requests queued to this handler; the indication codes 0 to 2 are declared
     * further down, and every code in handleMessage's switch must stay distinct.
     */
    private static final int CREATE_CROWD_REQUEST = 3;
    private static final int DELETE_CROWD_REQUEST = 4;
    private static final int UPDATE_CROWD_REQUEST = 5;
    private static final int QUERY_ALL_CROWDS_REQUEST = 6;
    private static final int QUERY_CROWD_REQUEST = 7;
    private static final int REMOVE_ME_REQUEST = 8;

    /**
     * Compared with the upper-cased rsp code, so "ff" also counts as success; parsed in base 16 by
     * CrowdManagerException(String), this text would give 255, the value of SUCCESS.
     */
    private static final String RSP_CODE_SUCCESS = "FF";

    /**
     * Milliseconds post sleeps after each IOException; it sleeps after the third failure too, so a
     * request that fails three times waits 3 × 1500 = 4500 ms before throwing.
     */
    private static final long DELAY_BETWEEN_EACH_POST_RETRY = 1500;

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static CrowdManager sInstance;

    /**
     * Read from preference_crowd_management_server with the resource default as fallback;
     * getCrowdManagementServer still overrides it whenever AccountOverrides selects a non-default
     * environment.
     */
    private String mCrowdManagementServer;
    /**
     * Weakly held application context; getContext throws if setContext was never called, and the
     * referent may be null once collected.
     */
    private WeakReference<Context> mContext;

    /**
     * Backed by a WeakHashMap, so listeners are held weakly and drop out once nothing else
     * references them; callers must keep their own strong reference for as long as they want
     * callbacks.
     */
    private final Set<CrowdManagerListener> mCrowdManagerListeners = Collections.newSetFromMap(new WeakHashMap<CrowdManagerListener, Boolean>());

    /**
     * Created lazily by getCrowdDAO and then reused for all handler-thread work.
     */
    private CrowdDAO mCrowdDAO;

    /**
     * Private so that every instance is bound to the looper that getInstance starts.
     */
    private CrowdManager(Looper looper) {
        super(looper);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
        mCrowdManagementServer = sharedPreferences.getString("preference_crowd_management_server", getDefaultCrowdManagementServer());
    }

    /**
     * Builds the singleton on first use: it starts the handler thread, sets the context, registers
     * the three XmppRil indications and the preference listener, and on the very first run while
     * attached queues a full crowd query.
     */
    public static CrowdManager getInstance() {
        if (sInstance == null) {
            // The thread must be started before getLooper, because HandlerThread.getLooper waits
            // for the started thread to prepare its looper.
            HandlerThread crowdManagerThread = new HandlerThread("CrowdManagerThread");
            crowdManagerThread.start();

            sInstance = new CrowdManager(crowdManagerThread.getLooper());
            // Set before any message can be handled, since every dispatch and handle path goes
            // through getContext.
            sInstance.setContext(MainApp.getInstance().getApplicationContext());

            IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
            XmppRil rilProxy = (XmppRil) phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            // Each indication comes back to handleMessage as a Message with this what code and an
            // AsyncResult in obj, carrying the result and any exception.
            rilProxy.registerForCrowdCreated(sInstance, JOINED_CROWD_INDICATION, null);
            rilProxy.registerForCrowdDeleted(sInstance, CROWD_DELETED_INDICATION, null);
            rilProxy.registerForCrowdUpdated(sInstance, CROWD_UPDATED_INDICATION, null);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
            // SharedPreferences holds listeners weakly; the static sInstance keeps this listener
            // reachable.
            sharedPreferences.registerOnSharedPreferenceChangeListener(sInstance);

            // A stored 0 means no timestamp has ever been written; the initial query runs only
            // then, and writing the current time afterwards makes later process starts skip it
            // while the stored value stays non-zero.
            Long lastXmppDetach = sharedPreferences.getLong("preference_last_xmpp_detach", 0L);
            if (lastXmppDetach == 0L && MainApp.getInstance().isAttached()) {
                sInstance.queryAllCrowds();
                sharedPreferences.edit().putLong("preference_last_xmpp_detach",
                        System.currentTimeMillis()).apply();
            }

        }
        return sInstance;
    }

    /**
     * Wrapped weakly so the singleton does not pin a Context.
     */
    private void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Throws IllegalStateException only when setContext was never called; a collected context
     * comes back as null instead.
     */
    private Context getContext() {
        if (mContext == null) {
            throw new IllegalStateException("Context must be initialized. See method setContext(Context context)");
        }

        return mContext.get();
    }

    /**
     * Runs on the caller's thread with its own CrowdDAO rather than the cached one, and logs and
     * swallows any failure, so callers get no error signal.
     */
    public void deleteInactiveCrowds(Context context) {
        try {
            CrowdDAO crowdDAO = new CrowdDAO();
            crowdDAO.deleteInactiveCrowds(context);
        } catch (Exception e) {
            Log.e(TAG, "deleteInactiveCrowds, Unexpected exception on removing inactive crowds.", e);
        }
    }

    /**
     * Indication codes passed to XmppRil in getInstance; they share the what space with the
     * request codes above.
     */
    private static final int JOINED_CROWD_INDICATION = 0;
    private static final int CROWD_DELETED_INDICATION = 1;
    private static final int CROWD_UPDATED_INDICATION = 2;

    /**
     * Address of the crowd the local user is editing, set in dispatchUpdateCrowd before the server
     * call. updateCrowdFromUpdateMessage clears it when it matches and updateCrowdFromQuery only
     * reads it; while it matches, updateCrowd labels member removals differently.
     */
    private String mUserUpdatingCrowdAddress;

    /**
     * Listeners are held weakly; see mCrowdManagerListeners.
     */
    public void addCrowdManagerListener(CrowdManagerListener crowdManagerListener) {
        mCrowdManagerListeners.add(crowdManagerListener);
    }

    public void removeCrowdManagerListener(CrowdManagerListener crowdManagerListener) {
        mCrowdManagerListeners.remove(crowdManagerListener);
    }

    /**
     * Callbacks from this class's own handle methods run on the CrowdManagerThread; a null
     * exception means success. The ...ResultReceived callbacks answer the user's own create and
     * delete requests, while the others report indications, queries and updates.
     */
    public interface CrowdManagerListener {
        void onCrowdCreated(String crowdAddress, CrowdManagerException e);
        void onCrowdDeleted(String crowdAddress, CrowdManagerException e);
        void onCrowdUpdated(String crowdAddress, CrowdManagerException e);
        void onCrowdsQueryAllCompleted(CrowdManagerException e);
        void onCreateCrowdResultReceived(String crowdAddress, CrowdManagerException e);
        void onDeleteCrowdResultReceived(String crowdAddress, CrowdManagerException e);
    }

    /**
     * Each notify method hands the same address and exception to every listener currently in the
     * weak set; the address can be null when a create request failed.
     */
    public void notifyCrowdCreated(String crowdAddress, CrowdManagerException e) {
        for (CrowdManagerListener crowdManagerListener : mCrowdManagerListeners) {
            crowdManagerListener.onCrowdCreated(crowdAddress, e);
        }
    }

    public void notifyCreateCrowdResult(String crowdAddress, CrowdManagerException e) {
        for (CrowdManagerListener crowdManagerListener : mCrowdManagerListeners) {
            crowdManagerListener.onCreateCrowdResultReceived(crowdAddress, e);
        }
    }

    public void notifyCrowdDeleted(String crowdAddress, CrowdManagerException e) {
        for (CrowdManagerListener crowdManagerListener : mCrowdManagerListeners) {
            crowdManagerListener.onCrowdDeleted(crowdAddress, e);
        }
    }

    public void notifyDeleteCrowdResult(String crowdAddress, CrowdManagerException e) {
        for (CrowdManagerListener crowdManagerListener : mCrowdManagerListeners) {
            crowdManagerListener.onDeleteCrowdResultReceived(crowdAddress, e);
        }
    }

    public void notifyCrowdUpdated(String crowdAddress, CrowdManagerException e) {
        for (CrowdManagerListener crowdManagerListener : mCrowdManagerListeners) {
            crowdManagerListener.onCrowdUpdated(crowdAddress, e);
        }
    }

    public void notifyCrowdsQueryAll(CrowdManagerException e) {
        for (CrowdManagerListener crowdManagerListener : mCrowdManagerListeners) {
            crowdManagerListener.onCrowdsQueryAllCompleted(e);
        }
    }

    /**
     * Lazily creates one CrowdDAO and reuses it; the handler-thread paths and the analytics
     * threads started in dispatchDeleteCrowd and updateCrowd all share it.
     */
    private CrowdDAO getCrowdDAO() {
        if (mCrowdDAO == null) {
            mCrowdDAO = new CrowdDAO();
        }

        return mCrowdDAO;
    }

    /**
     * Only queues the request and returns; the outcome arrives through
     * onCreateCrowdResultReceived. The analytics count is the list passed in, before
     * dispatchCreateCrowd adds the user's own name.
     */
    public void createCrowd(String alias, List<String> participantsAddress) {
        OLog.v(TAG, "CREATE_CROWD_REQUEST");
        CrowdData newCrowdData = new CrowdData();
        newCrowdData.setAlias(alias);
        newCrowdData.setMembers(participantsAddress);
        Message message = obtainMessage(CREATE_CROWD_REQUEST, newCrowdData);
        sendMessage(message);
        AnalyticsWrapper.logCrowdCreated(participantsAddress.size());
    }

    /**
     * Adds the local username to the members if missing, sends the create request, and on success
     * fills the CrowdData with the returned address, the final member list, the user as owner and
     * version 1. For example, members ["a","b"] with username "me" become ["a","b","me"].
     */
    void dispatchCreateCrowd(CrowdData newCrowd) {
        CrowdManagerException crowdManagerException = null;
        try {
            List<String> finalMembers = new ArrayList<>(newCrowd.getMembers());
            String username = getUsername();
            if (!finalMembers.contains(username)) {
                finalMembers.add(username);
            }

            // The HashSet drops duplicate addresses before the server call, and
            // sendCreateCrowdRequest rejects fewer than two distinct members, so a crowd of just
            // the user fails with CANNOT_CREATE_JSON_REQUEST.
            String crowdAddress = sendCreateCrowdRequest(newCrowd.getAlias(), new HashSet<>(finalMembers));

            newCrowd.setAddress(crowdAddress);
            newCrowd.setMembers(finalMembers);
            newCrowd.setOwnerAddress(username);
            // Version 1 is what makes createNewCrowd record a CrowdCallJoined event instead of
            // CrowdCallUserAdded.
            newCrowd.setVersion(1);
        } catch (CrowdManagerException e) {
            crowdManagerException = e;
            OLog.e(TAG, "dispatchCreateCrowd, Unable to add new crowd", e);
        }

        // Called on failure as well, so listeners always get a create result; on failure the
        // address is still unset.
        handleCreateCrowdResult(newCrowd, crowdManagerException);
    }

    /**
     * Queues the leave request, but ends this crowd's live locations right away on the caller's
     * thread, before the server has answered.
     */
    public void removeMe(String crowdRemoteAddress) {
        OLog.v(TAG, "REMOVE_ME_REQUEST");
        Message message = obtainMessage(REMOVE_ME_REQUEST, crowdRemoteAddress);
        sendMessage(message);
        AnalyticsWrapper.logCrowdLeft();
        endLiveLocations(crowdRemoteAddress);
    }

    /**
     * Leaving is an update request whose remove set holds only the user's own name; the null alias
     * and add set go out as empty strings. Success is then handled like a deletion with
     * CrowdCallLeft, which deactivates the crowd locally and drops the user from its members.
     */
    void dispatchRemoveMe(String crowdAddress) {
        CrowdManagerException crowdManagerException = null;
        Set<String> members = new HashSet<>();

        try {
            String jidNode = getUsername();
            members.add(jidNode);
            sendUpdateCrowdRequest(crowdAddress, null, null, members);
        } catch (CrowdManagerException e) {
            crowdManagerException = e;
            OLog.e(TAG, "dispatchRemoveMe, Unable to leave crowd", e);
        }

        handleDeleteCrowdResult(crowdAddress, crowdManagerException,
                ConversationEvent.EventControlSubtype.CrowdCallLeft);
    }

    /**
     * Queues the delete request; as in removeMe, live locations end immediately on the caller's
     * thread.
     */
    public void deleteCrowd(String crowdAddress) {
        OLog.v(TAG, "DELETE_CROWD_REQUEST");
        Message message = obtainMessage(DELETE_CROWD_REQUEST, crowdAddress);
        sendMessage(message);
        endLiveLocations(crowdAddress);
    }

    /**
     * Catches every Exception, not only CrowdManagerException, so that a failure of any kind
     * reaches listeners through handleDeleteCrowdResult wrapped in a CrowdManagerException.
     */
    void dispatchDeleteCrowd(String crowdAddress) {
        CrowdManagerException crowdManagerException = null;

        try {
            sendDeleteCrowdRequest(crowdAddress);
        } catch (Exception e) {
            OLog.e(TAG, "dispatchDeleteCrowd, Unable to delete crowd [address=" + crowdAddress + "]", e);
            crowdManagerException = new CrowdManagerException(e);
        }

        handleDeleteCrowdResult(crowdAddress, crowdManagerException,
                ConversationEvent.EventControlSubtype.CrowdCallDeleted);
        // Analytics runs on a separate thread after the local crowd was deactivated, and only
        // reads the stored crowd's member count.
        new Thread(new Runnable() {
            @Override public void run() {
                Context context = getContext();
                CrowdDAO crowdDAO = getCrowdDAO();
                Crowd crowd = crowdDAO.getCrowd(context, crowdAddress, true);
                int membersCount = crowd.getCrowdMembers().size();
                AnalyticsWrapper.logCrowdDeleted(membersCount);
            }
        }).start();
    }

    /**
     * Queues the edit; the result is reported through onCrowdUpdated. The analytics thread reads
     * the stored crowd on its own and needs both member lists to be non-null, since it calls size
     * on them.
     */
    public void updateCrowd(final String crowdAddress, final String newAlias, final List<String> membersToAdd, final List<String> membersToRemove) {
        OLog.v(TAG, "UPDATE_CROWD_REQUEST");
        CrowdUpdateMessageData crowdUpdateMessageData = new CrowdUpdateMessageData();
        crowdUpdateMessageData.setAddress(crowdAddress);
        crowdUpdateMessageData.setAlias(newAlias);
        crowdUpdateMessageData.setMembersToAdd(membersToAdd);
        crowdUpdateMessageData.setMembersToRemove(membersToRemove);
        Message message = obtainMessage(UPDATE_CROWD_REQUEST, crowdUpdateMessageData);
        sendMessage(message);
        new Thread(new Runnable() {
            @Override public void run() {
                Crowd crowd = getCrowdDAO().getCrowd(getContext(), crowdAddress, true);
                AnalyticsWrapper.logCrowdEdited(membersToAdd.size(), membersToRemove.size(), !crowd.getAlias().equals(newAlias));
            }
        }).start();
    }

    /**
     * Records the crowd being edited, sends the update, stores the server's new version in the
     * message data, and then goes through handleCrowdUpdated exactly as a server indication would.
     */
    void dispatchUpdateCrowd(CrowdUpdateMessageData crowdUpdateMessageData) {
        CrowdManagerException crowdManagerException = null;
        String crowdAddress = crowdUpdateMessageData.getAddress();
        String newAlias = crowdUpdateMessageData.getAlias();
        // Set before the request so that the removals applied afterwards are labelled as the
        // user's own action; see updateCrowd.
        mUserUpdatingCrowdAddress = crowdAddress;

        try {
            List<String> membersToAdd = crowdUpdateMessageData.getMembersToAdd();
            List<String> membersToRemove = crowdUpdateMessageData.getMembersToRemove();

            // new HashSet needs non-null lists here; the sets also drop duplicate addresses before
            // they are joined into the request.
            int version = sendUpdateCrowdRequest(crowdAddress, newAlias, new HashSet<>(membersToAdd), new HashSet<>(membersToRemove));
            crowdUpdateMessageData.setVersion(version);
        } catch (CrowdManagerException e) {
            crowdManagerException = e;
            OLog.e(TAG, "dispatchUpdateCrowd, Unable to delete crowd", e);
        }

        handleCrowdUpdated(crowdUpdateMessageData, crowdManagerException);
    }

    /**
     * Reacts only to the server key; if that preference is removed, getString falls back to the
     * resource default again.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("preference_crowd_management_server".equals(key)) {
            mCrowdManagementServer = sharedPreferences.getString("preference_crowd_management_server", getDefaultCrowdManagementServer());
            OLog.v(TAG, "onSharedPreferenceChanged,  preference_crowd_management_server = " + mCrowdManagementServer);
        }
    }

    /**
     * A successful server create is stored through addCrowd; if storing fails, listeners receive
     * that storage error even though the crowd exists on the server.
     */
    private void handleCreateCrowdResult(CrowdData newCrowd, CrowdManagerException crowdManagerException) {
        if (crowdManagerException == null) {
            try {
                addCrowd(newCrowd);
            } catch (CrowdOperationException e) {
                crowdManagerException = new CrowdManagerException(e);
            }
        }

        notifyCreateCrowdResult(newCrowd.getAddress(), crowdManagerException);
    }

    /**
     * Applies an update only when its version is exactly one above the stored one. For example,
     * with stored version 3, version 4 is applied, version 5 or higher triggers a full resync that
     * is reported through onCrowdsQueryAllCompleted, and version 3 or lower is dropped with no
     * callback. A crowd not stored locally should read as -1, so any version from 1 up gives a gap
     * of at least 2 and a full query.
     */
    private void handleCrowdUpdated(CrowdUpdateMessageData crowdUpdateMessageData, CrowdManagerException crowdManagerException) {
        if (crowdManagerException != null) {
            notifyCrowdUpdated(crowdUpdateMessageData.getAddress(), crowdManagerException);
        } else {
            int storedVersion = getCrowdDAO().getCrowdVersion(getContext(), crowdUpdateMessageData.getAddress());

            if (crowdUpdateMessageData.getVersion() - storedVersion > 1) {
                dispatchQueryAllCrowds();
            } else if (crowdUpdateMessageData.getVersion() > storedVersion) {
                CrowdManagerException error = null;
                try {
                    updateCrowdFromUpdateMessage(crowdUpdateMessageData);
                } catch (Exception e) {
                    error = new CrowdManagerException(e);
                }
                notifyCrowdUpdated(crowdUpdateMessageData.getAddress(), error);
            }
        }
    }

    /**
     * Handles a server indication that the user joined a crowd: on success the crowd is stored or
     * reactivated, and only after a successful store does it ask XmppRil to send pending content
     * requests.
     */
    private void handleCrowdCreated(CrowdData crowdData, Throwable e) {
        CrowdManagerException crowdManagerException = null;
        if (e != null) {
            crowdManagerException = new CrowdManagerException(e);
        }

        if (crowdManagerException == null) {
            try {
                addCrowd(crowdData);
                sendPendingContentRequest();
            } catch (Exception ex) {
                crowdManagerException = new CrowdManagerException(ex);
            }
        }
        notifyCrowdCreated(crowdData.getAddress(), crowdManagerException);
    }

    /**
     * Server-side deletion of a known crowd deactivates it with a CrowdCallDeleted event;
     * listeners hear of it through onCrowdUpdated, not onCrowdDeleted. Unknown crowds are only
     * logged and produce no callback.
     */
    private void handleCrowdDeleted(String crowdAddress, Throwable e) {
        if (e == null) {
            Context context = getContext();
            CrowdDAO crowdDAO = getCrowdDAO();
            long crowdId = crowdDAO.getCrowdId(context, crowdAddress);

            if (crowdId != -1) {
                CrowdManagerException crowdManagerException = null;
                try {
                    disableCrowd(crowdAddress, ConversationEvent.EventControlSubtype.CrowdCallDeleted);
                } catch (Exception ex) {
                    crowdManagerException = new CrowdManagerException(ex);
                }

                notifyCrowdUpdated(crowdAddress, crowdManagerException);
            } else {
                OLog.w(TAG, "Ignoring DISPATCH_CROWD_DELETED because the group was not found in local db");
            }
        } else {
            notifyCrowdUpdated(crowdAddress, new CrowdManagerException(e));
        }
    }

    /**
     * Finishes the user's own delete or leave request. On success a known crowd is deactivated
     * with the given event subtype, a false result from disableCrowd is reported as an error, and
     * an unknown crowd gives a null error. On server failure a full resync runs first, on this
     * thread, before the error is reported.
     */
    private void handleDeleteCrowdResult(String crowdAddress, Throwable e, ConversationEvent.EventControlSubtype eventSubType) {
        CrowdManagerException crowdManagerException = null;
        if (e == null) {
            Context context = getContext();
            CrowdDAO crowdDAO = getCrowdDAO();
            boolean crowDisabled = false;
            int crowdVersion = crowdDAO.getCrowdVersion(context, crowdAddress);

            if (crowdVersion != -1) {
                try {
                    crowDisabled = disableCrowd(crowdAddress, eventSubType);
                } catch (Exception ex) {
                    crowdManagerException = new CrowdManagerException(ex);
                }

                if (!crowDisabled) {
                    crowdManagerException = new CrowdManagerException("Unable to deactivate crowd");
                }
            } else {
                OLog.w(TAG, "Ignoring DISPATCH_DELETE_CROWD_RESULT because the group was not found in local db");
            }
        } else {
            dispatchQueryAllCrowds();
            crowdManagerException = new CrowdManagerException("Unable to deactivate crowd: " + e.getMessage());
        }

        notifyDeleteCrowdResult(crowdAddress, crowdManagerException);
    }

    /**
     * Queued so the network call and the resync run on the CrowdManagerThread.
     */
    public void queryAllCrowds() {
        sendMessage(obtainMessage(QUERY_ALL_CROWDS_REQUEST));
    }

    /**
     * Result arrives through onCrowdUpdated.
     */
    public void queryCrowd(String crowdAddress) {
        sendMessage(obtainMessage(QUERY_CROWD_REQUEST, crowdAddress));
    }

    /**
     * Also called directly from handleCrowdUpdated and handleDeleteCrowdResult on the handler
     * thread. A failed request is only logged, so listeners get no onCrowdsQueryAllCompleted
     * callback in that case.
     */
    private void dispatchQueryAllCrowds() {
        OLog.v(TAG, "QUERY_ALL_CROWDS_REQUEST");

        try {
            List<CrowdData> crowds = sendQueryAllCrowdsRequest();
            handleCrowdQueryAll(crowds);
        } catch (Exception e) {
            OLog.e(TAG, "dispatchQueryAllCrowds, Unable to query all crowds", e);
        }
    }

    /**
     * Reports a failed request through onCrowdUpdated, applies a successful one through
     * handleCrowdQuery, and in both cases then asks XmppRil to send pending content requests.
     */
    private void dispatchQueryCrowd(String crowdAddress) {
        OLog.v(TAG, "QUERY_CROWD_REQUEST");
        CrowdManagerException crowdManagerException = null;
        CrowdData crowdData = null;

        try {
            crowdData = sendQueryCrowdRequest(crowdAddress);
        } catch (Exception e) {
            OLog.e(TAG, "dispatchQueryCrowd, Unable to delete crowd [address=" + crowdAddress + "]", e);
            crowdManagerException = new CrowdManagerException(e);
        }

        if (crowdManagerException != null) {
            notifyCrowdUpdated(crowdAddress, crowdManagerException);
        } else {
            handleCrowdQuery(crowdData, crowdManagerException);
        }
        sendPendingContentRequest();
    }

    /**
     * crowdData must be non-null; the stored crowd changes only when its version differs from the
     * queried one, and listeners are notified in every case.
     */
    private void handleCrowdQuery(CrowdData crowdData, Throwable e) {
        if (crowdData == null) {
            throw new IllegalArgumentException("Parameter crowdData is null");
        }

        CrowdManagerException crowdManagerException = null;
        if (e != null) {
            crowdManagerException = new CrowdManagerException(e);
        } else {
            try {
                updateCrowdFromQuery(crowdData);
            } catch (Exception ex) {
                crowdManagerException = new CrowdManagerException(ex);
            }
        }

        notifyCrowdUpdated(crowdData.getAddress(), crowdManagerException);
    }

    /**
     * Reconciles the local crowds with the server list. With active local crowds {A,B,C} and a
     * server list {B,D}, A and C are deactivated, B is updated if its version changed, and D is
     * created without a control event. The two try blocks let updates run even after a
     * deactivation failed; if both fail, listeners receive the second error.
     */
    private void handleCrowdQueryAll(List<CrowdData> crowds) {
        String[] projection = new String[] {
                "address"
        };
        List<String> crowdsToRemoveList = new ArrayList<>();
        // Only active crowds are loaded, so crowds that are already inactive are not deactivated
        // again.
        Cursor cursor = getCrowdDAO().getCrowdsCursor(getContext(), "is_active = 1", null, projection, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    crowdsToRemoveList.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }

        // Active local crowds missing from the server response are disabled
        CrowdManagerException crowdManagerException = null;
        // Returns this same singleton, since this code only runs after getInstance created it.
        CrowdManager instance = CrowdManager.getInstance();
        try {
            for (CrowdData crowdData : crowds) {
                // Matching is by exact address string; List.remove drops the first equal entry.
                crowdsToRemoveList.remove(crowdData.getAddress());
            }

            for (String crowdAddressToDelete : crowdsToRemoveList) {
                instance.disableCrowd(crowdAddressToDelete, ConversationEvent.EventControlSubtype.CrowdCallDeleted);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on removing crowds market to remotion.", e);
            crowdManagerException = new CrowdManagerException(e);
        }


        try {
            for (CrowdData crowdData : crowds) {
                Context context = getContext();
                CrowdDAO crowdDAO = getCrowdDAO();
                long crowdId = crowdDAO.getCrowdId(context, crowdData.getAddress());
                if (crowdId == -1) {
                    // Crowds found only by a sync get no joined or added control event, unlike
                    // those stored through addCrowd.
                    createNewCrowd(crowdData, false);
                } else {
                    updateCrowdFromQuery(crowdData);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on updating crowds.", e);
            crowdManagerException = new CrowdManagerException(e);
        }

        instance.notifyCrowdsQueryAll(crowdManagerException);
    }

    // Stores a new crowd, or reactivates and updates an already known one
    private void addCrowd(CrowdData crowdData) throws CrowdOperationException {
        // updateCrowdFromQuery writes only when the stored version differs from crowdData's, so
        // the reactivation set here is persisted only in that case.
        String crowdAddress = crowdData.getAddress();
        Context context = getContext();
        CrowdDAO crowdDAO = getCrowdDAO();
        long crowdId = crowdDAO.getCrowdId(context, crowdAddress);

        if (crowdId == -1) {
            createNewCrowd(crowdData, true);
        } else {
            crowdData.setActive(true);
            updateCrowdFromQuery(crowdData);

        }
    }

    /**
     * Marks a stored crowd inactive, raises its local version by one, writes it, and adds a
     * control event. CrowdCallLeft also removes the local dispatch id from the members. Afterwards
     * it clears the PTT preferences that point at the crowd. Returns the DAO update result; it
     * returns false for a missing crowd and for any subtype other than the two handled, in which
     * case nothing is written.
     */
    private boolean disableCrowd(String crowdAddress, ConversationEvent.EventControlSubtype eventSubType) throws CrowdOperationException {
        CrowdDAO crowdDAO = getCrowdDAO();
        Context context = getContext();
        Crowd crowd = crowdDAO.getCrowd(context, crowdAddress, true);
        boolean isCrowdDeleted = false;

        if (crowd == null) {
            Log.w(TAG, "deleteCrowd, crowd no longer exists [ address = " + crowdAddress + "]");
        } else {

            switch (eventSubType) {
                case CrowdCallLeft: {
                        List<String> removedMembers = new ArrayList<>();
                        String myXmpp = MainApp.getInstance().getIpDispatch().getDispatchId();
                        removedMembers.add(myXmpp);
                        crowd.setActive(false);
                        // For example, stored version 4 becomes 5. Because handleCrowdUpdated
                        // applies only versions above the stored one, a later server update
                        // numbered 5 is then dropped.
                        crowd.setVersion(crowd.getVersion() + 1);
                        isCrowdDeleted = crowdDAO.updateCrowd(context, crowd, null, new HashSet<>(removedMembers));
                        addCrowdControlEvent(crowd, ConversationEvent.EventControlSubtype.CrowdCallLeft,
                                MainApp.getInstance().getIpDispatch().getDispatchId(), null, 0, 0);
                    }
                    break;
                case CrowdCallDeleted:
                    crowd.setActive(false);
                    crowd.setVersion(crowd.getVersion() + 1);
                    isCrowdDeleted = crowdDAO.updateCrowd(context, crowd, null, null);
                    String key = crowd.getOwnerAddress();
                    String myAddress = MainApp.getInstance().getIpDispatch().getDispatchId();
                    // True when the local dispatch id differs from the crowd owner, so a deletion
                    // by someone else can refresh the notification, while the user's own deletion
                    // does not.
                    boolean isAdmin = !myAddress.equals(key);
                    addCrowdControlEvent(crowd, ConversationEvent.EventControlSubtype.CrowdCallDeleted, null, null, isAdmin, 0, 0);
                    break;
            }

            // Runs even when the DAO update returned false, so the PTT preferences are cleared for
            // any crowd that was found.
            updateSecondaryPTTAddress(crowdAddress);
            updateOneTouchPreference(crowdAddress);
        }

        return isCrowdDeleted;
    }

    /**
     * Copies the CrowdData into a new Crowd and stores it with its member set. With eventNeeded,
     * version 1 records CrowdCallJoined with the owner as originator, flagged for notification
     * only when someone else owns it. Any other version records CrowdCallUserAdded with the user
     * as originator, always flagged. For example, being added to a crowd that already has version
     * 3 yields a user-added event, not a joined one.
     */
    private void createNewCrowd(CrowdData crowdData, boolean eventNeeded) throws CrowdOperationException {
        Crowd newCrowd = new Crowd();
        newCrowd.setActive(crowdData.isActive());
        newCrowd.setAlias(crowdData.getAlias());
        newCrowd.setAddress(crowdData.getAddress());
        newCrowd.setOwnerAddress(crowdData.getOwnerAddress());
        newCrowd.setVersion(crowdData.getVersion());
        getCrowdDAO().addCrowd(getContext(), newCrowd, new HashSet<>(crowdData.getMembers()));
        if (eventNeeded) {
            ConversationEvent.EventControlSubtype event;
            String originator;
            boolean newEvent;
            String myAddress = MainApp.getInstance().getIpDispatch().getDispatchId();
            if (newCrowd.getVersion() == 1) {
                event = ConversationEvent.EventControlSubtype.CrowdCallJoined;
                originator = null;
                newEvent = !newCrowd.getOwnerAddress().equals(myAddress);
            } else {
                originator = myAddress;
                event = ConversationEvent.EventControlSubtype.CrowdCallUserAdded;
                newEvent = true;
            }
            addCrowdControlEvent(newCrowd, event, originator, null, newEvent, crowdData.getServerCurrentDate(), crowdData.getServerReceivingDate());
        }
    }

    /**
     * Reduces the message's deltas to real changes against the stored members; the stored crowd
     * must exist because its members are read directly. With stored members {a,b,me}, add [b,c]
     * and remove [d,a] become add [c] and remove [a]. The lists inside the message data are
     * modified in place.
     */
    private void updateCrowdFromUpdateMessage(CrowdUpdateMessageData crowdUpdateMessageData) throws CrowdOperationException {
        String crowdAddress = crowdUpdateMessageData.getAddress();
        Crowd storedPtochatCrowd = getCrowdDAO().getCrowd(getContext(), crowdAddress, true);

        Set<String> oldMemberAddresses = makeAddressListFromCrowdMembers(storedPtochatCrowd.getCrowdMembers());
        List<String> membersToAdd = crowdUpdateMessageData.getMembersToAdd();
        List<String> membersToRemove = crowdUpdateMessageData.getMembersToRemove();

        membersToRemove.retainAll(oldMemberAddresses);
        membersToAdd.removeAll(oldMemberAddresses);

        // Clearing the field here makes the user's own edit flag apply to only one update message
        // for that crowd.
        boolean forceRemoveLeftEvent = mUserUpdatingCrowdAddress != null &&
                mUserUpdatingCrowdAddress.equals(crowdAddress);
        if (forceRemoveLeftEvent) {
            mUserUpdatingCrowdAddress = null;
        }

        updateCrowd(storedPtochatCrowd, crowdUpdateMessageData.getAlias(),
                crowdUpdateMessageData.isActive(), crowdUpdateMessageData.getVersion(),
                membersToAdd, membersToRemove, forceRemoveLeftEvent, crowdUpdateMessageData.getServerCurrentDate(),
                crowdUpdateMessageData.getServerReceivingDate());

    }

    /**
     * Derives the deltas from the full member list, and only when a stored crowd exists with a
     * different version. With stored {a,b,me} and queried [b,me,c], the crowd gets add [c] and
     * remove [a]. Unlike the update-message path, it reads mUserUpdatingCrowdAddress without
     * clearing it.
     */
    private void updateCrowdFromQuery(CrowdData crowdData) throws CrowdOperationException {
        CrowdDAO crowdDAO = getCrowdDAO();
        String crowdAddress = crowdData.getAddress();
        Crowd storedCrowd = crowdDAO.getCrowd(getContext(), crowdAddress, true);

        if (storedCrowd != null && storedCrowd.getVersion() != crowdData.getVersion()) {
            Set<String> oldMemberAddresses = makeAddressListFromCrowdMembers(storedCrowd.getCrowdMembers());
            List<String> queryMemberAddresses = crowdData.getMembers();

            List<String> membersToAdd = new ArrayList<>(queryMemberAddresses);
            membersToAdd.removeAll(oldMemberAddresses);

            oldMemberAddresses.removeAll(queryMemberAddresses);
            List<String> membersToRemove = new ArrayList<>(oldMemberAddresses);
            boolean forceRemoveLeftEvent = mUserUpdatingCrowdAddress != null && mUserUpdatingCrowdAddress.equals(crowdAddress);

            updateCrowd(storedCrowd, crowdData.getAlias(), crowdData.isActive(), crowdData.getVersion(),
                    membersToAdd, membersToRemove, forceRemoveLeftEvent, crowdData.getServerCurrentDate(), crowdData.getServerReceivingDate());
        }
    }

    /**
     * Records one control event per added member and one per removed member, plus one for an alias
     * change, sets active state and version, then writes the crowd together with the member
     * deltas. The user's own entry is moved first in the add list and last in the remove list, so
     * their added event is written before the others and their removal event after them.
     */
    private void updateCrowd(Crowd crowd, String alias, boolean active, int version, final List<String> membersToAdd, List<String> membersToRemove,
                             boolean forceRemoveLeftEvent, long serverCurrentDate, long serverReceivingDate) throws CrowdOperationException {
        String myAddress = MainApp.getInstance().getIpDispatch().getDispatchId();
        if (membersToAdd.remove(myAddress)) {
            membersToAdd.add(0, myAddress);
        }
        for (String addressItem : membersToAdd) {
            // Only the user's own addition is flagged for notification.
            boolean isAdmin = addressItem.equals(myAddress);
            addCrowdControlEvent(crowd, ConversationEvent.EventControlSubtype.CrowdCallUserAdded, addressItem, null, isAdmin, serverCurrentDate, serverReceivingDate);
        }

        String oldAlias = crowd.getAlias();
        // An empty or null alias means unchanged; the stored alias must be non-null for equals.
        if (!TextUtils.isEmpty(alias) && !oldAlias.equals(alias)) {
            crowd.setAlias(alias);

            String key = crowd.getOwnerAddress();
            // True when the user is not the owner, so alias changes made by others are flagged for
            // notification.
            boolean isAdmin = !key.equals(myAddress);
            addCrowdControlEvent(crowd, ConversationEvent.EventControlSubtype.CrowdCallAliasChanged, null, alias, isAdmin, serverCurrentDate, serverReceivingDate);
        }
        // Own membership decides the active flag before the server's value: added means active;
        // removed means inactive plus clearing PTT preferences and ending live locations;
        // otherwise the given active value is used.
        if (membersToAdd.contains(myAddress)) {                     // I've been added to the crowd
            crowd.setActive(true);
        } else if (membersToRemove.contains(myAddress)) {           // I've been removed from the crowd
            crowd.setActive(false);

            String crowdAddress = crowd.getAddress();
            updateSecondaryPTTAddress(crowdAddress);
            updateOneTouchPreference(crowdAddress);
            endLiveLocations(crowdAddress);
        } else {
            crowd.setActive(active);
        }
        // The server version is stored whichever active branch ran, so handleCrowdUpdated's next
        // comparison starts from it.
        crowd.setVersion(version);

        if (membersToRemove.remove(myAddress)) {
            membersToRemove.add(myAddress);
        }

        ConversationEvent.EventControlSubtype event;
        // Here isAdmin is true when the user owns the crowd. The user's own removal is labelled
        // CrowdCallLeft only during their own edit and when they are not the owner. Another
        // member's removal is CrowdCallUserRemoved only when the owner made the edit, and
        // otherwise CrowdCallLeft. For example, an owner removing b from their own crowd records b
        // as removed, while the same change arriving from someone else records b as left.
        boolean isAdmin = myAddress.equals(crowd.getOwnerAddress());
        for (String memberAddress : membersToRemove) {
            boolean isMe = memberAddress.equals(myAddress);
            if (isMe) {
                if (forceRemoveLeftEvent && !isAdmin) {
                    event = ConversationEvent.EventControlSubtype.CrowdCallLeft;
                } else {
                    event = ConversationEvent.EventControlSubtype.CrowdCallUserRemoved;
                }
            } else {
                if (forceRemoveLeftEvent && isAdmin) {
                    event = ConversationEvent.EventControlSubtype.CrowdCallUserRemoved;
                } else {
                    event = ConversationEvent.EventControlSubtype.CrowdCallLeft;
                }
            }
            addCrowdControlEvent(crowd, event, memberAddress, null, isMe, serverCurrentDate, serverReceivingDate);
        }

        // The sets hold the post-reordering lists; the DAO applies both deltas in one update.
        getCrowdDAO().updateCrowd(getContext(), crowd, new HashSet<>(membersToAdd), new HashSet<>(membersToRemove));

    }

    /**
     * Writes one control event to the crowd's conversation. The originator falls back to the owner
     * when empty, the alias text is stored as control data, and the event counts as new unless
     * that conversation is currently visible. The notification is refreshed only when the event is
     * new and isAdmim is true.
     */
    private void addCrowdControlEvent(Crowd crowd, ConversationEvent.EventControlSubtype eventSubtypeUserLeft,
                                      String originatorAddress, String newAlias, boolean isAdmim,
                                      long serverCurrentDate, long serverReceivingDate) {
        // A version of -1 marks a crowd that is not stored, so no event is written.
        if (crowd.getVersion() == -1) {
            OLog.w(TAG, "Ignoring addCrowdControlEvent, Group was not found in local db");
            return;
        }

        ConversationEvent 
                conversationEvent = new ConversationEvent();
        conversationEvent.setType(ConversationEvent.EventType.Control);
        conversationEvent.setSubtype(eventSubtypeUserLeft.getValue());
        conversationEvent.setTimestamp(getEventTimestamp(serverCurrentDate, serverReceivingDate));
        boolean isNewEvent = !ConversationControllerFactory.getInstance().isConversationVisible(crowd.getAddress());
        conversationEvent.setNewEvent(isNewEvent);
        conversationEvent.setOriginatorAddress(TextUtils.isEmpty(originatorAddress) ? crowd.getOwnerAddress() : originatorAddress);
        conversationEvent.setControlMessageData(newAlias);


        new ConversationEventDAO().addEvent(getContext(), crowd.getAddress(), conversationEvent);
        if (isNewEvent && isAdmim) {
            EventNotificationManager.INSTANCE.updateNotification();
        }
    }

    /**
     * Shifts the server's receive time by the gap between the local clock and the server clock.
     * With local time 1,000,500, serverCurrentDate 1,000,000 and serverReceivingDate 999,000, the
     * gap is 500 and the result is 999,500. When both dates are 0, as disableCrowd passes, the
     * result is the current local time.
     */
    private long getEventTimestamp(long serverCurrentDate, long serverReceivingDate) {
        long timeZoneCorrection = System.currentTimeMillis() - serverCurrentDate;
        return timeZoneCorrection + serverReceivingDate;
    }

    /**
     * Same event writer with the notification flag fixed to false.
     */
    private void addCrowdControlEvent(Crowd crowd, ConversationEvent.EventControlSubtype eventSubtypeUserLeft,
                                      String originatorAddress, String newAlias, long serverCurrentDate, long serverReceivingDate) {
        addCrowdControlEvent(crowd, eventSubtypeUserLeft, originatorAddress, newAlias, false, serverCurrentDate, serverReceivingDate);
    }

    /**
     * A null member list gives an empty set, so the diffing code can use it without a null check.
     */
    private static Set<String> makeAddressListFromCrowdMembers(List<CrowdMember> crowdMemberList) {
        Set<String> addressList = new HashSet<>();
        if (crowdMemberList != null) {
            for (CrowdMember crowdMember : crowdMemberList) {
                addressList.add(crowdMember.getAddress());
            }
        }

        return addressList;
    }

    /**
     * Validates the member count, joins the members with commas, posts the create command and
     * returns the new crowd's address decoded from base64. A non-success code, or a missing or
     * empty crowd-id, throws a CrowdManagerException built from the server's code text; malformed
     * JSON becomes CANNOT_PARSE_JSON_RESPONSE.
     */
    private String sendCreateCrowdRequest(String crowdAlias, Set<String> members) throws CrowdManagerException {
        if (members == null || members.size() < 2) {
            String errMsg = "Number of members must be at least 2";
            Log.e(TAG, "createCrowd_, " + errMsg);
            throw new CrowdManagerException(new IllegalArgumentException(errMsg),
                    CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        Map<String, String> params = new HashMap<>();
        params.put(TAG_ALIAS, crowdAlias);

        StringBuilder membersBuilder = new StringBuilder();
        Iterator<String> memberItetator = members.iterator();
        // next has an element here because the size check above guarantees at least two members;
        // the join order follows the HashSet's iteration order.
        membersBuilder.append(memberItetator.next());
        while (memberItetator.hasNext()) {
            String member = memberItetator.next();
            membersBuilder.append(",").append(member);
        }
        params.put(TAG_MEMBERS, membersBuilder.toString());

        String xmppUsername = getUsername();
        CrowdRequest request = new CrowdRequest(xmppUsername, CMD_CROWD_CREATE, params);
        byte[] requestBody = request.toJson();
        if (requestBody == null) {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        // post retries IOExceptions and throws IO_EXCEPTION after three failed attempts.
        String response = post(CMD_CROWD_CREATE, requestBody);
        String crowdAddress = null;
        try {
            // A missing rsp, code or message field throws JSONException, which the catch below
            // maps to CANNOT_PARSE_JSON_RESPONSE; the CrowdManagerException thrown inside the try
            // is not caught there.
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
            String code = rsp.getString(TAG_CODE);
            String message = rsp.getString(TAG_MESSAGE);

            if (jsonResponse.has(TAG_CROWD_ID)) {
                crowdAddress = jsonResponse.getString(TAG_CROWD_ID);
            }

            // TODO: Is this validation necessary?
            if (!RSP_CODE_SUCCESS.equals(code.toUpperCase()) || TextUtils.isEmpty(crowdAddress)) {
                OLog.e(TAG, "Request (" + CMD_CROWD_CREATE + ") failed: " + message);
                throw new CrowdManagerException(code);
            }

            // Response values are base64 encoded; crowdAddress was read before decoding, so it is decoded separately
            decodeJsonResponse(jsonResponse);
            crowdAddress = new String(Base64.decode(crowdAddress, 0));

            OLog.v(TAG, "Request (" + CMD_CROWD_CREATE + ") success: " + message);
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to parse json response", e);
            throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
        }

        return crowdAddress;
    }

    /**
     * Posts the delete command with the crowd address as crowd-id. Success is judged only by the
     * rsp code, because the address tested alongside it is the caller's input; the response body
     * is not decoded.
     */
    private void sendDeleteCrowdRequest(String crowdAddress) throws CrowdManagerException {
        Map<String, String> params = new HashMap<>();
        params.put(TAG_CROWD_ID, crowdAddress);

        String xmppUsername = getUsername();
        CrowdRequest request = new CrowdRequest(xmppUsername, CMD_CROWD_DELETE, params);
        byte[] requestBody = request.toJson();
        if (requestBody == null) {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        String response = post(CMD_CROWD_DELETE, requestBody);

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
            String code = rsp.getString(TAG_CODE);
            String message = rsp.getString(TAG_MESSAGE);

            // TODO: Is this validation necessary?
            if (!RSP_CODE_SUCCESS.equals(code.toUpperCase()) || TextUtils.isEmpty(crowdAddress)) {
                OLog.e(TAG, "Request (" + CMD_CROWD_DELETE + ") failed: " + message);
                throw new CrowdManagerException(code);
            }

            OLog.v(TAG, "Request (" + CMD_CROWD_DELETE + ") success: " + message);
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to parse json response", e);
            throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
        }
    }

    /**
     * Posts an update carrying crowd-id, alias, add and remove, where each unchanged field is sent
     * as an empty string. Returns the new crowd version from the decoded response.
     */
    private int sendUpdateCrowdRequest(String crowdAddress, String crowdAlias, Set<String> membersToAdd, Set<String> membersToRemove) throws CrowdManagerException {
        Map<String, String> params = new HashMap<>();
        params.put(TAG_CROWD_ID, crowdAddress);

        /* Allow update message with only added or removed members. Empty strings
         * are sent for fields that are not changed
         */
        params.put(TAG_ALIAS, (crowdAlias == null) ? "" : crowdAlias);

        if ((membersToAdd == null) || (membersToAdd.isEmpty())) {
            params.put(TAG_MEMBERS_TO_ADD, "");
        } else {
            StringBuilder builder = new StringBuilder();
            for (String memberToAdd : membersToAdd) {
                builder.append(memberToAdd).append(",");
            }
            // Drops the trailing comma, so {a,b} is sent as "a,b" in set iteration order.
            params.put(TAG_MEMBERS_TO_ADD, builder.substring(0, builder.length() - 1));
        }

        if ((membersToRemove == null) || (membersToRemove.isEmpty())) {
            params.put(TAG_MEMBERS_TO_REMOVE, "");
        } else {
            StringBuilder builder = new StringBuilder();
            for (String toRemove : membersToRemove) {

                builder.append(toRemove).append(",");
            }
            params.put(TAG_MEMBERS_TO_REMOVE, builder.substring(0, builder.length() - 1));
        }

        String xmppUsername = getUsername();
        CrowdRequest request = new CrowdRequest(xmppUsername, CMD_CROWD_UPDATE, params);
        byte[] requestBody = request.toJson();
        if (requestBody == null) {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        String response = post(CMD_CROWD_UPDATE, requestBody);
        int newVersion = 0;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
            String code = rsp.getString(TAG_CODE);
            String message = rsp.getString(TAG_MESSAGE);

            // TODO: Is this validation necessary?
            if (!RSP_CODE_SUCCESS.equals(code.toUpperCase()) || TextUtils.isEmpty(crowdAddress)) {
                OLog.e(TAG, "Request (" + CMD_CROWD_UPDATE + ") failed: " + message);
                throw new CrowdManagerException(code);
            }

            decodeJsonResponse(jsonResponse);
            OLog.v(TAG, "Request (" + CMD_CROWD_UPDATE + ") success: " + message);

            // Read after decodeJsonResponse, so this is already the plain version text; a
            // non-numeric value becomes CANNOT_PARSE_JSON_RESPONSE.
            String versionString = jsonResponse.getString(TAG_CROWD_VERSION);
            try {
                newVersion = Integer.parseInt(versionString);
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Unknown crowd version " + versionString);
                throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
            }
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to parse json response", e);
            throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
        }

        return newVersion;
    }


    /**
     * Posts the query command with only the from field and turns each entry of the crowds array
     * into a CrowdData with normalized owner and member addresses. One bad version fails the whole
     * query. If the response has no crowds key, the list is empty, and handleCrowdQueryAll then
     * deactivates every active local crowd.
     */
    private List<CrowdData> sendQueryAllCrowdsRequest() throws CrowdManagerException {
        String xmppUsername = getUsername();
        CrowdRequest request = new CrowdRequest(xmppUsername, CMD_QUERY_ALL_CROWDS);
        byte[] requestBody = request.toJson();
        if (requestBody == null) {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        String response = post(CMD_QUERY_ALL_CROWDS, requestBody);
        List<CrowdData> crowds = new ArrayList<>();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
            String code = rsp.getString(TAG_CODE);
            String message = rsp.getString(TAG_MESSAGE);

            // TODO: Is this validation necessary?
            if (!RSP_CODE_SUCCESS.equals(code.toUpperCase())) {
                OLog.e(TAG, "Request (" + CMD_QUERY_ALL_CROWDS + ") failed: " + message);
                throw new CrowdManagerException(code);
            }

            // Iterate through crowds
            if (jsonResponse.has(TAG_CROWDS)) {
                JSONArray jsonCrowds = jsonResponse.getJSONArray(TAG_CROWDS);

                for (int i = 0; i < jsonCrowds.length(); i++) {
                    // Only each array element is base64-decoded; the top-level object stays
                    // encoded because only its rsp field is read.
                    jsonResponse = jsonCrowds.getJSONObject(i);
                    decodeJsonResponse(jsonResponse);

                    String versionString = jsonResponse.getString(TAG_CROWD_VERSION);

                    try {
                        String crowdAddress = jsonResponse.getString(TAG_CROWD_ID);
                        String crowdAlias = jsonResponse.getString(TAG_ALIAS);
                        String membersString = jsonResponse.getString(TAG_MEMBERS);
                        List<String> members = StringUtils.cslToList(membersString);
                        String ownerJid = jsonResponse.getString(TAG_OWNER);
                        int version = Integer.parseInt(versionString);

                        String ownerAddress = XmppRil.normalizeAddress(ownerJid);
                        XmppRil.normalizeParticipantAddresses(members);
                        CrowdData crowdData = new CrowdData();
                        crowdData.setAddress(crowdAddress);
                        crowdData.setAlias(crowdAlias);
                        crowdData.setMembers(members);
                        crowdData.setOwnerAddress(ownerAddress);
                        crowdData.setVersion(version);

                        crowds.add(crowdData);
                    } catch (NumberFormatException e) {
                        OLog.e(TAG, "Unknown crowd version " + versionString, e);
                        throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
                    }
                }
            }

            OLog.v(TAG, "Request (" + CMD_QUERY_ALL_CROWDS + ") success: " + message);
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to parse json response", e);
            throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
        }

        return crowds;
    }

    /**
     * Single-crowd version of the query; it decodes the whole response and builds one CrowdData
     * from it, with the address taken from the response rather than the argument.
     */
    private CrowdData sendQueryCrowdRequest(String crowdAddress) throws CrowdManagerException {
        Map<String, String> params = new HashMap<>();
        params.put(TAG_CROWD_ID, crowdAddress);

        String xmppUsername = getUsername();
        CrowdRequest request = new CrowdRequest(xmppUsername, CMD_QUERY_CROWD, params);
        byte[] requestBody = request.toJson();
        if (requestBody == null) {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        String response = post(CMD_QUERY_CROWD, requestBody);
        CrowdData crowdData = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
            String code = rsp.getString(TAG_CODE);
            String message = rsp.getString(TAG_MESSAGE);

            // TODO: Is this validation necessary?
            if (!RSP_CODE_SUCCESS.equals(code.toUpperCase())) {
                OLog.e(TAG, "Request (" + CMD_QUERY_CROWD + ") failed: " + message);
                throw new CrowdManagerException(code);
            }

            decodeJsonResponse(jsonResponse);
            OLog.v(TAG, "Request (" + CMD_QUERY_CROWD + ") success: " + message);

            String versionString = jsonResponse.getString(TAG_CROWD_VERSION);
            try {
                String responseCrowdAddress = jsonResponse.getString(TAG_CROWD_ID);
                String alias = jsonResponse.getString(TAG_ALIAS);
                String membersString = jsonResponse.getString(TAG_MEMBERS);
                List<String> members = StringUtils.cslToList(membersString);
                String ownerJid = jsonResponse.getString(TAG_OWNER);
                int version = Integer.parseInt(versionString);

                String ownerAddress = XmppRil.normalizeAddress(ownerJid);
                XmppRil.normalizeParticipantAddresses(members);
                crowdData = new CrowdData();
                crowdData.setAddress(responseCrowdAddress);
                crowdData.setAlias(alias);
                crowdData.setMembers(members);
                crowdData.setOwnerAddress(ownerAddress);
                crowdData.setVersion(version);
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Unknown crowd version " + versionString, e);
                throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
            }
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to parse json response", e);
            throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
        }

        return crowdData;
    }

    /**
     * Makes up to three attempts. After an IOException it logs, sleeps
     * DELAY_BETWEEN_EACH_POST_RETRY and retries; any other exception propagates at once. An
     * interrupted sleep is logged, and the loop goes on to the next attempt.
     */
    private String post(String cmd, byte[] requestBody) throws CrowdManagerException {
        String url = getCrowdManagementServer() + '/' + cmd;
        byte[] response = null;
        int attempts = 0;

        for (attempts = 0; attempts < 3; attempts++) {
            try {
                response = HttpsUtils.sendPayloadWithAuthorization(
                        new URL(url), requestBody, "application/json", false).getBody();
                break;
            } catch (IOException e) {
                OLog.e(TAG, "IOException: " + e.getMessage());
                try {
                    Thread.sleep(DELAY_BETWEEN_EACH_POST_RETRY);
                } catch (InterruptedException e1) {
                    OLog.w(TAG, e1.getMessage());
                }
            }
        }

        // Give up after three failures
        if ((attempts == 3) || (response == null)) {
            throw new CrowdManagerException(CrowdManagerException.IO_EXCEPTION);
        }

        // Uses the platform default charset, which is UTF-8 on Android.
        String json = new String(response);
        return json;
    }

    /**
     * Replaces every value except rsp with its base64-decoded text in place; non-string values are
     * converted with toString first, and flag 0 is Base64.DEFAULT.
     */
    private void decodeJsonResponse(JSONObject jsonObject) throws JSONException {
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();

            // rsp is a JSON object. All other values are base64 encoded
            if (!TAG_RSP.equals(key)) {
                String encodedValue = jsonObject.get(key).toString();
                jsonObject.put(key, new String(Base64.decode(encodedValue.getBytes(), 0)));
            }
        }
    }

    /**
     * The JID node is the "from" value of every request and the member name the user is added or
     * removed under; the membership checks in updateCrowd and disableCrowd compare against
     * getDispatchId instead. An empty node means the account is not ready.
     */
    private String getUsername() throws CrowdManagerException {
        String jidNode = XmppAccount.getJidNode();

        if (TextUtils.isEmpty(jidNode)) {
            OLog.e(TAG, "Xmpp username not available");
            throw new CrowdManagerException(CrowdManagerException.ACCOUNT_NOT_READY);
        }

        return jidNode;
    }

    /**
     * A non-default AccountOverrides environment always wins over the stored preference.
     */
    private String getCrowdManagementServer() {
        String crowdManagementServer = mCrowdManagementServer;

        if (AccountOverrides.environment != AccountOverrides.Env.DEFAULT) {
            crowdManagementServer = AccountOverrides.environment.crowdServer;
        }

        return crowdManagementServer;
    }

    /**
     * Read from MainApp resources, so it works before setContext has run, as the constructor
     * requires.
     */
    private String getDefaultCrowdManagementServer() {
        Context context = MainApp.getInstance();
        Resources resources = context.getResources();
        return resources.getString(R.string.default_crowd_management_server);
    }

    /**
     * Reads the limit from preferences on every call, so changes take effect without a restart.
     */
    public int getMaxCrowdMembers() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getInt("preference_max_crowdcall_size", DEFAULT_MAX_CROWD_SIZE);
    }

    /**
     * Holds the sender, command and parameters of one server request and turns them into the body
     * bytes that post sends.
     */
    private static class CrowdRequest {
        private final String mXmppUsername;
        private final String mCmd;
        private final Map<String, String> mParams;

        public CrowdRequest(String xmppUsername, String cmd) {
            this(xmppUsername, cmd, null);
        }

        public CrowdRequest(String xmppUsername, String cmd, Map<String, String> params) {
            mCmd = cmd;
            mParams = params;
            mXmppUsername = xmppUsername;
        }

        /**
         * Copies the parameters, adds from, then base64-encodes every value with NO_PADDING and
         * NO_WRAP before serializing. Every value must be a String because of the cast. A
         * JSONException yields null, which every caller turns into CANNOT_CREATE_JSON_REQUEST.
         */
        public byte[] toJson() {
            byte[] jsonString = null;

            try {
                JSONObject jsonObject = new JSONObject();

                if (mParams != null) {
                    for (Map.Entry<String, String> entry : mParams.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        jsonObject.put(key, value);
                    }
                }

                jsonObject.put("from", mXmppUsername);

                // Plain text values needs to be base64 encoded
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String base64EncodedValue = Base64.encodeToString(((String) jsonObject.get(key)).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    jsonObject.put(key, base64EncodedValue);
                }

                jsonString = jsonObject.toString().getBytes();
            } catch (JSONException e) {
                OLog.e(TAG, "Cannot create JSON String");
            }

            return jsonString;
        }
    }

    /**
     * Carries a numeric cause in mCauseCode. The String constructor parses a server code as base
     * 16, so "04" gives 4, PRIVATE_FLEET_RESTRICTION. A two-digit hex code parses to at most 255,
     * below the local codes 256 to 259. The Throwable-only constructor leaves mCauseCode at 0.
     */
    public static final class CrowdManagerException extends Exception {
        public static final int CANNOT_CREATE_JSON_REQUEST = 256;
        public static final int CANNOT_PARSE_JSON_RESPONSE = 257;
        public static final int IO_EXCEPTION = 258;
        public static final int ACCOUNT_NOT_READY = 259;
        public static final int INTERNAL_SERVER_ERROR = 254;
        public static final int SUCCESS = 255;
        public static final int PRIVATE_FLEET_RESTRICTION = 4;

        public int mCauseCode;

        public CrowdManagerException(Throwable throwable) {
            super(throwable);
        }

        public CrowdManagerException(int cause) {
            super();
            mCauseCode = cause;
        }

        public CrowdManagerException(String cause) {
            super(cause);
            try {
                mCauseCode = Integer.parseInt(cause, 16);
            } catch (NumberFormatException e) {
                mCauseCode = INTERNAL_SERVER_ERROR; // Blame the server
            }
        }

        public CrowdManagerException(Throwable throwable, int cause) {
            super(throwable);
            mCauseCode = cause;
        }
    }

    /**
     * Indications carry an AsyncResult in obj, while request messages carry the payload directly;
     * what codes not listed in the switch are ignored.
     */
    @Override public void handleMessage(Message msg) {
        AsyncResult ar;
        Object o;
        switch (msg.what) {
            case JOINED_CROWD_INDICATION:
                OLog.v(TAG, "JOINED_CROWD_INDICATION");
                ar = (AsyncResult) msg.obj;
                o = ar.result;
                Throwable e = ar.exception;

                handleCrowdCreated((CrowdData) o, e);

                break;
            case CROWD_DELETED_INDICATION:
                OLog.v(TAG, "CROWD_DELETED_INDICATION");
                ar = (AsyncResult) msg.obj;
                o = ar.result;
                String crowdAddress = (String) o;

                handleCrowdDeleted(crowdAddress, ar.exception);
                // Runs even when the indication carried an exception, and after handleCrowdDeleted
                // so it reads the conversation after the crowd was deactivated.
                endLiveLocations(crowdAddress);

                break;
            case CROWD_UPDATED_INDICATION:
                OLog.v(TAG, "CROWD_UPDATED_INDICATION");
                ar = (AsyncResult) msg.obj;
                o = ar.result;

                CrowdManagerException crowdManagerException = null;
                if (ar.exception != null) {
                    crowdManagerException = new CrowdManagerException(ar.exception);
                }
                handleCrowdUpdated((CrowdUpdateMessageData) o, crowdManagerException);

                break;
            case CREATE_CROWD_REQUEST:
                OLog.v(TAG, "CREATE_CROWD_REQUEST");
                o = msg.obj;
                dispatchCreateCrowd((CrowdData) o);
                break;
            case DELETE_CROWD_REQUEST:
                OLog.v(TAG, "DELETE_CROWD_REQUEST");
                o = msg.obj;
                dispatchDeleteCrowd((String) o);
                break;
            case UPDATE_CROWD_REQUEST:
                OLog.v(TAG, "UPDATE_CROWD_REQUEST");
                o = msg.obj;
                dispatchUpdateCrowd((CrowdUpdateMessageData) o);
                break;
            case QUERY_ALL_CROWDS_REQUEST:
                OLog.v(TAG, "QUERY_ALL_CROWDS_REQUEST");
                dispatchQueryAllCrowds();
                break;
            case QUERY_CROWD_REQUEST:
                OLog.v(TAG, "QUERY_CROWD_REQUEST");
                o = msg.obj;
                dispatchQueryCrowd((String) o);
                break;
            case REMOVE_ME_REQUEST:
                OLog.v(TAG, "REMOVE_ME_REQUEST");
                o = msg.obj;
                dispatchRemoveMe((String) o);
                break;
        }
    }

    /**
     * Removes the secondary PTT preference only when it names this crowd; it reads mContext
     * directly, so setContext must already have run.
     */
    private void updateSecondaryPTTAddress(String deletedCrowd) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        String secondaryAddress = sharedPreferences.getString("preference_secondary_ptt_address", null);
        if (deletedCrowd.equals(secondaryAddress)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("preference_secondary_ptt_address");
            editor.apply();
        }
    }

    /**
     * Checks slot 1 before slot 2 and clears the address and its companion preference in at most
     * one slot per call.
     */
    private void updateOneTouchPreference(String deletedCrowd) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        String oneTouch1Address = sharedPreferences.getString("preference_dedicated_ptt1_address", null);
        String oneTouch2Address = sharedPreferences.getString("preference_dedicated_ptt2_address", null);

        if (deletedCrowd.equals(oneTouch1Address)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("preference_dedicated_ptt1_address");
            editor.remove("preference_dedicated_ptt1");
            editor.apply();
        } else if (deletedCrowd.equals(oneTouch2Address)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("preference_dedicated_ptt2_address");
            editor.remove("preference_dedicated_ptt2");
            editor.apply();
        }
    }

    /**
     * Looks up XmppRil through the dispatch phone each time, the same way getInstance does, and
     * asks it to send pending content requests.
     */
    private void sendPendingContentRequest() {
        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        XmppRil rilProxy = (XmppRil) phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        rilProxy.sendPendingContentRequest();
    }

    /**
     * Ends every live-location session in the crowd's conversation: an end message is sent only
     * for the user's own locations with an id, then each location's session, last update and
     * duration are reset and saved. The conversation must exist, since its id is read without a
     * check.
     */
    private void endLiveLocations(String crowdAddress) {
        int conversationId;
        Context context = getContext();
        ConversationDAO conversationDao = new ConversationDAO();
        Conversation conversation;
        conversation = conversationDao
                .getConversation(context, crowdAddress);
        conversationId = (int) conversation.getId();

        ArrayList<LiveLocation> liveLocationList = new ConversationEventDAO().
                selectLiveLocationsByConversationId(conversationId, getContext());
        if (liveLocationList != null) {
            for (LiveLocation liveLocation : liveLocationList) {
                if (liveLocation.getLiveLocationId() != null) {
                    boolean shouldSend = new ConversationEventDAO().
                            isMyLiveLocation(getContext(), liveLocation.getLiveLocationId());
                    if (shouldSend) {
                        LocationUtils.INSTANCE.sendLiveLocationEndMessage(liveLocation);
                    }
                }
                liveLocation.setSessionNumber(null);
                liveLocation.setLastUpdated(-1l);
                liveLocation.setDuration(-1);
                new LiveLocationDao().updateLiveLocation(liveLocation, getContext());
            }
        }
    }
}
