/*
 * Shows one row per employee with their name, photo, task name and a coloured task status, and
 * lets the user reach actions for that employee. `filter` narrows `viewModel.allEmployees` by a
 * normalised name match and hands the result to `setItems`, which replaces the shown list and
 * rebinds every row. Each view holder keeps an `actionsVisibility` flag. `bind` resets the flag,
 * the overflow icon toggles it, and the message and push-to-talk actions toggle it again after
 * they run. Which action buttons appear also depends on two capability flags that are read once,
 * when the adapter is built.
 */
package com.motorola.ptt.monitoring.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.monitoring.viewmodel.MonitoringViewModel
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class MonitoringAdapter(val fragment: MonitoringFragment, val viewModel: MonitoringViewModel) :
    RecyclerView.Adapter<MonitoringAdapter.MonitoringViewHolder>() {

    /**
     * The list being displayed. `getItemCount` and `onBindViewHolder` read only this list, and
     * `setItems` replaces it as a whole.
     */
    private var taskEmployees: List<TaskEmployee> = emptyList()
    private var filteredList: List<TaskEmployee> = emptyList()
    /**
     * Evaluated once at construction. If the fragment has no context yet, this is null and both
     * flags below stay false for the adapter's lifetime, which keeps the message and full-duplex
     * actions hidden.
     */
    val capability: CapabilityManager? = fragment.context?.let { CapabilityManager.getInstance(it) }
    val isSelfMessageCapable = capability?.isSelfMessageCapable ?: false
    val isSelfFullDuplexCapable = capability?.isSelfFullDuplexCapable ?: false


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitoringViewHolder {
        val rootView = LayoutInflater.from(fragment.context).inflate(R.layout.item_monitoring, parent, false)
        return MonitoringViewHolder(rootView)
    }

    override fun getItemCount(): Int = taskEmployees.size

    override fun onBindViewHolder(holder: MonitoringViewHolder, position: Int) {
        holder.bind(taskEmployees[position])
    }

    /**
     * `notifyDataSetChanged` rebinds every visible row, so any row whose actions were expanded
     * collapses, because `bind` hides them.
     */
    fun setItems(newTaskEmployees: List<TaskEmployee>) {
        taskEmployees = newTaskEmployees
        notifyDataSetChanged()
    }

    /**
     * An empty query keeps everyone. A null query also keeps everyone, because every name contains
     * "". For example, the query " Ana " simplifies to "ana", so "ANA Silva" is kept and "Bruno"
     * is dropped. Employees with a null name always fall under the false key and are kept.
     * `groupBy` preserves the original order.
     */
    fun filter(query: String?) {
        filteredList = if (query != null && query.isEmpty()) {
            viewModel.allEmployees
        } else {
            // Key is true for employees whose name does not match the query; the rest (and unnamed ones) are kept
            viewModel.allEmployees.groupBy { employee ->
                employee.employeeName?.let {
                    !simplify(it).contains(query?.let { text -> simplify(text) } ?: "")
                } ?: false
            }[false] ?: emptyList()
        }
        setItems(filteredList)
    }

    /**
     * Applied to both the name and the query, so trimming and case folding with `Locale.ROOT` act
     * the same way on both sides of `contains`.
     */
    private fun simplify(string: String): String {
        return StringUtils.getNormalizedString(string.lowercase(Locale.ROOT).trim())
    }

    companion object {
        private const val TAG = "MonitoringAdapter"
    }

    /**
     * Every view is looked up as nullable, so a layout without one of these ids only skips the
     * matching `?.` calls.
     */
    inner class MonitoringViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val employeePhoto: CircleImageView? = itemView.findViewById(R.id.image_view_employee_photo)
        private val employeeName: TextView? = itemView.findViewById(R.id.text_view_employee_name)
        private val taskStatus: TextView? = itemView.findViewById(R.id.text_view_task_status)
        private val taskName: TextView? = itemView.findViewById(R.id.text_view_task_name)
        private val overflowMenu: ImageView? = itemView.findViewById(R.id.image_view_overflow_menu)

        internal val actionPushToTalk: TextView? = itemView.findViewById(R.id.text_view_ptt)
        internal val actionMessage: TextView? = itemView.findViewById(R.id.text_view_message)
        internal val actionFullDuplex: TextView? = itemView.findViewById(R.id.text_view_call)
        internal val actionAlert: TextView? = itemView.findViewById(R.id.text_view_alert)
        internal val inferiorDivider: View? = itemView.findViewById(R.id.view_inferior_divider)

        /**
         * True while this row's action buttons are meant to be shown. Because holders are
         * recycled, it belongs to whichever employee was bound last.
         */
        private var actionsVisibility = false

        fun bind(taskEmployee: TaskEmployee) {
            // The reset is needed because a recycled holder could otherwise show actions that were
            // expanded for a different employee.
            actionsVisibility = false
            listOf(actionPushToTalk, actionMessage, actionFullDuplex, actionAlert, inferiorDivider).forEach { view ->
                view?.visibility = View.GONE
            }
            // Opens the details screen and passes this employee's ufmi and name as extras.
            itemView.setSafeOnClickListener {
                actionsVisibility = !actionsVisibility
                val intent = Intent(fragment.activity, MonitoringDetailsActivity::class.java).apply {
                    putExtra("extra_task_ufmi", taskEmployee.ufmi)
                    putExtra("name", taskEmployee.employeeName)
                }
                fragment.activity?.startActivity(intent)
                fragment.onDestroyOptionsMenu()
            }

            val context = fragment.context
            val ufmi = taskEmployee.ufmi
            if (context != null && ufmi != null) {
                // When the layout has no photo view, a detached `ImageView` receives the image, so
                // nothing appears on screen.
                val imageView: ImageView = employeePhoto ?: ImageView(context)
                ProfileUtils.loadImage(Profile(ufmi, taskEmployee.employeeName), imageView)
            }

            employeeName?.text = taskEmployee.employeeName

            // Any status not listed here falls to the grey error label. `UNDEFINED` additionally
            // shows "--" in place of that label, but keeps the grey colour.
            val (textResource, colorResource) = when (taskEmployee.taskStatus) {
                TaskStatus.NEW -> Pair(R.string.task_todo_status, R.color.task_new)
                TaskStatus.WORKING -> Pair(R.string.task_working_status, R.color.task_working)
                TaskStatus.LATE -> Pair(R.string.task_late_status, R.color.task_late)
                TaskStatus.DONE -> Pair(R.string.task_complete_status, R.color.task_done)
                TaskStatus.PENDING -> Pair(R.string.task_pending_status, R.color.task_impossible)
                else -> Pair(R.string.error_label, R.color.GREY)
            }
            if (context != null) {
                val color = ContextCompat.getColor(context, colorResource)
                taskStatus?.text = if (taskEmployee.taskStatus == TaskStatus.UNDEFINED) {
                    "--"
                } else {
                    context.getString(textResource)
                }
                taskStatus?.setTextColor(color)
            }
            taskName?.text = taskEmployee.taskName

            // Each tap flips the flag. An action is shown only when the flag is true and its
            // capability holds, and each shown action gets a listener bound to this employee's
            // ufmi. If ufmi is null, the action views keep their current visibility.
            overflowMenu?.setOnClickListener {
                actionsVisibility = !actionsVisibility
                inferiorDivider?.visibility = View.GONE
                listOf(
                    Triple(actionPushToTalk, ::sendPushToTalk, true),
                    Triple(actionMessage, ::sendMessage, isSelfMessageCapable),
                    Triple(actionFullDuplex, ::callFullDuplex, isSelfFullDuplexCapable),
                    Triple(actionAlert, ::alert, true)
                ).forEach { (actionView, action, isCapable) ->
                    actionView?.let { view ->
                        taskEmployee.ufmi?.let { ufmi ->
                            view.visibility = if (actionsVisibility && isCapable) {
                                inferiorDivider?.visibility = View.VISIBLE
                                view.setSafeOnClickListener { action(ufmi) }
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        }
                    }
                }

                // Recomputed after the loop, so the divider is shown only if at least one action
                // ended up visible. This overrides the per-action setting made above.
                inferiorDivider?.visibility = if (listOf(actionPushToTalk, actionMessage, actionFullDuplex, actionAlert).any {
                        it?.visibility == View.VISIBLE
                    }) View.VISIBLE else View.GONE
            }
        }

        /**
         * Passes 2 where `sendPushToTalk` passes 0 to the same call. It then hides the actions and
         * flips the flag, so the next overflow tap shows them again.
         */
        fun sendMessage(address: String) {
            fragment.context?.let {
                PttUtils.openConversation(it, address, 2, false)
                listOf(actionPushToTalk, actionMessage, actionFullDuplex, actionAlert, inferiorDivider).forEach { view ->
                    view?.visibility = View.GONE
                }
                actionsVisibility = !actionsVisibility
            }
        }

        fun sendPushToTalk(address: String) {
            fragment.context?.let {
                PttUtils.openConversation(it, address, 0, false)
                listOf(actionPushToTalk, actionMessage, actionFullDuplex, actionAlert, inferiorDivider).forEach { view ->
                    view?.visibility = View.GONE
                }
                actionsVisibility = !actionsVisibility
            }
        }

        /**
         * Returns the result of `dialPrivate`, which the overflow listener discards. Unlike
         * message and push-to-talk, it leaves the actions expanded.
         */
        fun callFullDuplex(ufmi: String): Boolean {
            return MainApp.getInstance().mainServiceBinder.dialPrivate(ufmi, true)
        }

        /**
         * Shows the alert dialog only when the fragment has a context. The actions stay expanded,
         * as with full duplex.
         */
        fun alert(address: String) {
            fragment.context?.let { PttUtils.showCallAlertDialog(it, address) }
        }
    }
}
