/*
 * Hosts the authentication screens in a navigation host and exposes a blocking progress dialog.
 * onCreate inflates the business authentication graph and, unless simple login mode is on, starts
 * at the generic login screen instead of the graph's own start. Resuming cancels the credential
 * revalidation notification. showProgressDialog and dismissProgressDialog share the progressDialog
 * field, so each show replaces the reference and dismissing cancels only the most recently shown
 * dialog.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.motorola.ptt.MainApp
import com.motorola.ptt.NotificationBoss
import com.motorola.ptt.R

class AuthenticatorActivity : AppCompatActivity() {

    companion object{
        const val TAG = "NewAuthenticatorActivity"
    }

    private var builder: AlertDialog.Builder? = null
    private var dialogView: View? = null
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_authenticator)

        val navHostFragment =  supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val inflater = navController.navInflater
        val graph = inflater.inflate(R.xml.nav_graph_authentication_business)
        // The start is changed before setGraph so the graph is installed with the chosen first
        // screen.
        if (!MainApp.isSimpleLoginModeOn()) graph.startDestination = R.id.genericLoginFragment
        navController.setGraph(graph)
    }

    override fun onResume() {
        super.onResume()

        // getInstance can return null here, so the notification is cancelled only when an instance
        // exists.
        if(NotificationBoss.getInstance() != null){
            NotificationBoss.getInstance().cancel(NotificationBoss.NotificationType.REVALIDATE_CREDS)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, com.motorola.mototalk.R.id.nav_host_fragment)
        // Falls back to the default up handling when the nav controller has nothing to navigate up
        // to.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    fun dismissProgressDialog(){
        progressDialog?.cancel()
    }

    fun showProgressDialog(description: String? = null){
        val parent = null
        val context = this
        val inflater = LayoutInflater.from(context)
        var params: WindowManager.LayoutParams? = null
        dialogView = inflater.inflate(R.layout.dialog_progress, parent)

        // Without a description, the text from the layout itself stays.
        if ((description != null) and (dialogView != null)) {
            dialogView?.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)?.let {
                it.text = description
            }
        }

        builder = AlertDialog.Builder(context)
        builder?.setView(dialogView)

        progressDialog = builder?.create()
        progressDialog?.let {
            it.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Not cancelable, so back presses and outside taps leave it open until
            // dismissProgressDialog cancels it.
            it.setCancelable(false)
            it.show()
            // Sized to 600 by 800 pixels after show() so the size applies to the window being
            // shown.
            it.window?.setLayout(600, 800)
            it.window?.setGravity(Gravity.CENTER)
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

                val height = metrics.heightPixels

        // Push the dialog down by a tenth of the screen height
                params = progressDialog?.window?.attributes
        params?.x = 0
        // For example, a screen 1920 pixels tall gives y = 192 with x = 0, which shifts the
        // centered dialog down.
        params?.y = height / 10

                // Reassigning the attributes applies the changed offsets to the window.
                progressDialog?.window?.attributes = params
    }
}
