/*
 * Records one video at a time with MediaRecorder on an already open Camera. prepareVideoRecorder
 * builds and prepares a recorder, and startRecording starts it and notes the time. stopRecording,
 * onInfo or forceStopRecording stop it, release the recorder and relock the camera. Stopping
 * discards the recorder, so every recording needs a fresh prepareVideoRecorder before
 * startRecording. The recorder itself caps length at MAX_RECORD_TIME and reports it through
 * onInfo, which tells the VideoRecordListener. On stopRecording, clips of at least MIN_RECORD_TIME
 * are stored as a Memory row in LocalDatabase pointing at the file.
 */
package profes.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.FrameLayout;

import com.pekiz.gsk.pekizprofes.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.tools.Utility;

public class VideoHelper implements MediaRecorder.OnInfoListener {

    /**
     * Set only after start succeeds and cleared on every stop path; stopRecording uses it to
     * ignore a stop when nothing is running.
     */
    private boolean isRecording = false;
    private MediaRecorder mMediaRecorder;
    /**
     * Chosen in prepareVideoRecorder and used as the recorded frame size.
     */
    private Camera.Size mPreviewSize;
    private List<Camera.Size> mSupportedPreviewSizes;

    private Camera camera;
    private CameraPreview preview;

    private FrameLayout frameLayout;
    private KidzOrientationListener mOrientationListener;

    /**
     * Wall-clock milliseconds at start, compared in stopRecording against MIN_RECORD_TIME.
     */
    private long time;
    private LocalDatabase db;
    private VideoRecordListener videoRecordListener;
    /**
     * File of the most recently prepared recording; saveVideo stores its absolute path.
     */
    private File path_video;
    private LoggedUser user;

    private Activity context;
    private Logger logger;

    /**
     * Both in milliseconds: a 10 s cap passed to setMaxDuration and a 3 s minimum for saving.
     */
    public static final int MAX_RECORD_TIME = 10000;
    public static final int MIN_RECORD_TIME = 3000;
    private static final String TAG = "VideoHelper";

    /**
     * Reads the logged-in user and the camera's supported preview sizes once here, so the camera
     * must already be open.
     */
    public VideoHelper(Activity context, Camera camera, KidzOrientationListener orientationListener, LocalDatabase db, VideoRecordListener videoRecordListener, CameraPreview cameraPreview, FrameLayout frameLayout, Logger logger) {

        this.mOrientationListener = orientationListener;
        this.videoRecordListener = videoRecordListener;

        this.camera = camera;
        this.preview = cameraPreview;
        this.frameLayout = frameLayout;

        this.db = db;
        this.context = context;

        this.user = db.getMe();
        this.logger = logger;

        mSupportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();

    }

    /**
     * Configures the recorder in the order MediaRecorder requires: camera, sources, profile,
     * output file, then prepare. It returns false after releasing the recorder and relocking the
     * camera if prepare throws. The surface comes from the argument, not the preview passed to the
     * constructor.
     */
    public boolean prepareVideoRecorder(CameraPreview cameraPreview) {
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        camera.unlock();
        mMediaRecorder.setCamera(camera);


        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Step 3: Set a CamcorderProfile
        CamcorderProfile profile = CamcorderProfile.get(getBestCamcorderProfile());
        Log.i(TAG, "Camera fps: " + profile.videoFrameRate);
        Log.i(TAG, "Video size: (" + profile.videoFrameWidth + "," + profile.videoFrameHeight + ")");
        // Sets output format, encoders and frame rate from the chosen profile; setVideoSize below
        // then replaces the profile's frame size.
        mMediaRecorder.setProfile(profile);


        // Step 4: Set output file

        path_video = PicturesHelper.getOutputMediaFile(context, PicturesHelper.MEDIA_TYPE_VIDEO);

        // A null path leaves no output file set on the recorder.
        if (path_video != null) {
            mMediaRecorder.setOutputFile(path_video.toString());
        }

        // At the cap the recorder stops writing and calls onInfo with
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
        mMediaRecorder.setMaxDuration(MAX_RECORD_TIME);
        mMediaRecorder.setOnInfoListener(this);
        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());


        // Step 6: Preparing MediaRecorder
        mMediaRecorder.setOrientationHint(mOrientationListener.getOrientationDegrees());

