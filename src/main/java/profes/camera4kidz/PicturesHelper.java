/*
 * Turns captured photo bytes into saved JPEG files. savePhoto asks for a timestamped path. It then
 * has resizeImage halve and re-encode the image, rotating it by the listener's stored degrees when
 * its shape disagrees with the device pose or the horizontal_mal flag is set, and writes the
 * result. getOutputMediaFile also names video files for VideoHelper. The storage helpers report
 * free external space in whole megabytes.
 */
package profes.camera4kidz;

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
     * Its isPortrait, isLandscape, horizontal_mal and getOrientationDegrees values decide whether
     * and how far each photo is rotated.
     */
    private KidzOrientationListener mOrientationListener;

    public PicturesHelper(KidzOrientationListener orientationListener) {

        mOrientationListener = orientationListener;
    }

    public File savePhoto(Context context, byte[] data, Camera camera) throws IOException {
        final File pictureFile = getOutputMediaFile(context, MEDIA_TYPE_IMAGE);
        // If the bytes cannot be decoded, an empty array comes back and nothing is written.
        byte[] resized_image = resizeImage(data);
        if (resized_image.length == 0) {
            throw new IOException("Could not process the captured image");
        }
        FileOutputStream fos = new FileOutputStream(pictureFile);
        try {
            fos.write(resized_image);
        } finally {
            // Closing in finally releases the file handle even when write throws.
            fos.close();
        }
        return pictureFile;
    }

    private byte[] resizeImage(byte[] data) {

        // Decode string, inbounds value to check dimentions a pic
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Halve the image, rotating it when it does not match the device orientation
        ByteArrayOutputStream bytefinal = new ByteArrayOutputStream();
        Bitmap mImg = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (mImg != null) {
            // Integer division halves each side, so 4000x3000 becomes 2000x1500 and an odd 3001
            // becomes 1500.
            Bitmap resized_image = Bitmap.createScaledBitmap(mImg, mImg.getWidth() / 2,
                    mImg.getHeight() / 2, true);
            // A wider-than-tall frame while upright is sideways; e.g. 2000x1500 rotated by 90
            // becomes 1500x2000.
            if (mOrientationListener.isPortrait() && mImg.getWidth() > mImg.getHeight()) {

                Bitmap rotated = rotate(resized_image, mOrientationListener.getOrientationDegrees());
                rotated.compress(Bitmap.CompressFormat.JPEG, 70, bytefinal);

            } else if (mOrientationListener.isLandscape() && mImg.getWidth() < mImg.getHeight()) {

                // The converse case: a taller-than-wide frame while held sideways.
                Bitmap rotated = rotate(resized_image, mOrientationListener.getOrientationDegrees());
                rotated.compress(Bitmap.CompressFormat.JPEG, 70, bytefinal);

            } else if (mOrientationListener.horizontal_mal) {

                // horizontal_mal is set only in the 60–119 band, so those shots are turned by 180
                // even when their shape already matches.
                Bitmap rotated = rotate(resized_image, mOrientationListener.getOrientationDegrees());
                rotated.compress(Bitmap.CompressFormat.JPEG, 70, bytefinal);


            } else {

                // Frames that already match the pose are only re-encoded, at JPEG quality 70 like
                // the rotated ones.
                resized_image.compress(Bitmap.CompressFormat.JPEG, 70, bytefinal);

            }

        }
        return bytefinal.toByteArray();

    }

    private Bitmap rotate(Bitmap bitmapOrg, int degree) {
        int w = bitmapOrg.getWidth();
        int h = bitmapOrg.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        // With a rotation matrix the new bitmap's bounds fit the rotated image, so 90 or 270 swap
        // width and height while 180 keeps them.
        return Bitmap.createBitmap(bitmapOrg, 0, 0, w,
                h, mtx, true);
    }

    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;

    public static File getOutputMediaFile(Context contec1, int type) {
        // The leading dot marks the folder as hidden by file-system convention.
        String path_photos_folder = contec1.getExternalFilesDir(null) + "/.photos_pekiz_profes";
        File filePicFunction = new File(path_photos_folder);
        filePicFunction.mkdirs();
        // Passing false for ownerOnly asks for read and write access for everyone, where the file
        // system allows it.
        filePicFunction.setWritable(true, false);
        filePicFunction.setReadable(true, false);
        if (!filePicFunction.exists()) {
            if (!filePicFunction.mkdirs()) {
                return null;
            }
        }
        File mediaFile = null;
        // Names have one-second resolution, so two captures in the same second share a name and
        // the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(path_photos_folder + "/" + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(filePicFunction.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            // Any type other than image or video yields null.
            return null;
        }
        return mediaFile;
    }

    public static long getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        long availableSpace = -1L;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        // Both factors are cast to long before multiplying so large block counts do not overflow
        // int. The division then truncates, e.g. 150.9 MB reports 150.
        availableSpace = (long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize();
        return (availableSpace / SIZE_MB);
    }

    /**
     * Minimal space requirement.
     *
     * @return true if at least 100 MB are available on external storage
     */

    public static boolean hasEnoughMemoryAvailable() {
        return getAvailableSpaceInMB() >= 100;
    }


}
