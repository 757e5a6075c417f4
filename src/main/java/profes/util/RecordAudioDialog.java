/*
 * Full-screen dialog that records a voice note while a touch area is held, then lets the user
 * play, keep, redo or delete it; it can also open straight onto an existing recording for playback
 * only. onCreate binds the views and, when pathVoicePlay is set, loads that audio and shows the
 * playback layout. A long press on cancelRange starts recording, and later touch events on the
 * same view track whether the finger stays inside it. Lifting inside keeps the take; lifting
 * outside discards it. The recorder object is shared with PlayerAdapter. "Use it" uploads the file
 * before reporting it through the callback.
 */
package profes.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.gigamole.library.PulseView;
import com.pekiz.gsk.pekizprofes.R;

import manager.Manager;

import profes.tools.Permissions;
import profes.tools.Utility;

/**
 * Dialogo para grabar y escuchar una nota de voz.
 *
 * callback, es un interfaz el cual devuelve el objeto File de la grabación.
 * c, la actividad desde donde se llama
 * pathVoicePlay, ruta de la grabación
 * isOnlyListening, true para indicar que solo quiere que escuche la grabación
 */
public class RecordAudioDialog extends Dialog implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, android.media.MediaRecorder.OnInfoListener, Chronometer.OnChronometerTickListener {

    /**
     * Log tag for the recording and touch events traced below.
     */
    private static final String TAG = "RecordAudioDialog";

    /**
     * Set only once recording has really started, so ACTION_MOVE tints the background only while
     * recording; resetViews clears it.
     */
    private boolean isLongPressed = false;
    /**
     * Bounds of cancelRange in its parent's coordinates, captured on ACTION_DOWN and read by
     * isInsideOfButton on later events of the same gesture.
     */
    private Rect rect;
    public Dialog d;
    public String pathVoicePlay = "";
    public boolean isOnlyListening = false;
    private CallBackMultiple callback;
    public Activity c;
    /**
     * Wrapper used for both recording and playback; it is passed to PlayerAdapter, so both share
     * one audio state.
     */
    private MediaRecorder recorder;
    private RelativeLayout masterBackground;
    private Vibrator vibrator;
    private ImageView closeModalBtn;
    private PulseView btnRecorder;
    private ImageView musicalNotes, recordingNotes,play_audio;
    private TextView mainTitle, mainDescription, descriptionPlayAction,text_audio;
    private LinearLayout playContainer, recordContainer;
    private Chronometer timer;
    private SeekBar progress;
    private Button useItBtn,repeatItBtn,deleteBtn;
    private View cancelRange;

    private PlayerAdapter playerAdapter;