        if (mSupportedPreviewSizes != null) {
            // Picks from the camera's supported preview sizes against the display's pixel width
            // and height.
            mPreviewSize = Utility.getOptimalPreviewSize(mSupportedPreviewSizes, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
            Log.i(TAG, "mSupportedPreviewSizes NO ES NULL (" + mPreviewSize.width + "," + mPreviewSize.height + ")");

        }
        mMediaRecorder.setVideoSize(mPreviewSize.width, mPreviewSize.height);

        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            logger.log(e, "VideoHelper.prepareVideoRecorder()");
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            logger.log(e, "VideoHelper.prepareVideoRecorder()");
            releaseMediaRecorder();
            return false;
        }
        return true;
    }


    /**
     * The start time is taken before start(), so start latency counts toward the minimum length.
     * On failure it returns false with isRecording still false, and the recorder stays prepared.
     */
    public boolean startRecording() {
        try {
            time = 0;
            time = System.currentTimeMillis();
            mMediaRecorder.start();
            isRecording = true;
        } catch (Exception ex) {
            logger.log(ex, "VideoHelper.startRecording()");
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true only if a recording was running. For example, a stop after 2,500 ms shows the
     * minimum-length toast and no database row is written.
     */
    public boolean stopRecording() {
        if (isRecording == true) {
            stopCamera();
            isRecording = false;
            if ((System.currentTimeMillis() - time) >= MIN_RECORD_TIME) {
                saveVideo();
            } else {
                Utility.ToastCenter(context, context.getString(R.string.minimum_video_length));
            }
            return true;

        }
        return false;

    }

    /**
     * Stops without saving and swallows any exception, e.g. when no recorder was prepared.
     */
    public void forceStopRecording() {
        try {
            stopCamera();
            isRecording = false;
        } catch (Exception ex) {

        }
    }


    /**
     * Only the duration cap is handled here. It stops and releases the recorder without calling
     * saveVideo and leaves any follow-up to the listener.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopCamera();
            isRecording = false;
            videoRecordListener.stopRecording();
        }
    }


    /**
     * The null check makes repeated calls harmless. The camera is relocked after release so the
     * app can use it again once the recorder no longer holds it.
     */
    public void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            camera.lock();           // lock camera for later use
        }
    }

    /**
     * Logs for each profile id in the table, using the name it is paired with there, whether this
     * device supports it.
     */
    private void printListOfSupportedCamcorderProfiles() {
        // Support or not for different profiles
        Object[][] profileWidthPair = {
                {4, "QUALITY_480P"},
                {5, "QUALITY_720P"},
                {6, "QUALITY_1080P"},
                {8, "QUALITY_2160P"},
                {1, "QUALITY_HIGH"},
                {0, "QUALITY_LOW"},
                {3, "QUALITY_CIF"},
                {2, "QUALITY_QCIF"},
                {7, "QUALITY_QVGA"}};
        for (int i = 0; i < profileWidthPair.length; ++i) {
            Object[] pairArray = profileWidthPair[i];
            Log.i(TAG, pairArray[1] + " -> "
                    + CamcorderProfile.hasProfile((int) pairArray[0]));
        }
    }


    /**
     * Returns the first supported of 4, 5 and 6, labelled QUALITY_480P, QUALITY_720P and
     * QUALITY_1080P in the table above, and otherwise 1, labelled QUALITY_HIGH. A device offering
     * both 480P and 1080P therefore gets 4.
     */
    private int getBestCamcorderProfile() {
        int best;
        if (CamcorderProfile.hasProfile(4)) {
            best = 4;
        } else if (CamcorderProfile.hasProfile(5)) {
            best = 5;
        } else if (CamcorderProfile.hasProfile(6)) {
            best = 6;
        } else {
            best = 1;
        }
        return best;


    }

    /**
     * Writes one Memory row with type 1, status 0 and no kids for the current user and group.
     * Orientation is read at save time, and isHd is 0 when the profile is 4 and 1 otherwise. It
     * uses path_video from the last prepare.
     */
    public void saveVideo() {
        Date date = new Date(System.currentTimeMillis());

        Memory memory = new Memory();
        memory.taker = db.getMe().id;
        memory.group = db.getMe().group;
        memory.orientation = mOrientationListener.isLandscape() ? "L" : "P";
        memory.date = Utility.getStringFromDate(date, Utility.COMPLETE_DATE_FORMAT);
        memory.type = 1;
        memory.path = path_video.getAbsolutePath();
        memory.status = 0;
        memory.kids = "";
        memory.isHd = getBestCamcorderProfile() == 4 ? 0 : 1;
        db.insert(memory);

        Utility.ToastCenter(context, "Video guardado (:");
    }


    /**
     * Called from onInfo when the recorder stops by itself at the duration cap.
     */
    public interface VideoRecordListener {
        void stopRecording();
    }

    /**
     * stop() throws a RuntimeException when no valid data was recorded, e.g. when called right
     * after start. That is logged, and the camera is still relocked and the recorder released.
     */
    private void stopCamera() {
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException ex) {
            logger.log(ex, "VideoHelper.stopCamera()");
        }
        camera.lock();
        releaseMediaRecorder();
    }
}
