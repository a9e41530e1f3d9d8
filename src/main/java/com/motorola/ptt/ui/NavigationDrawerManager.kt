/*
 * Builds and drives the app's left navigation drawer: it fills the NavigationView menu and profile
 * header, shows badge counts, and turns menu taps into list-fragment swaps, new activities or a
 * dialog. A tap runs onNavigationItemSelected, which logs analytics and calls selectDrawerAction;
 * that marks the item as pending in newCheckedItemId and closes the drawer. When the close
 * animation ends, onDrawerClosed swaps the list fragment in MainActivity and copies the pending id
 * into navigationCheckedItemId. Header text, badges and feature-gated item visibility come from
 * updateDrawer, which loads profile, contact and notification data on background threads and
 * applies it on the UI thread.
 */
package com.motorola.ptt.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.Gravity.CENTER_VERTICAL
import android.view.Gravity.START
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.contacts.discovery.NewContactDAO
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.internal.repository.NotificationRepository
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils.getMyProfile
import com.motorola.ptt.profile.ProfileUtils.loadImage
import com.motorola.ptt.settings.ui.SettingsActivity
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.view.profile.MyProfileActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The activity must be a MainActivity, since several paths cast it to that type for fragment and
 * dialog calls; the class registers itself as the NavigationView's item listener.
 */
