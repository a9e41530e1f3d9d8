// Stand-in for Anko commons (org.jetbrains.anko), which the registry does not serve: the
// background-task helpers the app calls (doAsync, uiThread, onComplete, Context.runOnUiThread).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private object BackgroundExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "doAsync").apply { isDaemon = true }
    }
}

private fun mainHandler() = Handler(Looper.getMainLooper())

private fun isAlive(receiver: Any?): Boolean = when (receiver) {
    null -> false
    is Activity -> !receiver.isFinishing && !receiver.isDestroyed
    is Fragment -> receiver.isAdded && isAlive(receiver.activity)
    else -> true
}

/**
 * Runs [task] on a background thread. A throwable it raises goes to [exceptionHandler], or is
 * logged when none is given; the returned future then completes normally.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else Log.e("doAsync", "Background task failed", t)
        }
    })
}

/**
 * Posts [f] to the main thread with the receiver, if the receiver is still alive (not collected,
 * not a finishing or destroyed activity, not a detached fragment), and runs it only if it still is
 * then. Returns whether it was posted.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    // Unlike Anko, which runs f at once when already on the main thread and checks only that the
    // receiver is not collected, this stub always posts and also skips finishing or destroyed
    // activities and detached fragments.
    if (!isAlive(weakRef.get())) return false
    mainHandler().post {
        val receiver = weakRef.get()
        if (receiver != null && isAlive(receiver)) f(receiver)
    }
    return true
}

/** Posts [f] to the main thread with the receiver, or null once it has been collected. */
fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit) {
    // Anko reads the receiver before posting and runs f directly on the main thread; this stub
    // always posts and reads it later.
    mainHandler().post { f(weakRef.get()) }
}

/** Runs [f] at once on the main thread, or posts it there from any other thread. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() === Looper.getMainLooper()) f() else mainHandler().post { f() }
}
