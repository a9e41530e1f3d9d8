/*
 * Shows a list of conversation events on the event-details screen and plays the voice notes
 * attached to them inside the list rows. It takes dispatch state from the dispatch layer through a
 * Handler, and disables media buttons while a PTT call is alive. It also listens to the shared
 * VoiceNotePlayer. Binding a row whose event matches the player's mediaId makes that holder
 * currentPlaying, and the player callbacks then refresh or update only that row. A click made
 * without storage permission parks the event in pendingEvent, and onReceiveStoragePermission later
 * loads and plays it. destroy undoes the three registrations made in init.
 */
package com.motorola.ptt.details

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Message
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEvent.EventDirection
import com.motorola.ptt.conversation.ConversationEvent.EventType
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.ViewUtils
import com.motorola.ptt.vn.VoiceNotePlayer
import com.motorola.ptt.vn.VoiceNotePlayer.Status
import com.motorola.ptt.vn.VoiceNotePlayer.VoiceNotePlayerError
import com.motorola.ptt.vn.VoiceNotePlayer.VoiceNotePlayerError.FILE_CORRUPTED
import com.motorola.ptt.vn.VoiceNotePlayer.VoiceNotePlayerError.FILE_DOES_NOT_EXIST
import com.motorola.ptt.vn.VoiceNotePlayer.VoiceNotePlayerListener

