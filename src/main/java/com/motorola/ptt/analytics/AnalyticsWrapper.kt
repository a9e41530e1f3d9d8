/*
 * Every public log method fixes one event name and pairs its arguments with literal attribute
 * keys, then the private log builds the event and sends it. The object keeps no state, so calls
 * need no order and each one produces a fresh event. The nested enums are the value sets callers
 * choose from, and an enum is recorded by its constant name, so renaming a constant, an event name
 * or a key string changes what is reported. @JvmStatic lets Java callers write
 * AnalyticsWrapper.logX() without going through INSTANCE.
 */
package com.motorola.ptt.analytics

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.input.DeviceInputEvent

/**
 * Names the app's analytics events and sends them through AmplitudeWrapper as CustomEvents, each
 * with its values as attributes.
 */
object AnalyticsWrapper {

    /**
     * The screen a volume or audio-route control sits on; both methods that take it accept null,
     * which is handed on unchanged as the "screen" value.
     */
    enum class VolumeBarHolders { RECENTS, CONTACTS, GROUPS, CROWD_CALL, CONVERSATION, DIALER }
    /**
     * Sent under "action" by logLeftDrawerAction, so choosing Settings records "SETTINGS".
     */
    enum class LeftDrawerAction {
        RECENTS, CONTACTS, TALKGROUP, GROUPS, MONITORING, NOTIFICATION, REPORTS, SCHEDULE, SETTINGS,
        INVITE_FRIENDS
    }
    /**
     * Three values of the one "Invite Friends Action" event, telling the dialog's two answers
     * apart from the drawer entry.
     */
    enum class InviteFriendsAction { DIALOG_YES, DIALOG_NO, LEFT_DRAWER }
    /**
     * DIALOG_* and BANNER_* share one "Subscription Pending Action" event, so the prefix is what
     * tells the two places apart.
     */
    enum class SubscriptionPendingAction { DIALOG_DISMISS, DIALOG_HOW, BANNER_DISMISS, BANNER_HOW }
    enum class PublicProfile { MY_PROFILE, OTHER_PROFILE }
    enum class DialerOpenedAction { LEFT_DRAWER, FLOATING_BUTTON }
    enum class AttachmentBarAction { CAMERA, GALLERY, LOCATION, FILE, CONTACT }
    enum class ClockWarningClick { WRONG_TIME, WRONG_TIMEZONE }
    enum class EditProfileAction { SAVE, CANCEL }
    enum class InternalNotificationAction { LONG_CLICK, MARK_ALL_READ }
    enum class IntervalOption { TODAY, LAST_WEEK, LAST_MONTH, CUSTOM }
    enum class MyProfileAction { ABOUT, EMAIL, PHONE, PROFILE_IMAGE, PTT }
    enum class ProfileContactAction { ADD, VIEW }
    enum class RefreshedScreen {
        DAILY_FORM_LIST, GOAL, MONITORING, MONITORING_DETAILS, NOTIFICATION, REPORT,
        TASK_FORM_LIST, TASK_LIST, UNKNOWN, WORKDAY
    }
    enum class ScheduleCalendarAction { COLLAPSE, EXPAND, NEXT_DAY, PREVIOUS_DAY }

    /**
     * The schedule pager's tabs: order is the page position (workday is added first), and the tab
     * name is the page title.
     */
    enum class ScheduleTabsOrder(private val order: Int, private val tabNameId: Int) {
        WORKDAY(0, R.string.menu_work_day),
        TASK(1, R.string.menu_task);

        fun getOrder(): Int = order

        /**
         * Looks the string up on each call through MainApp's instance, so the title follows the
         * current locale and needs that instance to exist when called.
         */
        fun getTabName(): String = MainApp.getInstance().getString(tabNameId)
    }

