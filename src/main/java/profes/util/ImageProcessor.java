/*
 * Saves and loads images on shared external storage. Remote images are either queued with the
 * system DownloadManager into fixed folders, with each save method returning the expected local
 * path at once, or fetched directly into a Bitmap over HTTP. Local bitmaps are re-encoded as JPEG
 * into a thumbnail folder under a timestamped or id-based name, and stored files are decoded back
 * with sdToBitmap. The only shared state is the Context, which supplies the download service and
 * string resources.
 */
package profes.util;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageProcessor {

    private Context context;

    public ImageProcessor(Context context) {
        this.context = context;
    }

    /**
     * ArchivoEnCache is appended directly to the storage root path, so it needs a leading slash,
     * as in "/thumnail/IMG_thumnail_7.jpg". Returns whether that file or folder exists.
     */
    public boolean IsexistFile(String ArchivoEnCache) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + ArchivoEnCache);
        if (mediaStorageDir.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public String saveIndevice_message_Receiver(String url_string) {

        // A millisecond timestamp names the file, so two calls within the same millisecond produce
        // the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/4kidz/Message/Receiver");

        // The folder is created here so that the returned path points into an existing directory.
        // DownloadManager writes into the same relative path under the public external directory.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }


        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url_string);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        // Downloads over Wi-Fi or mobile data but not while roaming, with no notification and
        // hidden from the Downloads app.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle(context.getString(R.string.demo))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setVisibleInDownloadsUi(false)
                .setDescription("Something useful. No, really.")
                .setDestinationInExternalPublicDir("/4kidz/Message/Receiver", timeStamp + ".jpg");
        // enqueue returns as soon as the request is queued, so the file at the returned path may
        // not exist yet when the caller reads it.
        mgr.enqueue(request);

        String mImageName = mediaStorageDir + "/" + timeStamp + ".jpg";
        return mImageName;
    }

    /**
     * Runs the HTTP request on the calling thread, so it must not be called from the Android main
     * thread. The connection is wrapped by Firebase Performance, which records its timing.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    // decodeStream yields null when the response is not a decodable image, so
                    // callers get null both here and on the IOException path.
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * callback.onSuccess is called once the file is present or its download is merely queued, not
     * when the download completes.
     */
    public String saveIndevice_Roles(String url_string, Callback callback) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/4kidz/.Roles");

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url_string);
        DownloadManager.Request request;

        // URLs containing "blank" share the fixed name blank.jpg, so that image is downloaded once
        // and later calls reuse the stored copy. Any other URL gets a new timestamped file on each
        // call.
        if (url_string.contains("blank")) {

            File f = new File(Environment.getExternalStorageDirectory() + "/4kidz/.Roles/" + "blank.jpg");
            // When a copy already exists, the method reports success and returns its path without
            // touching the network.
            if (f.exists()) {
                callback.onSuccess();

                return f.getAbsolutePath();
            } else {
                request = new DownloadManager.Request(
                        downloadUri);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle("Blank")
                        .setDescription("Something useful. No, really.")
                        .setVisibleInDownloadsUi(false)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                        .setDestinationInExternalPublicDir("/4kidz/.Roles", "blank.jpg");
                mgr.enqueue(request);

                callback.onSuccess();

                return mediaStorageDir + "/" + "blank.jpg";
            }
        } else {

            request = new DownloadManager.Request(
                    downloadUri);

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle(context.getString(R.string.demo))
                    .setVisibleInDownloadsUi(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                    .setDescription("Something useful. No, really.")
                    .setDestinationInExternalPublicDir("/4kidz/.Roles", timeStamp + ".jpg");
            mgr.enqueue(request);

            callback.onSuccess();

            return mediaStorageDir + "/" + timeStamp + ".jpg";
        }


    }

    /**
     * Same flow as the receiver variant, but it saves into the Sender folder and does not call
     * setNotificationVisibility, so the platform's default download notification applies.
     */
    public String saveIndevice_message_Sender(String url_string) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/4kidz/Message/Sender");

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }


        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url_string);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setVisibleInDownloadsUi(false)
                .setAllowedOverRoaming(false).setTitle(context.getString(R.string.demo))
                .setDescription("Something useful. No, really.")
                .setDestinationInExternalPublicDir("/4kidz/Message/Sender", timeStamp + ".jpg");
        mgr.enqueue(request);
        String mImageName = mediaStorageDir + "/" + timeStamp + ".jpg";
        return mImageName;
    }

    /**
     * Returns null when the file is absent. BitmapFactory.decodeFile also returns null for a file
     * it cannot decode.
     */
    public Bitmap sdToBitmap(String pathfile) {
        File photo = new File(pathfile);
        if (photo.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
            return bitmap;
        }
        return null;
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 70 into memory, then writes those bytes to a new
     * timestamped file in the thumbnail folder. Exceptions are printed and swallowed, so after a
     * failed write the returned File can be missing or incomplete.
     */
    public File sdToFile(Bitmap bitmap) {
        File individual_file = getOutputMediaFile();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] byteArray = stream.toByteArray();

            if (individual_file != null) {
                try (FileOutputStream out = new FileOutputStream(individual_file)) {
                    out.write(byteArray);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        if (individual_file != null) {
            return individual_file;
        }
        return null;
    }

    /**
     * Same encoding, but the file name comes from id_image, so saving the same id again overwrites
     * the earlier file; 42 always maps to IMG_thumnail_42.jpg.
     */
    public File sdToFile(Bitmap bitmap, int id_image) {
        File individual_file = getOutputMediaFile(id_image);
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] byteArray = stream.toByteArray();

            if (individual_file != null) {
                try (FileOutputStream out = new FileOutputStream(individual_file)) {
                    out.write(byteArray);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        if (individual_file != null) {
            return individual_file;
        }
        return null;
    }

    /**
     * Long overload of the id-based save. Java picks it when the argument's static type is long,
     * and it produces the same name pattern.
     */
    public File sdToFile(Bitmap bitmap, long id_image) {
        File individual_file = getOutputMediaFile(id_image);
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] byteArray = stream.toByteArray();

            if (individual_file != null) {
                try (FileOutputStream out = new FileOutputStream(individual_file)) {
                    out.write(byteArray);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        if (individual_file != null) {
            return individual_file;
        }
        return null;
    }

    /**
     * The timestamp has only second resolution, so two saves within the same second target the
     * same file and the later one overwrites the first.
     */
    private File getOutputMediaFile() {

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/thumnail");

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
            // Read and write permission are opened to all users, but only when the folder is newly
            // created; an existing folder keeps its permissions.
            mediaStorageDir.setWritable(true, false);
            mediaStorageDir.setReadable(true, false);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + "/" + "IMG_thumnail_" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Returns the id-based path. The folder is created only when that file does not yet exist,
     * since an existing file means the folder is already there.
     */
    private File getOutputMediaFile(int id_image) {

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/thumnail");
        File mediaFile;

        mediaFile = new File(mediaStorageDir.getPath() + "/" + "IMG_thumnail_" + id_image + ".jpg");
        if (!mediaFile.exists()) {
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
                mediaStorageDir.setWritable(true, false);
                mediaStorageDir.setReadable(true, false);
            }
            mediaFile = new File(mediaStorageDir.getPath() + "/" + "IMG_thumnail_" + id_image + ".jpg");
        }
        return mediaFile;
    }

    /**
     * Long counterpart of the int version, with the same logic.
     */
    private File getOutputMediaFile(long id_image) {

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/thumnail");
        File mediaFile;

        mediaFile = new File(mediaStorageDir.getPath() + "/" + "IMG_thumnail_" + id_image + ".jpg");
        if (!mediaFile.exists()) {
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
                mediaStorageDir.setWritable(true, false);
                mediaStorageDir.setReadable(true, false);
            }
            mediaFile = new File(mediaStorageDir.getPath() + "/" + "IMG_thumnail_" + id_image + ".jpg");
        }
        return mediaFile;
    }
}
