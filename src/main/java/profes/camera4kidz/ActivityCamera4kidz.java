/*
 * Drives one open android.hardware.Camera through the activity's life: onResume opens it and
 * builds the orientation listener, picture, video and zoom helpers and the preview around it, and
 * onPause stops any recording and releases all of it. Clicks go to photo capture, the record
 * toggle, the front/back switch, the gallery or close, and touches on the preview go to
 * ZoomHelper. The flags isRecording and isTakingPicture keep a photo and a video from overlapping.
 * takenCount counts this screen's captures for the counter label.
 */
package profes.camera4kidz;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pekiz.gsk.pekizprofes.R;

import java.io.File;
import java.util.Date;

import pencil.logger.Logger;

import profes.camera.CameraPreview;
import profes.database.LocalDatabase;
import profes.fotos.FotosActivity;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.tools.Utility;

/**
 * The in-app camera: live preview (android.hardware.Camera), a photo on a tap of the shutter,
 * a video between two taps of the record button (3 s to the user's videotime), pinch or drag to
 * zoom and the front/back switch. Every photo and kept video becomes a Memory row with status 0,
 * waiting to be tagged in FotosActivity.
 */
public class ActivityCamera4kidz extends AppCompatActivity implements View.OnClickListener,
        View.OnTouchListener, VideoHelper.VideoRecordListener {

    private static final String TAG = "ActivityCamera4kidz";

    private LocalDatabase db;
    private LoggedUser me;
    private Logger logger;

    private Camera camera;
    /**
     * cameraId and isFront change together in switchCamera, and openCamera opens whatever cameraId
     * holds.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean isFront = false;
    private CameraPreview preview;
    private KidzOrientationListener orientationListener;
    private PicturesHelper picturesHelper;
    private VideoHelper videoHelper;
    private ZoomHelper zoomHelper;

    private FrameLayout previewContainer;
    private ImageButton shutterButton, recordButton, switchButton, galleryButton;
    private TextView zoomText, countText, maxLengthText;
    private Chronometer timer;

    /**
     * isRecording is set only after the recorder has started. It is cleared by stopVideo or by
     * VideoHelper's stopRecording callback, whichever comes first. isTakingPicture stays true from
     * takePicture until its callback has finished.
     */
    private boolean isRecording = false;
    private boolean isTakingPicture = false;
    /**
     * Wall-clock start of the current clip, compared with VideoHelper.MIN_RECORD_TIME in
     * stopVideo.
     */
    private long recordStart;
    /**
     * Starts at 0 on every creation of the activity and is not read from the database, so it
     * counts only this visit's captures.
     */
    private int takenCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, and the display stays on while the preview runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera4kidz);

        db = new LocalDatabase(this);
        me = db.getMe();
        logger = new Logger(this, me, 1);

        previewContainer = findViewById(R.id.camera_preview);
        shutterButton = findViewById(R.id.camera_shutter);
        recordButton = findViewById(R.id.camera_record);
        switchButton = findViewById(R.id.camera_switch);
        galleryButton = findViewById(R.id.camera_gallery);
        zoomText = findViewById(R.id.camera_zoom);
        countText = findViewById(R.id.camera_count);
        maxLengthText = findViewById(R.id.camera_max_length);
        timer = findViewById(R.id.camera_timer);

        shutterButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        findViewById(R.id.camera_close).setOnClickListener(this);
        previewContainer.setOnTouchListener(this);

        // The switch button is shown only when the device reports more than one camera.
        switchButton.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        // Label for the longest clip. A videotime of 30 becomes 30000 ms and then 30 seconds
        // again. Zero or less falls back to VideoHelper.MAX_RECORD_TIME, which is in ms and is
        // divided down to seconds.
        int seconds = (me.videotime > 0 ? me.videotime * 1000 : VideoHelper.MAX_RECORD_TIME) / 1000;
        maxLengthText.setText(getString(R.string.camera_max_length, seconds));
        updateCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened on every resume because onPause releases it.
        openCamera();
    }

    @Override
    protected void onPause() {
        // A clip in progress is stopped and handled before the recorder and camera go away.
        if (isRecording) {
            stopVideo();
        }
        releaseCamera();
        super.onPause();
    }

    /**
     * Camera.open can throw or return null. Both cases end with the shutter and record buttons
     * disabled, no helpers built and no preview.
     */
    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            logger.log(e, TAG + ".openCamera()");
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, R.string.camera_not_available, Toast.LENGTH_LONG).show();
            shutterButton.setEnabled(false);
            recordButton.setEnabled(false);
            return;
        }
        shutterButton.setEnabled(true);
        recordButton.setEnabled(true);

        // The listener and the helpers are rebuilt for every opened camera because each is handed
        // this camera instance. isFront tells the listener which lens it serves.
        orientationListener = new KidzOrientationListener(this, camera, isFront);
        orientationListener.addRotationView(shutterButton);
        orientationListener.addRotationView(recordButton);
        orientationListener.addRotationView(switchButton);
        orientationListener.addRotationView(galleryButton);
        orientationListener.enable();

        picturesHelper = new PicturesHelper(orientationListener);
        videoHelper = new VideoHelper(this, camera, orientationListener, db, this);
        zoomHelper = new ZoomHelper(camera, orientationListener);

        preview = new CameraPreview(this, camera, logger);
        // Clearing first keeps a single preview in the container after a camera switch.
        previewContainer.removeAllViews();
        previewContainer.addView(preview);
        zoomText.setText("");
    }

    private void releaseCamera() {
        // Order matters: the listener is switched off first, then the media recorder is released,
        // and only then is the camera stopped and released.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        if (videoHelper != null) {
            videoHelper.releaseMediaRecorder();
        }
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "stopPreview", e);
            }
            camera.release();
            camera = null;
        }
        previewContainer.removeAllViews();
        preview = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.camera_shutter) {
            takePhoto();
        } else if (id == R.id.camera_record) {
            if (isRecording) {
                stopVideo();
            } else {
                startVideo();
            }
        } else if (id == R.id.camera_switch) {
            // Switching camera and leaving for the gallery are both ignored while a clip records.
            if (!isRecording) {
                switchCamera();
            }
        } else if (id == R.id.camera_gallery) {
            if (!isRecording) {
                startActivity(new Intent(this, FotosActivity.class));
                // The camera screen closes, so FotosActivity, where new memories are tagged, takes
                // its place.
                finish();
            }
        } else if (id == R.id.camera_close) {
            finish();
        }
    }

    private void switchCamera() {
        // The open camera is released before the other one is opened. isFront flips and picks the
        // matching facing constant.
        releaseCamera();
        isFront = !isFront;
        cameraId = isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera();
    }

    private void takePhoto() {
        // A second tap before the capture callback has run, or a tap during recording, does
        // nothing.
        if (camera == null || isRecording || isTakingPicture) {
            return;
        }
        isTakingPicture = true;
        try {
            // The JPEG callback does the saving: PicturesHelper writes the bytes to a file, and
            // saveMemory adds the row and bumps the counter.
            camera.takePicture(null, null, (data, cam) -> {
                try {
                    File file = picturesHelper.savePhoto(ActivityCamera4kidz.this, data, cam);
                    saveMemory(file, Memory.TYPE_PHOTO);
                    Toast.makeText(ActivityCamera4kidz.this, R.string.foto_guardada, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    logger.log(e, TAG + ".takePhoto()");
                    Toast.makeText(ActivityCamera4kidz.this, R.string.error_al_tomar_foto, Toast.LENGTH_SHORT).show();
                } finally {
                    // Cleared whether the save worked or failed, so the shutter responds again.
                    isTakingPicture = false;
                    try {
                        // The preview stops after a capture.
                        cam.startPreview();
                    } catch (Exception e) {
                        Log.e(TAG, "startPreview", e);
                    }
                }
            });
        } catch (Exception e) {
            // takePicture threw, so the callback will not run and the flag has to be cleared here.
            isTakingPicture = false;
            logger.log(e, TAG + ".takePicture()");
            Toast.makeText(this, R.string.error_al_tomar_foto, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A photo memory, stored like every other capture: untagged (status 0), for the taker's group.
     */
    private void saveMemory(File file, int type) {
        Memory memory = new Memory();
        memory.taker = me.id;
        memory.group = me.group;
        // The orientation is read at save time. Without a listener, the memory counts as portrait.
        memory.orientation = orientationListener != null && orientationListener.isLandscape() ? "L" : "P";
        memory.date = Utility.getStringFromDate(new Date(System.currentTimeMillis()), Utility.COMPLETE_DATE_FORMAT);
        memory.type = type;
        memory.path = file.getAbsolutePath();
        memory.status = Memory.NOT_TAGGED;
        // Kids and caption start empty until the memory is tagged.
        memory.kids = "";
        memory.caption = "";
        db.insert(memory);
        // Every stored capture bumps the on-screen counter.
        takenCount++;
        updateCount();
    }

    private void startVideo() {
        // No video can start while a photo is being saved or when no camera is open.
        if (camera == null || isTakingPicture) {
            return;
        }
        // A clip needs far more room than a photo (PicturesHelper asks for 100 MB).
        if (!PicturesHelper.hasEnoughMemoryAvailable()) {
            Toast.makeText(this, R.string.camera_no_space, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (!videoHelper.prepareVideoRecorder()) {
                Toast.makeText(this, R.string.camera_video_error, Toast.LENGTH_SHORT).show();
                return;
            }
            videoHelper.startRecording();
        } catch (Exception e) {
            // No recorder profile or recorder for this camera.
            logger.log(e, TAG + ".startVideo()");
            videoHelper.releaseMediaRecorder();
            Toast.makeText(this, R.string.camera_video_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // State changes only after startRecording returned without error, so a failed start leaves
        // the screen in photo mode.
        isRecording = true;
        recordStart = System.currentTimeMillis();
        setRecordingViews(true);
    }

    /**
     * VideoHelper keeps the clip (a Memory row) only when it lasted at least MIN_RECORD_TIME.
     */
    private void stopVideo() {
        // Elapsed time is taken before the recorder stops. For example, with a 3000 ms minimum,
        // stopping at 1800 ms shows the minimum-length toast and leaves the counter alone, while
        // stopping at 4200 ms counts one capture.
        long elapsed = System.currentTimeMillis() - recordStart;
        videoHelper.stopRecording();
        isRecording = false;
        setRecordingViews(false);
        if (elapsed < VideoHelper.MIN_RECORD_TIME) {
            Toast.makeText(this, R.string.minimum_video_length, Toast.LENGTH_SHORT).show();
        } else {
            takenCount++;
            updateCount();
        }
        // The preview is started again after every clip, whether it was kept or not.
        restartPreview();
    }

    /**
     * VideoHelper: the maximum length was reached and the recorder already stopped; the clip is
     * long enough, so it is stored here.
     */
    @Override
    public void stopRecording() {
        // Posted to the UI thread because it updates views. The isRecording check means a clip the
        // user already stopped by hand is not saved or counted a second time.
        runOnUiThread(() -> {
            if (!isRecording) {
                return;
            }
            isRecording = false;
            videoHelper.saveVideo();
            takenCount++;
            updateCount();
            setRecordingViews(false);
            restartPreview();
        });
    }

    private void restartPreview() {
        if (camera != null) {
            try {
                camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "startPreview", e);
            }
        }
    }

    private void setRecordingViews(boolean recording) {
        // The record button flips between a pause icon and a video icon. The other buttons are
        // disabled so a recording cannot mix with a photo, a camera switch or leaving the screen.
        recordButton.setImageResource(recording ? android.R.drawable.ic_media_pause : android.R.drawable.presence_video_online);
        shutterButton.setEnabled(!recording);
        switchButton.setEnabled(!recording);
        galleryButton.setEnabled(!recording);
        timer.setVisibility(recording ? View.VISIBLE : View.GONE);
        if (recording) {
            // The chronometer counts from the moment recording starts.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        } else {
            timer.stop();
        }
    }

    private void updateCount() {
        countText.setText(getString(R.string.camera_count, takenCount));
    }

    /**
     * Two fingers pinch to zoom; one finger dragging zooms along the orientation's axis.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no camera, or before openCamera has built ZoomHelper, the touch is not consumed.
        if (camera == null || zoomHelper == null) {
            return false;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            if (!params.isZoomSupported()) {
                return false;
            }
            String zoom = null;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN refreshes ZoomHelper.mDist from getFingerSpacing, and
                    // ACTION_POINTER_DOWN refreshes it from getOneFingerSpacing.
                    zoomHelper.mDist = zoomHelper.getFingerSpacing(event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    zoomHelper.mDist = zoomHelper.getOneFingerSpacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // More than one pointer is handled as a pinch and a single pointer as a drag.
                    // A non-null result is the new zoom text.
                    if (event.getPointerCount() > 1) {
                        zoom = zoomHelper.handleZoom(event, params);
                    } else {
                        zoom = zoomHelper.handleZoomOneFinger(event, params);
                    }
                    break;
                default:
                    break;
            }
            if (zoom != null) {
                zoomText.setText(zoom);
            }
        } catch (Exception e) {
            Log.e(TAG, "zoom", e);
        }
        // Returning true keeps the gesture coming to this listener, even after a zoom step threw.
        return true;
    }
}