    /**
     * TODAY or any other day picked in the schedule calendar; the date itself is never recorded,
     * only this choice.
     */
    enum class SelectedDay { TODAY, OTHER }
    enum class StopLiveLocation { ACTIVE_LIST, BUBBLE, MAP_FRAGMENT }
    enum class SurveyFilterAction { MARK_ALL, NO_ACTION, REMOVE_ALL, SHOW_ONLY_ONE }
    enum class SurveyMenuSource { DISCARD, FILTER, SAVE, SEARCH }
    enum class SurveyProgressState {
        FORM_ALREADY_ANSWERED, FORM_VERSION_MISMATCH, GENERIC_ERROR, NO_INTERNET, OK
    }
    enum class SurveySendCase { ANSWER_OUT_OF_RANGE, EMPTY, INCOMPLETE, INVALID_IMEI, OK }
    enum class SurveyState { DRAFT, NEW, SENT }
    enum class TaskDetailsAction {
        OPEN_MAP, OPEN_REPORT_EVIDENCE, OPEN_START_EVIDENCE, PRESS_DESCRIPTION, PRESS_END_TIME,
        PRESS_SCHEDULED_TIME, PRESS_START_TIME, PRESS_STATUS, PRESS_TITLE
    }
    enum class TaskReportSource { PROGRESS }
    enum class UserProfilePictureAction { CAMERA, CANCEL, GALLERY, REMOVED }
    enum class VoiceNoteClick { LONG, SINGLE }

    /**
     * Attributes are added in argument order. An Enum is recorded by name, so SurveyState.DRAFT
     * becomes "DRAFT" and EventSource.InviteSource.Email becomes "Email". Numbers, booleans,
     * strings and null are handed to putCustomAttribute as they are.
     */
    private fun log(name: String, vararg attributes: Pair<String, Any?>) {
        val event = CustomEvent(name)
        attributes.forEach { (key, value) ->
            event.putCustomAttribute(key, if (value is Enum<*>) value.name else value)
        }
        // Sends once per call; nothing is batched or kept in this object.
        AmplitudeWrapper.logEvent(event)
    }

    /**
     * Attribute-free events: the name alone is sent, so each string here must stay unique to tell
     * the events apart.
     */
    @JvmStatic fun logDisabledRoaming() = log("Data Roaming Disabled")
    @JvmStatic fun logWidgetPressed() = log("Widget Pressed")
    @JvmStatic fun logWidgetUsed() = log("Widget Used")
    @JvmStatic fun logBindingFailure() = log("Binding Failure")
    @JvmStatic fun logCallDetailSeekbarUsage() = log("Call Detail Seekbar Used")
    @JvmStatic fun logCrowdLeft() = log("Crowd Left")
    @JvmStatic fun logGoalMenuClick() = log("Goal Menu Click")
    @JvmStatic fun logLiveLocationInfoWindowClicked() = log("Live Location Info Window Clicked")
    @JvmStatic fun logLiveLocationListStopAllLocationsAction() =
        log("Live Location List Stop All Locations")
    @JvmStatic fun logLiveLocationMapMarkerClicked() = log("Live Location Map Marker Clicked")
    @JvmStatic fun logLiveLocationMapOpened() = log("Live Location Map Opened")
    @JvmStatic fun logLiveLocationsListShowConversationAction() =
        log("Live Locations List Show Conversation")
    @JvmStatic fun logMemberListOpenedCallState() = log("Member List Opened In Call")
    @JvmStatic fun logRecenterButtonPressed() = log("Recenter Button Pressed")
    @JvmStatic fun logShareLocationOnIncomingBubble() = log("Share Location On Incoming Bubble")

