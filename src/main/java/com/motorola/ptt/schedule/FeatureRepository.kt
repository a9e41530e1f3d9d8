/*
 * Fetches feature flags and related settings from the workday backend for the current dispatch and
 * saves them in the app's default shared preferences. getFeatures makes one FeatureApi request on
 * a background thread and logs the response. It then stores the employee id and two evidence URLs,
 * and maps each named feature to a state that a private setter writes. Each setter writes one key
 * with apply(), so the disk write happens later and the last write to a key wins. The caller gets
 * no result; failures are only logged.
 */
package com.motorola.ptt.schedule

import android.app.Application
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.UrlUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.doAsync
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FeatureRepository(application: Application) : BaseRepository(application) {

    companion object {
        const val TAG = "FeatureRepository"
        /**
         * These two resource names are sent as a list in the request to choose which parts of the
         * response the backend fills in.
         */
        private const val RESOURCE_FEATURE = "features"
        private const val RESOURCE_URL_EVIDENCES = "taskEvidenceUrl"
    }

    /**
     * The setters store these states by ordinal: DISABLED=0, ENABLED=1, UNKNOWN=2. Reordering the
     * constants changes what stored values mean. getFeatures only ever stores DISABLED or ENABLED.
     */
    enum class WorkdayState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class TaskState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class TaskCreationState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class SurveyReportState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class MonitoringState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    /**
     * Unlike the other states, GoalState is turned into a boolean before it is stored.
     */
    enum class GoalState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    /**
     * Built once per repository, so the base URL is read at construction time. A later change to
     * the workday URL needs a new repository. The client comes from BaseRepository.
     */
    private val api: FeatureApi = Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(FeatureApi::class.java)

    fun getFeatures() {
        // Read on the caller's thread, before the background hop, so the request uses the dispatch
        // id as it was at call time.
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        // doAsync moves the work off the caller's thread, so getFeatures returns at once.
        // runBlocking then blocks only that background thread until the request finishes.
        doAsync {
            runBlocking {
                try {
                    val resources = async {
                        api.getFeatures(dispatchId, listOf(RESOURCE_FEATURE, RESOURCE_URL_EVIDENCES))
                    }
                    // Every await on the same Deferred returns the one completed response; it does
                    // not send the request again.
                    OLog.d(TAG, resources.await().toString())
                    val features = resources.await().features
                    val employeeId = resources.await().employeeId
                    val taskEvidenceUrl = resources.await().evidencesTaskUrl
                    val taskActivityUrl = resources.await().evidencesActivityUrl
                    // These three values are written before any feature is handled. If a later
                    // step throws, they stay saved.
                    setEmployeeIdPreferences(employeeId)
                    setTaskUrlPreferences(taskEvidenceUrl)
                    setTaskActivityUrlPreferences(taskActivityUrl)
                    // Names are matched exactly and case-sensitively. Unknown names are skipped. A
                    // feature missing from the response keeps its previously stored value. If a
                    // name appears twice, the later entry wins.
                    features.forEach {
                        when (it.name) {
                            "Survey Report" -> {
                                if (it.enabled) {
                                    setSurveyReportPreferences(SurveyReportState.ENABLED)
                                } else {
                                    setSurveyReportPreferences(SurveyReportState.DISABLED)
                                }
                            }
                            "Workday" -> {
                                if (it.enabled) {
                                    setWorkdayPreferences(WorkdayState.ENABLED)
                                } else {
                                    setWorkdayPreferences(WorkdayState.DISABLED)
                                }
                            }
                            "Task" -> {
                                if (it.enabled) {
                                    setTaskPreferences(TaskState.ENABLED)
                                } else {
                                    setTaskPreferences(TaskState.DISABLED)
                                }
                            }
                            "Goal" -> {
                                if (it.enabled) {
                                    setGoalsPreferences(GoalState.ENABLED)
                                } else {
                                    setGoalsPreferences(GoalState.DISABLED)
                                }
                            }
                            "Task Monitoring" -> {
                                if (it.enabled) {
                                    setMonitoringPreferences(MonitoringState.ENABLED)
                                } else {
                                    setMonitoringPreferences(MonitoringState.DISABLED)
                                }
                            }
                            "Task Management" -> {
                                if (it.enabled) {
                                    setTaskCreationPreferences(TaskCreationState.ENABLED)
                                } else {
                                    setTaskCreationPreferences(TaskCreationState.DISABLED)
                                }
                            }
                            "Map View" -> {
                                // Map View has no state enum and is stored directly as the
                                // received boolean.
                                setTrackLocationPreferences(it.enabled)
                            }
                        }
                    }
                } catch (ex: HttpException) {
                    OLog.e(TAG, ex.message())
                } catch (ex: Throwable) {
                    OLog.e(TAG, "Features request error - ${ex.message}")
                }
            }
        }
    }

    /**
     * Stores the ordinal, so ENABLED is saved as 1 and DISABLED as 0.
     */
    private fun setWorkdayPreferences(workdayState: WorkdayState) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putInt("preference_work_day_status", workdayState.ordinal)
                .apply()
    }

    private fun setTaskPreferences(taskState: TaskState) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putInt("preference_task_status", taskState.ordinal)
                .apply()
    }

    private fun setTaskCreationPreferences(taskCreationState: TaskCreationState) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putInt("preference_task_creation_status", taskCreationState.ordinal)
                .apply()
    }

    private fun setMonitoringPreferences(monitoringState: MonitoringState) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putInt("preference_monitoring_status", monitoringState.ordinal)
                .apply()
    }

    /**
     * Stored as a long, so anything reading it must use getLong on the same key.
     */
    private fun setEmployeeIdPreferences(employeeId: Long) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putLong("preference_employee_id", employeeId)
                .apply()
    }

    /**
     * The task and activity evidence URLs are kept under separate keys, so each one is overwritten
     * on its own.
     */
    private fun setTaskUrlPreferences(url: String) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putString("preference_evidence_task_url", url)
                .apply()
    }

    private fun setTaskActivityUrlPreferences(url: String) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putString("preference_evidence_activity_url", url)
                .apply()
    }

    private fun setSurveyReportPreferences(surveyReportState: SurveyReportState) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putInt("preference_survey_report_status", surveyReportState.ordinal)
                .apply()
    }

    /**
     * Only ENABLED stores true; DISABLED or UNKNOWN store false.
     */
    private fun setGoalsPreferences(goalState: GoalState) {
        val app = MainApp.getInstance()
        if (goalState == GoalState.ENABLED) {
            PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                    .putBoolean("preference_has_goals_portal", true)
                    .apply()
        } else {
            PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                    .putBoolean("preference_has_goals_portal", false)
                    .apply()
        }
    }

    /**
     * Holds the Map View flag from getFeatures unchanged: true turns location tracking on in
     * preferences.
     */
    private fun setTrackLocationPreferences(trackLocationEnabled: Boolean) {
        val app = MainApp.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()
                .putBoolean("preference_track_location_enabled", trackLocationEnabled)
                .apply()
    }
}