class NavigationDrawerManager(val drawer: DrawerLayout, val activity: Activity) :
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Looked up through a different R class than the other views; the drawer toggle attaches to
     * this toolbar.
     */
    private val toolbar: Toolbar = activity.findViewById(com.motorola.mototalk.R.id.tool_bar)
    /**
     * Only read by the RECENTS branch of selectDrawerAction, which clears it after each selection
     * that passes the same-item guard.
     */
    var isResumed = false
    val navView: NavigationView
    private val navToggle: ActionBarDrawerToggle
    /**
     * The committed item, whose list fragment is on screen; exposed as a plain field to Java
     * callers.
     */
    @JvmField var navigationCheckedItemId = DrawerAction.CONTACTS.id
    /**
     * The pending item: set by setCheckedItem when an item is picked, and acted on in
     * onDrawerClosed.
     */
    var newCheckedItemId = DrawerAction.CONTACTS.id

    private var isUserOnline  = false
    /**
     * Cached profile name, written on a background thread in updateHeader and read on the UI
     * thread for the header text and the profile picture.
     */
    var name: String? = null
    /**
     * Becomes true the first time a fragment is replaced on close; from then on each close copies
     * the pending id into navigationCheckedItemId.
     */
    private var shouldChangeDrawerAction = false

    val header: View
    private val userThumbnail: ImageView

    init {
        navView = activity.findViewById(R.id.navigation_view)
        // Both accessibility strings use the app name; the toggle draws the toolbar's drawer icon
        // and receives the drawer's slide and close events.
        navToggle =
            object : ActionBarDrawerToggle(activity, drawer, toolbar, R.string.app_name, R.string.app_name) {

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // Runs on each slide step, so the soft keyboard goes away as soon as the user
                    // starts dragging the drawer open or closed.
                    hideKeyboard()
                    super.onDrawerSlide(drawerView, slideOffset)
                }

                override fun onDrawerClosed(drawerView: View) {
                    val supportFragmentManager = (activity as MainActivity).supportFragmentManager
                    // Only list-fragment items are handled here; DIALER, SETTINGS and
                    // INVITE_FRIENDS open an activity or dialog from selectDrawerAction and never
                    // become pending, so they need no case.
                    when (newCheckedItemId) {
                        DrawerAction.RECENTS.id -> updateFragment(DrawerAction.RECENTS.id)
                        DrawerAction.CONTACTS.id -> updateFragment(DrawerAction.CONTACTS.id)
                        DrawerAction.TALK_GROUPS.id -> updateFragment(DrawerAction.TALK_GROUPS.id)
                        DrawerAction.CROWD_CALL.id -> updateFragment(DrawerAction.CROWD_CALL.id)
                        DrawerAction.NOTIFICATION.id -> updateFragment(DrawerAction.NOTIFICATION.id)
                        DrawerAction.REPORTS.id -> updateFragment(DrawerAction.REPORTS.id)
                        DrawerAction.MONITORING.id -> updateFragment(DrawerAction.MONITORING.id)
                        DrawerAction.SCHEDULE.id -> updateFragment(DrawerAction.SCHEDULE.id)
                    }
                    // Committing here rather than on tap keeps navigationCheckedItemId matched to
                    // the fragment that is actually shown once the drawer has closed.
                    if (shouldChangeDrawerAction) {
                        navigationCheckedItemId = newCheckedItemId

                    }
                    super.onDrawerClosed(drawerView)
                }

                // Replaces the fragment only when pending and committed ids differ. Example:
                // committed CONTACTS (1), pending TALK_GROUPS (7) → replaceListFragment(7); both 1
                // → nothing happens.
                private fun updateFragment( newActionId: Int) {
                    if (navigationCheckedItemId != newCheckedItemId) {
                        (activity as MainActivity).replaceListFragment(newActionId)
                        shouldChangeDrawerAction = true
                    }
                }

            }

        // The toggle has to be registered as a drawer listener for the slide and close overrides
        // above to run.
        drawer.addDrawerListener(navToggle)
        // Matches the toolbar icon to the drawer's current open or closed state.
        navToggle.syncState()

        // The first header view of the NavigationView; it holds the profile picture, name, status
        // and dispatch id views.
        header = navView.getHeaderView(0)
        userThumbnail = header.findViewById(R.id.drawer_info_user_picture)

        addHeader()

        // Every item is added with order 0, so these calls set the on-screen order of the items.
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.RECENTS.id, R.string.tab_conversation, R.drawable.ic_drawer_recents)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.CONTACTS.id, R.string.tab_contacts, R.drawable.ic_drawer_contacts)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.TALK_GROUPS.id, R.string.menu_talkgroup, R.drawable.ic_drawer_group)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.CROWD_CALL.id, R.string.menu_crowd_call, R.drawable.ic_drawer_group)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.SCHEDULE.id, R.string.schedule_title, R.drawable.ic_drawer_workday)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.NOTIFICATION.id, R.string.notifications_title, R.drawable.ic_notifications)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.MONITORING.id, R.string.monitoring_label, R.drawable.ic_drawer_monitoring)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.REPORTS.id, R.string.reports_label, R.drawable.ic_drawer_report)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.DIALER.id, R.string.activity_label_dialer, R.drawable.ic_drawer_dialer)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.INVITE_FRIENDS.id, R.string.invite_title_registration_dialog, R.drawable.ic_drawer_invite_friend)
        addItem(DrawerGroup.SETTINGS.id, DrawerAction.SETTINGS.id, R.string.activity_label_settings, R.drawable.ic_drawer_settings)
        // Runs before the first fragment is placed, so header, badges and item visibility are
        // filled in from the start.
        updateDrawer()
        (activity as MainActivity).replaceListFragment(DrawerAction.CONTACTS.id, false)
        // navigationCheckedItemId is already CONTACTS, so this only checks the menu item and sets
        // the pending id to the same value.
        setCheckedItem(DrawerAction.CONTACTS.id)

        // Registered last, so no item events arrive while the menu is still being built.
        navView.setNavigationItemSelectedListener(this)
    }

    private fun addHeader() {
        val profileComponent = header.findViewById<ConstraintLayout>(com.motorola.mototalk.R.id.drawer_profile_component)
        profileComponent.setSafeOnClickListener { openProfileActivity() }

        userThumbnail.setSafeOnClickListener {
            openProfileActivity()
            OLog.d(TAG, "Clicked on the Thumbnail")
        }

        // Lets a keyboard or D-pad user open the profile: the first key-down of Enter or D-pad
        // center fires the thumbnail's click and is consumed, repeats and other keys are passed
        // on.
        userThumbnail.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                            userThumbnail.performClick()
                            return true
                        }
                    }
                }
                return false
            }
        })
        // Placeholder picture until setUserProfilePicture loads the real one at the end of
        // updateHeader.
        userThumbnail.setImageResource(R.drawable.ic_contact_picture_holo_light)
        updateHeader()
    }

    private fun openProfileActivity() {
        AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.MY_PROFILE)
        val intent = Intent(activity, MyProfileActivity::class.java)
        activity.startActivity(intent)
    }

    private fun updateHeader() {
        val ptxService = MainApp.getInstance()
        // Read once per call, so the status line shows the attach state at the moment updateDrawer
        // last ran.
        isUserOnline = ptxService.isAttached

        // The environment suffix is appended to the online label only; the offline label never
        // shows it.
        val environment = when (AccountOverrides.environment) {
            AccountOverrides.Env.DEVELOPMENT -> " - DEV"
            AccountOverrides.Env.STAGING -> " - STAG"
            else -> ""
        }

        // The profile lookup runs off the main thread; the name view is shown with the name, or
        // hidden when the name is null or empty.
        doAsync {
            val profile = getMyProfile(MainApp.getInstance())
            name = profile?.name
            uiThread {
                if (name.isNullOrEmpty()) {
                    header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_name).visibility = View.GONE
                } else {
                    header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_name).visibility = View.VISIBLE
                    header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_name).text = name
                }
            }
        }

        // Set right away on the calling thread, without waiting for the name lookup above.
        header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_status).text =
            if (isUserOnline) (activity.getString(R.string.service_online_indicator) + environment) else activity.getString(R.string.service_offline_indicator)


        // Falls back to a fixed string resource when no dispatch id is available.
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        if (dispatchId != null) {
            header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_ufmi).text = dispatchId
        } else {
            header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_ufmi).setText(R.string.ptxcontact_unknow_name)
        }
        // Runs before the background name lookup has necessarily finished, so it may use the name
        // cached by the previous call, or null on the first call.
        setUserProfilePicture()
    }

    fun setUserProfilePicture() {
        val header = navView.getHeaderView(0)
        val picture = header.findViewById<ImageView>(R.id.drawer_info_user_picture)
        // The name cached by updateHeader is copied onto the profile before the picture is loaded
        // for it.
        val profile = getMyProfile().apply { this.name = this@NavigationDrawerManager.name }
        loadImage(profile, picture)
    }

    /**
     * The ids are used both as menu item ids and as the keys that selectDrawerAction,
     * onDrawerClosed and setCheckedItem switch on, so each one must be unique.
     */
    enum class DrawerAction private constructor(val id: Int) {
        RECENTS(0),
        CONTACTS(1),
        DIALER(2),
        INVITE_FRIENDS(3),
        SETTINGS(4),
        TALK_GROUPS(7),
        CROWD_CALL(8),
        SCHEDULE(9),
        NOTIFICATION(10),
        MONITORING(11),
        REPORTS(12)
    }

    /**
     * Group ids passed to menu.add: every navigation item is in CONVERSATION, and only SETTINGS is
     * in its own group.
     */
    enum class DrawerGroup private constructor(val id: Int) {
        CONVERSATION(0),
        SETTINGS(1)
    }

    companion object {
        const val TAG = "NavigationDrawerManager"
    }

    /**
     * The title and icon are resource ids; the item is appended to the NavigationView's own menu.
     */
    private fun addItem(groupId: Int, actionId: Int, title: Int, iconResource: Int) {
        (navView.menu.add(groupId, actionId, 0, title))
            .setIcon(iconResource)
    }

    /**
     * Refreshes everything that can change while the drawer exists: header, contact and
     * notification badges, and feature-gated items. Can be called again at any time, since each
     * step overwrites the previous state.
     */
    fun updateDrawer() {
        updateContacts()
        /* update user header */
        updateHeader()
        updateContacts()
        updateNotifications()
        // Visibility follows MainApp feature flags: SCHEDULE shows if either the task or the
        // work-day feature is on, INVITE_FRIENDS only if both of its checks pass.
        navView.menu.findItem(DrawerAction.TALK_GROUPS.id).isVisible = MainApp.isTalkGroupFeatureOn()
        navView.menu.findItem(DrawerAction.SCHEDULE.id).isVisible = MainApp.isTaskFeatureOn() || MainApp.isWorkDayFeatureOn()
        navView.menu.findItem(DrawerAction.INVITE_FRIENDS.id).isVisible = MainApp.isInviteFriendsFeatureOn() && MainActivity.useNiiResourcePackage()
        navView.menu.findItem(DrawerAction.REPORTS.id).isVisible = MainApp.isReportFeatureOn()
        navView.menu.findItem(DrawerAction.MONITORING.id).isVisible = MainApp.isMonitoringFeatureOn()
    }

    private fun updateContacts() {
        doAsync {
            // Without contacts permission the count is 0, so no badge is built and the new-contact
            // list is not read.
            val newContactsSize = if (PermissionManager.hasContactsPermissions(activity)) NewContactDAO().getAllNewContacts(activity).size else 0
            OLog.d(TAG, "new Contacts: $newContactsSize")
            uiThread {
                // A count of zero leaves any existing contacts badge in place, unlike
                // setNotificationCount, which removes it.
                if (newContactsSize > 0) navView.menu.findItem(DrawerAction.CONTACTS.id).actionView = buildDrawerBagdeLayout(newContactsSize)
            }
        }
    }

    private fun updateNotifications() {
        doAsync {
            // The count is read off the main thread and then handed to setNotificationCount on the
            // UI thread.
            val newNotificationsCount = NotificationRepository(MainApp.getInstance() as Application).getAllNewNotifications()
            uiThread { setNotificationCount(newNotificationsCount) }
        }
    }

    fun setNotificationCount(newNotificationsCount: Int) {
        // Can be called directly with a fresh count: positive counts get a new badge, and zero or
        // less clears the action view.
        navView.menu.findItem(DrawerAction.NOTIFICATION.id).actionView = if (newNotificationsCount > 0) buildDrawerBagdeLayout(newNotificationsCount) else null
    }

    /**
     * Builds the badge shown as a menu item's action view: a full-size, vertically centered
     * RelativeLayout holding one white-text TextView on the badge background.
     */
    internal fun buildDrawerBagdeLayout(newBadgeCount: Int): RelativeLayout {
        val badgeLayout = RelativeLayout(activity)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        badgeLayout.layoutParams = layoutParams
        badgeLayout.gravity = CENTER_VERTICAL

        val badgeTV = TextView(activity)
        badgeTV.gravity = Gravity.CENTER
        badgeTV.setBackgroundResource(R.drawable.new_drawer_shape)
        badgeTV.setTextColor(ContextCompat.getColor(activity, R.color.WHITE))

        // Counts over 99 show a fixed string resource instead; e.g. 5 shows "5", and 150 shows the
        // max-value string.
        if (newBadgeCount > 99) {
            badgeTV.text = activity.resources.getString(R.string.new_drawer_badge_max_value)
        } else {
            badgeTV.text = Integer.toString(newBadgeCount)
        }

        badgeLayout.addView(badgeTV)
        return badgeLayout
    }


    /**
     * Logs one analytics event per item (DIALER and INVITE_FRIENDS log two) before the selection
     * is handled. DIALER logs the same drawer action as CROWD_CALL.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            DrawerAction.RECENTS.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.RECENTS)
            DrawerAction.CONTACTS.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.CONTACTS)
            DrawerAction.TALK_GROUPS.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.TALKGROUP)
            DrawerAction.CROWD_CALL.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.GROUPS)
            DrawerAction.MONITORING.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.MONITORING)
            DrawerAction.DIALER.id -> {
                AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.GROUPS)
                AnalyticsWrapper.logDialerOpenedAction(AnalyticsWrapper.DialerOpenedAction.LEFT_DRAWER)
            }
            DrawerAction.NOTIFICATION.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.NOTIFICATION)
            DrawerAction.REPORTS.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.REPORTS)
            DrawerAction.SCHEDULE.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.SCHEDULE)
            DrawerAction.SETTINGS.id -> AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.SETTINGS)
            DrawerAction.INVITE_FRIENDS.id -> {
                AnalyticsWrapper.logLeftDrawerAction(AnalyticsWrapper.LeftDrawerAction.INVITE_FRIENDS)
                AnalyticsWrapper.logInviteFriendsDialogAction(AnalyticsWrapper.InviteFriendsAction.LEFT_DRAWER)
            }
        }
        // NavigationView uses this result to decide whether to show the tapped item as selected.
        return selectDrawerAction(menuItem.itemId)
    }

    /**
     * Decides what a selection does and closes the drawer. List-fragment items become pending and
     * are swapped in by onDrawerClosed; DIALER and SETTINGS start activities and INVITE_FRIENDS
     * shows a dialog, none of which get checked. Returns whether the item was checked.
     */
    fun selectDrawerAction(newItemId: Int): Boolean {
        var shouldCheckItem = true
        var intent: Intent? = null
        val fragmentManager = (activity as MainActivity).supportFragmentManager
        //if the user selects the fragment that is already on the screen dont update it
        if (navigationCheckedItemId == newItemId && newItemId != DrawerAction.RECENTS.id) {
            shouldCheckItem = false
        } else {
            when (newItemId) {
                DrawerAction.RECENTS.id -> {
                    // Only RECENTS swaps the fragment immediately; onDrawerClosed also calls
                    // updateFragment for it, which does nothing when the pending and committed ids
                    // are equal.
                    if (isResumed) (activity as MainActivity).replaceListFragment(DrawerAction.RECENTS.id)
                }
                // the list fragment is replaced when the drawer closes
                DrawerAction.CONTACTS.id -> {
                }
                DrawerAction.TALK_GROUPS.id -> {
                }
                DrawerAction.CROWD_CALL.id -> {
                }
                // Opens ConversationActivity with an extra that names the dialer fragment; the
                // drawer's checked item stays unchanged.
                DrawerAction.DIALER.id -> {
                    intent = Intent(activity, ConversationActivity::class.java)
                    intent.putExtra("fragment_to_launch", "dialer_fragment")
                    shouldCheckItem = false
                }
                DrawerAction.SETTINGS.id -> {
                    intent = Intent(activity, SettingsActivity::class.java)
                    shouldCheckItem = false
                }
                DrawerAction.NOTIFICATION.id -> {
                }
                DrawerAction.REPORTS.id -> {
                }
                DrawerAction.MONITORING.id -> {
                }
                DrawerAction.SCHEDULE.id -> {
                    OLog.d(TAG, "Schedule item selected in the left drawer")
                    //No action
                }
                DrawerAction.INVITE_FRIENDS.id -> {
                    (activity as MainActivity).showInviteFriendsDialog()
                    shouldCheckItem = false
                }
                else -> shouldCheckItem = false
            }
            // Cleared after every selection that passes the guard, so the RECENTS immediate
            // replace happens only when isResumed has been set back to true since the last one.
            isResumed = false
        }
        // Unchecked selections leave newCheckedItemId unchanged, so the next close does not swap
        // the fragment for them.
        if (shouldCheckItem) {
            setCheckedItem(newItemId)
        }
        if (intent != null) {
            activity.startActivity(intent)
        }

        // The drawer closes even when the same item was picked again, so onDrawerClosed runs for
        // every selection.
        close()

        // False for a repeated item, an item that opens an activity or dialog, and any unknown id.
        return shouldCheckItem
    }

    fun close() {
        drawer.closeDrawer(START)
    }

    fun open() {
        drawer.openDrawer(START)
    }

    fun isOpen(): Boolean {
        return drawer.isDrawerOpen(START)
    }

    /**
     * Opens the drawer when it is closed and closes it when it is open, using the start-edge
     * drawer.
     */
    fun switchDrawer() {
        if (isOpen()) close() else open()
    }

    /**
     * Hides the soft keyboard using the token of the activity window's decor view, whichever view
     * currently has focus.
     */
    private fun hideKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    /**
     * Moves the check mark from the committed item to newItemId and records it as pending. By
     * default the commit waits for onDrawerClosed; passing true commits at once, for callers that
     * change the item without closing the drawer.
     */
    fun setCheckedItem(newItemId: Int, shouldUpdateCheckedItem: Boolean = false) {
        // findItem returns null for an id not in the menu, so an unknown old or new id is skipped
        // instead of throwing.
        navView.menu.findItem(this.navigationCheckedItemId)?.let {
            it.isChecked = false
        }
        navView.menu.findItem(newItemId)?.let {
            it.isChecked = true
        }
        this.newCheckedItemId = newItemId
        // With the default false, a second call before the drawer closes unchecks the committed
        // item again, not the previously pending one.
        if(shouldUpdateCheckedItem) {
            navigationCheckedItemId = newCheckedItemId
        }
    }
}
