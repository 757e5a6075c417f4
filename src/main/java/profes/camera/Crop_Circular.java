/*
 * Lets the user crop, rotate or discard a photo given by a file path in the intent, and returns
 * the cropped result as a small JPEG. onCreate reads the extras, opens the local database and
 * logger, then decodes the image through getBitmap, which downsamples large files and undoes EXIF
 * rotation, and hands it to the CropLayout. The crop button calls CropLayout.crop(). Its success
 * callback shrinks the crop to 300x300, writes it to a timestamped file and finishes with that
 * path as the "photo" result. Cancel deletes a camera-taken source, and show_foto_perfil handles a
 * JSON reply.
 */
package profes.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.albinmathew.photocrop.cropoverlay.CropOverlayView;
import com.albinmathew.photocrop.cropoverlay.edge.Edge;
import com.albinmathew.photocrop.cropoverlay.utils.ImageViewUtil;
import com.pekiz.gsk.pekizprofes.R;
import com.takusemba.cropme.CropLayout;
import com.takusemba.cropme.OnCropListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;

public class Crop_Circular extends AppCompatActivity implements Interface_Foto_Perfil{

    CropLayout cropLayout;
    LinearLayout crop_circular;
    LinearLayout cancelar_crop_circular;
    LinearLayout rotate_crop_circular;
    LoggedUser object_user;
    static final int BRING_PICTURE_FROM_CROPER = 88;
    String image_file;
    /**
     * Extra rotation applied on top of the decoded source; rotate cycles it 0, 270, 180, 90, 0.
     */
    private int degrees = 0;
    int id_kid;
    boolean  is_camera = false;
    SharedPreferences shara_perfil;
    private Uri uri;
    private ContentResolver mContentResolver;
    private float minScale = 1f;
    /**
     * file_crop holds the written crop; show_foto_perfil stores its path, so the crop callback
     * must have set it first.
     */
    private File file_path,file_crop;
    private Bitmap corte_foto;
    private boolean is_profe;
    private Logger logger;
    private LocalDatabase dbSync;
    String group = "";
    CropOverlayView cri;
    ImageView zoom_photo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_circular);
        ButterKnife.bind(this);



        try {
            // memory_path is required: file_path, getBitmap and Cancel all build files from it.
            image_file = getIntent().getStringExtra("memory_path");
            is_camera = getIntent().getBooleanExtra("camera_photos",false);
            // The same "id" extra is read as an int and as a string. Whichever type the caller
            // stored, the other read gets its default: 0 for the int, null for the string.
            id_kid = getIntent().getIntExtra("id",0);
            group = getIntent().getStringExtra("id");

            is_profe = getIntent().getBooleanExtra("user_role",false);

            cropLayout = (CropLayout) findViewById(R.id.crop_view);
            crop_circular = (LinearLayout)findViewById(R.id.crop_circular);
            cancelar_crop_circular = (LinearLayout)findViewById(R.id.cancelar_linear);
            rotate_crop_circular = (LinearLayout)findViewById(R.id.rotate_linear);

            shara_perfil = getSharedPreferences("perfil", Context.MODE_PRIVATE);
            mContentResolver = getContentResolver();

            dbSync = new LocalDatabase(Crop_Circular.this);
            object_user = dbSync.getMe();
            // Most catch blocks below log through logger, which is only set if setup reaches this
            // point.
            logger = new Logger(Crop_Circular.this, object_user, 11);

            file_path = new File(image_file);

            Image_File();

        }catch (Exception e){
            e.printStackTrace();
        }

        // The bitmap handed over is already downsampled and EXIF-corrected by getBitmap.
        cropLayout.setBitmap(getBitmap());
        cropLayout.addOnCropListener(new OnCropListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {


                // The crop is kept in corte_foto because Image_byarray reads it from there. The
                // file is fully written and closed by try-with-resources before its absolute path
                // goes back as the "photo" extra with RESULT_OK. If getOutputMediaFile returns
                // null, opening the stream throws, the error is only logged and the activity stays
                // open.
                try {
                    corte_foto = bitmap;
                    file_crop = getOutputMediaFile();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file_crop)) {

                        fileOutputStream.write(Image_byarray());
                    }

                    Intent intent = new Intent();
                    intent.putExtra("photo",file_crop.getAbsolutePath());
                    setResult(Activity.RESULT_OK,intent);
                    finish();


                } catch (Exception e) {
                    logger.log(e, "Crop_Circular.Crop_foto()");
                    e.printStackTrace();
                }



            }

            // Crop failures are ignored, leaving the screen open with no result set.
            @Override
            public void onFailure(Exception e) {

            }
        });

        // Buttons are wired after the crop listener so that any crop they trigger reports through
        // it.
        crop_circular.setOnClickListener(this::Crop_foto);
        cancelar_crop_circular.setOnClickListener(this::Cancelar);
        rotate_crop_circular.setOnClickListener(this::rotate);
    }

    public void Crop_foto(View view) {

        try{
            // A crop is requested only while the image still covers the crop frame; otherwise the
            // tap does nothing and no result is produced.
            if(!cropLayout.isOffFrame()) {
                cropLayout.crop();
            }

        }catch (Exception e){
            logger.log(e, "Crop_Circular.Crop_foto()");
            e.printStackTrace();
        }
    }

    public void Toast_message(String mensaje) {
        Toast.makeText(Crop_Circular.this, mensaje, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only a source taken by the camera for this crop is deleted; any other file is kept. Either
     * way setResult is never called, so the caller receives the default cancelled code.
     */
    public void Cancelar(View view) {
        if(is_camera){
            File image = new File(image_file);
            if(image.exists()) {
                image.delete();
            }
        }
        finish();
    }

    /**
     * Each call re-decodes the source from disk and rotates that fresh copy by the total angle,
     * not the last shown bitmap, so quality does not degrade. Because degrees steps 0, 270, 180,
     * 90, 0, each tap adds a further quarter turn counterclockwise in screen coordinates.
     */
    public void rotate(View view) {

        try{
            if(degrees == 0) {
                degrees=270;
            }else{
                degrees = degrees - 90;
            }

            Bitmap bitmap = getBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            BitmapDrawable d = new BitmapDrawable(getResources(), rotatedBitmap);

            int height = d.getIntrinsicHeight();
            int width = d.getIntrinsicWidth();
            float frameW = Edge.getWidth();
            float frameH = Edge.getHeight();

            if (height <= width) {
            minScale  = (frameH + 1) / height;
            } else if (width < height) {
            minScale =  (frameW + 1) / width;
            }

            cropLayout.setBitmap(d.getBitmap());

        } catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Produces the bytes the crop callback saves. corte_foto is scaled to exactly 300x300 without
     * keeping its aspect ratio and encoded as JPEG at quality 70. corte_foto must be set before
     * this is called.
     */
    byte[] Image_byarray(){
        byte[] mina = new byte[0];
        BitmapFactory.Options BFO = new BitmapFactory.Options();
        BFO.inJustDecodeBounds = true;
        Bitmap image = corte_foto;
        ByteArrayOutputStream baos=new  ByteArrayOutputStream();

        Bitmap resized = Bitmap.createScaledBitmap(image, 300, 300, false);
        resized.compress(Bitmap.CompressFormat.JPEG,70,baos);

        mina=baos.toByteArray();
        return mina;
    }


    /**
     * Builds a path under Fotos_perfil/.Perfil in the app's external files directory, creating the
     * folder and opening its read and write permissions to all users. It returns null only if the
     * folder still doesn't exist after a second mkdirs. File names follow IMG_yyyyMMdd_HHmmss.jpg,
     * so they are unique only to the second.
     */
    private  File getOutputMediaFile()
    {
        String path  = "";
        path   = getExternalFilesDir(null)+"/Fotos_perfil/.Perfil";
        File fm = new File(path);
        fm.mkdirs();
        fm.setWritable(true, false);
        fm.setReadable(true,false);
        if (!fm.exists())
            if (!fm.mkdirs())
                return null;
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(path+"/IMG_"+time+".jpg");
    }

    /**
     * Every menu item is reported as handled, but only the toolbar's home arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
        finish();
        }
        return true;
    }

    public void Image_File() {


        try{
            Bitmap bm = getBitmap();
            Drawable d = new BitmapDrawable(getResources(), bm);

            int height = d.getIntrinsicHeight();
            int width = d.getIntrinsicWidth();
            float frameW = Edge.getWidth();
            float frameH = Edge.getHeight();

            if (height <= width) {
                minScale  = (frameH + 1) / height;
            } else if (width < height) {
                minScale  = (frameW + 1) / width;
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Decodes the source in two passes. The first reads only the dimensions; the second decodes
     * pixels with a power-of-two inSampleSize chosen against IMAGE_MAX_SIZE. EXIF rotation is then
     * applied. Any failure is logged and null is returned.
     */
    private  Bitmap getBitmap() {
        try {
            uri = Uri.fromFile(new File(image_file));
            InputStream in = mContentResolver.openInputStream(uri);
            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();

            /*BitmapFactory.decodeStream() accepts two parameters :The input stream
              associated with a file and An empty Bitmap.Options object. To read only the dimensions,
              we need to set the inJustDecodeBounds property to true and
              then invoke BitmapFactory.decodeStream() method.
            */
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();


            // scale is 2 raised to the rounded base-0.5 log of 1024 divided by the longest side.
            // For 4000 px, 1024/4000 = 0.256, the log is about 1.97 and rounds to 2, giving scale
            // 4 and about 1000 px. For 1400 px the log rounds to 0, so scale stays 1 and the image
            // remains above 1024.
            int scale = 1;
            if (options.outHeight > IMAGE_MAX_SIZE ||
                    options.outWidth > IMAGE_MAX_SIZE) {
                scale = (int)
                        Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                                (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }


            // Fresh options drop inJustDecodeBounds so this pass returns pixels, and the stream is
            // reopened because the first pass consumed it.
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            in = mContentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            return fixOrientationBugOfProcessedBitmap(bitmap);

        } catch (Exception e) {
            logger.log(e, "Crop_Circular.getBitmap()");
            Log.d("Foto", "FileNotFoundException");
            return null;
        }
    }

    /**
     * Rotates the bitmap by the EXIF angle of file_path, the same file as image_file. The input is
     * returned untouched when the angle is 0 or when rotating fails.
     */
    private  Bitmap fixOrientationBugOfProcessedBitmap(Bitmap bitmap)
    {
        try{

            if ((getCameraPhotoOrientation(Crop_Circular.this, Uri.fromFile(file_path))) == 0) {
                return bitmap;
            } else {
                /*
                  The photo carries an EXIF rotation: rotate the bitmap by the angle
                  returned by getCameraPhotoOrientation() and return the result.
                * */

                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(getCameraPhotoOrientation(Crop_Circular.this, Uri.fromFile(file_path)));
                    Bitmap correctedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return correctedBmp;
                }
            }

        }catch (Exception e){
            logger.log(e, "Crop_Circular.fixOrientationBugOfProcessedBitmap()");
            e.printStackTrace();
        }
        return  bitmap;
    }


    public Bitmap getCroppedImage() {
        final Bitmap currentDisplayedBitmap = getCurrentDisplayedImage();
            /*
            * Get the rect of the visible image inside the view
            */
        final Rect displayedImageRect = ImageViewUtil.getBitmapRectCenterInside(currentDisplayedBitmap, zoom_photo);
            /*
            * Scale the crop window from displayed to actual bitmap coordinates
            */
        final float actualImageWidth = currentDisplayedBitmap.getWidth();
        final float displayedImageWidth = displayedImageRect.width();
        final float scaleFactorWidth = actualImageWidth / displayedImageWidth;

        final float actualImageHeight = currentDisplayedBitmap.getHeight();
        final float displayedImageHeight = displayedImageRect.height();
        final float scaleFactorHeight = actualImageHeight / displayedImageHeight;

        final float cropWindowX = Edge.LEFT.getCoordinate() - displayedImageRect.left;
        final float cropWindowY = Edge.TOP.getCoordinate() - displayedImageRect.top;
        final float cropWindowWidth = Edge.getWidth();
        final float cropWindowHeight = Edge.getHeight();

        float actualCropX = cropWindowX * scaleFactorWidth;
        float actualCropY = cropWindowY * scaleFactorHeight;
        float actualCropWidth = cropWindowWidth * scaleFactorWidth;
        float actualCropHeight = cropWindowHeight * scaleFactorHeight;

        Bitmap croppedBitmap = Bitmap.createBitmap(currentDisplayedBitmap, (int) actualCropX, (int) actualCropY, (int) actualCropWidth, (int) actualCropHeight);
        return croppedBitmap;
    }

    private Bitmap getCurrentDisplayedImage() {
        Bitmap result = Bitmap.createBitmap(zoom_photo.getWidth(), zoom_photo.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(result);
        zoom_photo.draw(c);
        return result;
    }

    /**
     * Maps the EXIF orientation tag to degrees. Only the three plain rotations give 90, 180 or
     * 270; a missing tag, normal, mirrored or transposed values, and read errors all give 0.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);

            // ExifInterface is opened by filesystem path, so this works for file URIs like the
            // ones built in this class.
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            logger.log(e, "Crop_Circular.getCameraOrientation()");
            e.printStackTrace();

        }
        return rotate;
    }

    /**
     * Longest side, in pixels, that getBitmap aims for when choosing a sample size.
     */
    private static final int IMAGE_MAX_SIZE = 1024;

    /**
     * Acts only when "success" is true. With is_profe set, the "perfil" preferences end up holding
     * just foto_url pointing at file_crop; in both branches a toast is shown and the screen
     * closes. A missing "success" key throws JSONException, which is logged.
     */
    @Override
    public void show_foto_perfil(JSONObject object_perfil) {

        try{

            if(object_perfil.getBoolean("success")){

                if(is_profe){
                    SharedPreferences.Editor editor = shara_perfil.edit();

                    // clear() is part of the same edit, so every other key in "perfil" is removed
                    // along with the old value, and commit writes synchronously.
                    editor.clear();

                    editor.putString("foto_url",file_crop.getAbsolutePath());
                    editor.commit();

                    Toast_message(getResources().getString(R.string.message_photo_profile));

                    Log.e("is_profile","profile");

                    finish();

                }else{
                    Toast_message(getResources().getString(R.string.message_photo_profile));

                    finish();
                }

            }

        } catch (JSONException e) {
            logger.log(e, "Crop_Circular.show_foto_perfil()");
            e.printStackTrace();
        }
    }
}
