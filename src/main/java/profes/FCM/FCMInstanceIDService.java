/*
 * Handles a refreshed Firebase Cloud Messaging token. onNewToken looks up the logged-in user in
 * the local database and, when that user has a token, uploads the new token with device details on
 * a background thread. Whether or not an upload happens, it then saves the token locally and sends
 * a local "registrationComplete" broadcast carrying it. sendToServer uses the logger field, which
 * onNewToken assigns before calling it. Exceptions are caught and printed, not rethrown.
 */
package profes.FCM;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;

public class FCMInstanceIDService extends FirebaseMessagingService {

    public static final String TAG = "FCMInstanceIDService";

    private LocalDatabase db;

    private LoggedUser user;

    private Logger logger;

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        try {
            db = new LocalDatabase(this);
            // This local variable hides the field; the field is assigned only after both null
            // checks pass.
            LoggedUser user = db.getMe();
            // A null result of getMe(), or a user without a token, leaves this.user null and
            // skips the upload.
            if (user != null && user.token != null) {
                this.user = user;
            }
            // The logger is created before sendToServer runs so that the worker thread can use it;
            // this.user may be null here.
            logger = new Logger(this, this.user, 1);

            Log.e(TAG, refreshedToken);
            // The inner catch means a failure to start the upload does not skip the local save and
            // broadcast below.
            try {

                if (this.user != null) {
                    sendToServer(refreshedToken, this.user.id);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            logger.logNotification("FirebaseInstanceIdService.onTokenRefresh() -> " + refreshedToken);
            // This runs even when no user was found, so the token is stored locally even if it was
            // never uploaded.
            sendRegistrationToServer(refreshedToken);
            //Notify listeners that registration completed
            Intent registrationComplete = new Intent("registrationComplete");
            registrationComplete.putExtra("onTokenRefresh()", refreshedToken);
            // Receivers registered for the "registrationComplete" action get the token under the
            // extra key "onTokenRefresh()".
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //Persist token in the local database.
    public void sendRegistrationToServer(String token) {
        db = new LocalDatabase(this);
        db.updateFirebaseToken(token);

    }


    public void sendToServer(final String newtoken, final long userId) {

        // execute() below blocks, so the request runs on a new thread; its outcome is only logged
        // and nothing is returned to the caller.
        Thread thread = new Thread(() -> {
                try {
                    OkHttpClient httpClient = new OkHttpClient();
                    String URL = "https://api.example/refresh-fcm";
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    JSONObject map = new JSONObject();
                    // The Build values are joined with "~"; for example, release 13, brand google
                    // and model Pixel 7 give "Android~13~google~Pixel 7".
                    String deviceInfo = "Android"
                            + "~" + android.os.Build.VERSION.RELEASE
                            + "~" + android.os.Build.BRAND
                            + "~" + android.os.Build.MODEL;
                    map.put("token", newtoken);
                    map.put("userId", userId);
                    map.put("deviceType", "Android");
                    map.put("deviceInformation", deviceInfo);
                    map.put("app_bundle", "");
                    String params = map.toString();
                    RequestBody body = RequestBody.create(JSON, params);

                    Log.i(TAG, "update token url: " + URL);
                    Log.i(TAG, "Params: " + params);

                    logger.logRequest(URL, params);

                    // This start time lets logResponse record the elapsed milliseconds for the
                    // whole round trip.
                    long timeBefore = System.currentTimeMillis();

                    Request request = new Request.Builder().url(URL).put(body).build();

                    // Both timeouts are set on the client before newCall, so each request waits at
                    // most 10 seconds to connect and 10 seconds per read.
                    httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
                    httpClient.setReadTimeout(10, TimeUnit.SECONDS);

                    Response response = httpClient.newCall(request).execute();
                    // The body is read in full, but only its length and the status code are passed
                    // to the logger.
                    String responaseString = response.body().string();

                    logger.logResponse(URL, response.code(), responaseString.length(), (System.currentTimeMillis() - timeBefore));

                    Log.i(TAG, "Code of response: " + response.code());

                    if (response.isSuccessful()) {
                        Log.i(TAG, "Response isSuccessful!");
                    } else {
                        Log.i(TAG, "Response fail! error code: " + response.code());
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        );
        thread.start();

    }
}
