/*
 * Shows a blocking license alert whose content depends on the logged-in user's role read from
 * LocalDatabase. While it is showing, NavigatorUtil.licenseAlertActivity points to it. The
 * location button and a confirmed exit both clear that reference. Confirming exit returns
 * RESULT_OK with a "close" extra to whoever started the screen for a result; back presses are
 * ignored, so the buttons are the only way out.
 */
package profes.home

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.soldaro.pencillib.R
import com.pencil.gsk.pencilprofes.databinding.ActivityLicenseAlertBinding
import profes.database.LocalDatabase
import profes.login.HelpActivity
import profes.util.NavigatorUtil

class LicenseAlertActivity : AppCompatActivity() {
	private lateinit var binding: ActivityLicenseAlertBinding

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityLicenseAlertBinding.inflate(layoutInflater)
		// Lets the layout draw under a transparent status bar instead of the default translucent
		// one.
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
		super.onDestroy()
		// Releases the data binding's references to the views once the activity is gone.
		binding.unbind()
	}

	/**
	 * Deliberately empty, so the alert cannot be dismissed with the back button.
	 */
	override fun onBackPressed() {}

	private fun initializeView() {
		// Set before any listener exists, so the reference is in place for the whole life of the
		// screen until a button clears it.
		NavigatorUtil.licenseAlertActivity = this
		val db = LocalDatabase(this)

		// Roles 1 and 2 swap the teacher layout for the director layout; for any other role both
		// keep the visibility set in the XML.
		if (db.me.role == 1 || db.me.role == 2) {
			binding.layoutDirector.visibility = View.VISIBLE
			binding.layoutProfesor.visibility = View.GONE
		}
		// Only role 1 gets the location button, so role 2 sees the director layout without it.
		binding.btnLocation.visibility = if (db.me.role == 1) View.VISIBLE else View.GONE

		binding.btnContact.setOnClickListener {
			val intent = Intent(this, HelpActivity::class.java)
			startActivity(intent)
		}

		// Clears the NavigatorUtil reference before changing location but does not finish this
		// activity; any exception from changeLocation is only printed.
		binding.btnLocation.setOnClickListener {
			NavigatorUtil.licenseAlertActivity = null

			val refreshManager = RefreshManager(this)
			try {
				refreshManager.changeLocation()
			} catch (ex: Exception) {
				ex.printStackTrace()
			}
		}

		// The teacher and director exit buttons build the same confirmation dialog, so a change to
		// one should be mirrored in the other.
		binding.btnExitProfe.setOnClickListener {
			val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
				when (which) {
					DialogInterface.BUTTON_POSITIVE -> {
						NavigatorUtil.licenseAlertActivity = null
						val intent = Intent()
						intent.putExtra("close", true)
						setResult(Activity.RESULT_OK, intent)
						this.finish()
					}
					DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
				}
			}

			val builder = androidx.appcompat.app.AlertDialog.Builder(this)
			builder.setMessage(com.pekiz.gsk.pekizprofes.R.string.deseas_cerrar_sesion)
				.setPositiveButton(com.pekiz.gsk.pekizprofes.R.string.aceptar, dialogClickListener)
				.setNegativeButton(com.pekiz.gsk.pekizprofes.R.string.cancelar, dialogClickListener).show()
		}

		binding.btnExitDirector.setOnClickListener {
			val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
				when (which) {
					DialogInterface.BUTTON_POSITIVE -> {
						NavigatorUtil.licenseAlertActivity = null
						val intent = Intent()
						intent.putExtra("close", true)
						setResult(Activity.RESULT_OK, intent)
						this.finish()
					}
					DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
				}
			}

			val builder = androidx.appcompat.app.AlertDialog.Builder(this)
			builder.setMessage(com.pekiz.gsk.pekizprofes.R.string.deseas_cerrar_sesion)
				.setPositiveButton(com.pekiz.gsk.pekizprofes.R.string.aceptar, dialogClickListener)
				.setNegativeButton(com.pekiz.gsk.pekizprofes.R.string.cancelar, dialogClickListener).show()
		}
	}

	companion object {
		fun getIntent(context: Context): Intent {
			return Intent(context, LicenseAlertActivity::class.java)
		}
	}
}
