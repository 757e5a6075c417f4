/*
 * Shows a web page in a full-screen activity whose behaviour is set by intent extras. onCreate
 * reads those extras and loads the logged user from LocalDatabase, then loadWebpage sets up the
 * WebView, its clients and a JavaScript bridge, and loads the URL. When EXTERNAL is "2", it also
 * writes a seen record to Firestore. The floating button then goes down one of four paths: a
 * dialog, a second dialog that writes a Firestore dismissal, an app refresh through
 * RefreshManager, or a background HTTP GET. Back presses are ignored, so the user leaves through
 * these paths.
 */
package profes.util

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.pekiz.gsk.pekizprofes.R

import java.util.Date

import kotlinx.android.synthetic.main.activity_modal.*

import okhttp3.OkHttpClient

import profes.database.LocalDatabase
import profes.home.HomeActivity
import profes.home.RefreshManager
import profes.model.LoggedUser

class ModalWebview : AppCompatActivity() {
    private var globalURL = ""
    /**
     * Compared with "1" and "2" when choosing the button's action and whether a seen record is
     * written.
     */
    private var external = ""
    private var modalVersion = ""
    private lateinit var me: LoggedUser
    private lateinit var db: LocalDatabase
    /**
     * Gates both the JavaScript bridge and displayAlert2. With false, the bridge does nothing and
     * displayAlert2 just finishes.
     */
    private var isRemember = false
    private var isCancelable = false
    private var type = ""
    private var countKids = ""
    /**
     * Assigned in onShowCustomView and read in onHideCustomView, so a show must come before any
     * hide or the lateinit read throws.
     */
    lateinit var fullscreenView: View

    /**
     * Created in onCreate; refreshApp dereferences it with !!.
     */
    private var refreshManager: RefreshManager? = null

    /**
     * Registered on the page as "closeModal". Page script calls postMessage on a WebView
     * background thread, so the dialog is posted back to the UI thread.
     */
    class AndroidJSInterface(private val context: ModalWebview) {

