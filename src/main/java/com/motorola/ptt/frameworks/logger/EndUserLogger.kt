/*
 * Records a time-limited diagnostic log to files in the app's files directory, then zips those
 * files and uploads them with a device-description XML stanza as a multipart HTTP POST. Its state
 * is shared through fields of one object: startLogging configures logback and turns on native
 * logging, and stopLogging or the stop alarm turns it off. sendLog zips the files, then
 * pushLogToServer uploads them on a new thread, and the result code reaches EndUserLoggingActivity
 * through updateUIStatus. Both sendLog and startLogging call init lazily while the state is still
 * disabled, so context, logDir and the receiver are set up before anything else runs.
 */
package com.motorola.ptt.frameworks.logger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

import androidx.preference.PreferenceManager

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.joran.spi.JoranException
import ch.qos.logback.core.util.StatusPrinter

import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient
import com.motorola.ptt.util.DeviceProfile
import com.motorola.ptt.util.UrlUtils

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.apache.http.HttpResponse
import org.apache.http.client.ResponseHandler
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.entity.mime.content.StringBody
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object EndUserLogger {
    /**
     * The value is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, and it is the delay before the
     * stop-logging alarm fires.
     */
    private const val DAY_IN_MILLIS = 2 * 24 * 60 * 60 * 1000L

    /**
     * Buffer size used when copying each log file into the zip stream.
     */
    private const val BLOCK_SIZE = 8192

    /**
     * The states move from DISABLED to STOPPED on the first init, from STOPPED to STARTED in
     * startLogging, back to STOPPED in stopLogging, and to SENDING_LOG in sendLog, which returns
     * to STOPPED after an upload attempt or a zip failure.
     */
    private const val LOG_STATE_DISABLED = 0
    private const val LOG_STATE_LOGGING_STARTED = 1
    private const val LOG_STATE_LOGGING_STOPPED = 2
    private const val LOG_STATE_SENDING_LOG = 3

    const val LOG_FORMAT = "%s: %s"
    /**
     * These levels are passed to NdmClient.setEndUserLoggingNative: NONE when logging stops, and
     * ALL or NO_AUDIO depending on the title given to startLogging.
     */
    private const val LOG_LEVEL_NONE = 0
    private const val LOG_LEVEL_ALL = 1
    private const val LOG_LEVEL_NO_AUDIO = 2

    /**
     * Action of the broadcast sent by the stop alarm; the receiver registered in init matches on
     * this same string.
     */
    private const val INTENT_STOP_LOGGING_ALARM = "INTENT_STOP_LOGGING_ALARM"

    /**
     * These result codes go to EndUserLoggingActivity as the extra named LOG_SENDING_STATUS.
     */
    const val LOG_REPORT_STOPPED = 3
    const val LOG_REPORT_SUCCESS = 2
    const val LOG_REPORT_FAILS_SHOULD_RETRY = 1
    const val LOG_REPORT_FAILS_NO_RETRY = 0
    const val LOG_SENDING_STATUS = "status"

    private const val TAG = "EndUserLogger"

    /**
     * Logback writes ENC_LOG_NAME + LOG_SUFFIX, and its archives are named with the same prefix,
     * so the cleanup and zip steps select files by these prefixes.
     */
    private const val LOG_SUFFIX = ".log"
    private const val ENC_LOG_NAME = "encrypted"
    private const val DEC_LOG_NAME = "decrypted"

    private var context: Context? = null

    private var loggingState = LOG_STATE_DISABLED

    private var logDir: File? = null
    /**
     * Points to the zip being uploaded. init sets it to "temp", zipLogFiles replaces it with a
     * random .zip name, and both cleanup methods delete whatever it points to.
     */
    private var report: File? = null
    private var logLevel = LOG_LEVEL_NONE

    /**
     * Gates logNative, so native messages are written only between startLogging and stopLogging.
     */
    @JvmStatic
    var loggingEnabled = false

    var log: Logger? = null

    /**
     * Both values are set by startLogging and sanitised into the stanza by generateStanza.
     */
    private var title = "N/A"
    private var description = "N/A"

    /**
     * Written by the upload thread and by the response handler, then read when the UI is updated.
     */
    private var status = LOG_REPORT_STOPPED

    private const val RANDOM_GENERATOR_RANGE = Int.MAX_VALUE

    /**
     * This value becomes maxIndex in the logback rolling policy, so at most encrypted.1.log and
     * encrypted.2.log are kept beside the active file, each rolled at 15MB.
     */
    private const val MAX_NUM_OF_ARCHIVED_FILES = 2

    private const val SERVER_STANZA_FIELD_NAME = "xml"
    private const val SERVER_LOG_FIELD_NAME = "myFile"
    private const val SERVER_RECEIPT = "Trouble Log Server Acknowledge!"
    private const val STANZA_FILE = "stanza.xml"

    /**
     * Each call registers another receiver with the context.
     */
    fun init() {
        context = MainApp.getInstance()
        logDir = context?.filesDir
        File(logDir, STANZA_FILE)
        report = File(logDir, "temp")

        log = LoggerFactory.getLogger(EndUserLogger::class.java)

        // register stop logging alarm broadcast intent
        val intentFilter = IntentFilter()
        intentFilter.addAction(INTENT_STOP_LOGGING_ALARM)

        // When the alarm fires, logging stops and the activity is shown with LOG_REPORT_STOPPED.
        context?.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (INTENT_STOP_LOGGING_ALARM == intent.action) {
                    OLog.d(TAG, INTENT_STOP_LOGGING_ALARM)
                    stopLogging()
                    status = LOG_REPORT_STOPPED
                    updateUIStatus(status)
                }
            }
        }, intentFilter)
    }

    /**
     * Builds the logback configuration as an XML string and applies it to the shared
     * LoggerContext. reset() runs before doConfigure so that earlier appenders are dropped and
     * only the new file appender writes. The root level is INFO, so the info() calls in logNative
     * are written, each with the date, process id, thread id and the first letter of the level.
     */
    private fun configureLogger() {
        val sb = StringBuilder()
        sb.apply {
            append("<configuration>")
            append("<conversionRule conversionWord=\"tid\" converterClass=\"com.motorola.ptt.frameworks.logger.ThreadIdConverter\" />")
            append("<conversionRule conversionWord=\"pid\" converterClass=\"com.motorola.ptt.frameworks.logger.ProcessIdConverter\" />")
            append("<appender name=\"file\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">")
            append("<file>${logDir?.absolutePath}/$ENC_LOG_NAME$LOG_SUFFIX</file>")
            append("<rollingPolicy class=\"ch.qos.logback.core.rolling.FixedWindowRollingPolicy\">")
            append("<fileNamePattern>${logDir?.absolutePath}/$ENC_LOG_NAME.%i$LOG_SUFFIX</fileNamePattern>")
            append("<minIndex>1</minIndex>")
            append("<maxIndex>$MAX_NUM_OF_ARCHIVED_FILES</maxIndex>")
            append("</rollingPolicy>")
            append("<triggeringPolicy class=\"ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy\">")
            append("<maxFileSize>15MB</maxFileSize>")
            append("</triggeringPolicy>")
            append("<encoder>")
            append("<pattern>%date{MM-dd HH:mm:ss.SSS} %pid %tid %.-1level %msg%n</pattern>")
            append("</encoder>")
            append("</appender>")
            append("<root level=\"INFO\">")
            append("<appender-ref ref=\"file\" />")
            append("</root>")
            append("</configuration>")
        }

        val lc = LoggerFactory.getILoggerFactory() as LoggerContext
        try {
            val configurator = JoranConfigurator()
            configurator.context = lc
            lc.reset()
            configurator.doConfigure(ByteArrayInputStream(sb.toString().toByteArray()))
        } catch (je: JoranException) {
            OLog.e(TAG, "init(): $je")
        }

        // Prints logback's internal status only if configuration recorded errors.
        StatusPrinter.printIfErrorsOccured(lc)
    }

    /**
     * The preference is stored as a string and compared case-insensitively; a missing value
     * defaults to "FALSE", which gives false.
     */
    private fun isLoggingEnabled() : Boolean {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sp.getString("preference_log_file_upload_enabled", "FALSE").equals("TRUE", true)
    }

    private fun startLoggingTimer() {
        OLog.d(TAG, "startLoggingTimer()")

        val intent = Intent(INTENT_STOP_LOGGING_ALARM)
        // The same action and request code 0 are used in cancelLoggingTimer, so the PendingIntent
        // created there matches this one and cancels this alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
        (context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + DAY_IN_MILLIS, pendingIntent)
    }

    private fun cancelLoggingTimer() {
        OLog.d(TAG, "cancelLoggingTimer()")

        val intent = Intent(INTENT_STOP_LOGGING_ALARM)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
        (context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.apply {
            // Cancelling the alarm removes the scheduled fire, and cancelling the PendingIntent
            // itself also removes the matching intent.
            cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun sendLog(isRemote: Boolean = false) {
        OLog.d(TAG, "sendLog() called. mLoggingState = $loggingState")

        if (loggingState == LOG_STATE_DISABLED) {
            init()
            loggingState = LOG_STATE_LOGGING_STOPPED
        }

        // The state becomes SENDING_LOG whatever it was before, so startLogging and stopLogging
        // refuse to act until the upload thread sets it back to STOPPED.
        loggingState = LOG_STATE_SENDING_LOG

        try {
            zipLogFiles()
        } catch (e: IOException) {
            OLog.e(TAG, "Zipping: $e")
            // A zip failure drops the state back to STOPPED, which makes the check below skip the
            // upload.
            loggingState = LOG_STATE_LOGGING_STOPPED
        }

        if (loggingState == LOG_STATE_SENDING_LOG) {
            pushLogToServer(isRemote)
        } else if (!isRemote) {
            updateUIStatus(LOG_REPORT_FAILS_NO_RETRY)
        } else {
            OLog.e(TAG, "Fail to send log")
        }
    }

    /**
     * Deletes the active log, the rolled archives, decrypted files, the stanza file and the
     * current report zip; startLogging calls it so that a new session starts with no old files.
     */
    private fun cleanUpLog(logDir: File?) {
        logDir?.listFiles()?.forEach {
            if (it.name.startsWith(ENC_LOG_NAME) || it.name.startsWith(DEC_LOG_NAME) || it.name == STANZA_FILE) {
                it.delete()
            }
        }

        if (report?.exists() == true) {
            report?.delete()
        }
    }

    /**
     * Unlike cleanUpLog, keeps the encrypted logs; pushLogToServer calls it after every attempt,
     * so the uploaded zip is removed while the logs stay.
     */
    fun cleanUpDecryptedLog(logDir: File?) {
        logDir?.listFiles()?.forEach {
            if (it.name.startsWith(DEC_LOG_NAME) || it.name == STANZA_FILE) {
                it.delete()
            }
        }

        if (report?.exists() == true) {
            report?.delete()
        }
    }

    private fun pushLogToServer(isRemote: Boolean = false) {
        val pushLogRunnable = object : Runnable {
            override fun run() {
                val stanza = generateStanza()
                // The status is pessimistic by default: the response handler overwrites it, an
                // exception sets SHOULD_RETRY, and with a null context no request is sent and the
                // status stays NO_RETRY.
                status = LOG_REPORT_FAILS_NO_RETRY
                val httpClient = HttpClientBuilder.create().build()

                try {
                    val ks = KeyStore.getInstance(KeyStore.getDefaultType())
                    ks.load(null, null)
                    val reqEntity = MultipartEntityBuilder.create()
                    reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    reqEntity.addPart(SERVER_STANZA_FIELD_NAME, StringBody(stanza, ContentType.TEXT_PLAIN))

                    // If the zip is missing, only the stanza part is sent.
                    if (report != null && report!!.exists()) {
                        reqEntity.addPart(SERVER_LOG_FIELD_NAME, FileBody(report))
                    }

                    context?.let {
                        val serverUrl = UrlUtils.getMetricsServerUrl(it)
                        val postRequest = HttpPost(serverUrl)
                        postRequest.entity = reqEntity.build()
                        // The handler sets status from the response body before execute returns.
                        httpClient.execute(postRequest, PushLogToServerResponseHandler())
                    }
                } catch (e: Exception) {
                    status = LOG_REPORT_FAILS_SHOULD_RETRY
                    OLog.e(TAG, "pushLogToServer(): " + e.localizedMessage)
                } finally {
                    try {
                        httpClient.close()
                    } catch (e: IOException) {
                        OLog.e(TAG, e.toString())
                    }

                    // The steps in finally run after success or failure, so the UI gets the final
                    // status and the state always returns to STOPPED.
                    if (!isRemote) {
                        updateUIStatus(status)
                    }

                    loggingState = LOG_STATE_LOGGING_STOPPED

                    cleanUpDecryptedLog(logDir)

                    OLog.d(TAG, "pushLogToServer() status: $status")
                }
            }
        }

        Thread(pushLogRunnable).start()
    }

    /**
     * Success is judged only by the body containing SERVER_RECEIPT, not by the HTTP status code.
     * The null return is ignored by the caller.
     */
    class PushLogToServerResponseHandler : ResponseHandler<Any> {
        @Throws(IOException::class)
        override fun handleResponse(response: HttpResponse): Any? {
            val responseString = EntityUtils.toString(response.entity)
            status = if (responseString.contains(SERVER_RECEIPT)) {
                LOG_REPORT_SUCCESS
            } else {
                LOG_REPORT_FAILS_NO_RETRY
            }

            OLog.d(TAG, "PushLogToServerResponseHandler(): " + responseString + " Status: " + status)

            return null
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
     * Activity. With no context, the status is set to FAILS_NO_RETRY and nothing is shown.
     */
    fun updateUIStatus(status: Int) {
        context?.let {
            val intent = Intent(context, EndUserLoggingActivity::class.java)
            intent.putExtra(LOG_SENDING_STATUS, status)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent)
        } ?: run {
            this.status = LOG_REPORT_FAILS_NO_RETRY
            OLog.e(TAG, "updateSendingStatus() fails due to null context. ")
        }
    }

    /**
     * Builds the stanza sent as the "xml" part. A missing package version gives an empty app-ver,
     * and no current account gives an empty svr-addr.
     */
    fun generateStanza(): String {
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        val currentDate = calendar.time

        // Android device time format is "yyyy-MM-dd HH:mm:ss"
        val deviceTimeSDF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val deviceLocalTime = deviceTimeSDF.format(currentDate)

        // The "ZZZ" pattern formats the zone as an offset such as "+0100".
        val timeZoneID = SimpleDateFormat("ZZZ", Locale.getDefault()).format(currentDate)
        var appBuildVersion = ""

        try {
            context?.let {
                appBuildVersion = it.packageManager.getPackageInfo(it.packageName, 0).versionName
            }
        } catch (e: PackageManager.NameNotFoundException) {
            OLog.e(TAG, "generateStanza(): $e")
        }

        var serverAddress = ""
        if (NdmAccount.getCurrentNdmAccount() != null) {
            serverAddress = NdmAccount.getCurrentNdmAccount().server
        }

        val hwModel = "<hw-model>" + DeviceProfile.getModel() + "</hw-model>"
        val manufacturer = "<manuf>" + DeviceProfile.getManufacturer() + "</manuf>"
        val osPlatform = "<os-platform>ANDROID</os-platform>"
        val osVersion = "<os-ver>" + Build.VERSION.RELEASE + "</os-ver>"
        val appVersion = "<app-ver>$appBuildVersion</app-ver>"
        val svrAddr = "<svr-addr>$serverAddress</svr-addr>"
        val userId = "<user-id>$dispatchId</user-id>"
        val timeStamp = "<time-stamp>$deviceLocalTime</time-stamp>"
        val tz = "<tz>$timeZoneID</tz>"
        // Every character other than an ASCII letter, digit or underscore becomes a space, so "No
        // audio!" becomes "No audio ".
        val title = "<title>" + title.replace(Regex("[^a-zA-Z0-9_]"), " ") + "</title>"
        val description = "<description>" + description.replace(Regex("[^a-zA-Z0-9_]"), " ") + "</description>"

        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><trouble-log-standard  ver=\"1\" mode=\"OP\">" +
                hwModel +
                manufacturer +
                osPlatform +
                osVersion +
                appVersion +
                svrAddr +
                userId +
                timeStamp +
                tz +
                title +
                description +
                "</trouble-log-standard>"
    }

    /**
     * Names the zip with a random number from 0 up to Int.MAX_VALUE - 1, such as "12345.zip", and
     * stores each file whose name starts with ENC_LOG_NAME. An IOException propagates to sendLog.
     */
    private fun zipLogFiles() {
        val rand = Random()
        report = File(logDir, rand.nextInt(RANDOM_GENERATOR_RANGE).toString() + ".zip")
        report?.let {
            val output = ZipOutputStream(FileOutputStream(it))

            it.createNewFile()

            try {
                logDir?.listFiles()?.forEach {
                    if (it.name.startsWith(ENC_LOG_NAME)) {
                        var origin: FileInputStream? = null

                        try {
                            origin = FileInputStream(it)
                            BufferedInputStream(origin).use { inStream ->
                                val relativePath = it.path.substring(logDir?.path?.length?.plus(1) ?: -1)

                                output.putNextEntry(ZipEntry(relativePath))
                                inStream.copyTo(output, BLOCK_SIZE)
                            }
                        } finally {
                            if (origin != null) {
                                origin.close()
                            }
                        }
                    }
                }
            } finally {
                // Closing the stream writes the zip's central directory, so the file is only
                // complete after this line.
                output.close()
            }
        }
    }

    /**
     * Returns true only if the preference is enabled and the state is STOPPED, so calling it while
     * logging or sending returns false.
     */
    @JvmStatic
    fun startLogging(description: String, title: String): Boolean {
        var result = false

        if (loggingState == LOG_STATE_DISABLED) {
            init()
            loggingState = LOG_STATE_LOGGING_STOPPED
        }

        if (isLoggingEnabled() && loggingState == LOG_STATE_LOGGING_STOPPED) {
            this.description = description
            this.title = title
            cleanUpLog(logDir)

            // Only a title equal to the feedbacktype4 string resource selects LOG_LEVEL_ALL; any
            // other title selects NO_AUDIO.
            logLevel = if (title == context?.resources?.getString(R.string.feedbacktype4)) {
                LOG_LEVEL_ALL
            } else {
                LOG_LEVEL_NO_AUDIO
            }

            // The logger is configured before loggingEnabled is set, so the first message from
            // logNative already goes to the new file.
            configureLogger()

            NdmClient.setEndUserLoggingNative(logLevel)
            loggingEnabled = true
            loggingState = LOG_STATE_LOGGING_STARTED

            startLoggingTimer()

            OLog.d(TAG, "----- END USER LOGGING STARTED ----- ")

            result = true
        }

        return result
    }

    /**
     * Acts only from STARTED and returns false in any other state, including while a log is being
     * sent.
     */
    @JvmStatic
    fun stopLogging(): Boolean {
        var result = false

        if (loggingState == LOG_STATE_LOGGING_STARTED) {
            cancelLoggingTimer()

            logLevel = LOG_LEVEL_NONE
            NdmClient.setEndUserLoggingNative(logLevel)
            loggingEnabled = false
            loggingState = LOG_STATE_LOGGING_STOPPED

            OLog.d(TAG, "----- END USER LOGGING STOPPED ----- ")

            result = true
        }

        return result
    }

    @JvmStatic
    fun logNative(tag: String, msg: String) {
        if (loggingEnabled) {
            // With tag "T" and message "m", LOG_FORMAT gives "T: m", which is written at INFO
            // level.
            log?.let { it.info(String.format(LOG_FORMAT, tag, msg)) }
        }
    }
}