    /**
     * Single-enum events: the key is the literal written in each call, not the parameter name. For
     * example, logClockWarningClick(WRONG_TIMEZONE) sends "Clock Warning Click" with warning
     * "WRONG_TIMEZONE".
     */
    @JvmStatic fun logLeftDrawerAction(action: LeftDrawerAction) =
        log("Left Drawer Action", "action" to action)
    @JvmStatic fun logInviteFriendsDialogAction(action: InviteFriendsAction) =
        log("Invite Friends Action", "action" to action)
    @JvmStatic fun logSubscriptionPendingAction(action: SubscriptionPendingAction) =
        log("Subscription Pending Action", "action" to action)
    @JvmStatic fun logPublicProfileOpened(profile: PublicProfile) =
        log("Public Profile Opened", "profile" to profile)
    @JvmStatic fun logDialerOpenedAction(action: DialerOpenedAction) =
        log("Dialer Opened", "action" to action)
    @JvmStatic fun logAttachmentBarOptionAction(action: AttachmentBarAction) =
        log("Attachment Bar Option", "action" to action)
    @JvmStatic fun logClockWarningClick(click: ClockWarningClick) =
        log("Clock Warning Click", "warning" to click)
    /**
     * The four Edit Profile events share EditProfileAction and differ only in name; saving the
     * phone field sends "Edit Profile Phone" with action "SAVE".
     */
    @JvmStatic fun logEditProfileAboutAction(action: EditProfileAction) =
        log("Edit Profile About", "action" to action)
    @JvmStatic fun logEditProfileEmailAction(action: EditProfileAction) =
        log("Edit Profile Email", "action" to action)
    @JvmStatic fun logEditProfilePhoneAction(action: EditProfileAction) =
        log("Edit Profile Phone", "action" to action)
    @JvmStatic fun logEditProfileUfmiAction(action: EditProfileAction) =
        log("Edit Profile Ufmi", "action" to action)
    @JvmStatic fun logInternalNotificationAction(action: InternalNotificationAction) =
        log("Internal Notification Action", "action" to action)
    @JvmStatic fun logMyProfileAction(action: MyProfileAction) =
        log("My Profile Action", "action" to action)
    @JvmStatic fun logProfileAddOrViewContactAction(action: ProfileContactAction) =
        log("Profile Contact Action", "action" to action)
    @JvmStatic fun logProfilePictureSelection(action: UserProfilePictureAction) =
        log("Profile Picture Selection", "action" to action)
    /**
     * The screen goes under "screen", the same key the volume events use for VolumeBarHolders.
     */
    @JvmStatic fun logRefresh(screen: RefreshedScreen) = log("Refresh", "screen" to screen)
    @JvmStatic fun logReportTask(source: TaskReportSource) = log("Report Task", "source" to source)
    @JvmStatic fun logScheduleCalendarAction(action: ScheduleCalendarAction) =
        log("Schedule Calendar Action", "action" to action)
    @JvmStatic fun logScheduleCalendarChangeDay(day: SelectedDay) =
        log("Schedule Calendar Change Day", "day" to day)
    /**
     * The survey state goes under "state", like the progress events below; the local send outcome
     * goes under "case".
     */
    @JvmStatic fun logOpenSurvey(state: SurveyState) = log("Open Survey", "state" to state)
    @JvmStatic fun logSendSurveyLocal(case: SurveySendCase) =
        log("Send Survey Local", "case" to case)
    @JvmStatic fun logSurveyFilterAction(action: SurveyFilterAction) =
        log("Survey Filter Action", "action" to action)
    @JvmStatic fun logSurveyMenuAction(source: SurveyMenuSource) =
        log("Survey Menu Action", "source" to source)
    @JvmStatic fun logStopLiveLocationAction(source: StopLiveLocation) =
        log("Stop Live Location", "source" to source)
    @JvmStatic fun logTaskDetailsClick(action: TaskDetailsAction) =
        log("Task Details Click", "action" to action)
    @JvmStatic fun logVoiceNoteClick(click: VoiceNoteClick) = log("Voice Note Click", "click" to click)