        @JavascriptInterface
        fun postMessage(url: String) {
            // An empty message is ignored. With REMEMBER set, any non-empty string shows the
            // dialog, and the content is not otherwise examined.
            if (url.isNotEmpty()) {
                if (context.isRemember) {
                    context.runOnUiThread { context.displayAlert2() }
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modal)
        // Requires HomeActivity.INSTANCE to be set; the cast throws if it is null.
        refreshManager = RefreshManager(HomeActivity.INSTANCE as Activity)
        this.external = intent.getStringExtra("EXTERNAL") ?: ""
        this.modalVersion = intent.getStringExtra("MODAL_VERSION") ?: ""
        this.isRemember = intent.getBooleanExtra("REMEMBER", false)
        // CANCELABLE defaults to true, while REMEMBER defaults to false.
        this.isCancelable = intent.getBooleanExtra("CANCELABLE", true)
        this.type = intent.getStringExtra("TYPE") ?: ""
        this.countKids = intent.getStringExtra("COUNTKIDS") ?: ""
        this.db = LocalDatabase(this)
        // The user must be loaded before loadWebpage, which reads its id, name and location.
        this.me = db.me
        loadWebpage()
    }

    @Throws(UnsupportedOperationException::class)
    fun buildUri(authority: String): Uri {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https").authority(authority)
        return uriBuilder.build()
    }

    private fun loadWebpage() {
        globalURL = intent.getStringExtra("URL") ?: ""
        // Requires the URL extra to be present; these !! calls throw when it is missing.
        if (intent.getStringExtra("URL")!!.contains("//")) {
            val split: String = intent.getStringExtra("URL")!!.split(Regex("//"))[1]
            split.replace("/" + me.id.toString(), "")
        } else {
            intent.getStringExtra("URL")!!.replace("/" + me.id.toString(), "")
        }
        webview.settings.javaScriptEnabled = true

        // Installs the progress-bar WebViewClient and the WebChromeClient before any page loads.
        pageLoadStatus()
        updateProgress()

        // The branches are checked in order. For example, EXTERNAL "1" with TYPE "" shows
        // displayAlert. EXTERNAL "2" shows displayAlert2 whatever TYPE is. EXTERNAL "1" with TYPE
        // "auto" reaches refreshApp. EXTERNAL "1" with TYPE "x" falls through to dontSeemore.
        fab.setOnClickListener {
            if (external == "1" && type == "") {
                displayAlert()
            } else if (external == "2") {
                displayAlert2()
            } else if (type == "auto" ) {
                refreshApp()
            } else {
                dontSeemore()
            }
        }

        try {
            webview.webViewClient = WebViewClient()
            // Replaces the plain client set just above, so the progress-tracking client is the one
            // in effect.
            pageLoadStatus()
            webview.settings.javaScriptEnabled = true
            webview.settings.domStorageEnabled = true
            webview.overScrollMode = WebView.OVER_SCROLL_NEVER
            // Registered before loadUrl so the interface exists when the first page loads.
            webview.addJavascriptInterface(AndroidJSInterface(this), "closeModal")
            webview.loadUrl(globalURL)
            // Writes ModalVersions/{modalVersion}/usersSeen/{user id} with name, location and
            // time. set overwrites the document on each open, and no completion listener is
            // attached.
            if (external == "2") {
                val updates = HashMap<String, Any>()
                updates["fullName"] = me.fullName
                updates["location"] = me.location
                updates["update"] = Date()
                val db = FirebaseFirestore.getInstance()
                db.collection("ModalVersions").document(modalVersion).collection("usersSeen")
                    .document(me.id.toString()).set(updates)
            }

        } catch (e: UnsupportedOperationException) {
            // Only UnsupportedOperationException is caught here; other exceptions propagate out of
            // onCreate.
            e.printStackTrace()
        }
    }

    /**
     * Closes this screen, then asks the RefreshManager built on HomeActivity to refresh.
     */
    fun refreshApp()  {
        finish()
        refreshManager!!.refresh()
    }

    /**
     * "Later" closes both the dialog and the activity. "Never" closes the dialog at once, but the
     * activity finishes only if the dontSeemore request succeeds.
     */
    fun displayAlert() {
        val alertDialog = AlertDialog.Builder(this)
        val buttonPane = TextView(applicationContext)
        buttonPane.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        buttonPane.text = "¡Hey!"
        alertDialog.setCustomTitle(buttonPane)
        alertDialog.setMessage(alertDialog.context.resources.getString(R.string.modal_message))
        alertDialog.setPositiveButton(alertDialog.context.resources.getString(R.string.later)) {
                dialog: DialogInterface, _: Int ->
            dialog.dismiss()
            finish()
        }
        alertDialog.setNegativeButton(alertDialog.context.resources.getString(R.string.never)) {
                dialog: DialogInterface, _: Int ->
            dontSeemore()
            dialog.dismiss()
        }
        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Unlike displayAlert, "Never" records a dismissal in Firestore under usersDismiss. The dialog
     * and activity close only in the success listener, so a failed write leaves both open.
     */
    fun displayAlert2() {
        if (isRemember) {

            val alertDialog = AlertDialog.Builder(this)
            val buttonPane = TextView(applicationContext)
            buttonPane.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            buttonPane.text = getString(R.string.hey)
            alertDialog.setCustomTitle(buttonPane)
            alertDialog.setMessage(alertDialog.context.resources.getString(R.string.modal_message))
            alertDialog.setPositiveButton(alertDialog.context.resources.getString(R.string.later)) {
                    dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                finish()
            }
            alertDialog.setNegativeButton(alertDialog.context.resources.getString(R.string.never)) {
                    dialog: DialogInterface, _: Int ->
                val updates = HashMap<String, Any>()
                updates["fullName"] = me.name
                updates["location"] = me.location
                updates["update"] = Date()
                val db = FirebaseFirestore.getInstance()
                db.collection("ModalVersions").document(modalVersion).collection("usersDismiss")
                    .document(me.id.toString()).set(updates).addOnSuccessListener{
                        dialog.dismiss()
                        finish()
                    }
            }
            val alert = alertDialog.create()
            alert.show()
        } else {
            finish()
        }
    }

    /**
     * Runs on a new thread because OkHttp's execute blocks and network calls are not allowed on
     * the main thread. The GET carries the user's token as a Bearer header. A non-2xx reply leaves
     * the activity open, and exceptions are printed and swallowed.
     */
    private fun dontSeemore() {
        Thread {
            try {
                val client = OkHttpClient()
                val url = "https://lts.portal.example/end-poll/" + this.me.id.toString() + "/api"
                val requestEmpty: okhttp3.Request = okhttp3.Request.Builder()
                    .url(url)
                    .get()
                    .header("Authorization", "Bearer " + me.token)
                    .build()
                // The call is routed through Firebase Performance's wrapper so the request is
                // measured.
                val response = FirebasePerfOkHttpClient.execute(client.newCall(requestEmpty))
                // use closes the response once success has been read.
                val code = response.use { it.isSuccessful }
                if (code) {
                    finish()
                }
            } catch (e: java.lang.Exception){
                e.printStackTrace()
            }
        }.start()
    }

    private fun updateProgress() {
        webview.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // WebChromeClient reports progress from 0 to 100, matching the bar's range.
                pageLoadProgressBar.progress = newProgress
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                super.onShowCustomView(view, callback)

                // Only FrameLayout custom views are moved into the fullscreen container, with the
                // main content hidden meanwhile.
                if (view is FrameLayout) {
                    fullscreenView = view
                    fullscreenContainer.addView(fullscreenView)
                    fullscreenContainer.visibility = View.VISIBLE
                    mainContainer.visibility = View.GONE
                }
            }

            // Undoes onShowCustomView by removing the stored view and restoring the main
            // container.
            override fun onHideCustomView() {
                super.onHideCustomView()
                fullscreenContainer.removeView(fullscreenView)
                fullscreenContainer.visibility = View.GONE
                mainContainer.visibility = View.VISIBLE
            }

        }
    }

    private fun pageLoadStatus() {
        // The bar is shown and reset to 0 when each page starts and hidden when it finishes.
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                pageLoadProgressBar.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageLoadProgressBar.visibility = View.VISIBLE
                pageLoadProgressBar.progress = 0
            }

        }
    }


    override
    /**
     * Does not call super, so the system back action never closes this screen.
     */
    fun onBackPressed() {
    }
}
