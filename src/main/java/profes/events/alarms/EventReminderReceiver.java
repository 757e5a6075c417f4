/*
 * Handles an alarm broadcast that carries an event id. It loads that event from the local database
 * and posts a notification for it. This happens only when the event exists and has not been
 * notified yet. The event is marked notified and saved before the notification is built, so a
 * repeated alarm for the same id posts nothing.
 */
package profes.events.alarms;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pencil.logger.Logger;

import profes.FCM.FCMMessagingService;
import profes.database.LocalDatabase;
import profes.model.Event;

public class EventReminderReceiver extends BroadcastReceiver {
    public static final String BUNDLE_EVENT_ID = "eventid";
    private static final String TAG = "EventReminderReceiver";

    private LocalDatabase db;
    private Logger logger;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive()");

        // Bundle.getLong returns 0 when the key is absent, so a missing id is looked up as event
        // 0.
        long eventId = intent.getExtras().getLong(BUNDLE_EVENT_ID);
        Log.i(TAG, "Alarm for event: " + eventId);

        db = new LocalDatabase(context);
        logger = new Logger(context, db.getMe(), 10);

        Event event = db.getEvent(eventId);

        if (event != null && event.notified == 0)  {
            event.notified = 1;
            db.insert(event);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            FCMMessagingService.buildNotification(context, event, notificationManager);
            logger.logVerbose("Local notification for event: "+eventId);
        }
    }
}
