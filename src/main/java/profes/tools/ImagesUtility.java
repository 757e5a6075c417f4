package profes.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import profes.util.DefaultCallback;

/**
 * Image file helpers: download a photo to a file, resolve a picked Uri to a path, read an image
 * file into a Bitmap.
 */
public class ImagesUtility {

    private static final String TAG = "ImagesUtility";

    /**
     * Downloads the image at url (blocking; call it off the UI thread), decodes it and writes it
     * to file in format. The callback gets (ok, Boolean ok): ok is true only when the file was
     * written.
     */
    public static void downloadPhoto(String url, File file, long timeoutMs, Bitmap.CompressFormat format, DefaultCallback callback) {
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.setConnectTimeout((int) timeoutMs);
            connection.setReadTimeout((int) timeoutMs);
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() / 100 == 2) {
                Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        ok = bitmap.compress(format, 100, out);
                    }
                }
            } else {
                Log.w(TAG, "downloadPhoto " + url + " -> HTTP " + connection.getResponseCode());
            }
        } catch (IOException e) {
            Log.e(TAG, "downloadPhoto " + url, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        callback.onFinishProcess(ok, ok);
    }

    public static String getPath(Uri uri, Activity activity) {
        return FileChooser.getPath(activity, uri);
    }

    /** The image file at path as a Bitmap, or null when it is missing or not an image. */
    public static Bitmap sdToBitmap(String path) {
        if (path == null || !new File(path).exists()) return null;
        return BitmapFactory.decodeFile(path);
    }
}