class CallDetailsAdapter(
    val activity: EventDetailsActivity
) : RecyclerView.Adapter<CallDetailsViewHolder>(), VoiceNotePlayerListener {

    private val ipDispatch = MainApp.getInstance().ipDispatch
    private val player = VoiceNotePlayer.getInstance()

    /**
     * Event whose media this adapter last started. onFail and onStop compare callback mediaIds
     * against it.
     */
    private var currentEvent: ConversationEvent? = null
    /**
     * Event clicked while storage permission was missing, held until onReceiveStoragePermission
     * replays it.
     */
    private var pendingEvent: ConversationEvent? = null
    /**
     * Holder bound to the player's current media, the only row that player callbacks touch.
     */
    private var currentPlaying: CallDetailsViewHolder? = null
    /**
     * Limits error toasts to one per play attempt. It is set again on each new play and when the
     * current event stops.
     */
    private var showToast = true
    /**
     * Starts at -1, so the first stop of any real media is logged. A repeated stop of the same
     * mediaId is not logged again.
     */
    private var lastLoggedMedia = -1L
    /**
     * Read once at construction. After that, only the handler's dispatch messages change it.
     */
    private var pttInProgress = PttUtils.isDispatchCallActive()

    private val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            DISPATCH_STATE_CHANGED -> {
                // The dispatch layer wraps the DispatchCall.State in an AsyncResult. Any other
                // payload makes these casts throw.
                val state = (msg.obj as AsyncResult).result as DispatchCall.State
                val new = state.isAlive
                // Every bound media button's enabled state depends on this flag, so the whole list
                // is rebound only when it actually flips.
                if (pttInProgress != new) {
                    pttInProgress = new
                    notifyDataSetChanged()
                }
            }
            DISPATCH_DISCONNECT -> {
                pttInProgress = false
                notifyDataSetChanged()
            }
            else -> return@Callback false
        }
        true
    })

    /**
     * Assigning a new list does not notify the adapter by itself.
     */
    var events = listOf<ConversationEvent>()

    init {
        this.ipDispatch.registerForDispatchStateChanged(handler, DISPATCH_STATE_CHANGED, null)
        this.ipDispatch.registerForDispatchDisconnect(handler, DISPATCH_DISCONNECT, null)
        this.player.addListener(this)

        // Stable ids come from ConversationEvent.id in getItemId, so ids should be unique within
        // events.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallDetailsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View
        if (viewType == ITEM_MEDIA) {
            view = inflater.inflate(R.layout.call_details_media_item, parent, false)
        } else if (viewType == ITEM_DEFAULT) {
            view = inflater.inflate(R.layout.call_details_default_item, parent, false)
        } else {
            // getItemViewType only yields ITEM_MEDIA or ITEM_DEFAULT, so this branch covers any
            // other value.
            throw Exception("Invalid view type $viewType")
        }
        // The bound event is later stored in itemView.tag, which keeps it on the view the context
        // menu is built for.
        activity.registerForContextMenu(view)
        return CallDetailsViewHolder(view)
    }

    override fun getItemId(position: Int): Long {
        return events[position].id
    }

    override fun getItemCount(): Int {
        return events.size
    }

    override fun onViewRecycled(holder: CallDetailsViewHolder) {
        super.onViewRecycled(holder)
        // A recycled holder can be rebound to another event, so the reference is dropped to keep
        // player callbacks off the wrong row.
        if (currentPlaying == holder) {
            currentPlaying = null
        }
    }

    override fun onBindViewHolder(holder: CallDetailsViewHolder, position: Int) {
        val event = events[position]
        if (player.mediaId == event.mediaId) {
            currentPlaying = holder
        }

        // A call with duration 0, or any non-call event, hides the duration text.
        if (event.type == EventType.Call && event.duration != 0L) {
            holder.duration.visibility = View.VISIBLE
            holder.duration.text = DateUtils.getFormattedClockMs(event.duration)
        } else {
            holder.duration.visibility = View.GONE
        }

        holder.date.text = DateUtils.getFormattedDate(activity, event.timestamp)
        holder.time.text = DateUtils.formatDateTime(
            activity,
            event.timestamp,
            android.text.format.DateUtils.FORMAT_SHOW_TIME
        )
        holder.eventType.text = getEventDescription(event)
        holder.itemView.tag = event
        // A missed event hides the direction icon, and getEventDescription labels it as missed
        // instead.
        if (event.isMissed) {
            holder.icon.visibility = View.GONE
        } else if (event.direction === EventDirection.Incoming) {
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(R.drawable.ic_call_log_list_incoming_call)
        } else if (event.direction === EventDirection.Outgoing) {
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(R.drawable.ic_call_log_list_outgoing_call)
        }
        val context = holder.itemView.context
        val resources = context.resources
        // A mediaId of -1 means the event has no media, so such an event is never treated as the
        // playing row.
        if (event.mediaId != -1L && player.mediaId == event.mediaId) {
            // currentPlaying was set to this holder just above, because the ids matched.
            currentPlaying?.seekBar?.visibility = View.VISIBLE
            holder.eventType.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.event_details_item_event_type_small)
            )
            if (player.status == Status.PLAYING) {
                currentPlaying?.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_pause)
            } else {
                currentPlaying?.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_play)
            }
        } else {
            holder.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_play)
            holder.seekBar?.visibility = View.GONE
            holder.eventType.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.event_details_item_event_type)
            )
        }

        // mediaButton is null for the default layout, so click and key handling only exist on
        // media rows.
        holder.mediaButton?.let { mediaButton ->
            ViewUtils.setViewEnabledAnimated(!pttInProgress, mediaButton)
            mediaButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val media = event.media

                    // Same media already loaded: toggle pause or resume without reloading.
                    // Otherwise the other branch loads the clicked media.
                    if (player.mediaId == media.id) {
                        if (player.status == Status.PLAYING) {
                            player.pause()
                        } else {
                            // Resuming checks READ_EXTERNAL_STORAGE and a fresh load checks
                            // WRITE_EXTERNAL_STORAGE, but both request the two permissions with
                            // request code 2.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                currentEvent = event
                                player.play()
                            } else {
                                pendingEvent = event
                                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,), 2)
                            }
                        }
                        // position is the one captured when this row was bound. Rebinding it
                        // refreshes the play or pause icon.
                        notifyItemChanged(position)
                    } else {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            player.load(media)
                            currentEvent = event
                            player.play()
                            // A freshly loaded media may raise its own error toast again.
                            showToast = true
                            notifyItemChanged(position)
                        } else {
                            pendingEvent = event
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 2)
                        }
                    }
                }
            })
            holder.itemView.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                    // Only the first key-down counts (repeatCount 0), so holding D-pad centre or
                    // Enter toggles playback once.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        val code = event.keyCode
                        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                            mediaButton.performClick()
                            return true
                        }
                    }
                    return false
                }
            })
        }

        // The bar's range is the event duration in the same units as player.position. Values
        // beyond Int range are truncated by toInt.
        holder.seekBar?.max = event.duration.toInt()
        holder.seekBar?.progress = player.position.toInt()
        holder.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // State for this binding: the last position the user dragged to, and whether playback
            // was running when the drag began.
            private var mResumePosition = 0
            private var mMustResumePlay = false

            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                if (player.mediaId == event.mediaId) {
                    val new: Long
                    // A user drag pauses playback and records the target. Updates made in code,
                    // such as onUpdate, show the player's own position.
                    if (fromUser) {
                        player.pause()
                        mResumePosition = progress
                        new = progress.toLong()
                    } else {
                        new = player.position
                    }
                    // The duration view doubles as the elapsed-time readout while this row's media
                    // is loaded.
                    holder.duration.text = DateUtils.getFormattedClockMs(new)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (player.status == Status.PLAYING && player.mediaId == event.mediaId) {
                    player.pause()
                    mMustResumePlay = true
                    AnalyticsWrapper.logCallDetailSeekbarUsage()
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (player.mediaId == event.mediaId) {
                    // mResumePosition starts at 0. If no user move happened since this listener
                    // was made, playback seeks to the start.
                    player.seek(mResumePosition)
                    if (mMustResumePlay) {
                        player.play()
                        mMustResumePlay = false
                    }
                }
            }
        })
    }

    /**
     * The clicked row's position is not kept with pendingEvent, so the whole list is rebound after
     * starting playback.
     */
    fun onReceiveStoragePermission() {
        if (pendingEvent != null) {
            player.load(pendingEvent!!.media)
            currentEvent = pendingEvent
            player.play()
            showToast = true
            pendingEvent = null
            notifyDataSetChanged()
        }
    }

    /**
     * Ends the three registrations made in init. Until then, the dispatch layer and the player
     * singleton keep calling into this adapter.
     */
    fun destroy() {
        ipDispatch.unregisterForDispatchStateChanged(handler);
        ipDispatch.unregisterForDispatchDisconnect(handler);
        player.removeListener(this);
    }

    override fun getItemViewType(position: Int): Int {
        val event = events[position]
        // Null media gives duration 0. For example, media with duration 0 also falls to
        // ITEM_DEFAULT.
        val duration = event.media?.let { event.duration } ?: 0L
        return if (duration > 0 && event.media != null) ITEM_MEDIA else ITEM_DEFAULT
    }

    override fun onFail(mediaId: Long, error: VoiceNotePlayerError) {
        // A corrupted-file toast is shown whichever media failed. Other errors are handled only
        // when they belong to currentEvent.
        if (error == FILE_CORRUPTED && showToast) {
            Toast.makeText(activity, R.string.event_details_corrupted_media, Toast.LENGTH_SHORT).show()
            showToast = false
        } else if (currentEvent != null && mediaId == currentEvent!!.mediaId) {
            if (error == FILE_DOES_NOT_EXIST && showToast) {
                Toast.makeText(activity, R.string.vn_filedelete_title, Toast.LENGTH_SHORT).show()
                showToast = false
            }
            // Clearing currentEvent means a later stop of the same media does not log or reset the
            // row.
            currentEvent = null
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    currentPlaying?.let { notifyItemChanged(it.adapterPosition) }
                }
            });
        }
    }

    /**
     * Refreshes the playing row so the binding shows the pause icon and the visible seek bar.
     */
    override fun onPlay(mediaId: Long) {
        if (currentPlaying != null) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    notifyItemChanged(currentPlaying!!.adapterPosition)
                }
            })
        }
    }

    override fun onPause(mediaId: Long) {
        // no-op
    }

    override fun onStop(mediaId: Long) {
        // Logs analytics once per distinct mediaId, and only for media this adapter started.
        if (lastLoggedMedia != mediaId && currentEvent != null) {
            lastLoggedMedia = mediaId
            AnalyticsWrapper.logRecordedPttCallPlayed(currentEvent!!)
        }
        // The play icon and zero progress are applied only while the activity is not finishing.
        // The row refresh below runs in either case.
        if (currentEvent != null && mediaId == currentEvent!!.mediaId && !activity.isFinishing) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    currentPlaying?.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_play)
                    currentPlaying?.seekBar?.progress = 0
                }
            })
            showToast = true
        }
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                currentPlaying?.let { notifyItemChanged(it.adapterPosition) }
            }
        })
    }

    /**
     * Setting progress in code fires onProgressChanged with fromUser false, which updates the
     * elapsed-time text from player.position.
     */
    override fun onUpdate(position: Int) {
        currentPlaying?.seekBar?.progress = position
    }

    /**
     * Returns null when the event is not missed and its direction is neither Incoming nor
     * Outgoing.
     */
    private fun getEventDescription(conversationEvent: ConversationEvent): String? {
        var description: String? = null
        if (conversationEvent.isMissed) {
            description = activity.resources.getString(R.string.event_details_missed)
        } else if (conversationEvent.direction === EventDirection.Incoming) {
            description = activity.resources.getString(R.string.event_details_incoming)
        } else if (conversationEvent.direction === EventDirection.Outgoing) {
            description = activity.resources.getString(R.string.event_details_outgoing)
        }
        return description
    }

    companion object {
        /**
         * Message codes given to the dispatch registrations in init and matched in the handler.
         */
        private const val DISPATCH_STATE_CHANGED = 1
        private const val DISPATCH_DISCONNECT = 2
        /**
         * View types from getItemViewType, each inflating its own layout in onCreateViewHolder.
         */
        private const val ITEM_DEFAULT = 0
        private const val ITEM_MEDIA = 1
    }

}
