/*
 * Singleton that launches the license alert from a HomeActivity with request code 3, skipping the
 * launch while licenseAlertActivity is set. On close, it finishes that stored activity and clears
 * both references.
 */
package profes.util

import profes.home.HomeActivity
import profes.home.LicenseAlertActivity

object NavigatorUtil {

    var homeActivity: HomeActivity? = null
    var licenseAlertActivity: LicenseAlertActivity? = null

    fun showScreenLicenseAlert(activity: HomeActivity) {
        homeActivity = activity
        if (licenseAlertActivity == null) {
            activity.startActivityForResult(LicenseAlertActivity.getIntent(activity),
                3
            )
        }
    }

    fun closeScreenLicenseAlert() {
        licenseAlertActivity?.let {
            it.finish()
            licenseAlertActivity = null
            homeActivity = null
        }
    }



}
