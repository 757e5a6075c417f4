/*
 * Trims the video whose path arrives in the "file_noti" extra with K4LVideoTrimmer, limited to the
 * user's videotime when positive and 10 otherwise. The activity listens to the trimmer:
 * onTrimStarted shows a modal progress dialog, and getResult saves the trimmed file as a Memory
 * row in LocalDatabase. It then returns the file's path and the creation date to the caller with
 * RESULT_OK. cancelAction deletes the source file and finishes, and the back key asks for
 * confirmation before leaving.
 */
package profes.fotos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pekiz.gsk.pekizprofes.R;

import java.io.File;
import java.util.Date;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.tools.Utility;

public class CutVideosGallery extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {
    private LocalDatabase dbSync;
    private static final String TAG = "CutVideosGallery";
    K4LVideoTrimmer mK4LVideoTrimmer;
    /**
     * Fallback maximum trim length, replaced in onCreate when the user has a positive videotime.
     */
    int maxDuration = 10;
    private ProgressDialog progress;
    String path_file;
    private LoggedUser object_user;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutvideo);
        mK4LVideoTrimmer = findViewById(R.id.timeLine);
        path_file = getIntent().getStringExtra("file_noti");
        progress = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a trim is running; only onError,
        // getResult or cancelAction close it.
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.loading_video));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue_4kidz));
        }
        dbSync = new LocalDatabase(this);
        object_user = dbSync.getMe();

        // For example, a videotime of 30 gives a limit of 30, while 0 or a negative value keeps
        // the limit at 10.
        if (object_user.videotime > 0){
            maxDuration = object_user.videotime;
        }else{
            maxDuration = 10;
        }

        // If the layout has no trimmer view, nothing is configured and the activity shows an idle
        // screen.
        if (mK4LVideoTrimmer != null) {
            mK4LVideoTrimmer.setVideoURI(Uri.parse(path_file));
            mK4LVideoTrimmer.setMaxDuration(maxDuration);
            File myDir = Environment.getExternalStorageDirectory();
            String fileName = myDir.toString();
            // The trimmer writes its output into this hidden folder under the app's external files
            // directory.
            String dirPath = getExternalFilesDir(null)+"/.photos_pekiz_profes/";
            mK4LVideoTrimmer.setDestinationPath(dirPath);
            mK4LVideoTrimmer.setOnTrimVideoListener(this);
            mK4LVideoTrimmer.setOnK4LVideoListener(this);
            mK4LVideoTrimmer.setVideoInformationVisibility(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity stays open until the dialog's
        // positive button calls finish.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Alert_cancel();
            // the dialog decides whether to leave
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The dialog can only be closed with its buttons. Accepting finishes without a result, so the
     * caller gets RESULT_CANCELED, and the source file is not deleted here.
     */
    private void Alert_cancel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cancel_editvideo).setCancelable(false).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the trimmed video as a Memory with fixed values (type 1, isHd 1, status 0,
     * orientation "L", no kids), taking taker and group from the logged user. The database insert
     * comes before setResult and finish, so if it throws, the exception goes to getResult's catch
     * and the activity stays open.
     */
    private void ResultVideo(String path) throws Exception{
        Date creationDate = new Date(System.currentTimeMillis());
        Memory newVideo = new Memory();
        newVideo.taker = this.dbSync.getMe().id;
        newVideo.group = this.dbSync.getMe().group;
        newVideo.orientation = "L";
        newVideo.date = Utility.getStringFromDate(creationDate, Utility.COMPLETE_DATE_FORMAT);
        newVideo.type = 1;
        newVideo.isHd = 1;
        newVideo.path = path;
        newVideo.status = 0;
        newVideo.kids = "";
        dbSync.insert(newVideo);

        Log.i(TAG, "EL PATH INSERT"+path);
        Intent intentResult = new Intent();
        intentResult.putExtra("video", path);
        // A Date travels in the intent as a Serializable extra.
        intentResult.putExtra("date", creationDate);
        setResult(RESULT_OK, intentResult);
        finish();
    }

    @Override
    public void onTrimStarted() {
        Log.i(TAG, "Video empezo");
        progress.show();
    }

    @Override
    public void getResult(final Uri uri) {
        Log.i(TAG, "Video exitoso " + uri.getPath());
        progress.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        File file = new File(uri.getPath());
        Log.i(TAG, "EL PATH DEL VIDEO ES EL SIGUIENTE ----> "+ file.getAbsolutePath());

        // If the reported output file does not exist, nothing is saved or deleted and the activity
        // stays open.
        if(file.exists()){
            try {
                // The source is deleted only when the output is a different file, so a trim that
                // reports the same path keeps the only copy.
                if (!path_file.equals(file.getAbsolutePath())){
                    removeOldVideo();
                }
                ResultVideo(file.getAbsolutePath());
            } catch (Exception e) {
                Log.i(TAG, "----> Aqui falla");
                e.printStackTrace();
            }



        }


    }

    @Override
    public void cancelAction() {
        Log.i(TAG, "Video cancelado");
        removeOldVideo();
        progress.cancel();
        mK4LVideoTrimmer.destroy();
        finish();
    }

    @Override
    public void onError(final String message) {
        progress.cancel();
        Log.e(TAG, message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Deletes the file at the input path if it exists; the result of the delete is ignored.
     */
    public void removeOldVideo(){
        File file = new File(path_file);
        if(file.exists()){
            boolean delete = file.delete();
        }
    }

    @Override
    public void onVideoPrepared() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