    /**
     * Origin and action enums from EventSource and EventAction have mixed-case constants, so
     * values such as "SMS", "FullDuplex" or "OpenConversation" are recorded exactly as declared.
     */
    @JvmStatic fun logInviteFriend(source: EventSource.InviteSource) =
        log("Invite Friend", "source" to source)
    @JvmStatic fun logActionDialed(source: EventSource.ActionSource) =
        log("Action Dialed", "source" to source)
    @JvmStatic fun logAddToCrowdOpened(source: EventSource.AddToCrowdSource) =
        log("Add To Crowd Opened", "source" to source)
    @JvmStatic fun logAddToCrowdFinished(action: EventAction.AddToCrowdAction) =
        log("Add To Crowd Finished", "action" to action)
    @JvmStatic fun logAlertEvent(source: EventSource.AlertSource) = log("Alert", "source" to source)
    @JvmStatic fun logPttPressedEvent(source: EventSource.PttSource) =
        log("PTT Pressed", "source" to source)
    /**
     * The one origin that may be null; a null source is sent under "type" as null.
     */
    @JvmStatic fun logAddressTyped(source: EventSource.AddressTypeSource?) =
        log("Address Typed", "type" to source)
    /**
     * Two attributes, source first and then action: ContactBadge with LONG sends source
     * "ContactBadge" and action "LONG".
     */
    @JvmStatic fun logClickOnViewDetails(
        source: EventSource.ClickInsideViewDetailsSource,
        action: EventAction.MediaDetailsEventAction
    ) = log("Click On View Details", "source" to source, "action" to action)
    @JvmStatic fun logContactBubbleAction(action: EventAction.ContactBubbleInteraction) =
        log("Contact Bubble Action", "action" to action)

    /**
     * A value taken from getByStringConstant is UNKNOWN when the stored preference string matched
     * nothing, and it is then recorded as "UNKNOWN".
     */
    @JvmStatic fun logOneTouchPrimaryPTTChosen(source: EventSource.ButtonShortcutsPreferenceSource) =
        log("One Touch Primary PTT Chosen", "preference" to source)
    @JvmStatic fun logOneTouchSecurityLevelChosen(
        level: EventSource.ButtonShortcutsSecurityLevelSource
    ) = log("One Touch Security Level Chosen", "level" to level)
    /**
     * One-touch and headset uses record the same pair, level then preference, under identical
     * keys, so only the event name says which button was used.
     */
    @JvmStatic fun logOneTouchPttUsed(
        level: EventSource.ButtonShortcutsSecurityLevelSource,
        source: EventSource.ButtonShortcutsPreferenceSource
    ) = log("One Touch PTT Used", "level" to level, "preference" to source)
    @JvmStatic fun logHeadsetPttUsed(
        level: EventSource.ButtonShortcutsSecurityLevelSource,
        source: EventSource.ButtonShortcutsPreferenceSource
    ) = log("Headset PTT Used", "level" to level, "preference" to source)

    /**
     * increase is sent as a boolean next to the screen, which may be null.
     */
    @JvmStatic fun logVolumeBarSelectedAction(holder: VolumeBarHolders?, increase: Boolean) =
        log("Volume Bar Selected", "screen" to holder, "increase" to increase)
    @JvmStatic fun logAudioRouteClickedAction(holder: VolumeBarHolders?) =
        log("Audio Route Clicked", "screen" to holder)

    /**
     * The raw Long is recorded; no unit conversion happens here.
     */
    @JvmStatic fun logCapabilityRequestDelay(delay: Long) =
        log("Capability Request Delay", "delay" to delay)
    @JvmStatic fun logBluetoothVoiceResponder(deviceName: String?) =
        log("Bluetooth Voice Responder", "device" to deviceName)
    /**
     * Address strings are sent as given, null included.
     */
    @JvmStatic fun logClickOnToolbar(address: String?) =
        log("Click On Toolbar", "address" to address)
    @JvmStatic fun logConversationOpened(address: String?) =
        log("Conversation Opened", "address" to address)

    /**
     * Accepts any enum type, so different progress enums share one event and are told apart only
     * by constant name; null passes through.
     */
    @JvmStatic fun logCreateTaskProgressState(state: Enum<*>?) =
        log("Create Task Progress", "state" to state)
    @JvmStatic fun logTaskProgressState(state: Enum<*>?) = log("Task Progress", "state" to state)
    @JvmStatic fun logSurveyProgressState(state: SurveyProgressState) =
        log("Survey Progress", "state" to state)

