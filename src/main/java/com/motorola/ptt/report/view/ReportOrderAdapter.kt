/*
 * Lists the report sort orders in a RecyclerView, each row showing an order name and an arrow for
 * the active order and its direction. Each bound row observes one combined LiveData of the view
 * model's current order and direction, tied to the activity lifecycle, and redraws its arrow on
 * every change. Taps post a new order and direction back to the view model, which updates every
 * visible row through that shared state. The list stays empty until setItems is called.
 */
package com.motorola.ptt.report.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.report.model.OrderType
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.combine
import com.motorola.ptt.util.setSafeOnClickListener

class ReportOrderAdapter(private val activity: ReportDetailsActivity, private val viewModel: ReportViewModel)
    : RecyclerView.Adapter<ReportOrderAdapter.ReportOrderViewHolder>() {

    private var orderItems: List<ReportOrder> = emptyList()
    /**
     * Shared by all rows, so one change to either view model value reaches every bound row.
     */
    private val orderState = viewModel.reportOrder.combine(viewModel.orderType)

    inner class ReportOrderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val arrow: ImageView = itemView.findViewById(R.id.image_view_arrow)
        private val order: TextView = itemView.findViewById(R.id.text_view_order_name)
        // Kept so unbind can remove this row's observer before the activity's lifecycle ends.
        private var orderObserver: Observer<Pair<ReportOrder, OrderType>>? = null

        fun bind(orderItem: ReportOrder): List<Unit> {
            val vm = viewModel
            order.text = activity.getString(orderItem.stringResource)

            // A rebound or recycled row drops the observer of its previous item.
            unbind()
            orderObserver = orderState.observe {
                // Identity comparison, so only the row holding the very selected instance shows
                // its arrow.
                arrow.alpha = if (orderItem === it.first) ALPHA_VISIBLE else ALPHA_INVISIBLE
                // Ascending points up (0°) and descending down (180°); any other value falls back
                // to up.
                arrow.rotation = when(it.second) {
                    OrderType.ASCENDANT -> UP_ROTATION
                    OrderType.DESCENDANT -> DOWN_ROTATION
                    else -> UP_ROTATION
                }
            }
            // Selecting a new order starts descending; selecting the current one toggles direction
            return listOfNotNull(arrow, order).map {
                it.setSafeOnClickListener {
                    // For example, with the current order descending, tapping that same order
                    // switches it to ascending, while tapping a different order selects it as
                    // descending.
                    val orderType = if (vm.reportOrder.value != orderItem) {
                        OrderType.DESCENDANT
                    } else {
                        when (vm.orderType.value) {
                            OrderType.DESCENDANT -> OrderType.ASCENDANT
                            OrderType.ASCENDANT -> OrderType.DESCENDANT
                            else -> OrderType.DESCENDANT
                        }
                    }
                    // Both values are posted rather than set, so observers see the update on a
                    // later main-thread pass.
                    vm.reportOrder.postValue(orderItem)
                    vm.orderType.postValue(orderType)
                }
            }
        }

        fun unbind() {
            orderObserver?.let { orderState.removeObserver(it) }
        }
    }

    companion object {
        const val TAG = "ReportOrderAdapter"
        const val DOWN_ROTATION = 180f
        const val UP_ROTATION = 0f
        const val ALPHA_VISIBLE = 1f
        const val ALPHA_INVISIBLE = 0f
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportOrderViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_drawer_order, parent, false)
        return ReportOrderViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ReportOrderViewHolder, position: Int) {
        val item = orderItems[position]
        holder.bind(item)
    }

    /**
     * Stops a recycled row from reacting to state for an item it no longer shows.
     */
    override fun onViewRecycled(holder: ReportOrderViewHolder) {
        holder.unbind()
    }

    override fun getItemCount(): Int {
        return orderItems.size
    }

    fun setItems(newItems: List<ReportOrder>) {
        orderItems = newItems
        notifyDataSetChanged()
    }

    /**
     * Registers the observer against the activity's lifecycle and returns it, so the caller can
     * also remove it earlier.
     */
    fun <A> LiveData<A>.observe(f: (A) -> Unit) = Observer(f).also { observe(activity, it) }
}
