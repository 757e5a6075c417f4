/*
 * Shows a splash screen with the app locale applied, then opens LoginActivity after a fixed delay
 * and finishes itself. The pending navigation lives on a Handler that is cleared in onDestroy, so
 * a splash destroyed early never launches login.
 */
package profes.login

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.soldaro.pencillib.R
import com.pencil.gsk.pencilprofes.databinding.ActivitySplashBinding
import net.pelravio.pencilprofes.domain.AppUtil

class SplashActivity : AppCompatActivity() {
	private lateinit var binding: ActivitySplashBinding
	private val handler = Handler()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The locale is applied before the binding is inflated, so strings resolved during
		// inflation already use AppUtil's locale.
		val res: Resources = resources
		val dm: DisplayMetrics = res.displayMetrics
		val conf: Configuration = res.configuration
		conf.locale = AppUtil.getLocale(this)
		res.updateConfiguration(conf, dm)
		binding = ActivitySplashBinding.inflate(layoutInflater)
		window.run {
			clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
			addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			decorView.systemUiVisibility =
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			statusBarColor = ContextCompat.getColor(applicationContext, R.color.transparent)
		}
		setContentView(binding.root)
		initializeView()
	}

	override fun onDestroy() {
		// Drops the pending postDelayed callback; without this a destroyed splash could still
		// start LoginActivity.
		handler.removeCallbacksAndMessages(null)
		super.onDestroy()
		binding.unbind()
	}

	override fun onBackPressed() {}

	/**
	 * finish() after startActivity removes the splash from the back stack, so back from login does
	 * not return here.
	 */
	private fun initializeView() {
		handler.postDelayed({
			val mainIntent = Intent(this, LoginActivity::class.java)
			startActivity(mainIntent)
			finish()
		}, SPLASH_SCREEN_DELAY)
	}

	companion object {
		/**
		 * Delay in milliseconds: 2000 means the splash stays for two seconds.
		 */
		private const val SPLASH_SCREEN_DELAY = 2000L
	}
}
