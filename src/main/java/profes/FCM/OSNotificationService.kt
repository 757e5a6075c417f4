/*
 * Intercepts each OneSignal push before display, tints it by the category in its additional data
 * and sets the small icon, then completes the event with the modified copy.
 */
package profes.FCM

import android.content.Context
import androidx.core.content.ContextCompat
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import com.pekiz.gsk.pekizprofes.R

class OSNotificationService : OneSignal.OSRemoteNotificationReceivedHandler{

    override fun remoteNotificationReceived(context: Context, notificationReceivedEvent: OSNotificationReceivedEvent) {
        val notification = notificationReceivedEvent.notification
        val data = notification.additionalData

        // Missing data, a missing goto key or an unknown value all fall back to yellow; e.g.
        // goto=files gives purple.
        val notificationColor = if (data != null && data.has("goto")){
            when(data.getString("goto")){
                "messages" -> R.color.green_notification
                "files" -> R.color.purple_notification
                "reports" -> R.color.red_notification
                "activities" -> R.color.blue_dark_notification
                "events" -> R.color.yellow_notification
                else -> R.color.yellow_notification
            }
        } else R.color.yellow_notification
        val mutableNotification = notification.mutableCopy()

        mutableNotification.setExtender { builder ->
            builder.setSmallIcon(R.drawable.ic_icono)
            // setColor needs a colour int, so the resource id is resolved against the context
            // first.
            builder.setColor(ContextCompat.getColor(context, notificationColor))
        }

        notificationReceivedEvent.complete(mutableNotification)

    }
}
