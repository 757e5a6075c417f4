package profes.tools;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import profes.util.DefaultCallback;

/**
 * Saves a memory to the device: its photo (as ImagesUtility does) or its video, fetched by the
 * video id from the media host (NetConstants.MEMORY_VIDEOS_URL).
 */
public class ImagesUtility2 {

    private static final String TAG = "ImagesUtility2";

    public static void downloadPhoto(String url, File file, long timeoutMs, Bitmap.CompressFormat format, DefaultCallback callback) {
        ImagesUtility.downloadPhoto(url, file, timeoutMs, format, callback);
    }

    /**
     * Streams the video with videoId into file (blocking). The callback gets (ok, Boolean ok);
     * a partial file is removed.
     */
    public static void downloadVideo(String videoId, File file, long timeoutMs, DefaultCallback callback) {
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(NetConstants.MEMORY_VIDEOS_URL + videoId).openConnection();
            connection.setConnectTimeout((int) timeoutMs);
            connection.setReadTimeout((int) timeoutMs);
            connection.connect();
            if (connection.getResponseCode() / 100 == 2) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                ok = true;
            } else {
                Log.w(TAG, "downloadVideo " + videoId + " -> HTTP " + connection.getResponseCode());
            }
        } catch (IOException e) {
            Log.e(TAG, "downloadVideo " + videoId, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (!ok && file.exists()) file.delete();
        callback.onFinishProcess(ok, ok);
    }
}
