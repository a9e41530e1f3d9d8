/*
 * Processes a profile image off the main thread through MediaProcessor.processMyProfile and
 * reports back on the main thread. The same listener goes to this task and to its MediaProcessor.
 * The task holds it only weakly and reads it only in onPostExecute, so it must be set before the
 * run finishes.
 */
package com.motorola.ptt.profile

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.motorola.ptt.MainApp
import com.motorola.ptt.media.MediaProcessor
import com.motorola.ptt.util.FileUtils
import java.lang.ref.WeakReference

class ProfileProcessorTask(context: Context,
                           private val inputImage: Uri,
                           private val deleteInput: Boolean = false) : AsyncTask<Void, Void, Boolean>() {

    private val mediaProcessor: MediaProcessor = MediaProcessor(context.applicationContext)
    private var processorListener: WeakReference<ProfileMediaProcessor>? = null

    fun setMediaProcessListener(processListener: ProfileMediaProcessor?) {
        processorListener = WeakReference(processListener)
        mediaProcessor.setProcessListener(processListener)
    }

    override fun doInBackground(vararg param: Void?): Boolean {
        val processResult = mediaProcessor.processMyProfile(inputImage)
        // The input is deleted whether or not processing succeeded, because this check ignores
        // processResult.
        if (deleteInput) {
            FileUtils.deleteFileFromUri(MainApp.getInstance().applicationContext, inputImage)
        }
        return processResult
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        if (result) {
            processorListener?.get()?.notifyProcessCompleted()
        }
        // Passing null clears the listener on both this task and its MediaProcessor once the
        // result is delivered.
        setMediaProcessListener(null)
    }

    interface ProfileMediaProcessor : MediaProcessor.ProcessorListener {
        fun notifyProcessCompleted()
    }
}
