/*
 * Shows the tutorial title in a toolbar and plays the URL in a VideoView, with a spinner until
 * prepared and an error label when the URL is absent or playback fails. startPosition carries the
 * resume point: onPause records it, onSaveInstanceState saves it, onCreate restores it and
 * onPrepared seeks to it, and completion resets it.
 */
package profes.tutorials;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pekiz.gsk.pekizprofes.R;

/**
 * Plays one tutorial video (extras video_title and video_url, from TutorialsHelper.IntentView)
 * with the standard media controls; the position survives a rotation.
 */
public class VideoDataView extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String STATE_POSITION = "position";

    @BindView(R.id.tutorial_video) VideoView videoView;
    @BindView(R.id.tutorial_loading) ProgressBar loading;
    @BindView(R.id.tutorial_error) TextView errorText;

    /**
     * Milliseconds to seek to once prepared; 0 plays from the start.
     */
    private int startPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_data_view);
        ButterKnife.bind(this);

        String title = getIntent().getStringExtra(TutorialsHelper.VIDEO_TITLE);
        String url = getIntent().getStringExtra(TutorialsHelper.VIDEO_URL);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackground(new ColorDrawable(Color.parseColor("#F2F2F2")));
        toolbar.setTitleTextColor(getResources().getColor(R.color.gray));
        toolbar.setTitle(title == null ? "" : title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.font_gray_dark));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState != null) {
            startPosition = savedInstanceState.getInt(STATE_POSITION, 0);
        }

        errorText.setVisibility(View.GONE);
        // No player is set up, so the spinner stays hidden and only the error shows.
        if (url == null || url.isEmpty()) {
            showError();
            return;
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        loading.setVisibility(View.VISIBLE);
        // Preparation runs asynchronously; onPrepared or onError follows and hides the spinner.
        videoView.setVideoURI(Uri.parse(url));
        videoView.requestFocus();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        loading.setVisibility(View.GONE);
        // Seeking before start resumes playback, e.g. after a rotation at 42 s it continues at
        // 42000 ms.
        if (startPosition > 0) {
            videoView.seekTo(startPosition);
        }
        videoView.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showError();
        // True marks the error handled, so VideoView shows no dialog of its own.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the end, a rotation restarts from 0 rather than seeking to the end.
        startPosition = 0;
    }

    private void showError() {
        loading.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        int position = videoView.getCurrentPosition();
        // Only positions strictly inside the video are kept; 0 before playback or the full
        // duration leaves the earlier value.
        if (position > 0 && position < videoView.getDuration()) {
            startPosition = position;
        }
        videoView.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // While playing, the live position is newer; otherwise startPosition holds what onPause
        // saved.
        outState.putInt(STATE_POSITION, videoView.isPlaying() ? videoView.getCurrentPosition() : startPosition);
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen; true is returned for every item, so none reaches default
            // handling.
            finish();
        }
        return true;
    }
}
