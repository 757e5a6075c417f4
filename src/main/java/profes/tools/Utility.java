package profes.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import profes.model.MessageAttach;
import profes.sync.Util;
import profes.util.CallbackAudioURL;
import profes.util.CallbackSelect;
import profes.util.CallbackSelectMessage;
import profes.util.DefaultCallback;

/**
 * App-wide helpers: date formats and conversions, small dialogs and toasts, the camera preview
 * size, and the picking and uploading of message attachments and voice notes (to the
 * messages bucket of the storage, see Util and NetConstants).
 */
public class Utility {

    private static final String TAG = "Utility";

    /** Server and database date-time: "2024-03-15 09:30:00". */
    public static final String COMPLETE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Date only: "2024-03-15". */
    public static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";
    /** Short label of a day: "vie 15 mar". */
    public static final String SIMPLE_DATE_FORMAT = "EEE d MMM";
    /** Time of day: "09:30". */
    public static final String SIMPLE_TIME_FORMAT = "HH:mm";
    /** Long label of a day: "viernes, 15 marzo 2024". */
    public static final String WEEDAY_DATE_FORMAT = "EEEE, d MMMM yyyy";

    /** Runs r on the UI thread. */
    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /* ---------------------------------------------------------------- dates */

    /** Parses date with format; an unparseable or null date throws IllegalArgumentException. */
    public static Date getDateFromString(String date, String format) {
        if (date == null) throw new IllegalArgumentException("No date");
        try {
            return new SimpleDateFormat(format, localeFor(format)).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + date, e);
        }
    }

    public static String getStringFromDate(Date date, String format) {
        return new SimpleDateFormat(format, localeFor(format)).format(date);
    }

    /** Machine formats (stored and sent to the server) use ASCII digits; labels the user's language. */
    private static Locale localeFor(String format) {
        return COMPLETE_DATE_FORMAT.equals(format) || SHORT_DATE_FORMAT.equals(format) ? Locale.US : Locale.getDefault();
    }

    public static String getFormattedDate(String date, String inputFormat, String outputFormat) {
        return getStringFromDate(getDateFromString(date, inputFormat), outputFormat);
    }

    /** Today as a long label with a capital first letter: "Viernes, 15 marzo 2024". */
    public static String getCurrentFormattedDate() {
        String text = getStringFromDate(new Date(), WEEDAY_DATE_FORMAT);
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Now in COMPLETE_DATE_FORMAT, as stored with drafts and messages. */
    public static String getNow() {
        return getStringFromDate(new Date(), COMPLETE_DATE_FORMAT);
    }

    public static boolean isToday(Date date) {
        if (date == null) return false;
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isWeekend(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /* ---------------------------------------------------------------- camera */

    /**
     * The supported preview size whose shape is closest to the w x h area (either orientation)
     * and, among those within 10% of that shape, whose short side is closest to the area's.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null || sizes.isEmpty()) return null;
        double targetRatio = (double) Math.max(w, h) / Math.max(1, Math.min(w, h));
        int targetShort = Math.min(w, h);

        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.max(1, Math.min(size.width, size.height));
            if (Math.abs(ratio - targetRatio) > 0.1) continue;
            double diff = Math.abs(Math.min(size.width, size.height) - targetShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        if (best == null) {
            for (Camera.Size size : sizes) {
                double ratio = (double) Math.max(size.width, size.height) / Math.max(1, Math.min(size.width, size.height));
                double diff = Math.abs(ratio - targetRatio);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /* ---------------------------------------------------------------- dialogs */

    /** A long toast centred on the screen; safe to call from any thread. */
    public static void ToastCenter(final Context context, final String message) {
        onMain(() -> {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    /**
     * A message with one button. The callback, if any, gets onFinishProcess(true, null) when the
     * message is closed.
     */
    public static void showMessage(final Context context, final String message, final String button, final DefaultCallback callback) {
        onMain(() -> {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(button, (d, which) -> {
                        d.dismiss();
                        if (callback != null) callback.onFinishProcess(true, null);
                    })
                    .create();
            dialog.show();
        });
    }

    /** A yes/no question; the callback gets true for yes and false for no. */
    public static void askSomething(final Context context, final String question, final String yes, final String no, final DefaultCallback callback) {
        onMain(() -> new AlertDialog.Builder(context)
                .setMessage(question)
                .setCancelable(false)
                .setPositiveButton(yes, (d, which) -> {
                    d.dismiss();
                    callback.onFinishProcess(true, null);
                })
                .setNegativeButton(no, (d, which) -> {
                    d.dismiss();
                    callback.onFinishProcess(false, null);
                })
                .show());
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        return intent.resolveActivity(pm) != null;
    }

    /* ---------------------------------------------------------------- attachments */

    /** The folder that keeps the local copies of the attachments and voice notes sent. */
    private static File attachmentsFolder(Context context) {
        File folder = new File(context.getFilesDir(), "attachments");
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /** Deletes the local copy of an attachment or voice note, given its file name. */
    public static void deleteFile(String name, Context context) {
        if (name == null || name.isEmpty()) return;
        File file = new File(attachmentsFolder(context), name);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Lets the user pick up to limit images from the device's gallery; the list goes to
     * callback.ReturnFiles(ArrayList), a cancel to callback.Cancel.
     */
    public static void SelectPhotos(Activity activity, final CallbackSelect callback, int limit) {
        PickImagesActivity.start(activity, Math.max(1, limit), new PickImagesActivity.Result() {
            @Override
            public void onPicked(ArrayList<AlbumFile> files) {
                callback.ReturnFiles(files);
            }

            @Override
            public void onCancel(String reason) {
                callback.Cancel(reason);
            }
        });
    }

    /**
     * Lets the user pick one image, uploads it and returns it as a MessageAttach whose source
     * and thumbnail are the uploaded address. Failure or cancel go to callback.Cancel.
     */
    public static void SelectPhotos(final Activity activity, final CallbackSelectMessage callback) {
        PickImagesActivity.start(activity, 1, new PickImagesActivity.Result() {
            @Override
            public void onPicked(ArrayList<AlbumFile> files) {
                AlbumFile picked = files.get(0);
                MessageAttach attach = new MessageAttach();
                attach.setId(System.currentTimeMillis());
                attach.setSource(picked.getPath());
                attach.setThumbnail(picked.getPath());
                attach.setTitle(new File(picked.getPath()).getName());
                uploadfile(attach, activity, callback);
            }

            @Override
            public void onCancel(String reason) {
                callback.Cancel(reason);
            }
        });
    }

    /**
     * A screen without a view that asks the system gallery for images (ACTION_GET_CONTENT),
     * turns the returned Uris into readable local files and hands them back, then closes. It
     * reports to its caller directly, so the calling screen need not pass results on.
     */
    public static class PickImagesActivity extends Activity {

        interface Result {
            void onPicked(ArrayList<AlbumFile> files);

            void onCancel(String reason);
        }

        private static final int REQUEST_PICK = 0x5e1;

        /** The caller of the pick under way (one at a time, as the gallery is one screen). */
        private static Result pending;
        private static int pendingLimit = 1;

        static void start(Activity activity, int limit, Result result) {
            pending = result;
            pendingLimit = limit;
            activity.startActivity(new Intent(activity, PickImagesActivity.class));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (pending == null) {
                // re-created by the system without its caller: nothing to report to
                finish();
                return;
            }
            if (savedInstanceState == null) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pendingLimit > 1);
                startActivityForResult(intent, REQUEST_PICK);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PICK) return;
            Result r = pending;
            pending = null;
            finish();
            if (r == null) return;
            if (resultCode != Activity.RESULT_OK || data == null) {
                r.onCancel("Galeria cancelada");
                return;
            }
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            ArrayList<AlbumFile> files = new ArrayList<>();
            for (Uri uri : uris) {
                if (files.size() >= pendingLimit) break;
                String path = FileChooser.getPath(this, uri);
                if (path == null) continue;
                AlbumFile file = new AlbumFile();
                file.setPath(path);
                file.setMediaType(AlbumFile.TYPE_IMAGE);
                files.add(file);
            }
            if (files.isEmpty()) {
                r.onCancel("Galeria sin foto");
            } else {
                r.onPicked(files);
            }
        }
    }

    /**
     * Uploads the local file at attach.source to the messages bucket on a background thread. On
     * success source and thumbnail become the uploaded address and the attach goes to
     * callback.ReturnFiles; otherwise callback.Cancel gets the reason.
     */
    public static void uploadfile(final MessageAttach attach, final Activity activity, final CallbackSelectMessage callback) {
        new Thread(() -> {
            try {
                String url = upload(activity, new File(attach.getSource()));
                attach.setSource(url);
                attach.setThumbnail(url);
                callback.ReturnFiles(attach);
            } catch (Exception e) {
                Log.e(TAG, "uploadfile()", e);
                callback.Cancel("Error al subir el archivo: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Uploads the voice note at path on a background thread and hands its address to
     * callback.onCompleteGetURL on the UI thread. A failed upload tells the user and does not
     * call back.
     */
    public static void uploadAudio(final String path, final Context context, final CallbackAudioURL callback) {
        new Thread(() -> {
            try {
                final String url = upload(context, new File(path));
                onMain(() -> callback.onCompleteGetURL(url));
            } catch (Exception e) {
                Log.e(TAG, "uploadAudio()", e);
                ToastCenter(context, "No se pudo subir el audio, intenta de nuevo");
            }
        }).start();
    }

    /**
     * Keeps a copy of file in the attachments folder under a unique name and puts it in the
     * messages bucket; returns its public address.
     */
    private static String upload(Context context, File file) throws IOException {
        if (!file.exists()) throw new IOException("File not found: " + file.getAbsolutePath());
        String name = System.currentTimeMillis() + "_" + file.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        File copy = new File(attachmentsFolder(context), name);
        copyFile(file, copy);
        String key = NetConstants.UPLOAD_FOLDER + name;
        Util.getS3Client().putObject(NetConstants.BUCKET_MESSAGES, key, copy);
        return Util.getObjectUrl(NetConstants.BUCKET_MESSAGES, key);
    }

    private static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
