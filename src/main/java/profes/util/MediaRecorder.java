package profes.util;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A voice note: records one from the microphone (AAC in an .m4a file) and plays it, or plays one
 * loaded from a path or URL. mFileName is the note's file path or URL; mRecorder is the platform
 * recorder while recording. Playback progress is shown through a PlayerAdapter.
 */
public class MediaRecorder {

    private static final String TAG = "MediaRecorder";

    /** A voice note stops by itself after this long (the recorder then reports MAX_DURATION_REACHED). */
    private static final int MAX_DURATION_MS = 5 * 60 * 1000;

    /** Where new recordings are written. */
    private static final String FOLDER = "/4kidz/Audio";

    public String mFileName;
    public android.media.MediaRecorder mRecorder;

    private MediaPlayer mPlayer;
    private boolean prepared;
    private boolean recording;
    private long recordStart;
    private long recordedDuration;
    private int playerDuration = -1;
    private PlayerAdapter adapter;
    private String loadedSource;

    public MediaRecorder() {
    }

    /* ---------------------------------------------------------------- recording */

    public void startRecording() {
        releasePlayer();
        File folder = new File(Environment.getExternalStorageDirectory() + FOLDER);
        if (!folder.exists()) folder.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mFileName = new File(folder, "voice_" + stamp + ".m4a").getAbsolutePath();

        mRecorder = new android.media.MediaRecorder();
        mRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(64000);
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setMaxDuration(MAX_DURATION_MS);
        mRecorder.setOutputFile(mFileName);
        try {
            mRecorder.prepare();
            mRecorder.start();
            recording = true;
            recordStart = SystemClock.elapsedRealtime();
            recordedDuration = 0;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecording()", e);
            mRecorder.release();
            recording = false;
        }
    }

    /**
     * Ends the take. shouldPlay keeps it and loads it for playback; otherwise the take is
     * discarded.
     */
    public void stopRecording(boolean shouldPlay) {
        if (mRecorder != null) {
            try {
                if (recording) mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() right after start() has no data: the take is empty
                Log.w(TAG, "stopRecording(): empty take");
                shouldPlay = false;
            }
            mRecorder.release();
        }
        if (recording) recordedDuration = SystemClock.elapsedRealtime() - recordStart;
        recording = false;

        if (shouldPlay) {
            loadAudio(mFileName);
        } else {
            deleteRecording();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /** True when there is a note: a recorded file that exists, or a loaded URL. */
    public boolean hasRecordedAudio() {
        if (mFileName == null || mFileName.isEmpty()) return false;
        if (isRemote(mFileName)) return true;
        return new File(mFileName).exists();
    }

    /** The recorded file, or null for none (or for a note that is only a URL). */
    public File getAudioFile() {
        if (mFileName == null || mFileName.isEmpty() || isRemote(mFileName)) return null;
        File file = new File(mFileName);
        return file.exists() ? file : null;
    }

    public String getRecordedFilePath() {
        return mFileName;
    }

    /** Stops any playback, deletes the recorded file (a URL is only forgotten) and clears the note. */
    public void deleteRecording() {
        releasePlayer();
        File file = getAudioFile();
        if (file != null && !file.delete()) {
            Log.w(TAG, "Could not delete " + file.getAbsolutePath());
        }
        mFileName = null;
        recordedDuration = 0;
        playerDuration = -1;
    }

    /* ---------------------------------------------------------------- playback */

    /** Prepares the note at path (a file path or URL) for playback. */
    public void loadAudio(String path) {
        releasePlayer();
        mFileName = path;
        if (path == null || path.isEmpty()) return;
        mPlayer = new MediaPlayer();
        loadedSource = path;
        try {
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mPlayer.setDataSource(path);
            mPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                playerDuration = mp.getDuration();
                if (adapter != null) adapter.onDurationChanged(getDuration());
            });
            mPlayer.setOnCompletionListener(mp -> {
                if (adapter != null) adapter.onPlaybackCompleted(getDuration());
            });
            mPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "player error " + what + "/" + extra + " for " + loadedSource);
                if (mp == mPlayer) releasePlayer();
                return true;
            });
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "loadAudio(" + path + ")", e);
            releasePlayer();
        }
    }

    /** Plays the loaded note, reporting progress to adapter; loads it first if needed. */
    public void playAudio(PlayerAdapter adapter) {
        this.adapter = adapter;
        if (mPlayer == null && hasRecordedAudio()) loadAudio(mFileName);
        if (mPlayer == null) return;
        if (prepared) {
            mPlayer.start();
        } else {
            mPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                playerDuration = mp.getDuration();
                mp.start();
                if (this.adapter != null) {
                    this.adapter.onDurationChanged(getDuration());
                    this.adapter.onPlaybackStarted();
                }
            });
            return;
        }
        adapter.onPlaybackStarted();
    }

    public void pauseAudio() {
        if (mPlayer != null && prepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        if (adapter != null) adapter.onPlaybackPaused();
    }

    public boolean isPlaying() {
        try {
            return mPlayer != null && prepared && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Moves playback to positionMs (from the seek bar). */
    public void seekTo(int positionMs) {
        if (mPlayer != null && prepared) mPlayer.seekTo(positionMs);
    }

    /** The playback position in milliseconds. */
    public int getCurrentPosition() {
        return mPlayer != null && prepared ? mPlayer.getCurrentPosition() : 0;
    }

    /** The note's length in milliseconds: the player's once loaded, else the recorded time. */
    public long getDuration() {
        if (playerDuration > 0) return playerDuration;
        if (recording) return SystemClock.elapsedRealtime() - recordStart;
        return recordedDuration;
    }

    /** Shows the note's length (and keeps showing updates) through adapter. */
    public void updateDisplayTime(PlayerAdapter adapter) {
        this.adapter = adapter;
        adapter.onDurationChanged(getDuration());
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            try {
                if (prepared && mPlayer.isPlaying()) mPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mPlayer.release();
        }
        mPlayer = null;
        prepared = false;
        playerDuration = -1;
        if (adapter != null) adapter.onPlaybackPaused();
    }

    private static boolean isRemote(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }
}
