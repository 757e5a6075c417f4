/*
 * Polling and event callbacks together keep a seek bar and a time label in step with a recorder's
 * playback. The event methods (duration changed, started, paused, completed) hop onto the main
 * thread through ui() before touching views. A start posts a tick runnable to a main-looper
 * Handler, and the runnable polls the recorder's position every TICK_MS until the recorder stops
 * playing. The ticking flag is only read and written on the main thread, and it keeps at most one
 * tick chain posted. When the user drags the seek bar, the recorder seeks straight away, so the
 * bar's range must be in milliseconds.
 */
package profes.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import java.util.Locale;

/**
 * Binds a voice note (MediaRecorder) to its player views: the seek bar follows and moves the
 * playback, the text shows the time as mm:ss (the length when stopped, the position while
 * playing) and the button gets playIcon back when playback pauses or ends.
 */
public class PlayerAdapter {

    /**
     * Poll interval for the position. At 200 ms the label, which shows whole seconds, changes on
     * time to within a fifth of a second.
     */
    private static final long TICK_MS = 200;

    private final Activity activity;
    private final SeekBar seekBar;
    private final MediaRecorder recorder;
    private final ImageView playButton;
    private final int playIcon;
    private final TextView timeText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a tick chain is posted. onPlaybackStarted checks it so that a repeated start does
     * not post a second chain, which would double the polling.
     */
    private boolean ticking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The chain ends itself on the first tick after playback stops. Clearing ticking lets
            // the next start post a fresh chain.
            if (!recorder.isPlaying()) {
                ticking = false;
                return;
            }
            int position = recorder.getCurrentPosition();
            if (seekBar != null) seekBar.setProgress(position);
            if (timeText != null) timeText.setText(format(position));
            // Re-posting itself is what keeps the loop alive. A pause or completion breaks the
            // loop with removeCallbacks.
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Any of the views may be null, and each use below checks for that. The listener is attached
     * only when there is a seek bar.
     */
    public PlayerAdapter(Activity activity, SeekBar seekBar, MediaRecorder recorder, ImageView playButton, @DrawableRes int playIcon, TextView timeText) {
        this.activity = activity;
        this.seekBar = seekBar;
        this.recorder = recorder;
        this.playButton = playButton;
        this.playIcon = playIcon;
        this.timeText = timeText;
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // setProgress from the tick also fires onProgressChanged. Without the fromUser
                    // filter, each poll would seek the recorder back to its own position.
                    if (fromUser) {
                        PlayerAdapter.this.recorder.seekTo(progress);
                        if (PlayerAdapter.this.timeText != null) PlayerAdapter.this.timeText.setText(format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }
    }

    /** mm:ss, seconds rounded up (75400 ms -> "01:16"). */
    static String format(long ms) {
        // Seconds are rounded up, and minutes are not wrapped into hours. 0 ms gives "00:00", 1 ms
        // gives "00:01", and 3600000 ms gives "60:00".
        long seconds = (long) Math.ceil(ms / 1000.0);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void ui(Runnable r) {
        // runOnUiThread runs the body at once when called on the UI thread. Without an activity,
        // the body is always posted to the main-looper handler and runs later.
        if (activity != null) activity.runOnUiThread(r);
        else handler.post(r);
    }

    void onDurationChanged(final long durationMs) {
        ui(() -> {
            // A negative duration is clamped to 0, so the bar never gets a negative maximum.
            if (seekBar != null) seekBar.setMax((int) Math.max(0, durationMs));
            // While playing, the label belongs to the ticks. A duration update must not overwrite
            // the running position.
            if (timeText != null && !recorder.isPlaying()) timeText.setText(format(durationMs));
        });
    }

    void onPlaybackStarted() {
        ui(() -> {
            if (!ticking) {
                ticking = true;
                handler.post(tick);
            }
        });
    }

    void onPlaybackPaused() {
        ui(() -> {
            // Removing the pending tick stops the updates at once, instead of waiting for the next
            // poll to notice the pause.
            handler.removeCallbacks(tick);
            ticking = false;
            if (playButton != null) playButton.setImageResource(playIcon);
        });
    }

    void onPlaybackCompleted(final long durationMs) {
        ui(() -> {
            handler.removeCallbacks(tick);
            ticking = false;
            // On completion the bar is rewound to 0 and the label shows the full length, the same
            // view as before playback.
            if (seekBar != null) seekBar.setProgress(0);
            if (timeText != null) timeText.setText(format(durationMs));
            if (playButton != null) playButton.setImageResource(playIcon);
        });
    }
}
