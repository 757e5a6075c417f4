/*
 * Uploads one video chosen by the caller and reports the outcome as an activity result. onCreate
 * reads the file path from the PATH_VIDEO extra and builds a Synchronization record with the name,
 * a size label, the size in whole megabytes and a saved thumbnail. It shows these and immediately
 * hands the record to SyncManager.syncData2 with this activity as listener. Progress and finish
 * callbacks are posted to the UI thread to update the bar, the percentage and the status icon.
 * Both result intents use RESULT_OK, so callers tell a completed upload from a user exit by the
 * OPTION extra, SELECTED_VIDEO or SELECTED_CLOSE.
 */
package profes.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.CamcorderProfile;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import java.io.File;

import profes.util.ImageProcessor;

public class SyncVideo extends Activity implements View.OnClickListener, SyncManager.SyncListener {

    /**
     * Extra keys shared with callers: PATH_VIDEO carries the path in and out, OPTION carries
     * SELECTED_VIDEO or SELECTED_CLOSE, and RESULT_SYNC carries whether the upload succeeded.
     */
    public static final String PATH_VIDEO = "path_video";
    public static final String OPTION = "option";
    public static final String RESULT_SYNC = "result_sync";
    public static final int REQUEST_SYNC_VIDEO = 1;
    public static final String SELECTED_VIDEO = "ok";
    public static final String SELECTED_CLOSE = "close";
    public String path_file;
    public Dialog dialog;
    public Activity activity;
    public ImageView closeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sync_video);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, com.soldaro.pencillib.R.color.white));
        }

        // The PATH_VIDEO extra is required; a null path makes the File constructor throw.
        path_file = getIntent().getStringExtra(PATH_VIDEO);
        sync = new Synchronization();
        File file = new File(path_file);
        sync.name = file.getName();
        sync.weightString = getFileSizeTitle(file);
        sync.weight = getFileSizeInMB(file);
        sync.path = path_file;
        // The thumbnail is taken from the video itself and then written to its own file by
        // ImageProcessor, so that its path can be kept in sync.image.
        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

        ImageProcessor imageProcessor = new ImageProcessor(this);
        file = imageProcessor.sdToFile(bMap, System.currentTimeMillis());
        sync.image = file.getAbsolutePath();
        sync.type = 1;
        sync.isHD = 1;

        // Views are bound before startSync, so the progress and finish callbacks find them set.
        image_thumnail = (ImageView) findViewById(R.id.image_thumnail);
        icon_thumnail = (ImageView) findViewById(R.id.icon_vimage);
        text_sinc = (TextView) findViewById(R.id.text_sinc);
        porcentaje = (TextView) findViewById(R.id.porcentaje);
        progress_line = (ProgressBar) findViewById(R.id.progress_line);
        size_file = (TextView) findViewById(R.id.size_file);
        icon_verificate = findViewById(R.id.icon_verificate);
        closeBtn = findViewById(R.id.closeModal);

        progress_line.getProgressDrawable().setColorFilter(getResources().getColor(R.color.blue_4kidz), PorterDuff.Mode.SRC_IN);

        icon_thumnail.setImageResource(R.drawable.sync_play);
        text_sinc.setText(sync.name);
        size_file.setText(sync.weightString);

        File imgFile = new File(sync.image);
        // Picasso loads the thumbnail only when the saved file exists, scaled to the view and
        // center-cropped.
        if (imgFile.exists()) {
            Picasso.with(this)
                    .load(imgFile)
                    .fit()
                    .centerCrop()
                    .into(image_thumnail);
        }

        closeBtn.setOnClickListener(this);

        // The upload starts as soon as the screen is built; the boolean from startSync is not
        // checked here.
        manager = new SyncManager(this);
        startSync(sync);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeModal:
                onBackPressed();
                break;
        }
    }

    /**
     * Back and the close button share this confirmation. Cancel only closes the alert; Accept
     * returns OPTION=SELECTED_CLOSE and ends the activity even while the upload is still running.
     */
    @Override
    public void onBackPressed() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.may_loose_data_if_exit_2)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent intent = new Intent();
                            intent.putExtra(OPTION, SELECTED_CLOSE);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
            builder.create().show();
        } catch (final Exception e) {
            // A failure building or showing the alert is only printed, and the activity stays
            // open.
            e.printStackTrace();
        }
    }

    ImageView image_thumnail, icon_thumnail, icon_verificate;
    TextView text_sinc, porcentaje, size_file;
    ProgressBar progress_line;
    Synchronization sync;
    SyncManager manager;

    /**
     * Returns exactly what syncData2 reports; this activity is passed as the SyncListener that
     * receives progress and completion.
     */
    public boolean startSync(Synchronization retryFile) {
        if (manager.syncData2(retryFile, this)) {
            return true;
        }
        return false;
    }

    /**
     * Integer division truncates at each step. 3,500,000 bytes gives 3417 KB, then 3 MB, so "3
     * MB"; 800,000 bytes gives 781 KB and 0 MB, so "781 KB".
     */
    private String getFileSizeTitle(File file) {
        long kiloByte = 1024;
        long fileSizeInBytes = file.length();
        long fileSizeInkB = fileSizeInBytes / kiloByte;
        long fileSizeInMB = fileSizeInkB / kiloByte;
        if (fileSizeInMB > 0) {
            return String.valueOf(fileSizeInMB) + " MB";
        } else {
            return String.valueOf(fileSizeInkB) + " KB";
        }
    }

    /**
     * Same truncation as getFileSizeTitle, so any file under 1 MiB yields 0.
     */
    private long getFileSizeInMB(File file) {
        long kiloByte = 1024;
        long fileSizeInBytes = file.length();
        long fileSizeInkB = fileSizeInBytes / kiloByte;
        long fileSizeInMB = fileSizeInkB / kiloByte;
        return fileSizeInMB;
    }

    // SyncListener
    @Override
    public void onSyncFinished() {
        // View updates are posted with runOnUiThread because Android views may only be changed on
        // the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String rutaArchivo = sync.path;
                File file = new File(rutaArchivo);
                // The check is on the original video path, not the thumbnail. When the file
                // exists, the icon is set and the result is returned, and finish() follows at
                // once; the icon is visible only if sync.hasFinished is true.
                if (file.exists()) {
                    icon_verificate.setImageResource(sync.hasSucceeded() ? R.drawable.icon_verficate : R.drawable.icon_error);
                    icon_verificate.setVisibility(sync.hasFinished ? View.VISIBLE : View.INVISIBLE);
                    final Intent intent = new Intent();
                    intent.putExtra(OPTION, SELECTED_VIDEO);
                    intent.putExtra(PATH_VIDEO, sync.path);
                    intent.putExtra(RESULT_SYNC, sync.hasSucceeded());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // If the video file is gone, the screen stays open showing the error icon, and
                    // no result is set.
                    icon_verificate.setImageResource(R.drawable.icon_error);
                    icon_verificate.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onReloadView() {
    }

    @Override
    public SyncManager.SyncProgressListener onLoadingProgress(int index) {
        // The same progress bar and percentage view serve whatever index is passed in.
        return new SyncManager.SyncProgressListener() {
            @Override
            public void setIndeterminate(final boolean value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress_line.setVisibility(View.VISIBLE);
                            progress_line.setIndeterminate(value);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void setProgress(double value, final String title) {
                // value is a fraction: 0.456 becomes 45 after truncation, and any negative value
                // clears the percentage text below.
                final int percentNumber = (int) (value * 100);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each view update sits in its own try, so a failure in one does not stop
                        // the others.
                        try {
                            progress_line.setProgress(percentNumber);
                            porcentaje.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                        try {
                            if (percentNumber >= 0) {
                                porcentaje.setText(percentNumber + "%");
                            } else {
                                porcentaje.setText("");
                            }
                        } catch (Exception e) {
                        }
                        // A non-null title replaces the file size label.
                        if (title != null) {
                            try {
                                size_file.setText(title);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Returns the first available CamcorderProfile quality among 480p, 720p and 1080p,
     * falling back to QUALITY_HIGH
     */
    private int getBestCamcorderProfile() {
        int quality;

        // Checks run from the lowest resolution upward, so a device supporting all three gets
        // 480p.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            quality = CamcorderProfile.QUALITY_480P;
        }
        else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            quality = CamcorderProfile.QUALITY_720P;

        }
        else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            quality = CamcorderProfile.QUALITY_1080P;
        }
        else {
            quality = CamcorderProfile.QUALITY_HIGH;
        }

        return quality;
    }

}
