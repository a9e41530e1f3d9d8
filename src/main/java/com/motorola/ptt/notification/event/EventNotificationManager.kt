/*
 * Builds and posts the status-bar notification for unread conversation events, plus a separate one
 * for failed downloads. updateNotification loads new events off the main thread and drops those
 * that getNotificationType classes as DO_NOT_NOTIFY. It then posts either a single-event or a
 * grouped inbox notification under one fixed id, or clears that id when nothing is left. Each
 * line's text comes from getContentText, which reuses the same classification. Every notification
 * opens NotificationAddressHandlerService through a PendingIntent. The only mutable state is the
 * time a sound was last played, which limits how often sound plays.
 */
package com.motorola.ptt.notification.event

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEvent.EventCallSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventControlSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventType
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.NewEvent
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.CallEventNotificationManager
import com.motorola.ptt.notification.NotificationAddressHandlerService
import com.motorola.ptt.util.ContactUtils

import org.jetbrains.anko.doAsync

/**
 * Single shared instance that relies on inherited helpers (doNotify, clearNotification,
 * createChannel and the name and icon lookups) from CallEventNotificationManager.
 */
object EventNotificationManager : CallEventNotificationManager() {

    private val TAG = EventNotificationManager::class.java.simpleName

    /**
     * Channel used by every builder here; createChannels registers it with IMPORTANCE_DEFAULT.
     */
    private const val CHANNEL_DEFAULT_ID = "channel_default_id"
    const val CHANNEL_MISSED_CALLS_ID = "channel_missed_calls_id"

    /**
     * Fixed id for the event notification, so each post replaces the previous one instead of
     * stacking.
     */
    private const val NOTIFICATION_EVENT_ID = 1000
    /**
     * Id 1001, kept apart from the event id so a storage warning neither replaces nor is replaced
     * by the event notification.
     */
    private const val NOTIFICATION_NO_SPACE = NOTIFICATION_EVENT_ID + 1

    /**
     * Minimum gap in milliseconds between two sounds, compared against System.currentTimeMillis
     * values.
     */
    private const val SOUND_INTERVAL = (200).toLong()
    /**
     * Written from the doAsync block in updateNotification and read by canPlaySound; zero means no
     * sound has been played yet.
     */
    private var mLastSoundPlayedTime: Long = 0

    /**
     * Classification of an event that decides its text; DO_NOT_NOTIFY marks events that
     * updateNotification filters out.
     */
    internal enum class EventNotificationType {
        VOICE_NOTE,
        MISSED_PTT,
        MISSED_FULL_DUPLEX,
        MISSED_ALERT,
        MISSED_CROWD,
        MISSED_TALKGROUP,
        INCOMING_ALERT,
        IMAGE,
        MESSAGE,
        RENAMED_CROWD,
        USER_REMOVED_CROWD,
        DELETED_CROWD,
        USER_ADDED_CROWD,
        JOINED_CROWD,
        DO_NOT_NOTIFY,
        LOCATION,
        LIVE_LOCATION,
        FILE,
        CONTACT
    }

    /**
     * Returns true for an empty or one-element list. Otherwise it compares every later address
     * with the first and stops at the first mismatch, e.g. [A, A, B] gives false when it reaches
     * B.
     */
    private fun isSameAddress(list: List<NewEvent>): Boolean {
        var result = true

        if (!list.isEmpty()) {
            val seedAddress = list[0].address
            // listIterator(1) starts at the second element, because the first is the seed.
            for (i in list.listIterator(1)) {
                result = seedAddress == i.address
                if (!result) {
                    break
                }
            }
        }

        return result
    }

    /**
     * The storage warning carries the conversation address, so tapping it hands that address to
     * the handler service.
     */
    fun notifyDownloadFailed(conversationAddress: String) {
        val app = MainApp.getInstance()
        val validIntent = Intent(app, NotificationAddressHandlerService::class.java)
        validIntent.putExtra("address", conversationAddress)
        // Request code 0 with FLAG_UPDATE_CURRENT matches the PendingIntent used by the other
        // builders, so the most recent call's extras replace earlier ones.
        val contentIntent = PendingIntent.getService(
                app, 0, validIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(app, CHANNEL_DEFAULT_ID)
            .setContentTitle(app.getString(R.string.storage_insufficient_title))
            .setSmallIcon(R.drawable.ic_notif_error)
            .setColor(ContextCompat.getColor(app, R.color.theme_color))
            .setContentText(app.getString(R.string.storage_insufficient_message))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)

        doNotify(NOTIFICATION_NO_SPACE, builder.build())
    }

