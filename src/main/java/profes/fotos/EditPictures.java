/*
 * Edits an image whose path arrives in the "memories_path" extra. The user can rotate it and crop
 * it, then save it as a new JPEG that replaces the old file in the local database. Two views show
 * one working bitmap: image_rotate displays it, and image_crop is shown only in crop mode, where
 * the bottom bar switches to save/cancel and the menu save item is hidden. The menu save writes
 * the bitmap to a new timestamped file and points the stored record from the old path to the new
 * one. It then deletes the old file and returns the new path. The click handlers use save_crop,
 * which is only set once onCreateOptionsMenu has run.
 */
package profes.fotos;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.edmodo.cropper.CropImageView;
import com.pekiz.gsk.pekizprofes.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import profes.database.LocalDatabase;
import profes.tools.ImagesUtility;

public class EditPictures extends AppCompatActivity {

    CropImageView image_crop;
    ImageView image_rotate;
    Bitmap bitmap;
    Toolbar action;
    MenuItem save_crop;
    String path_file, uid;
    private LocalDatabase dbSync;
    File file_crop;
    ImagesUtility imageProcessor;
    boolean corta_enabled = false;
    LinearLayout rotar, cortar, save, hide_menu, menu_save, cancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        rotar = (LinearLayout)findViewById(R.id.rotar);
        cortar = (LinearLayout)findViewById(R.id.cortar_imagen);
        save = (LinearLayout)findViewById(R.id.guardar);
        hide_menu = (LinearLayout)findViewById(R.id.hide_menu);
        menu_save = (LinearLayout)findViewById(R.id.menu_save);
        cancelar = (LinearLayout)findViewById(R.id.cancelar_linear);

        getResources();
        action = (Toolbar) findViewById(R.id.toolbar);
        action.setTitle(getResources().getString(R.string.edit_image));
        action.setBackgroundResource(R.drawable.navigation_header);
        setSupportActionBar(action);
        try {
            action.setNavigationIcon(R.drawable.arrow_back);
        }catch (Exception ex){}


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_status_bar));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        image_crop = (CropImageView)findViewById(R.id.image_crop);
        image_rotate = (ImageView)findViewById(R.id.image_rotate);
        path_file = getIntent().getStringExtra("memories_path");
        uid = getIntent().getStringExtra("memories_path");
        dbSync = new LocalDatabase(this);
        imageProcessor = new ImagesUtility();

        image_crop.setAspectRatio(5,10);
        image_crop.setGuidelines(1);
        // The same decoded bitmap fills both views, so both start from the original image.
        bitmap = ImagesUtility.sdToBitmap(path_file);

        image_crop.setImageBitmap(bitmap);
        image_rotate.setImageBitmap(bitmap);


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cropped result becomes the working bitmap, so later rotations and the final
                // save act on the cropped image.
                bitmap = image_crop.getCroppedImage();
                image_crop.setVisibility(View.GONE);
                image_rotate.setVisibility(View.VISIBLE);
                image_rotate.setImageBitmap(bitmap);
                menu_save.setVisibility(View.GONE);
                hide_menu.setVisibility(View.VISIBLE);
                save_crop.setVisible(true);
            }
        });

        // Leaves crop mode without reading the crop view, so the working bitmap stays as it was.
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image_crop.setVisibility(View.GONE);
                image_rotate.setVisibility(View.VISIBLE);
                menu_save.setVisibility(View.GONE);
                hide_menu.setVisibility(View.VISIBLE);
                save_crop.setVisible(true);
            }
        });

        rotar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rotate();
            }
        });

        // Enters crop mode and hides the menu save item, so the image cannot be saved until the
        // crop is applied or cancelled.
        cortar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image_crop.setVisibility(View.VISIBLE);
                image_rotate.setVisibility(View.GONE);
                save_crop.setVisible(false);
                menu_save.setVisibility(View.VISIBLE);
                hide_menu.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Creates the folder if needed and names the file IMG_yyyyMMdd_HHmmss.jpg, so two files made
     * within the same second get the same name.
     */
    private File getOutputMediaFile(){
        String getPhoto_external = getExternalFilesDir(null)+"/.photos_pekiz_profes";
        new File(getPhoto_external).mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(getPhoto_external + "/IMG_"+ timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Rotates the working bitmap with filtering into a new bitmap. A 90-degree turn swaps the
     * sides, so 400x300 becomes 300x400, and four turns bring back the first orientation.
     */
    public void rotateImage(int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap = rotatedBitmap;
        image_rotate.setImageBitmap(rotatedBitmap);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true keeps the activity open; only the dialog's positive button leaves, and it
        // does so without a result.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showMessage_Alert(getResources().getString(R.string.info_alert_crop), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    finish();
                }
            },  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.cancel();
                }
            });
            // the dialog decides whether to leave
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Writes the JPEG bytes and closes the stream even if the write throws. If the database update
     * fails, the new file is deleted and the method returns without a toast, result or finish, so
     * the user stays on the screen. Exceptions go to onOptionsItemSelected, which only logs them.
     */
    public void saveMemory() throws Exception {
        file_crop = getOutputMediaFile();
        FileOutputStream fileOutputStream = new FileOutputStream(file_crop);
        try {
            fileOutputStream.write(Image_byarray());
        } finally {
            fileOutputStream.close();
        }

        // The old file is deleted only after the record points at the new path, so a failed update
        // leaves the original image in place.
        boolean save_bd = dbSync.updateMemory(file_crop.getAbsolutePath(), path_file);
        if (save_bd){
            File delete_old = new File(path_file);
            if (delete_old.exists()){
                delete_old.delete();
            }
        } else {
            file_crop.delete();
            return;
        }
        Toast.makeText(this, getString(R.string.image_saved_successfully), Toast.LENGTH_LONG).show();
        Intent intentResult = new Intent();
        intentResult.putExtra("path", file_crop.getAbsolutePath());
        setResult(RESULT_OK, intentResult);
        finish();
    }

    /**
     * Compresses the working bitmap to JPEG at quality 70 and returns the bytes in memory; the
     * Options object is never passed to a decoder.
     */
    byte[] Image_byarray(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        byte[] bArray = bos.toByteArray();
        return bArray;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        // Kept so the crop-mode handlers can hide and show the save item.
        save_crop = menu.findItem(R.id.guardar_menu);
        return true;
    }

    /**
     * Turns both views by the same angle so the crop view and the working bitmap stay in the same
     * orientation.
     */
    public void Rotate(){
        image_crop.rotateImage(90);
        rotateImage(90);
    }

    /**
     * The dialog is cancelable, so back or a touch outside closes it like the negative button and
     * keeps the activity open.
     */
    private void showMessage_Alert(String message, DialogInterface.OnClickListener okOnClick, DialogInterface.OnClickListener okOnClick_negative) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.aceptar), okOnClick)
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.cancel), okOnClick_negative)
                .create()
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ones with no case here.
        switch (item.getItemId()) {
            case android.R.id.home:
                showMessage_Alert(getResources().getString(R.string.info_alert_crop), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        finish();
                    }
                },  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        dialog.cancel();
                    }
                });
                break;
            case R.id.guardar_menu:
                try {
                    saveMemory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
        return true;
    }
}