    /**
     * Counts go in as plain numbers: 10 members with 7 joined after a setup of 1500 sends duration
     * 1500, members 10 and joined 7.
     */
    @JvmStatic fun logCrowdCallSetup(duration: Long, memberCount: Int, joinedCount: Int) =
        log("Crowd Call Setup", "duration" to duration, "members" to memberCount,
            "joined" to joinedCount)
    @JvmStatic fun logCrowdCreated(memberCount: Int) = log("Crowd Created", "members" to memberCount)
    @JvmStatic fun logCrowdDeleted(memberCount: Int) = log("Crowd Deleted", "members" to memberCount)
    /**
     * added and removed are counts and renamed is a flag; all three are sent in every edit event,
     * zeros included.
     */
    @JvmStatic fun logCrowdEdited(added: Int, removed: Int, renamed: Boolean) =
        log("Crowd Edited", "added" to added, "removed" to removed, "renamed" to renamed)
    @JvmStatic fun logCrowdFloorEvent(memberCount: Int, joinedCount: Int) =
        log("Crowd Floor Event", "members" to memberCount, "joined" to joinedCount)
    @JvmStatic fun logMemberListOpened(memberCount: Int) =
        log("Member List Opened", "members" to memberCount)

    /**
     * A null event gives a null "type"; otherwise the event's type is sent, by name if it is an
     * enum.
     */
    @JvmStatic fun logDetailsScreenOpened(event: ConversationEvent?) =
        log("Details Screen Opened", "type" to event?.type)
    /**
     * Both parts may be null and are then sent as null.
     */
    @JvmStatic fun logDeviceEvent(action: DeviceInputEvent.Action?, source: DeviceInputEvent.Source?) =
        log("Device Event", "action" to action, "source" to source)
    @JvmStatic fun logFDCallEstablished(large: Boolean) =
        log("Full Duplex Call Established", "large" to large)

    /**
     * setupTime is recorded under the shorter key "setup"; strobe and large are plain flags.
     */
    @JvmStatic fun logPttCallSetup(address: String?, strobe: Boolean, large: Boolean, setupTime: Long) =
        log("PTT Call Setup", "address" to address, "strobe" to strobe, "large" to large,
            "setup" to setupTime)
    @JvmStatic fun logPttFloorEvent(address: String?, strobe: Boolean, large: Boolean) =
        log("PTT Floor Event", "address" to address, "strobe" to strobe, "large" to large)

    /**
     * Sizes and byte count are sent exactly as passed, with no rounding or unit change.
     */
    @JvmStatic fun logProfilePhotoSize(maxSize: Double, bytes: Int, savedSize: Double) =
        log("Profile Photo Size", "max" to maxSize, "bytes" to bytes, "saved" to savedSize)

    /**
     * Duration is read from the event and is null when the event is null; the played variant below
     * does the same.
     */
    @JvmStatic fun logRecordedPttCall(event: ConversationEvent?) =
        log("Recorded PTT Call", "duration" to event?.duration)
    @JvmStatic fun logRecordedPttCallPlayed(event: ConversationEvent?) =
        log("Recorded PTT Call Played", "duration" to event?.duration)

    @JvmStatic fun logServiceClickedAction(engage: Boolean) =
        log("Service Clicked", "engage" to engage)
    /**
     * status is a raw Int code, recorded without mapping.
     */
    @JvmStatic fun logShareContactInfo(status: Int) = log("Share Contact Info", "status" to status)
    /**
     * Three counts, for example 2 images and 1 file with 0 failures.
     */
    @JvmStatic fun logShareContent(images: Int, files: Int, failures: Int) =
        log("Share Content", "images" to images, "files" to files, "failures" to failures)
    /**
     * size and max go under "size" and "max" unchanged.
     */
    @JvmStatic fun logShareFileInfo(size: Long, maxSize: Long) =
        log("Share File Info", "size" to size, "max" to maxSize)
    @JvmStatic fun logSharingLocationNotificationPressed(status: String?) =
        log("Sharing Location Notification Pressed", "status" to status)
}
