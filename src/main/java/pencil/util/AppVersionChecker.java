package pencil.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import profes.util.DefaultCallback;

/**
 * Helper class to verify the actual version of App
 * Use Firebase Remote Configuration to get the current version on server
 * There are 2 remote variables to take into account:
 * "minSupportedVersionTeachers" is the mandatory and last supported version. This version can't be ignored.
 * "latestVersionTeachers" is the latest version, but it can be ignored by User. The app will show warnings.
 */
public class AppVersionChecker {

    private static final String TAG = "AppVersionChecker";

    private static final String MIN_VERSION = "minSupportedVersionTeachers";
    private static final String LATEST_VERSION = "latestVersionTeachers";

    private Activity context;
    private String packageName;
    private FirebaseRemoteConfig remoteConfig;

    private long currentVersion, minSupportedVersion, latestVersion;


    /**
     * Constructor receives the activity active, and get the package name.
     * @param context
     */
    public AppVersionChecker(Activity context) {
        this.context = context;
        packageName = context.getPackageName();
        Log.i(TAG, "packageName: " + packageName);

        // Configure Firebase (SDK)
        configureFirebase();
        // Get current versionCode of App
        getCurrentVersion();
    }


    /**
     * Configure Firebase SDK with Remote Config
     */
    private void configureFirebase(){
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * Get current version of App (this package)
     */
    private void getCurrentVersion(){
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = pm.getPackageInfo( packageName, 0 );
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // currentVersion stays 0, which makes the version checks fail validation
        }

        Log.i(TAG, "currentVersion: " + currentVersion);
    }

    /**
     * Access to remote variables values of Firebase Remote config
     */
    private void getOnlineVersion(){
        try {
            // Each key is read in its own try, so one failure still lets the other be read. A
            // failed read keeps the previous value, which is 0 at first.
            minSupportedVersion = remoteConfig.getLong(MIN_VERSION);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            latestVersion = remoteConfig.getLong(LATEST_VERSION);
        }catch (Exception e){
            e.printStackTrace();
        }

        Log.i(TAG, "minSupportedVersion: " + minSupportedVersion +
                    " latestVersion: " + latestVersion);
    }


    /**
     * Verify the validation of three versions (we need each comparison)
     * @return
     */
    private boolean validateVersions(){
        // All three must be positive because a remote key with no value reads as 0 and a failed
        // package lookup leaves currentVersion at 0. With any zero, both update checks return
        // false and no prompt is shown.
        if( currentVersion > 0 && minSupportedVersion > 0 && latestVersion > 0 )
            return true;
        else
            return false;
    }


    /**
     * Fetch the remoteConfig values calling the callback to notify when finished.
     * @param callback
     */
    public void start(final DefaultCallback callback){
        // FETCH remote variables values from Server
        Log.i(TAG, "Fetch remote configuration...");
        // A cache expiration of 0 asks the server every time. The listener is tied to the
        // activity, so it is dropped if the activity stops before the fetch completes.
        remoteConfig.fetch(0).addOnCompleteListener(context, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.i(TAG, "isComplete=" +task.isComplete()+
                        " isSuccessful=" +task.isSuccessful());

                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }
                // Values are read even after a failed fetch, so they come from whatever the config
                // already holds. Only the success flag tells the callback that the fetch failed.
                getOnlineVersion();
                callback.onFinishProcess( task.isSuccessful(), null );
            }
        });

    }


    /**
     * @return boolean
     *
     * Check if the current version is updated or there is a new version suggested by Server.
     */
    public boolean hasRecommendedUpdate(){
        boolean update = false;
        if( validateVersions() ) {

            // Example: current 41 and latest 45 gives true; 45 or higher gives false.
            update = (currentVersion < latestVersion);
        }

        return update;
    }

    /**
     * @return boolean
     *
     * Check if the current version is supported by Server. The user has a version that the server
     * can't support.
     */
    public boolean hasMandatoryUpdate(){
        boolean hasUpdate = false;

        if( validateVersions() ) {
            // This is independent of the recommended check, so both can be true, e.g. current 41,
            // minimum 43, latest 45.
            hasUpdate = (currentVersion < minSupportedVersion);
        }
        return hasUpdate;
    }

    /**
     * Open the PlayStore in the current App. This method tries to open the PlayStore App and if it's not
     *  possible it will open the default Internet Browser.
     */
    public void openPlayStore(){
        final String appPackageName = packageName; //package name of the app
        try {
            // The market scheme opens the store app. Where no app handles it, the web page is
            // opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

}
