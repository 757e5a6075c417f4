// Stand-in for life.knowledge4:k4l-video-trimmer K4LVideoTrimmer (not served by the registry): a
// video trimmer view. It plays the video, lets the user move the start of a segment at most
// setMaxDuration seconds long, and on save copies that segment's audio and video samples (from
// the key frame at or before the start) into a new MP4 in the destination folder, reporting
// through OnTrimVideoListener; cancel reports cancelAction. Written from the app's callers.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Plays the chosen video in a VideoView and offers one seek bar that moves only the segment's
 * start, with the end following at most the maximum length later or at the video's end; the
 * library's trimmer instead lets the user drag both ends on a range bar over frame thumbnails.
 * setDuration keeps the bar's maximum at the duration minus that length, so for a 90 s video and
 * setMaxDuration(30) the start runs from 0 to 60000 ms. Saving copies samples on a background
 * thread with MediaExtractor and MediaMuxer, shifting their times so the first copied sample is at
 * zero. It then posts the outcome to the main thread, where the outcome is dropped once destroy
 * has been called.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final SeekBar startBar;
    private final TextView info;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Uri source;
    private long durationMs;
    private long startMs;
    private int maxDurationSec;
    private String destinationPath;
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private volatile boolean destroyed;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        videoView = new VideoView(context);
        videoView.setOnPreparedListener(mp -> {
            if (durationMs <= 0) {
                setDuration(mp.getDuration());
            }
            videoView.seekTo((int) startMs);
            if (videoListener != null) {
                videoListener.onVideoPrepared();
            }
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            // Reported to the listener instead of the platform's error dialog.
            if (trimListener != null) {
                trimListener.onError("Cannot play the video (" + what + ", " + extra + ")");
            }
            return true;
        });
        videoView.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
        FrameLayout videoBox = new FrameLayout(context);
        videoBox.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        column.addView(videoBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        info = new TextView(context);
        info.setGravity(Gravity.CENTER);
        info.setVisibility(View.GONE);
        column.addView(info, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        startBar = new SeekBar(context);
        startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    startMs = progress;
                    videoView.seekTo(progress);
                    showInfo();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        column.addView(startBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            videoView.stopPlayback();
            if (trimListener != null) {
                trimListener.cancelAction();
            }
        });
        Button save = new Button(context);
        save.setText(android.R.string.ok);
        save.setOnClickListener(v -> saveSegment());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoURI(Uri videoURI) {
        source = videoURI;
        startMs = 0;
        durationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), videoURI);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                setDuration(Long.parseLong(duration));
            }
        } catch (RuntimeException e) {
            // Unreadable here; the player reports the duration once prepared.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        videoView.setVideoURI(videoURI);
        showInfo();
    }

    /** Longest segment, in seconds. */
    public void setMaxDuration(int maxDuration) {
        maxDurationSec = maxDuration;
        setDuration(durationMs);
    }

    /** Folder the trimmed file is written into. */
    public void setDestinationPath(String finalPath) {
        destinationPath = finalPath;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        trimListener = onTrimVideoListener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener onK4LVideoListener) {
        videoListener = onK4LVideoListener;
    }

    /** Shows or hides the line with the segment's start, end and the video's length. */
    public void setVideoInformationVisibility(boolean visible) {
        info.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Stops playback; a trim still running reports nothing afterwards. */
    public void destroy() {
        destroyed = true;
        videoView.stopPlayback();
    }

    private void setDuration(long ms) {
        durationMs = Math.max(0, ms);
        startBar.setMax((int) Math.max(0, durationMs - segmentLimitMs()));
        startMs = Math.min(startMs, startBar.getMax());
        startBar.setProgress((int) startMs);
        showInfo();
    }

    private long segmentLimitMs() {
        if (maxDurationSec <= 0) {
            return durationMs;
        }
        return Math.min(durationMs, maxDurationSec * 1000L);
    }

    private long endMs() {
        return Math.min(durationMs, startMs + segmentLimitMs());
    }

    private void showInfo() {
        info.setText(clock(startMs) + " - " + clock(endMs()) + "  (" + clock(durationMs) + ")");
    }

    private static String clock(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private void saveSegment() {
        if (source == null || destinationPath == null) {
            if (trimListener != null) {
                trimListener.onError("No video or destination set");
            }
            return;
        }
        videoView.pause();
        if (trimListener != null) {
            trimListener.onTrimStarted();
        }
        final Uri from = source;
        final long start = startMs;
        // With an unknown duration the segment runs for the maximum length from the start.
        final long end = durationMs > 0 ? endMs() : start + (maxDurationSec > 0 ? maxDurationSec * 1000L : Long.MAX_VALUE / 1000);
        final File dir = new File(destinationPath);
        final File out = new File(dir, "MP4_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
        new Thread(() -> {
            String error = null;
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new java.io.IOException("Cannot create " + dir);
                }
                copySegment(from, out, start * 1000, end * 1000);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                out.delete();
            }
            final String failure = error;
            mainHandler.post(() -> {
                if (destroyed || trimListener == null) {
                    return;
                }
                if (failure == null) {
                    trimListener.getResult(Uri.fromFile(out));
                } else {
                    trimListener.onError(failure);
                }
            });
        }, "K4LVideoTrimmer").start();
    }

    /** Copies the audio and video samples between the two times (microseconds) into an MP4 file. */
    private void copySegment(Uri from, File out, long startUs, long endUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            if (from.getScheme() == null || "file".equals(from.getScheme())) {
                extractor.setDataSource(from.getPath());
            } else {
                extractor.setDataSource(getContext(), from, null);
            }
            int tracks = extractor.getTrackCount();
            int[] outTrack = new int[tracks];
            int bufferSize = 1 << 20;
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            boolean any = false;
            for (int i = 0; i < tracks; i++) {
                outTrack[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    outTrack[i] = muxer.addTrack(format);
                    any = true;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (!any) {
                throw new IllegalArgumentException("No audio or video track in " + from);
            }
            Integer rotation = rotationOf(from);
            if (rotation != null) {
                muxer.setOrientationHint(rotation);
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            long firstUs = -1;
            while (!destroyed) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                long timeUs = extractor.getSampleTime();
                if (timeUs > endUs) {
                    break;
                }
                int track = outTrack[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    if (firstUs < 0) {
                        firstUs = timeUs;
                    }
                    sample.offset = 0;
                    sample.size = size;
                    sample.presentationTimeUs = Math.max(0, timeUs - firstUs);
                    sample.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, buffer, sample);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            extractor.release();
        }
    }

    private Integer rotationOf(Uri from) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), from);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? null : Integer.valueOf(rotation);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
