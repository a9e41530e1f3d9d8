/*
 * Downloads a new APK of the running app and hands it to the system installer. There are two
 * routes: execute() fetches the file through a Retrofit call and writes the body on a background
 * task, while startDownload() streams the URL on its own thread and shows a progress notification.
 * Both routes write to the app's external downloads directory as "<app label>.apk", replacing any
 * earlier file. Both then call openNewVersion, which either opens the install screen or sends the
 * user to the unknown-sources settings page. startDownload also keeps a shared preference flag set
 * to true for as long as its download runs.
 */
package com.motorola.ptt.download

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.api.UpgraderApi
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.UrlUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NewVersionDownloader(val context: Context, val url: String, application: Application) :
    BaseRepository(application) {

    private val api: UpgraderApi
    var dialog: BaseDialog? = null

    init {

        // The base URL comes from the portal upgrade setting, and the HTTP client is the one
        // inherited from BaseRepository. Gson is registered for JSON responses, but the download
        // call here returns a raw ResponseBody.
        val retrofit = Retrofit.Builder()
                .baseUrl(UrlUtils.getPortalUpgradeBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        api = retrofit.create(UpgraderApi::class.java)

    }

    /**
     * Before API 26, installing from unknown sources is a device-wide setting rather than a
     * per-app grant, so true is returned. From API 26 on, canRequestPackageInstalls reports
     * whether the user allowed this app.
     */
    private fun hasInstallPermission(): Boolean {
        // If android version is below O we don't need to check install permission
        return (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                context.packageManager.canRequestPackageInstalls()
            )
    }

    /**
     * Copies the response body into the APK file in chunks of BUFFER_SIZE and then opens the
     * installer. Returns true when the copy succeeds and false on any IOException. Both streams
     * are closed in the finally block whichever way the method exits.
     */
    internal fun writeResponseBodyToDisk(body: ResponseBody): Boolean {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            val appName = getAppName()
            // This is app-specific external storage, so on API 19 and above writing here needs no
            // storage permission.
            val downloadLocation = "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}"
            val fileName = File("$downloadLocation/$appName.apk")

            if (fileName.exists()) {
                // Delete old apk before write the new file
                fileName.delete()
            }

            // contentLength is -1 when the server sends no length, so the logged total may read
            // "of -1".
            val fileSize = body.contentLength()
            val fileReader = ByteArray(BUFFER_SIZE)

            var fileSizeDownloaded = 0L

            inputStream = body.byteStream()
            outputStream = FileOutputStream(fileName)

            // Each read fills at most 4096 bytes. For example, a 10000-byte body arrives as reads
            // of 4096, 4096 and 1808, and the last logged total is 10000; the next read returns -1
            // and ends the loop.
            while (true) {
                val read = inputStream!!.read(fileReader)

                if (read == -1) {
                    break
                }

                outputStream!!.write(fileReader, 0, read)

                fileSizeDownloaded += read
                OLog.d("NewVersionDownloader", "file download: $fileSizeDownloaded of $fileSize")
            }

            // The file is flushed before the installer is opened, so that the installer reads the
            // complete APK.
            outputStream!!.flush()
            openNewVersion(downloadLocation)
            return true
        } catch (e1: IOException) {
            OLog.e(TAG, "Exception while creating apk file: " + e1.message)
            return false
        } finally {
            if (inputStream != null) {
                inputStream.close()
            }

            if (outputStream != null) {
                outputStream.close()
            }
        }
    }

    /**
     * The provider authority is the fixed package name followed by PROVIDER_PATH. It must match a
     * FileProvider declared for the app, and the file must sit under one of that provider's
     * configured paths, otherwise getUriForFile throws IllegalArgumentException.
     */
    private fun openNewVersion(location: String) {
        // Check installing permission of unknown sources
        if (hasInstallPermission()) {
            val appName = getAppName()
            val newApkUri = FileProvider.getUriForFile(
                context,
                "com.motorola.mototalk" + PROVIDER_PATH,
                File("$location/$appName.apk")
            )

            val intent = Intent(Intent.ACTION_VIEW)

            // From API 24 on, the installer can read the content URI only through
            // FLAG_GRANT_READ_URI_PERMISSION. Before that, the intent is also given the APK MIME
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                intent.data = newApkUri
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.setDataAndType(newApkUri, APP_INSTALL_PATH)
            }

            context.startActivity(intent)
        } else {
            // Request to install permission for unknown sources
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:com.motorola.mototalk")
            )

            context.startActivity(intent)
        }
    }

    /**
     * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used;
     * otherwise the string resource is resolved. Both download routes and openNewVersion build the
     * file path from this value, which is why they all agree on the same file.
     */
    private fun getAppName(): CharSequence {
        return if (context.applicationInfo.labelRes == 0) {
            context.applicationInfo.nonLocalizedLabel
        } else {
            context.getString(context.applicationInfo.labelRes)
        }
    }

    /**
     * enqueue runs the request asynchronously. On Android, Retrofit delivers onResponse on the
     * main thread, so doAsync moves the disk write off it. A response with a null body, as with
     * non-2xx statuses, is skipped without notice. Failures are only logged.
     */
    fun execute() {
        val request = api.downloadFileWithDynamicUrlAsync(url)
        OLog.d(TAG, "Request: ${request.request()}")

        request.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                doAsync {
                    OLog.d(TAG, "Response: $response")
                    response.body()?.let {
                        writeResponseBodyToDisk(it)
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.e(TAG, "Error while downloading new version ${t.message}")
            }
        })
    }

    /**
     * On API 26 and above, notifications need a channel, so a low-importance channel named after
     * the app is registered first. Creating a channel with an id that already exists does not add
     * a second one. On older versions the channel id given to Builder is ignored.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationBuilder(channelId: String): Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val appName = getAppName()

            val mChannel = NotificationChannel(
                channelId,
                appName,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                lightColor = Color.BLUE
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }

        return Builder(context, channelId)
    }

    /**
     * The "is_downloading_force_upgrade" preference is set to true before the thread starts. The
     * thread sets it back to false once it finishes, whether the download succeeded or failed.
     */
    fun startDownload(fileUrl: String) {
        var isDownloading = false
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putBoolean("is_downloading_force_upgrade", true).apply()
        val thread = object : Thread() {
            @SuppressLint("MissingPermission")
            override fun run() {
                var downloadSuccess: Boolean
                val manager = NotificationManagerCompat.from(context)
                val progressTitle: String
                val finishTitle: String
                progressTitle = context.getString(R.string.update_app_downloading)

                val notificationIntent = Intent()
                // The request code reuses DOWNLOAD_NOTIFICATION_ID. FLAG_UPDATE_CURRENT replaces
                // the extras of any matching PendingIntent that already exists.
                val content: PendingIntent =
                    PendingIntent.getActivity(context, DOWNLOAD_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                val id = context.getString(R.string.notif_channel_download)
                // The notification starts as ongoing and cannot be swiped away, with a progress
                // bar at 0 of 100.
                val builder: Builder = createNotificationBuilder(id).apply {
                    setContentIntent(content)
                    setTicker(context.getString(R.string.update_app_downloading))
                    setOngoing(true)
                    setAutoCancel(false)
                    setSmallIcon(android.R.drawable.stat_sys_download)
                    setContentTitle(progressTitle)
                    setContentText(DOWNLOAD_PROGRESS_START)
                    setProgress(100, 0, false)
                }
                manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build())
                try {
                    val appName = getAppName()
                    val downloadLocation = "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}"
                    val fileName = File("$downloadLocation/$appName.apk")

                    if (fileName.exists()) {
                        // Delete old apk before write the new file
                        fileName.delete()
                    }

                    // The length comes from the headers of this first connection. url.openStream()
                    // below opens a separate connection to read the body.
                    val url = URL(fileUrl)
                    val connection = url.openConnection()
                    connection.connect()
                    // getting file length
                    val lengthOfFile = connection.contentLength

                    // input stream to read file - with 8k buffer
                    val input = BufferedInputStream(url.openStream(), 8192)
                    // Output stream to write file
                    val output = FileOutputStream(fileName)

                    val data = ByteArray(1024)
                    var total = 0L
                    var previous = 0
                    var count = input.read(data)
                    while (count != -1) {
                        total += count.toLong()
                        output.write(data, 0, count)
                        // publishing the progress
                        val progress = (total * 100 / lengthOfFile).toInt()
                        if (progress > previous) {
                            builder.setContentText("$progress%")
                            builder.setProgress(100, progress, false)
                            manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build())
                            previous = progress
                        }
                        count = input.read(data)
                    }

                    // flushing output
                    output.flush()
                    // closing streams
                    output.close()
                    input.close()
                    openNewVersion(downloadLocation)
                    downloadSuccess = true
                } catch (e: Exception) {
                    OLog.e(TAG, "[Download Error]: ${e.message}")
                    downloadSuccess = false
                }
                OLog.d(TAG, "Download finished")
                // The same notification id is reused, so this final state replaces the progress
                // entry. setProgress(0, 0, false) removes the bar, and auto-cancel lets a tap
                // dismiss the notification.
                finishTitle = context.getString(R.string.downloaded_label)
                sharedPreferences.edit().putBoolean("is_downloading_force_upgrade", false).apply()
                val status = if (downloadSuccess) context.getString(R.string.done_label) else context.getString(R.string.fail_label)
                val icon = if (downloadSuccess) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error
                builder.setContentTitle(finishTitle)
                builder.setSmallIcon(icon)
                builder.setOngoing(false)
                builder.setAutoCancel(true)
                builder.setContentText(status)
                builder.setProgress(0, 0, false)
                manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build())
                isDownloading = false
            }
        }
        isDownloading = true
        thread.start()
    }

    companion object {
        private const val TAG = "NewVersionDownloader"

        /**
         * This is the standard MIME type for Android packages, used only on the pre-API-24 install
         * path.
         */
        private const val APP_INSTALL_PATH = "application/vnd.android.package-archive"
        private const val PROVIDER_PATH = ".file.provider"
        private const val DOWNLOAD_PROGRESS_START = "0%"
        private const val BUFFER_SIZE = 4096
        /**
         * One id is shared by every progress update, the final notification and the PendingIntent
         * request code, so each notify call replaces a single entry rather than adding a new one.
         */
        private const val DOWNLOAD_NOTIFICATION_ID = 13
    }
}
