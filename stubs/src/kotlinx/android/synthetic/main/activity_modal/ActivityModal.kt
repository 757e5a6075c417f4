// Kotlin synthetic view properties for layout activity_modal, written by hand as the
// kotlin-android-extensions plugin would provide them (the plugin is gone since Kotlin 1.8):
// each property finds the view of the same id in the Activity's content.
package kotlinx.android.synthetic.main.activity_modal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import com.pekiz.gsk.pekizprofes.R

val Activity.webview: WebView
    get() = findViewById<WebView>(R.id.webview)!!

val Activity.fab: View
    get() = findViewById<View>(R.id.fab)!!

val Activity.fullscreenContainer: ViewGroup
    get() = findViewById<ViewGroup>(R.id.fullscreenContainer)!!

val Activity.mainContainer: View
    get() = findViewById<View>(R.id.mainContainer)!!

val Activity.pageLoadProgressBar: ProgressBar
    get() = findViewById<ProgressBar>(R.id.pageLoadProgressBar)!!
