package profes.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helpers. Missing permissions are asked for with REQUEST_CODE.
 */
public class Permissions {

    public static final int REQUEST_CODE = 112;

    /** What downloads and attachments need: reading and writing the shared storage. */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean request(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(activity, permission)) missing.add(permission);
        }
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /** Asks for the storage permissions that are missing; true when all are already granted. */
    public static boolean validatePermisions(Activity activity) {
        return request(activity, STORAGE);
    }

    /** Asks for permission if it is missing; true when it is already granted. */
    public static boolean validatePermisions(Activity activity, String permission) {
        return request(activity, permission);
    }

    /** Asks for the storage permissions the camera and gallery flows write with. */
    public static void verifyPermissions(Activity activity) {
        request(activity, STORAGE);
    }

    /** Opens this app's page in the system settings, where blocked permissions can be turned on. */
    public static void openPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