    /**
     * Every constructor uses a full-screen theme. This one and the two that take a path create
     * their own recorder; the other two reuse the recorder passed in.
     */
    public RecordAudioDialog(@NonNull Activity context, CallBackMultiple callback) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        c = context;
        this.callback = callback;
        recorder = new MediaRecorder();
    }

    public RecordAudioDialog(@NonNull Activity context, CallBackMultiple callback, String pathVoicePlay) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        c = context;
        this.callback = callback;
        this.pathVoicePlay = pathVoicePlay;
        recorder = new MediaRecorder();
    }

    public RecordAudioDialog(@NonNull Activity context, CallBackMultiple callback, String pathVoicePlay, MediaRecorder recorder) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        c = context;
        this.callback = callback;
        this.pathVoicePlay = pathVoicePlay;
        this.recorder = recorder;
    }

    public RecordAudioDialog(@NonNull Activity context, CallBackMultiple callback, String pathVoicePlay, boolean isOnlyListening) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        c = context;
        this.callback = callback;
        this.pathVoicePlay = pathVoicePlay;
        this.isOnlyListening = isOnlyListening;
        recorder = new MediaRecorder();
    }

    public RecordAudioDialog(@NonNull Activity context, CallBackMultiple callback, MediaRecorder recorder) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        c = context;
        this.callback = callback;
        this.recorder = recorder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_audio_recorder);
        setStatusBarColor(com.soldaro.pencillib.R.color.white);

        vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);

        masterBackground = findViewById(R.id.masterRelative);
        recordContainer = findViewById(R.id.recordContainer);
        closeModalBtn = findViewById(R.id.closeModal);

        mainTitle = findViewById(R.id.mainTitle);
        mainDescription = findViewById(R.id.mainDescription);
        btnRecorder = findViewById(R.id.btnRecorder);
        musicalNotes = findViewById(R.id.musicalNotes);
        recordingNotes = findViewById(R.id.recordingNotes);
        cancelRange = findViewById(R.id.cancelRange);

        playContainer = findViewById(R.id.playContainer);
        timer = findViewById(R.id.timer);
        play_audio = findViewById(R.id.play_audio);
        text_audio = findViewById(R.id.text_audio);
        progress = findViewById(R.id.progress);
        useItBtn = findViewById(R.id.useItBtn);
        repeatItBtn = findViewById(R.id.repeatItBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        descriptionPlayAction = findViewById(R.id.descriptionPlayAction);

        closeModalBtn.setOnClickListener(this);
        timer.setOnChronometerTickListener(this);
        cancelRange.setOnTouchListener(this);
        cancelRange.setOnLongClickListener(this);
        play_audio.setOnClickListener(this);
        useItBtn.setOnClickListener(this);
        repeatItBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        // The adapter must exist before any playback, since both updateDisplayTime here and
        // playAudio in onClick take it.
        playerAdapter = new PlayerAdapter(c, progress, recorder, play_audio, R.drawable.audio_player_play, text_audio);
        // A non-empty path means an existing recording: it is loaded and the dialog opens directly
        // in playback mode instead of record mode.
        if (!pathVoicePlay.isEmpty()) {
            recorder.loadAudio(pathVoicePlay);
            resetViews(true);
            recorder.updateDisplayTime(playerAdapter);
        }
    }

    /**
     * colorSoft is a color resource id, resolved against the activity. Below API 21 the call does
     * nothing.
     */
    private void setStatusBarColor(int colorSoft) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(c, colorSoft));
        }
    }

    @Override
    public void onBackPressed() {
        // Playback is paused first so audio does not keep running after the dialog is gone.
        if (recorder.isPlaying()) {
            recorder.pauseAudio();
        }
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeModal:
                if (recorder.isPlaying()) {
                    recorder.pauseAudio();
                }
                this.dismiss();
                break;
            case R.id.play_audio:
                Log.i(TAG, "isPlaying: "+recorder.isPlaying());
                if (!recorder.isPlaying()) {
                    recorder.playAudio(playerAdapter);
                } else {
                    recorder.pauseAudio();
                }
                // The icon is chosen after the toggle from the recorder's resulting state, so it
                // shows pause while playing and play otherwise.
                play_audio.setImageResource(recorder.isPlaying() ? R.drawable.audio_player_pause : R.drawable.audio_player_play);
                break;
            case R.id.deleteBtn:
                // Not cancelable, so only the two buttons close it. Accepting reports false with
                // null file and time, then closes both the alert and this dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setMessage(R.string.sure_to_delete_voice)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                        .setPositiveButton(R.string.accept, (dialog, id) -> {
                            callback.onFinishProcess(false, null, null);
                            dialog.dismiss();
                            this.dismiss();
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.useItBtn:
                // Does nothing when no file exists. The dialog stays open until the upload
                // callback runs, which stores the returned URL on the Manager singleton, reports
                // the file and time, and dismisses.
                if (recorder.getAudioFile() != null) {
                    // Duration is in milliseconds and rounded up to whole seconds, e.g. 61500
                    // gives 61.5, ceil 62, so mins 1, secs 2, shown as "01:02".
                    double duration = (recorder.getDuration() / 1000.0);
                    int mins = (int) (Math.ceil(duration) / 60);
                    int secs = (int) Math.ceil(duration) % 60;
                    String finalTime = (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
                    CallbackAudioURL dismissDialog = urlAudioURL -> {
                        Manager.getInstance().audioToSendURL = urlAudioURL;
                        callback.onFinishProcess(true, recorder.getAudioFile(), finalTime);
                        this.dismiss();
                    };
                    Utility.uploadAudio(recorder.mFileName, getContext(), dismissDialog);
                }
                break;

            case R.id.repeatItBtn:
                // Clearing the path makes the next resetViews(true) treat the new take as fresh,
                // showing "use it" instead of delete and close.
                pathVoicePlay = "";
                resetViews(false);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.cancelRange:
                recordAction(event);
                break;
        }
        // Returning false leaves the event unconsumed, so the view still runs its own long-press
        // detection that fires onLongClick.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.cancelRange:
                Log.i(TAG, "onLongClick start recording");
                startRecording();
                break;
        }
        return false;
    }

    private void recordAction(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN");
                // ACTION_DOWN always comes before the long press and the later MOVE and UP events,
                // so rect is set before isInsideOfButton reads it.
                initButtonRectangle();
                break;
            case MotionEvent.ACTION_MOVE:
                // Red warns that lifting now discards the take; returning inside restores the
                // recording blue.
                if (isLongPressed && recorder.isRecording()) {
                    if (!isInsideOfButton(event)) {
                        setStatusBarColor(R.color.red_4kidz);
                        masterBackground.setBackgroundColor(c.getResources().getColor(R.color.red_4kidz));
                    } else {
                        setStatusBarColor(R.color.blue_recorder);
                        masterBackground.setBackgroundColor(c.getResources().getColor(R.color.blue_recorder));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "ACTION_UP");
                // Whether the release point lies inside the area decides whether the take is kept
                // and shown for playback or dropped back to record mode.
                if (recorder.isRecording()) {
                    stopRecording(isInsideOfButton(event));
                }

                // Runs on every ACTION_UP, including a short tap or a denied permission, so
                // text_audio shows whatever duration the recorder currently reports; same rounding
                // as in onClick.
                double duration = (recorder.getDuration() / 1000.0);
                int mins = (int) (Math.ceil(duration) / 60);
                int secs = (int) Math.ceil(duration) % 60;
                String finalTime = (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
                text_audio.setText(finalTime);
                break;
        }
    }

    private void startRecording() {
        // Without the permission nothing changes and isLongPressed stays false, so later move
        // events do not tint and ACTION_UP has no recording to stop.
        if (Permissions.validatePermisions(c, Manifest.permission.RECORD_AUDIO)) {
            timer.setVisibility(View.VISIBLE);
            // Resetting the base to now makes the chronometer count from zero for this take.
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
            vibrator.vibrate(300);
            setStatusBarColor(R.color.blue_recorder);
            recordingNotes.setVisibility(View.VISIBLE);
            musicalNotes.setVisibility(View.INVISIBLE);
            mainTitle.setTextColor(c.getResources().getColor(com.soldaro.pencillib.R.color.white));
            mainTitle.setText(R.string.recording_string);
            mainDescription.setText(R.string.cancel_slide_description);
            mainDescription.setTextColor(c.getResources().getColor(com.soldaro.pencillib.R.color.white));
            mainDescription.setTextSize(16);
            closeModalBtn.setVisibility(View.GONE);
            btnRecorder.setVisibility(View.VISIBLE);
            btnRecorder.startPulse();
            masterBackground.setBackgroundColor(c.getResources().getColor(R.color.blue_recorder));
            recorder.startRecording();
            // Registered on the inner recorder after startRecording so onInfo can stop the take
            // when its maximum duration is reached.
            recorder.mRecorder.setOnInfoListener(this);
            // Set last, once the recording UI and recorder are both running.
            isLongPressed = true;
        }
    }

    private void stopRecording(boolean shouldPlay) {
        Log.i(TAG, "stopRecording(" + shouldPlay + ")");
        recorder.stopRecording(shouldPlay);
        resetViews(shouldPlay);
    }

    /**
     * Shared by stop, repeat and initial load; it first restores the idle look, then shows either
     * the playback container (true) or the record container with its default texts and a hidden,
     * reset timer (false).
     */
    private void resetViews(boolean shouldPlay) {
        btnRecorder.finishPulse();
        masterBackground.setBackgroundColor(c.getResources().getColor(com.soldaro.pencillib.R.color.white));
        timer.stop();
        musicalNotes.setVisibility(View.VISIBLE);
        recordingNotes.setVisibility(View.INVISIBLE);
        setStatusBarColor(com.soldaro.pencillib.R.color.white);
        closeModalBtn.setVisibility(View.GONE);
        descriptionPlayAction.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);
        useItBtn.setVisibility(View.VISIBLE);
        if (shouldPlay) {
            // An existing recording gets close and delete instead of "use it"; a fresh take keeps
            // only "use it".
            if (!pathVoicePlay.isEmpty()) {
                closeModalBtn.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
                useItBtn.setVisibility(View.GONE);
                descriptionPlayAction.setVisibility(View.VISIBLE);
            }
            recordContainer.setVisibility(View.GONE);
            playContainer.setVisibility(View.VISIBLE);
        } else {
            recordContainer.setVisibility(View.VISIBLE);
            playContainer.setVisibility(View.GONE);
            mainTitle.setText(R.string.title_audio_maker);
            mainTitle.setTextColor(c.getResources().getColor(R.color.blue_4kidz));
            mainDescription.setTextColor(c.getResources().getColor(R.color.gray_soft_text));
            mainDescription.setText(c.getResources().getString(R.string.description_audio_maker));
            mainDescription.setTextSize(20);
            timer.setBase(SystemClock.elapsedRealtime());
            timer.setVisibility(View.GONE);
        }

        // Listen-only mode hides delete and repeat in both modes.
        if(isOnlyListening){
            deleteBtn.setVisibility(View.GONE);
            repeatItBtn.setVisibility(View.GONE);
        }
        isLongPressed = false;
    }

    @Override
    public void onInfo(android.media.MediaRecorder mr, int what, int extra) {
        // On the time limit the take is kept, as if released inside the area.
        if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            if (recorder.isRecording()) {
                stopRecording(true);
            }
        }
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
    }

    /**
     * View edges are in parent coordinates, so the rect matches the converted touch points below.
     */
    private void initButtonRectangle() {
        rect = new Rect(
                cancelRange.getLeft(),
                cancelRange.getTop(),
                cancelRange.getRight(),
                cancelRange.getBottom()
        );
    }

    /**
     * Touch coordinates are relative to the view, so its left and top are added to compare in
     * parent coordinates, e.g. left 100, top 500, right 300, bottom 600 with x 50, y 20 gives
     * (150, 520), inside; x -10 gives 90, outside. Right and bottom edges count as outside.
     */
    private boolean isInsideOfButton(MotionEvent event) {
        return rect.contains(
                cancelRange.getLeft() + (int) event.getX(),
                cancelRange.getTop() + (int) event.getY()
        );
    }
}
