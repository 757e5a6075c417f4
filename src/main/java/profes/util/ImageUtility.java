package profes.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

import profes.tools.FileChooser;
import profes.tools.ImagesUtility;

/**
 * Image helpers used by the home screen and message attachments; the work is done by
 * profes.tools.ImagesUtility and FileChooser.
 */
public class ImageUtility {

    /** The local path of the image a picker or the camera returned. */
    public static String getFileNameByUri(Context context, Uri uri) {
        return FileChooser.getPath(context, uri);
    }

    public static void downloadPhoto(String url, File file, int timeoutMs, Bitmap.CompressFormat format, DefaultCallback callback) {
        ImagesUtility.downloadPhoto(url, file, timeoutMs, format, callback);
    }
}
