/*
 * Shows a list of task activities, each row with an editable description and an evidence-type
 * spinner, and writes edits back into the row's TaskActivity and on to the view model. Each holder
 * writes its row when its text changes, when it is detached or recycled, and when cacheAnswers
 * runs. Bound holders are kept in a map keyed by activity id so cacheAnswers can reach them, and
 * setItems drops holders whose activity left the list.
 */
package com.motorola.ptt.schedule.task.management.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.management.viewmodel.TaskCreationViewModel
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.util.onTextChanged
import com.motorola.ptt.util.setSafeOnClickListener

class TaskActivityCreationAdapter(
    val activity: TaskCreationActivity,
    val viewModel: TaskCreationViewModel? = null
) : RecyclerView.Adapter<TaskActivityCreationAdapter.ActivityViewHolder>() {

    private var activityList = ArrayList<TaskActivity>()
    /**
     * Keyed by the activity id as an Int; an activity with a null id is stored under key 0.
     */
    private var activityHolders = mutableMapOf<Int, ActivityViewHolder>()

    init {
        setHasStableIds(true)
    }

    inner class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val spinner = itemView.findViewById<Spinner>(R.id.spinner_evidence_type)
        private val description = itemView.findViewById<EditText>(com.motorola.mototalk.R.id.edit_text_description)
        var currentActivity: TaskActivity? = null
        /**
         * Set while bind runs, so the text set there does not trigger cache or setSendable.
         */
        private var binding = false

        init {
            description?.onTextChanged {
                if (!binding) {
                    cache()
                    activity.setSendable()
                }
            }
        }

        fun bind(taskActivity: TaskActivity) {
            binding = true
            currentActivity = taskActivity
            description?.setText(taskActivity.description)

            val list = activity.resources.getStringArray(R.array.activity_evidence_option)
            val arrayAdapter: ArrayAdapter<String> = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                list
            )
            spinner?.adapter = arrayAdapter

            // These indexes must follow the order of the activity_evidence_option array, e.g.
            // PHOTO selects item 2.
            val selection = when (taskActivity.evidenceType) {
                TaskActivityEvidenceType.NONE -> 0
                TaskActivityEvidenceType.TEXT -> 1
                TaskActivityEvidenceType.PHOTO -> 2
            }

            spinner?.setSelection(selection)
            binding = false
        }

        /**
         * Copies the description and the chosen spinner label into currentActivity, then hands the
         * activity to the view model; with no activity bound, nothing is copied and cacheActivity
         * receives null.
         */
        fun cache() {
            currentActivity?.description = description?.text.toString()
            // Spinner labels are localized, so each language's label maps back to its type
            currentActivity?.evidenceType = when (spinner?.selectedItem) {
                "None", "Ninguna", "Nenhuma" -> TaskActivityEvidenceType.NONE
                "Text", "Texto" -> TaskActivityEvidenceType.TEXT
                "Photo", "Foto" -> TaskActivityEvidenceType.PHOTO
                else -> TaskActivityEvidenceType.NONE
            }
            viewModel?.cacheActivity(currentActivity)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        return ActivityViewHolder(
            LayoutInflater.from(activity)
                .inflate(R.layout.item_task_activity_creation, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return activityList.size
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        holder.bind(activityList[position])
        // An activity with id 7L is stored under key 7, replacing any earlier holder there.
        activityHolders[activityList[position].id?.toInt() ?: 0] = holder

        // The handler keeps the position from bind time; it removes that activity from the view
        // model and the local list, then writes back every tracked holder.
        holder.itemView.findViewById<ImageView>(R.id.image_view_exclude)?.setSafeOnClickListener {
            viewModel?.removeActivity(activityList[position])
            activityList.remove(activityList[position])
            cacheAnswers()
        }
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Every position has its own view type, and RecyclerView reuses holders only within one view
     * type.
     */
    override fun getItemViewType(position: Int) = position

    override fun onViewDetachedFromWindow(holder: ActivityViewHolder) {
        // Saves edits before the row leaves the screen.
        holder.cache()
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: ActivityViewHolder) {
        holder.cache()
        super.onViewRecycled(holder)
    }

    fun cacheAnswers() {
        activityHolders.values.forEach { it.cache() }
    }

    fun setItems(activities: List<TaskActivity>) {
        // Keeps the holders whose current activity id is absent from the new list; new ids {1, 2}
        // select a holder for id 3.
        val oldActivityHolder =
            activityHolders.values.filter { !activities.map { it.id }.contains(it.currentActivity?.id) }
        oldActivityHolder.forEach { activityHolders.remove(it.currentActivity?.id?.toInt()) }

        activityList.clear()
        activityList.addAll(activities)

        // Rebinds every row against the new list.
        notifyDataSetChanged()
    }
}
