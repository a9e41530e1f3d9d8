/*
 * Shows the activities of one task in a vertical RecyclerView through TaskActivityAdapter. The
 * task and the view-only flag come from the constructor, or from saved state, where the task is
 * kept as Gson JSON. onViewCreated builds the adapter and subscribes to RxBus activity updates,
 * and onDestroyView ends that subscription. Camera results and camera-permission results arrive at
 * this fragment and are passed on to the adapter, which starts the camera. Outside view-only mode,
 * the adapter gets the SendTaskManager view model scoped to the activity.
 */
package com.motorola.ptt.schedule.task.view

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskActivityRxEvent
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import io.reactivex.disposables.Disposable

/**
 * A task's checklist. The adapter starts the camera and asks for its permissions through this
 * fragment, so their results come back here; a view-only list (monitoring) sends nothing.
 */
class TaskActivitiesFragment(
    private var task: Task? = null,
    private var isViewOnly: Boolean = false
) : Fragment() {

    /**
     * Stays null when no task was given, so the result callbacks below do nothing through
     * adapter?.
     */
    private var adapter: TaskActivityAdapter? = null
    /**
     * Created in onViewCreated and disposed in onDestroyView, so a view rebuilt from the back
     * stack subscribes once again rather than twice.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates, after a rotation or a process restart, gets its
        // task back from the saved state.
        savedInstanceState?.getString("state_task")?.let { task = Gson().fromJson(it, Task::class.java) }
        // Restored only from saved state. A fresh fragment keeps the constructor value.
        savedInstanceState?.let { isViewOnly = it.getBoolean("state_view_only") }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Gson writes a null task as the JSON text null, which fromJson in onCreate reads back as
        // null.
        outState.putString("state_task", Gson().toJson(task))
        outState.putBoolean("state_view_only", isViewOnly)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_task_activities, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a task, the view stays empty, with no adapter and no bus subscription.
        val task = task ?: return
        val sendTaskManager =
            if (isViewOnly) null else ViewModelProvider(requireActivity()).get(SendTaskManager::class.java)
        adapter = TaskActivityAdapter(requireActivity(), this, task, sendTaskManager, isViewOnly)
        view.findViewById<RecyclerView>(R.id.recycler_view_task_activities).apply {
            adapter = this@TaskActivitiesFragment.adapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        // A sent or stored activity replaces its row, matched by its local id.
        disposable = RxBus.listen(TaskActivityRxEvent.EventUpdateTaskActivity::class.java)
            .subscribe { event ->
                val updated = event.taskActivity ?: return@subscribe
                // Bus events may arrive off the main thread, so the list change is posted to the
                // UI thread. Once the fragment is detached, activity is null and the update is
                // dropped.
                activity?.runOnUiThread {
                    // An update whose id matches no activity leaves the list as it was, but the
                    // adapter is still refreshed.
                    task.activities = task.activities.map { if (it.id == updated.id) updated else it }
                    adapter?.updateDataSet(task)
                }
            }
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed camera result is ignored.
        if (requestCode == TaskActivityAdapter.RC_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            adapter?.onCameraResult()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission asked for must be granted. An empty result, which comes from an
        // interrupted request, counts as refused.
        if (requestCode == RC_CAMERA_PERMISSIONS && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            adapter?.startCameraForResult()
        }
    }

    companion object {
        const val TAG = "TaskActivitiesFragment"
        private const val RC_CAMERA_PERMISSIONS = 1002
    }
}