    /**
     * Chooses the title style: one conversation gets that contact's or crowd's name and icon,
     * while mixed conversations get only a count summary.
     */
    internal fun buildGroupedNotifications(
        newEvents: List<NewEvent>,
        context: Context
    ): NotificationCompat.Builder {
        return if (isSameAddress(newEvents)) {
            buildSameAddressGroupedNotifications(newEvents, context)
        } else {
            buildMixedAddressGroupedNotifications(newEvents, context)
        }
    }

    /**
     * Expects a non-empty list, since it reads newEvents[0] for the title, icon and address.
     */
    private fun buildSameAddressGroupedNotifications(
        newEvents: List<NewEvent>, context: Context
    ): NotificationCompat.Builder {
        val inboxStyle = NotificationCompat.InboxStyle()

        for (event in newEvents) {
            val contentText = getContentText(context, event)
            // Crowd messages are prefixed with the sender's name so lines from different members
            // can be told apart; control events already describe their originator in their text.
            if (event.isCrowd && event.type != EventType.Control) {
                val senderName = ContactUtils.getContactName(context, event.originatorAddress)
                val inboxText =
                    String.format(
                        context.getString(R.string.conversation_incoming_notification_format),
                        senderName,
                        contentText
                    )
                inboxStyle.addLine(inboxText)
            } else {
                inboxStyle.addLine(contentText)
            }
        }

        // All events share one address here, so the first event stands for the whole group.
        val event = newEvents[0]
        val address = event.address

        val title: String
        val bitmap: Bitmap?

        if (!event.isCrowd) {
            title = ContactUtils.getContactName(context, address)
            bitmap = getContactThumbnailPhoto(context, Profile(address, title))
        } else {
            title = getCrowdAlias(context, event.address)
            bitmap = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)
        }

        val summary =
            context.getString(
                R.string.notif_queued_event,
                newEvents.size,
                context.getString(R.string.app_name)
            )
        val validIntent = Intent(context, NotificationAddressHandlerService::class.java)
        validIntent.putExtra("address", address)
        val contentIntent =
            PendingIntent.getService(context, 0, validIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The summary text counts the events and setNumber repeats that count; setGroup uses the
        // title as the group key.
        val builder = NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
            .setContentTitle(title)
            .setContentText(summary)
            .setLargeIcon(bitmap)
            .setSmallIcon(R.drawable.ic_notif_actions)
            .setStyle(inboxStyle)
            .setNumber(newEvents.size)
            .setGroup(title)
            .setContentIntent(contentIntent)

        return builder
    }

