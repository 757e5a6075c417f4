/*
 * Turns Firebase Cloud Messaging callbacks into system notifications. onNewToken stores a
 * refreshed token and asks FirebaseManager to check whether it must be updated. onMessageReceived
 * opens the local database and loads the logged user, then parses the JSON string under data key
 * "x" and passes it to sendNotification, which branches on its "type": an event goes to the static
 * buildNotification, a message downloads the sender photo on an AsyncTask and posts from
 * onPostExecute, and a file points the shared filesIntent field at the files screen before calling
 * the four-argument sendNotification. Every path posts to the same channel id, created on Android
 * O and later only when it is missing, and uses the current time cast to int as both the
 * PendingIntent request code and the notification id.
 */
package profes.FCM;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.onesignal.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import manager.FirebaseManager;

import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.KidzSQLiteOpenHelper;
import profes.database.LocalDatabase;
import profes.events.details.EventDetailsActivity;
import profes.files.FilesActivity;
import profes.home.HomeActivity;
import profes.messages.reader.MReaderActivity;
import profes.model.Event;
import profes.model.Folder;
import profes.model.LoggedUser;
import profes.model.Message;
import profes.tools.SimpleDate;

public class FCMMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FCM messaging";
    /**
     * Both fields are replaced on every onMessageReceived call; the message branch of
     * sendNotification reads db, so it relies on onMessageReceived having set it first.
     */
    private Logger logger;
    private LocalDatabase db;

    /**
     * Channel name, description and id; buildNotification repeats the same literals locally, and
     * both must stay equal for all notifications to share one channel. Because a channel is
     * created only when getNotificationChannel finds none, editing the name or description here
     * does not change a channel that already exists.
     */
    String name = "Notificaciones Pencil";
    String description = "Notificaciones_Pencil";
    String id = "my_package_channel_1";
    /**
     * Default notification sound, resolved once when the service instance is created and set on
     * every notification this instance posts.
     */
    private Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Looked up lazily by the four-argument sendNotification and by onPostExecute, then reused.
     */
    private NotificationManager notifManager;
    private PendingIntent pendingIntent;
    /**
     * Target screen for the four-argument sendNotification, which reads it without checking for
     * null, so a caller must assign it before that call.
     */
    Intent filesIntent;

    /**
     * The token is stored on the shared Manager before checkIfNeedUpdate runs, so the check runs
     * with the new token already in place.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        FirebaseManager firebaseManager = new FirebaseManager();
        manager.Manager.getInstance().myTokenID = token;
        firebaseManager.checkIfNeedUpdate();
    }

    /**
     * Handles data payloads only, and only for a logged-in user; any failure while parsing or
     * posting is printed and the message is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        db = new LocalDatabase(this);

        // The database is opened before this check, so even a null message creates a
        // LocalDatabase.
        if (remoteMessage == null)
            return;

        LoggedUser me = db.getMe();

        logger = new Logger(this, me, 1);

        // A user without a token gets no notification; the arrival is still logged.
        if(me.token != null) {
            try {
                // Messages with an empty data map are ignored here.
                if (remoteMessage.getData().isEmpty() == false) {
                    Map<String, String> data = remoteMessage.getData();
                    String message_data = data.get("x");

                    Log.d(TAG, "Message data payload: " + data.toString());

                    // If "x" is absent or is not a JSON object, this constructor throws and the
                    // catch below drops the message.
                    JSONObject object_message = new JSONObject(message_data);

                    Log.d(TAG, "Notification data: " + object_message.toString());
                    logger.logNotification(object_message.toString());

                    sendNotification(object_message, data);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            logger.logNotification("Notification for not logged user");
        }
    }

    /**
     * Draws an opaque oval the size of the input on a transparent ARGB canvas, then draws the
     * input with SRC_IN so only pixels inside the oval survive; a 100x100 photo becomes a circle
     * and a 100x60 one an ellipse. The input is recycled, so the caller must not use it
     * afterwards.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so the area outside the oval stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the oval's alpha matters: SRC_IN keeps the source colours, so this red never shows.
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();

        return output;
    }

    /**
     * Returns false when this app's package is found among processes with foreground importance
     * (API 21 and later) or owns the top task (older versions), and true otherwise.
     */
    public boolean IsBackground() {

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        //check android version
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> alProce = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo apo : alProce) {
                if (apo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] activeProcesses = apo.pkgList;
                    for (String activeProcess : activeProcesses) {

                        if (activeProcess.equals(this.getPackageName())) {
                            return false;
                        }
                    }
                }

            }
        } else {
            // Only the single top task is requested, so the answer depends on its package alone.
            String currentRunningActivityName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            if (currentRunningActivityName.equals(this.getPackageName())) {
                return false;
            }
        }

        return true;

    }

    /**
     * Shows a notification for the received FCM data payload, according to its "type".
     *
     * @param object_message message data recibed
     */
    private void sendNotification(JSONObject object_message, Map<String, String> object_data) {
        // Any exception, such as an unknown type or a missing key, is printed and no notification
        // is posted.
        try {
            if (object_message != null) {
                String message_type = null;

                Log.e("message_type", object_message.toString());

                // A missing or JSON-null "type" ends the method without a notification.
                if(object_message.isNull("type") == false)
                    message_type = object_message.getString("type");
                else
                    return;

                // valueOf is case sensitive, so "type" must be exactly event, message or file;
                // anything else throws IllegalArgumentException into the catch.
                Data_source dataSource = Data_source.valueOf(message_type);
                switch (dataSource) {
                    case event:
                        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Event event = new Event();
                        // getInt and getString throw when a key is missing, so every one of these
                        // fields is required.
                        event.id = object_message.getInt("id");
                        event.start = new SimpleDate(object_message.getString("start"));
                        event.end = new SimpleDate(object_message.getString("end"));
                        event.title = object_message.getString("title");
                        event.place = object_message.getString("place");
                        event.description = object_message.getString("description");

                        buildNotification(this, event, notifManager);

                        break;
                    case message:
                        // Gated by LocalDatabase's own check, not by this class's
                        // canUseMessagesModule.
                        if(db.canUseMessagesModule()) {

                            // The sender's photo path is appended to a fixed base URL; the
                            // download runs off the main thread inside the task.
                            String url_image = "https://media.example/" + object_message.getJSONObject("sender").getString("photo");

                            new sendNotification_asyntask(this, object_message, true).execute(url_image);
                        }
                        break;
                    case file:

                        Folder folder = new Folder();
                        // folder_id arrives as a string; a non-numeric value throws
                        // NumberFormatException and nothing is posted.
                        folder.id = Integer.parseInt(object_message.getString("folder_id"));
                        folder.name = object_message.getString("title");

                        // Must be assigned before the call below, which reads filesIntent.
                        filesIntent = FilesActivity.init(this, folder);
                        // With an empty text argument the content text becomes a space followed by
                        // the new-file string.
                        sendNotification(getResources().getString(R.string.app_name), getResources().getString(com.pekiz.gsk.pekizprofes.R.string.new_file), com.pekiz.gsk.pekizprofes.R.drawable.notification_icon, "");

                        break;
                }
            } else {
                // Reached only when object_message is null; the title and body then come from the
                // notification entries of the data map, and the tap opens HomeActivity.
                filesIntent = new Intent(this, HomeActivity.class);
                sendNotification(object_data.get("gcm.notification.title"), "", com.pekiz.gsk.pekizprofes.R.drawable.notification_icon,object_data.get("gcm.notification.body"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when HoursM has no rows or when the current minute of the day lies inside any
     * row's start-to-end window, both ends inclusive, and false otherwise or on any error. At
     * 14:30 the current value is 870, and a row 08:00:00 to 15:00:00 gives 480 to 900, so it
     * returns true. A row whose end is earlier than its start, such as 22:00 to 06:00, matches no
     * time.
     */
    public boolean canUseMessagesModule() {
        try {
            KidzSQLiteOpenHelper mDataBaseHelper = new KidzSQLiteOpenHelper(getApplicationContext());
            Cursor c = null;
            try {

            Calendar mCalendar = Calendar.getInstance();
            // Minutes since midnight, from 0 to 1439.
            long hora_actual = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE);

            SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();
            String[] columns_hours = {"start","end"};
            // Each stored value must parse as HH:mm:ss; one unparsable row throws, ends the whole
            // check and yields false even if a later row would have matched.
            SimpleDateFormat mSimpleDateFormatHour = new SimpleDateFormat("HH:mm:ss", Locale.US);

            // Reads every row, unfiltered and unordered; the first matching window wins.
            c = db.query("HoursM", columns_hours, null, null, null, null, null);
            if(c.moveToFirst()) {
                do {
                    String start = c.getString(0);
                    String end = c.getString(1);

                    Date date_start = mSimpleDateFormatHour.parse(start);
                    Calendar calendar_start = GregorianCalendar.getInstance();
                    calendar_start.setTime(date_start);

                    Date date_end = mSimpleDateFormatHour.parse(end);
                    Calendar calendar_end = GregorianCalendar.getInstance();
                    calendar_end.setTime(date_end);

                    int hora_inicio = calendar_start.get(Calendar.HOUR_OF_DAY) * 60;
                    int hora_fin = calendar_end.get(Calendar.HOUR_OF_DAY) * 60;
                    hora_inicio += calendar_start.get(Calendar.MINUTE);
                    hora_fin += calendar_end.get(Calendar.MINUTE);

                    if (hora_actual >= hora_inicio && hora_actual <= hora_fin) {
                        return true;
                    }
                } while (c.moveToNext());
            }else{
                //no hay horas parametrizadas
                return true;
            }
            } finally {
                // Runs on every exit, including the early returns inside the loop.
                if (c != null) c.close();
                mDataBaseHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Posts a notification that opens filesIntent, so that field must be set beforehand. The later
     * setContentTitle call replaces the title argument, so the posted title is always the app
     * name, and the content text is text, a space and descriptions.
     */
    public void sendNotification(String title, String descriptions, int image, String text) {
        // Epoch milliseconds cast to int keep only the low 32 bits, so the value can be negative;
        // it differs between calls made at different milliseconds, giving each notification its
        // own id and its own PendingIntent.
        int m = (int) ((new Date().getTime()));

        if (notifManager == null) {
            notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Added to the shared field, so it stays set for any later use of the same intent.
        filesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationCompat.Builder builder;
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            // Creates the channel only on first use; an existing channel keeps the settings it was
            // created with.
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(id);

            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(id, name, importance);
                notificationChannel.setDescription(description);

                notifManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(this, id);

            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            pendingIntent = PendingIntent.getActivity(this, m, filesIntent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentTitle(title)
                    .setSmallIcon(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon2)
                    .setLargeIcon(drawableToBitmap(ContextCompat.getDrawable(this, image)))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(text + " " + descriptions)
                    .setAutoCancel(true)
                    .setPriority(importance)
                    .setSound(sonido)
                    .setContentIntent(pendingIntent);
        } else {
            // Below Android O the channel id is passed but has no effect; priority and sound are
            // set directly on the builder.
            builder = new NotificationCompat.Builder(this, id);

            pendingIntent = PendingIntent.getActivity(this, m, filesIntent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentTitle(title)
                    .setSmallIcon(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon2)
                    .setLargeIcon(this.drawableToBitmap(ContextCompat.getDrawable(this, image)))
                    .setAutoCancel(true)
                    .setSound(sonido)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(text + " " + descriptions)
                    .setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        notifManager.notify(m, notification);
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable holding one, with no copy, so
     * the caller shares that instance. Otherwise it renders into a new ARGB bitmap of the
     * intrinsic size, falling back to 1x1 when either dimension is zero or negative, as for
     * drawables with no intrinsic size. A null drawable fails at the size check.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle and leave the bitmap
        // blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Static, so it needs only a Context and a NotificationManager; it posts a fixed new-event
     * text whose tap opens EventDetailsActivity for the given event, on the same channel as the
     * instance methods.
     */
    public static void buildNotification(Context context, Event event, NotificationManager notifManager) {

        int importance;
        PendingIntent pendingIntent;
        NotificationCompat.Builder builder;

        Intent intent = EventDetailsActivity.init(context, event);
        // Same time-derived int as in the other builders, used for both the request code and the
        // notification id.
        int m = (int) ((new Date().getTime()));

        Uri sonido =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // These literals must equal the id, name and description fields for event notifications to
        // share their channel.
        String id = "my_package_channel_1"; // The id of the channel.
        String name = "Notificaciones Pencil"; // The user-visible name of the channel.
        String description = "Notificaciones_Pencil"; // The user-visible description of the channel.
        NotificationChannel mChannel;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_MAX;
            mChannel = notifManager.getNotificationChannel(id);
            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(description);
                notifManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(context, id);

            pendingIntent = PendingIntent.getActivity(context, m, intent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentTitle(context.getResources().getString(R.string.app_name))
                    .setSmallIcon(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon2)
                    .setLargeIcon(drawableToBitmap(context.getResources().getDrawable(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon)))
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(context.getResources().getString(com.pekiz.gsk.pekizprofes.R.string.new_event))
                    .setAutoCancel(true)
                    .setVibrate(new long[0])
                    .setPriority(importance)
                    .setSound(sonido)
                    .setContentIntent(pendingIntent);
        }else{
            builder = new NotificationCompat.Builder(context, id);

            pendingIntent = PendingIntent.getActivity(context, m, intent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentTitle(context.getResources().getString(R.string.app_name))
                    .setSmallIcon(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon2)
                    .setLargeIcon(drawableToBitmap(context.getResources().getDrawable(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon)))
                    .setAutoCancel(true)
                    .setSound(sonido)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(context.getResources().getString(com.pekiz.gsk.pekizprofes.R.string.new_event))
                    .setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        notifManager.notify(m, notification);
    }

    /**
     * Constant names are matched verbatim against the payload's "type" string by valueOf.
     */
    private enum Data_source {
        event,
        message,
        file
    }

    /**
     * An inner class, so it uses the service's notifManager, channel fields, sound and
     * getCircleBitmap. doInBackground downloads the sender photo on a worker thread;
     * onPostExecute, on the main thread, builds the message extras and posts the notification with
     * the photo when one arrived.
     */
    private class sendNotification_asyntask extends AsyncTask<String, Void, Bitmap> {
        private JSONObject object_message;
        private boolean priority_noti = false;
        private Context context;

        public sendNotification_asyntask(Context context, JSONObject data, boolean priority_noti) {
            object_message = data;
            this.context = context;
            this.priority_noti = priority_noti;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            HttpURLConnection httpURLConnection = null;
            try {
                // Only the first argument is read.
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                httpURLConnection = (HttpURLConnection) conn;
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();
                InputStream input = httpURLConnection.getInputStream();
                // decodeStream returns null when the response is not a decodable image; any
                // network error also returns null, and a notification is still posted with the
                // launcher icon.
                Bitmap loadedImage = BitmapFactory.decodeStream(input);
                input.close();
                return loadedImage;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs after both the success and the error path, releasing the connection.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try {
                // A local intent, so notifications built on other threads keep their own; any
                // missing key below throws and no notification is posted.
                Intent filesIntent = new Intent(context, MReaderActivity.class);

                JSONObject sender = object_message.getJSONObject("sender");
                JSONObject receiver = object_message.getJSONObject("receiver");

                Message message_ = new Message();
                message_.messageText = object_message.getString("summary");
                message_.subject = object_message.getString("subject");
                message_.senderName = sender.getString("name") + " " + sender.getString("lastname");
                message_.sender = sender.getLong("id");
                message_.senderTitle = sender.getString("charge");
                message_.setDate(object_message.getString("created_at"));
                message_.ref = object_message.getString("ref");
                message_.refs = 1;
                // getString returns the text "null" for a JSON null, which is turned back into a
                // Java null here.
                message_.voicePath = object_message.getString("voice").equals("null") ? null : object_message.getString("voice");
                message_.receiver = receiver.getLong("id");
                message_.receiverName = receiver.getString("name") + " " + receiver.getString("lastname");
                message_.receiverTitle = receiver.getString("charge");
                message_.audit = object_message.getInt("audit");

                Gson mGson = new Gson();

                filesIntent.putExtra("ismymail", true);
                filesIntent.putExtra("mailbox", 0);
                // MReaderActivity receives the message as Gson JSON, together with the mailbox
                // flags above.
                filesIntent.putExtra("messageobj", mGson.toJson(message_));

                int m = (int) ((new Date().getTime()));

                // Shares the cached manager with the four-argument sendNotification.
                if (notifManager == null) {
                    notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }

                NotificationCompat.Builder builder;
                PendingIntent pendingIntent;

                filesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_MAX;
                    NotificationChannel notificationChannel = notifManager.getNotificationChannel(id);
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(id, name, importance);
                        notificationChannel.setDescription(description);
                        notifManager.createNotificationChannel(notificationChannel);
                    }

                    builder = new NotificationCompat.Builder(context, id);
                    pendingIntent = PendingIntent.getActivity(context, m, filesIntent, PendingIntent.FLAG_ONE_SHOT);
                    // The sender-name title is replaced by the app name below; the content text is
                    // the subject.
                    builder.setContentTitle(message_.senderName)
                            .setSmallIcon(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon)
                            .setLargeIcon(drawableToBitmap(ContextCompat.getDrawable(context, com.pekiz.gsk.pekizprofes.R.mipmap.ic_launcher)))
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(object_message.getString("subject"))
                            .setAutoCancel(true)
                            .setPriority(importance)
                            .setSound(sonido)
                            .setContentIntent(pendingIntent);
                } else {
                    builder = new NotificationCompat.Builder(context, id);
                    pendingIntent = PendingIntent.getActivity(context, m, filesIntent, PendingIntent.FLAG_ONE_SHOT);
                    builder.setContentTitle(message_.senderName)
                            .setSmallIcon(com.pekiz.gsk.pekizprofes.R.drawable.notification_icon2)
                            .setLargeIcon(drawableToBitmap(ContextCompat.getDrawable(context, com.pekiz.gsk.pekizprofes.R.mipmap.ic_launcher)))
                            .setAutoCancel(true)
                            .setSound(sonido)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setPriority(Notification.PRIORITY_MAX)
                            .setContentText(object_message.getString("subject"))
                            .setContentIntent(pendingIntent);
                }

                // A downloaded photo replaces the launcher large icon, cropped to a circle;
                // getCircleBitmap recycles result, so it must not be used after this call.
                if (result != null) {
                    builder.setLargeIcon(getCircleBitmap(result));
                }

                // Sets PRIORITY_MAX again on API 16 and later, overriding the priority chosen in
                // the branch above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_MAX);
                }

                Notification notification = builder.build();
                notifManager.notify(m, notification);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
