/*
 * Shrinks a captured camera JPEG, rotates it if needed, re-encodes it and writes it to a
 * timestamped file in a hidden folder under the app's external files directory. The same class
 * also builds output paths for videos and reports free external storage. savePhoto gets the target
 * from getOutputMediaFile, then resizeImage decodes the bytes and halves both sides. It rotates
 * the frame when the orientation listener's state disagrees with the frame's shape, and savePhoto
 * writes the result. The static helpers need no instance, and VideoHelper also calls
 * getOutputMediaFile for its recording path.
 */
package profes.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PicturesHelper {

    /**
     * Read on every resizeImage call, so rotation follows the device pose when the photo is saved,
     * not when this helper was built.
     */
    private KidzOrientationListener mOrientationListener;
    /**
     * Type codes for getOutputMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public PicturesHelper(KidzOrientationListener orientationListener) {
        this.mOrientationListener = orientationListener;
    }

    /**
     * Throws IOException before any file is opened when the image cannot be processed, so a failed
     * decode leaves no empty file.
     */
    public File savePhoto(Context context, byte[] bytes, Camera camera) throws IOException {
        File file = getOutputMediaFile(context, MEDIA_TYPE_IMAGE);

        byte[] rotateBytes = resizeImage(bytes);
        if (rotateBytes == null) {
            throw new IOException("Could not process the captured image");
        }

        // The finally closes the stream even when write throws; the exception still reaches the
        // caller.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(rotateBytes);
        } finally {
            fileOutputStream.close();
        }


        return file;
    }

    /**
     * Produces JPEG bytes at quality 70 with half the width and height, e.g. a 4000x3000 frame
     * becomes 2000x1500 before any rotation. If decoding or scaling throws, it returns null, which
     * savePhoto turns into an IOException. Undecodable input makes decodeByteArray return null, so
     * getWidth throws.
     */
    private byte[] resizeImage(byte[] bytes) {

        try {
            // decodes image and scales it to reduce memory consumption
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);


            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (bitmap != null) {
                // The first two cases rotate when a portrait device gave a wider-than-tall frame
                // or a landscape device gave a taller-than-wide one. The unscaled bitmap is
                // measured, but halving both sides gives the same comparison. The third case
                // rotates whenever the listener's horizontal_mal flag is set.
                if (mOrientationListener.isPortrait() && bitmap.getWidth() > bitmap.getHeight()) {
                    bitmap = rotate(scaledBitmap, mOrientationListener.getOrientationDegrees());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
                } else if (mOrientationListener.isLandscape() && bitmap.getWidth() < bitmap.getHeight()) {
                    bitmap = rotate(scaledBitmap, mOrientationListener.getOrientationDegrees());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
                } else if (mOrientationListener.horizontal_mal) {
                    bitmap = rotate(scaledBitmap, mOrientationListener.getOrientationDegrees());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
                } else {
                    // No rotation is needed, so the halved frame is encoded as captured.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
                }

            }


            return output.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Builds a new bitmap from the whole source with the rotation applied. At 90 or 270 degrees
     * the sides swap, e.g. 2000x1500 becomes 1500x2000.
     */
    private Bitmap rotate(Bitmap bmp, int angle) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
        return rotatedBitmap;
    }

    /**
     * The directory is created and made readable and writable for all users on every call. If it
     * still does not exist, a second mkdirs decides between continuing and returning null. Names
     * carry a timestamp to the second, so two calls of the same type within one second return the
     * same file.
     */
    public static File getOutputMediaFile(Context context, int type) {
        String rute = context.getExternalFilesDir(null) + "/.photos_pekiz_profes";


        File mediaStorageDir = new File(rute);

        mediaStorageDir.mkdirs();
        mediaStorageDir.setWritable(true, false);
        mediaStorageDir.setReadable(true, false);

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(rute + "/IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }


    /**
     * Measures the shared external storage root, not the app directory. Block count and block size
     * are multiplied as longs so large volumes do not overflow an int. The result is then divided
     * down to whole megabytes, e.g. 250,000 blocks of 4096 bytes is 1,024,000,000 bytes, which
     * gives 976.
     */
    public static long getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        long availableSpace = -1L;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace / SIZE_MB;
    }


    /**
     * True at exactly 100 MB free or more.
     */
    public static boolean hasEnoughMemoryAvailable() {
        return (getAvailableSpaceInMB() >= 100);
    }


}
