/*
 * Records video clips on the shared camera and stores each kept clip as a database memory. The
 * needed call order is prepareVideoRecorder, which gives the camera to a new MediaRecorder, then
 * startRecording. After that, stopRecording or the recorder's own max-duration callback stops
 * recording and hands the camera back through stopCamera. stopRecording saves only clips that
 * lasted at least MIN_RECORD_TIME. The orientation listener supplies the rotation hint and the
 * portrait or landscape flag.
 */
package profes.camera4kidz;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.tools.Utility;

public class VideoHelper implements MediaRecorder.OnInfoListener {

    public VideoHelper(Activity context, Camera camera, KidzOrientationListener mOrientationListener, LocalDatabase db, VideoRecordListener videoRecordListener) {
        this.mOrientationListener = mOrientationListener;
        this.videoRecordListener = videoRecordListener;
        this.camera = camera;
        this.db = db;
        this.context = context;
        this.user = db.getMe();
        // videotime is in seconds, so 15 becomes 15000 ms, and 0 keeps the current limit. Because
        // MAX_RECORD_TIME is static, the new value also applies to every later instance.
        if (user.videotime != 0) {
            MAX_RECORD_TIME = user.videotime * 1000;

        }
    }

    private MediaRecorder mMediaRecorder;
    private boolean isRecording = false;
    /**
     * Milliseconds; both limits are static and shared by every instance.
     */
    public static int MAX_RECORD_TIME = 10000;
    public static int MIN_RECORD_TIME = 3000;
    private static final String TAG = "videotag";
    private KidzOrientationListener mOrientationListener;
    private VideoRecordListener videoRecordListener;
    private Camera camera;
    private File path_video;
    /**
     * Wall-clock start in milliseconds, compared with the stop time against MIN_RECORD_TIME.
     */
    private long time;
    private LocalDatabase db;
    private LoggedUser user;
    private Activity context;

    public boolean prepareVideoRecorder() {

        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        camera.unlock();
        // The camera is unlocked just before this call so the recorder can use it;
        // releaseMediaRecorder locks it again.
        mMediaRecorder.setCamera(camera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        // Sources are set before setProfile, which configures the output format and encoders for
        // them.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        CamcorderProfile camcorderProfile = CamcorderProfile.get(getBestCamcorderProfile());

        Log.i(TAG, "Camera fps: " + camcorderProfile.videoFrameRate);
        Log.i(TAG, "Video size: (" + camcorderProfile.videoFrameWidth + "," + camcorderProfile.videoFrameHeight + ")");

        mMediaRecorder.setProfile(camcorderProfile);

        // Step 4: Set output file
        path_video = PicturesHelper.getOutputMediaFile(context, PicturesHelper.MEDIA_TYPE_VIDEO);
        if (path_video != null)
            mMediaRecorder.setOutputFile(path_video.toString());

        // At this limit the recorder stops itself and reports MAX_DURATION_REACHED through onInfo.
        mMediaRecorder.setMaxDuration(MAX_RECORD_TIME);
        mMediaRecorder.setOnInfoListener(this);

        // Uses the degree value last stored by the listener, so playback follows the pose held
        // when recording was prepared.
        mMediaRecorder.setOrientationHint(mOrientationListener.getOrientationDegrees());

        // Step 5: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            // Either failure releases the recorder and relocks the camera for the preview; on
            // false the caller must not call startRecording.
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    public void startRecording() {
        this.time = 0;
        this.time = System.currentTimeMillis();
        // Requires a successful prepareVideoRecorder, since mMediaRecorder is null otherwise.
        mMediaRecorder.start();
        isRecording = true;

    }

    public boolean stopRecording() {

        if (isRecording) {

            stopCamera();
            isRecording=false;

            // With the default 3000 ms minimum, a 2500 ms clip stops normally but no database
            // record is created. The method still returns true because recording was stopped.
            if (System.currentTimeMillis() - time >= MIN_RECORD_TIME) {
                saveVideo();

            }
            return true;

        }
        return false;

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Other info events are ignored. This path stops and notifies the listener, but does not
        // call saveVideo itself.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopCamera();
            isRecording = false;
            videoRecordListener.stopRecording();

        }
    }

    public void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // The recorder is reset before release, and the camera is locked afterwards so the app
            // regains it.
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            camera.lock();
        }
    }

    private void printListOfSupportedCamcorderProfiles() {

        Object[][] camcorderProfiles = {
                {CamcorderProfile.QUALITY_480P, "QUALITY_480P"},
                {CamcorderProfile.QUALITY_720P, "QUALITY_720P"},
                {CamcorderProfile.QUALITY_1080P, "QUALITY_1080P"},
                {CamcorderProfile.QUALITY_2160P, "QUALITY_2160P"},
                {CamcorderProfile.QUALITY_HIGH, "QUALITY_HIGH"},
                {CamcorderProfile.QUALITY_LOW, "QUALITY_LOW"},
                {CamcorderProfile.QUALITY_CIF, "QUALITY_CIF"},
                {CamcorderProfile.QUALITY_QCIF, "QUALITY_QCIF"},
                {CamcorderProfile.QUALITY_QVGA, "QUALITY_QVGA"}
        };


        for (int i = 0; i < camcorderProfiles.length; i++) {
            Log.i(TAG, camcorderProfiles[i][1] + " -> " + CamcorderProfile.hasProfile((int) camcorderProfiles[i][0]));

        }

    }

    private int getBestCamcorderProfile() {

        // Profiles are tried from lowest to highest resolution, so the smallest available of 480p,
        // 720p and 1080p wins, with QUALITY_HIGH as the fallback.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
            return CamcorderProfile.QUALITY_480P;
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
            return CamcorderProfile.QUALITY_720P;
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
            return CamcorderProfile.QUALITY_1080P;
        return CamcorderProfile.QUALITY_HIGH;
    }

    public void saveVideo() {

        Date time = new Date(System.currentTimeMillis());
        Memory recuerdo = new Memory();
        recuerdo.taker = db.getMe().id;
        recuerdo.group = db.getMe().group;

        // Landscape only for codes 2 and -2, so a recording made before any orientation callback
        // is marked P.
        recuerdo.orientation = mOrientationListener.isLandscape() ? "L" : "P";
        recuerdo.date = Utility.getStringFromDate(time, Utility.COMPLETE_DATE_FORMAT);
        // 1 = video memory
        recuerdo.type = 1;
        recuerdo.path = path_video.getAbsolutePath();
        recuerdo.status = 0;
        recuerdo.kids = "";
        // Because 480p is tried first, a device that has it always stores 0 here.
        recuerdo.isHd = getBestCamcorderProfile() == CamcorderProfile.QUALITY_480P ? 0 : 1;
        db.insert(recuerdo);
        Utility.ToastCenter(context, "Video guardado (:");

    }

    private void stopCamera() {
        try {
            // stop throws a RuntimeException when no valid data was captured, e.g. when stopped
            // right after start. It is swallowed so the camera is still relocked and the recorder
            // released.
            mMediaRecorder.stop(); // stop the recording
        } catch (RuntimeException ig) {

        }
        camera.lock(); // take camera access back from MediaRecorder
        releaseMediaRecorder(); // release the MediaRecorder object
    }

    public interface VideoRecordListener {

        /**
         * Called when the recorder stops itself at MAX_RECORD_TIME, so the screen can leave
         * recording mode.
         */
        void stopRecording();
    }
}