    /**
     * Each line names its source, because the events here come from different conversations.
     */
    private fun buildMixedAddressGroupedNotifications(
        newEvents: List<NewEvent>, ctx: Context
    ): NotificationCompat.Builder {
        val inboxStyle = NotificationCompat.InboxStyle()

        for (event in newEvents) {
            // Direct chats show the contact name, crowd control events show the crowd alias, and
            // other crowd events show alias and sender together in the group format.
            val name: String = if (!event.isCrowd) {
                ContactUtils.getContactName(ctx, event.address)
            } else if (event.type == EventType.Control) {
                getCrowdAlias(ctx, event.address)
            } else {
                String.format(
                    ctx.getString(R.string.conversation_incoming_group_notification_format),
                    getCrowdAlias(ctx, event.address),
                    ContactUtils.getContactName(ctx, event.originatorAddress)
                )
            }
            val contentText = getContentText(ctx, event)
            val inboxText =
                String.format(
                    ctx.getString(R.string.conversation_incoming_notification_format),
                    name,
                    contentText
                )

            inboxStyle.addLine(inboxText)
        }

        val appName = ctx.getString(R.string.app_name)
        val summary = ctx.getString(R.string.notif_queued_event, newEvents.size, appName)
        // No address extra is put on this intent, so with FLAG_UPDATE_CURRENT the shared
        // PendingIntent loses any address set earlier.
        val validIntent = Intent(ctx, NotificationAddressHandlerService::class.java)
        val contentIntent = PendingIntent.getService(
                ctx,
                0,
                validIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(ctx, CHANNEL_DEFAULT_ID)
                .setContentTitle(summary)
                .setStyle(inboxStyle)
                .setSmallIcon(R.drawable.ic_notif_actions)
                .setNumber(newEvents.size)
            .setContentIntent(contentIntent)

        return builder
    }

    /**
     * Crowd events use the crowd alias and a group icon, while direct events use the contact name
     * and thumbnail.
     */
    internal fun buildSingleEventNotification(
        newEvent: NewEvent,
        context: Context
    ): NotificationCompat.Builder {
        val address = newEvent.address
        val contentText = getContentText(context, newEvent)
        val title: String
        val bitmap: Bitmap?
        var text = contentText

        if (newEvent.isCrowd) {
            title = getCrowdAlias(context, newEvent.address)
            bitmap = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)
            // Only non-control crowd events get the sender name prefixed; control text is used as
            // it is.
            if (newEvent.type != EventType.Control) {
                val senderName = ContactUtils.getContactName(context, newEvent.originatorAddress)
                text =
                    String.format(
                        context.getString(R.string.conversation_incoming_notification_format),
                        senderName,
                        text
                    )
            }
        } else {
            title = ContactUtils.getContactName(context, address)
            bitmap = getContactThumbnailPhoto(context, Profile(address, title))
        }

        // Missed events get a distinct small icon; the text still comes from getContentText.
        val iconId = if (newEvent.isMissed) {
            R.drawable.ic_notif_missed_actions
        } else {
            R.drawable.ic_notif_actions
        }

        val validIntent = Intent(context, NotificationAddressHandlerService::class.java)
        validIntent.putExtra("address", address)
        val contentIntent =
            PendingIntent.getService(context, 0, validIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
            .setContentTitle(title)
            .setLargeIcon(bitmap)
            .setSmallIcon(iconId)
            .setContentText(text)
            .setContentIntent(contentIntent)

        return builder
    }

    /**
     * Anything not matched below stays DO_NOT_NOTIFY, including calls that were not missed and
     * event types with no branch.
     */
    internal fun getNotificationType(newEvent: NewEvent): EventNotificationType {
        var eventNotificationType = EventNotificationType.DO_NOT_NOTIFY
        val eventType = newEvent.type
        val mediaSubtype = newEvent.subtype

        when (eventType) {
            EventType.Media -> eventNotificationType = getMediaType(mediaSubtype)
            EventType.Call -> {
                if (newEvent.isMissed) {
                    eventNotificationType = getCallNotificationType(mediaSubtype)
                }
            }
            EventType.Control -> eventNotificationType = getControlNotificationType(newEvent)
            EventType.Alert -> {
                eventNotificationType = when {
                    newEvent.isMissed -> EventNotificationType.MISSED_ALERT
                    else -> EventNotificationType.INCOMING_ALERT
                }
            }
            EventType.Location -> eventNotificationType = EventNotificationType.LOCATION
            EventType.LiveLocation -> eventNotificationType = EventNotificationType.LIVE_LOCATION
            else -> {
            }
        }

        return eventNotificationType
    }

    /**
     * The subtype is used as an ordinal into EventMediaSubtype, so stored values must match that
     * enum's declaration order.
     */
    private fun getMediaType(mediaSubtype: Int): EventNotificationType {
        return when (EventMediaSubtype.values()[mediaSubtype]) {
            EventMediaSubtype.VoiceNote, EventMediaSubtype.AutoVoiceNotes -> {
                EventNotificationType.VOICE_NOTE
            }
            EventMediaSubtype.Image -> EventNotificationType.IMAGE
            EventMediaSubtype.File -> EventNotificationType.FILE
            EventMediaSubtype.Contact -> EventNotificationType.CONTACT
            EventMediaSubtype.TextOnly -> EventNotificationType.MESSAGE
        }
    }

    /**
     * Same ordinal lookup as getMediaType, against EventCallSubtype; only reached for missed
     * calls.
     */
    private fun getCallNotificationType(mediaSubtype: Int): EventNotificationType {
        return when (EventCallSubtype.values()[mediaSubtype]) {
            EventCallSubtype.Private -> {
                EventNotificationType.MISSED_PTT
            }
            EventCallSubtype.FullDuplex -> EventNotificationType.MISSED_FULL_DUPLEX
            EventCallSubtype.Crowd -> EventNotificationType.MISSED_CROWD
            EventCallSubtype.Talkgroup -> EventNotificationType.MISSED_TALKGROUP
        }
    }

    /**
     * Events with an empty originator are never notified. For known subtypes the result depends on
     * who originated the change.
     */
    private fun getControlNotificationType(newEvent: NewEvent): EventNotificationType {
        val originatorAddress = newEvent.originatorAddress
        var eventNotificationType = EventNotificationType.DO_NOT_NOTIFY

        if (TextUtils.isEmpty(originatorAddress)) {
            return eventNotificationType
        }

        // Looks the subtype up through EventControlSubtype.valueOf, and the null check below
        // handles the case where no constant is found.
        val eventType = EventControlSubtype.valueOf(newEvent.subtype)
        // True when the control event was originated by this user
        val isFromMe = originatorAddress ==
                MainApp.getInstance().ipDispatch.dispatchId

        if (eventType != null) {
            when (eventType) {
                // Renames, deletions and joins notify only when someone else originated them,
                // while removals and additions notify only when the originator is this user's
                // dispatch id. For example, a CrowdCallDeleted sent by this user gives
                // DO_NOT_NOTIFY.
                EventControlSubtype.CrowdCallAliasChanged -> return if (!isFromMe)
                    EventNotificationType.RENAMED_CROWD else EventNotificationType.DO_NOT_NOTIFY
                EventControlSubtype.CrowdCallUserRemoved -> return if (isFromMe)
                    EventNotificationType.USER_REMOVED_CROWD else EventNotificationType.DO_NOT_NOTIFY
                EventControlSubtype.CrowdCallDeleted -> return if (!isFromMe)
                    EventNotificationType.DELETED_CROWD else EventNotificationType.DO_NOT_NOTIFY
                EventControlSubtype.CrowdCallUserAdded -> return if (isFromMe)
                    EventNotificationType.USER_ADDED_CROWD else EventNotificationType.DO_NOT_NOTIFY
                EventControlSubtype.CrowdCallJoined -> return if (!isFromMe)
                    EventNotificationType.JOINED_CROWD else EventNotificationType.DO_NOT_NOTIFY
                else -> {
                }
            }
        }

        // Reached by subtypes with no branch above and by an unresolved subtype; both end as
        // DO_NOT_NOTIFY.
        OLog.v(TAG, "Unknown event")

        return eventNotificationType
    }

    /**
     * Looks up the crowd by the event's crowd id and turns the owner's address into a display name
     * for the crowd messages.
     */
    private fun getOwnerName(context: Context, newEvent: NewEvent): String {
        val crowd = CrowdDAO().getCrowd(context, newEvent.crowdId, false)

        return ContactUtils.getContactName(context, crowd!!.ownerAddress)
    }

    // Limits how often the notification sound may be played
    internal fun canPlaySound(): Boolean {
        // True only when more than SOUND_INTERVAL has passed. With the last sound at 1000, now =
        // 1150 gives 950 > 1000, false, and now = 1201 gives 1001 > 1000, true.
        val now = System.currentTimeMillis()

        return now - SOUND_INTERVAL > mLastSoundPlayedTime
    }

    /**
     * Classifies the event again with getNotificationType, so the text always agrees with the
     * filtering in updateNotification.
     */
    private fun getContentText(context: Context, newEvent: NewEvent): String {
        val eventNotificationType = getNotificationType(newEvent)

        var message: String = ""

        when (eventNotificationType) {
            EventNotificationType.DELETED_CROWD -> {
                message =
                    context.getString(
                        R.string.conversation_crowd_deleted,
                        getOwnerName(context, newEvent)
                    )
            }
            EventNotificationType.USER_REMOVED_CROWD -> {
                message = context.getString(R.string.conversation_crowd_removed_you)
            }
            EventNotificationType.RENAMED_CROWD -> {
                message =
                    context.getString(
                        R.string.conversation_crowd_changed_alias,
                        getOwnerName(context, newEvent),
                        newEvent.controlMessageData
                    )
            }
            EventNotificationType.JOINED_CROWD -> {
                message =
                    context.getString(
                        R.string.conversation_crowd_created,
                        getOwnerName(context, newEvent)
                    )
            }
            EventNotificationType.USER_ADDED_CROWD -> {
                message = context.getString(R.string.conversation_crowd_added_you)
            }
            // Leaves the message empty; updateNotification has already removed these events before
            // any builder runs.
            EventNotificationType.DO_NOT_NOTIFY -> {
            }
            EventNotificationType.VOICE_NOTE -> {
                message = context.getString(R.string.conversation_voice_note)
            }
            EventNotificationType.MISSED_PTT -> {
                message = context.getString(R.string.conversation_incoming_missed_ptt)
            }
            EventNotificationType.MISSED_FULL_DUPLEX -> {
                message = context.getString(R.string.conversation_incoming_missed_full_duplex)
            }
            EventNotificationType.MISSED_TALKGROUP -> {
                message = context.getString(R.string.conversation_incoming_missed_tg)
            }
            EventNotificationType.MISSED_ALERT -> {
                message = context.getString(R.string.conversation_incoming_missed_alert)
            }
            EventNotificationType.MISSED_CROWD -> {
                message = context.getString(R.string.conversation_missed_crowd_call)
            }
            EventNotificationType.INCOMING_ALERT -> {
                message = context.getString(R.string.conversation_alert)
            }
            EventNotificationType.IMAGE -> {
                message = context.getString(R.string.conversation_image)
            }
            // Text messages show their own body in quotes instead of a fixed label.
            EventNotificationType.MESSAGE -> {
                val media = newEvent.media
                val text = media.text
                message = "\"$text\""
            }
            EventNotificationType.LOCATION -> {
                message = context.getString(R.string.conversation_location)
            }
            EventNotificationType.LIVE_LOCATION -> {
                message = context.getString(R.string.conversation_live_location)
            }
            EventNotificationType.FILE -> {
                message = context.getString(R.string.conversation_file)
            }
            EventNotificationType.CONTACT -> {
                message = context.getString(R.string.conversation_contact)
            }
        }

        return message
    }

    /**
     * Defaults to allowing sound; callers that only refresh the content pass false.
     */
    fun updateNotification() {
        updateNotification(true)
    }

    /**
     * Runs inside doAsync, so the database read and the contact and photo lookups stay off the
     * calling thread.
     */
    fun updateNotification(shouldPlaySound: Boolean) {
        val ctx = MainApp.getInstance()
        doAsync {
            val newEvents = ConversationEventDAO().getNewEvents(ctx)
            val notifyableEvents: MutableIterator<NewEvent> = newEvents.iterator()

            // Removes non-notifiable events in place through the iterator, so the size check below
            // counts only events that will be shown.
            while (notifyableEvents.hasNext()) {
                val event = notifyableEvents.next()
                if (getNotificationType(event) == EventNotificationType.DO_NOT_NOTIFY) {
                    notifyableEvents.remove()
                }
            }

            // Exactly one event gets the detailed single layout; two or more use the inbox layout.
            if (!newEvents.isEmpty()) {
                val builder: NotificationCompat.Builder =
                        if (newEvents.size == 1) {
                            buildSingleEventNotification(newEvents[0], ctx)
                        } else {
                            buildGroupedNotifications(newEvents, ctx)
                        }

                // Colour and auto-cancel apply to both layouts, so they are set here once instead
                // of in each builder.
                builder.setColor(ContextCompat.getColor(ctx, R.color.theme_color))
                builder.setAutoCancel(true)

                // The time is recorded only when a sound is actually requested, so silent updates
                // do not push back the next allowed sound.
                if (shouldPlaySound && canPlaySound()) {
                    mLastSoundPlayedTime = System.currentTimeMillis()
                    // DEFAULT_ALL turns on the default sound, vibration and lights; without it the
                    // update posts without them.
                    builder.setDefaults(Notification.DEFAULT_ALL)
                }

                doNotify(NOTIFICATION_EVENT_ID, builder.build())
            } else {
                // Nothing left to show, so the event notification is removed instead of leaving
                // stale content.
                clearEventNotification()
            }
        }
    }

    fun clearEventNotification() {
        clearNotification(NOTIFICATION_EVENT_ID)
    }

    /**
     * Registers the default, information and missed-calls channels in one call. The information
     * channel uses IMPORTANCE_LOW, and its id is written out as a literal here.
     */
    override fun createChannels(context: Context) {
        val notificationChannels = ArrayList<NotificationChannel>()

        notificationChannels.add(createChannel(context, CHANNEL_DEFAULT_ID,
                R.string.notif_channel_default, NotificationManager.IMPORTANCE_DEFAULT))
        notificationChannels.add(createChannel(context, "channel_information_id",
                R.string.notif_channel_information, NotificationManager.IMPORTANCE_LOW))
        notificationChannels.add(createChannel(context, CHANNEL_MISSED_CALLS_ID,
                R.string.notif_channel_missed_calls, NotificationManager.IMPORTANCE_DEFAULT))

        getNotificationManager().createNotificationChannels(notificationChannels)
    }
}
