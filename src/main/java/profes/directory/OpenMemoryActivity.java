/*
 * Shows a full-screen, swipeable viewer over the memories held by a static MemoriesManager, and
 * lets the user save or share the current one. The static init must run before the activity
 * starts, because it stores the manager that onCreate and every later step read; without it the
 * activity closes at once. The pager adapter builds a MemoryView per page, which shows either a
 * zoomable photo or a video behind a tappable thumbnail. Page changes update the date and caption,
 * pause any playing video and ask the manager for more items at the end, and onMemoriesLoaded
 * refreshes the pager. Saving runs onClick, then verifyPermissions (and the permission result),
 * then downloadMemory, download on a worker thread, a callback back on the UI thread, and finally
 * openPhoto, which media-scans the file and starts a view or send intent.
 */
package profes.directory;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import pencil.memories.MemoriesManager;

import profes.model.Memory2;
import profes.tools.ImagesUtility2;
import profes.util.DefaultCallback;

import uk.co.senab.photoview.PhotoView;

public class OpenMemoryActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, MemoriesManager.MemoriesListener {
    private static final String TAG = "OpenMemoryActivity";
    public static final String POSITION = "pos";
    private ImageView moreOptions;
    private TextView donwload;
    private TextView share;
    /** The share button shares the downloaded photo; the other two open it in the gallery. */
    private boolean shareAfterDownload;
    private RelativeLayout btn_get_started;
    /**
     * Target folder under the Downloads directory of external storage, built once per activity
     * instance; download appends "memory_<id>.jpg" or "memory_<videoID>.mp4" to it.
     */
    private String ppFolder = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS + "/Fotos Pencil/";
    private ProgressBar loading;
    private ProgressBar downloadProgress;
    private ImageView moreOptionsIcon;
    private ViewPager pager;
    private PagerAdapter adapter;
    /**
     * Static, so it is shared by every instance and outlives the activity; only init sets it.
     */
    private static MemoriesManager MANAGER;
    private Uri uri;
    private TextView date;
    /**
     * Shared static formatter that gives Spanish month names for the date label.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", new Locale( "es", "ES" ));
    private TextView description;
    /**
     * Page the user was dragging from when it was the last item; onMemoriesLoaded compares it with
     * the current page.
     */
    private int requestedAtPositon = 0;
    /**
     * Time of that drag in milliseconds; onPageSelected resets it to 0 when a non-last page is
     * selected, so the 2000 ms check in onMemoriesLoaded then fails and no auto-advance happens.
     */
    private long requestedMoreTimestamp = 0;
    /**
     * Page whose video was started by a thumbnail tap; kept so the next page change can pause it.
     */
    private MemoryView playingMemory;

    /**
     * Call this to build the launch intent; it stores the manager in the static field before the
     * activity exists, because a manager cannot travel in the intent.
     */
    public static Intent init(Context context, MemoriesManager manager, int position) {
        MANAGER = manager;
        Intent intent = new Intent(context, OpenMemoryActivity.class);
        intent.putExtra(POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            if (MANAGER == null) {
                finish();
                return;
            }

            setContentView(R.layout.activity_open_memory);

            // Registers this activity for onMemoriesLoaded, so load requests made while paging
            // report back here.
            MANAGER.setListener(this);

            // Falls back to page 0 when the extra is absent.
            int icialPosition = getIntent().getExtras().getInt(POSITION, 0);

            date = (TextView) findViewById(R.id.date);
            description = (TextView) findViewById(R.id.description);
            moreOptions = (ImageView)findViewById(R.id.moreOptions);
            donwload = (TextView) findViewById(R.id.donwload);
            share = (TextView) findViewById(R.id.share);
            btn_get_started = (RelativeLayout) findViewById(R.id.rlshare);

            // Fills the date and caption for the starting page before the pager exists; it only
            // touches views found above, so it must stay after those lookups.
            onPageSelected(icialPosition);

            loading = (ProgressBar) findViewById(R.id.loading);

            pager = (ViewPager) findViewById(R.id.pager);
            adapter = new CustomPagerAdapter(this);
            pager.setAdapter(adapter);
            // Selecting the item before adding the listener avoids a second onPageSelected for the
            // same page.
            pager.setCurrentItem(icialPosition);
            pager.addOnPageChangeListener(this);

            findViewById(R.id.previous).setOnClickListener(this);
            findViewById(R.id.next).setOnClickListener(this);
            findViewById(R.id.close).setOnClickListener(this);
            moreOptions.setOnClickListener(this);
            donwload.setOnClickListener(this);
            share.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Exceptions of this type raised while dispatching are logged and the event is
            // reported as not consumed.
            return super.dispatchTouchEvent(ev);
        } catch(IllegalArgumentException iae) {
            Log.d(TAG, "dispatch key event exception");
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.moreOptions:
                case R.id.donwload:
                case R.id.share:
                    // All three buttons take the same path; only the share button sets the flag
                    // that later chooses a send intent over a view intent.
                    shareAfterDownload = v.getId() == R.id.share;
                    // The permission and download steps toggle these aliases, so they must be set
                    // before verifyPermissions runs.
                    downloadProgress = loading;
                    moreOptionsIcon = moreOptions;
                    moreOptionsIcon.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    verifyPermissions();

                    break;
                case R.id.close:
                    finishViewer();
                    break;
                case R.id.previous:
                    if(pager.getCurrentItem() > 0) {
                        pager.setCurrentItem(pager.getCurrentItem()-1);
                    }
                    break;
                case R.id.next:
                    // Upper bound is the live count: with 10 memories, item 9 does not advance.
                    if(pager.getCurrentItem() < MANAGER.countMemories()-1) {
                        pager.setCurrentItem(pager.getCurrentItem()+1);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // After any failure, the adapter is refreshed so the pager re-reads the manager's
                // count.
                adapter.notifyDataSetChanged();
            } catch (Exception ignore) { }
        }
    }

    private void finishViewer() {
        Intent intent = new Intent();
        // Returns the page being viewed to the caller as the result.
        intent.putExtra(POSITION, pager.getCurrentItem());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Memory2 memory = MANAGER.getMemory(position);
        date.setText(memory.getDateFormatted(DATE_FORMAT));
        description.setText(memory.caption);
        // Hidden on every page change, so the options button does not carry over from the previous
        // page.
        moreOptions.setVisibility(View.INVISIBLE);
        if(playingMemory!=null) {
            playingMemory.pauseVideo();
            playingMemory = null;
        }
        if(position==MANAGER.countMemories()-1) {
            // Reaching the last page asks the manager for more; a false return shows the loading
            // toast, and results arrive later in onMemoriesLoaded.
            if(!MANAGER.loadMemories(false)) {
                Toast.makeText(OpenMemoryActivity.this, R.string.loading_more_memories, Toast.LENGTH_SHORT).show();
            }
        } else {
            requestedMoreTimestamp = 0;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        try {
            // Remember a drag on the last item so newly loaded memories can be shown right away
            if(state==ViewPager.SCROLL_STATE_DRAGGING) {
                if(pager.getCurrentItem()==MANAGER.countMemories()-1) {
                    requestedAtPositon = pager.getCurrentItem();
                    requestedMoreTimestamp = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMemoriesLoaded(int type, final boolean succeed, int total, final int newAdded) {
        Log.i(TAG, "onMemoriesLoaded(type=" + type + ",succeed=" + succeed + ",total=" + total + ",newAdded=" + newAdded + ")");
        // Posted to the UI thread, so the adapter and pager are only touched there whatever thread
        // reports the load.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshing first lets getCount see the new total before the pager is moved.
                adapter.notifyDataSetChanged();
                if(succeed) {
                    if(newAdded==0) {
                        Toast.makeText(getApplicationContext(), R.string.no_more_photos, Toast.LENGTH_SHORT).show();
                    } else {
                        int currentPosition = pager.getCurrentItem();
                        if (currentPosition==requestedAtPositon) {
                            currentPosition++;
                            long now = System.currentTimeMillis();
                            // Example: the user drags on item 9 of 10 at time t, and 5 items
                            // arrive at t+1500; currentPosition becomes 10, which is below 15 and
                            // within 2000 ms, so the pager moves to item 10. A later arrival shows
                            // a toast with the count instead.
                            if(currentPosition<MANAGER.countMemories() && ((now-requestedMoreTimestamp)<2000)) {
                                pager.setCurrentItem(currentPosition);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.loaded_photos)+ newAdded, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.loaded_photos)+ newAdded, Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void download(final DefaultCallback callback) {
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The current item is read again on the worker thread each time it is needed, so
                // it reflects the page at that moment.
                if (!MANAGER.getMemory(pager.getCurrentItem()).isVideo) {
                    final File memoryFile = new File(ppFolder + "memory_" + MANAGER.getMemory(pager.getCurrentItem()).id + ".jpg");

                    // The value 10000L is passed through as given; photos are fetched from the
                    // memory's source and stored as JPEG.
                    ImagesUtility2.downloadPhoto(MANAGER.getMemory(pager.getCurrentItem()).source, memoryFile, 10000L, Bitmap.CompressFormat.JPEG, new DefaultCallback() {
                        @Override
                        public void onFinishProcess(boolean hasSucceeded, Object result) {
                            // Success needs both the flag and a Boolean true result; when the flag
                            // is false the cast is skipped by short-circuiting, and the target
                            // file is always passed on as the result.
                            callback.onFinishProcess(hasSucceeded && (Boolean)result, memoryFile);
                        }
                    });
                } else {
                    final File memoryFile = new File(ppFolder + "memory_" + MANAGER.getMemory(pager.getCurrentItem()).videoID + ".mp4");

                    // Videos are fetched by videoID rather than by source.
                    ImagesUtility2.downloadVideo(MANAGER.getMemory(pager.getCurrentItem()).videoID, memoryFile, 10000L, new DefaultCallback() {
                        @Override
                        public void onFinishProcess(boolean hasSucceeded, Object result) {
                            callback.onFinishProcess(hasSucceeded && (Boolean)result, memoryFile);
                        }
                    });

                }
            }
        });

        saveThread.start();
    }

    private void downloadMemory(final boolean share) {
        download(new DefaultCallback() {
            @Override
            public void onFinishProcess(final boolean hasSucceeded, final Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches toast the same save message; the share flag only decides
                        // whether openPhoto sends the file or views it.
                        if(hasSucceeded) {
                            if(share) {
                                openPhoto((File)result, false);
                            } else {
                                openPhoto((File)result, true);
                            }
                            Toast.makeText(getApplicationContext(), getString(R.string.save_photo), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_photo), Toast.LENGTH_SHORT).show();
                        }
                        // Runs on success and on failure, so the options icon always comes back
                        // and the spinner always hides.
                        moreOptionsIcon.setVisibility(View.VISIBLE);
                        downloadProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void openPhoto(File file, final boolean gallery) {
        // Relies on download naming video files with ".mp4"; any other name is treated as a JPEG
        // image.
        final boolean video = file.getName().endsWith(".mp4");
        // Scanning registers the file with the media store, and its callback supplies the content
        // Uri that both intents use.
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, final Uri uri) {
                        Intent intent = new Intent();
                        if (gallery) {
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, video ? "video/*" : "image/*");
                            // Needed because the activity is started from the application context
                            // rather than from this activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setType(video ? "video/mp4" : "image/jpeg");
                            // Lets the receiving app read the shared Uri; started from the
                            // application context as well, so it needs NEW_TASK too.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        getApplicationContext().startActivity(intent);
                    }
                });
    }

    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the count live from the manager, so notifyDataSetChanged picks up newly loaded
            // memories.
            return MANAGER.countMemories();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the inflated view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item_memory, container, false);
            Memory2 memory = MANAGER.getMemory(position);
            // The instance is not stored; it wires its listeners onto the inflated views and acts
            // through them.
            new MemoryView(mContext, itemView, memory);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page layout's root must be a FrameLayout for this cast to work.
            container.removeView((FrameLayout) object);
        }

    }

    public class MemoryView implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
        private Context context;
        private PhotoView photoView;
        private VideoView videoView;
        private ImageView thumbnailView;
        private Memory2 memory;
        private MediaController mediaController;

        public MemoryView(Context context, View view, Memory2 memory) {
            this.context = context;
            this.memory = memory;
            // The layout holds all three views; each config method decides which of them is
            // visible.
            videoView = (VideoView)view.findViewById(R.id.videoView);
            thumbnailView = (ImageView)view.findViewById(R.id.thumbnailView);
            photoView = (PhotoView) view.findViewById(R.id.photoView);
            if(memory.isVideo) {
                configVideo();
            } else {
                configPhoto();
            }
        }

        private void configPhoto() {
            videoView.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            try {
                // Picasso loads asynchronously and shows the placeholder until then; a synchronous
                // failure sets the placeholder directly.
                Picasso.with(context).load(memory.source).placeholder(R.drawable.placeholder).into(photoView);
            } catch (Exception e) {
                photoView.setImageResource(R.drawable.placeholder);
            }
        }

        private void configVideo() {
            photoView.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.VISIBLE);
            // The video stays hidden and its path is set ahead, so a thumbnail tap can start
            // playback at once.
            videoView.setVisibility(View.GONE);
            videoView.setVideoPath(memory.source);
            mediaController = new MediaController(context);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            try {
                Picasso.with(context).load(memory.thumbnail).placeholder(R.drawable.placeholder).into(thumbnailView);
            } catch (Exception e) {
                thumbnailView.setImageResource(R.drawable.placeholder);
                thumbnailView.setOnClickListener(this);
            }
            thumbnailView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A tap swaps the thumbnail for the video, starts it, and records this page so
                // onPageSelected can pause it.
                case R.id.thumbnailView:
                    thumbnailView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.start();
                    playingMemory = this;
            }
        }

        /**
         * Does nothing for photos; for videos it restores the thumbnail and pauses only if
         * playback is running.
         */
        private void pauseVideo() {
            if(memory.isVideo) {
                thumbnailView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                if(videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Example: 3725000 ms gives 3725 s, hours 1, minutes 62-60=2, seconds 3725-3600-120=5;
            // the log prints only minutes and seconds, "02:05".
            int totalSeconds = mp.getDuration() / 1000;
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds / 60) - (hours * 60);
            int seconds = totalSeconds - (hours * 3600) - (minutes * 60);
            Log.i(TAG, "onPrepared() Time: " + String.format("%02d:%02d", minutes, seconds));
            // Rewind shortly after preparing so the first frame is shown
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt only cuts the wait short; the seek still runs.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    // seekTo touches the view, so it is posted back to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoView.seekTo(0);
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // On playback end the page returns to its thumbnail state.
            pauseVideo();
        }
    }

    private void verifyPermissions() {
        // Asks for one permission at a time: read first (code 20), then write (code 21); the
        // download starts only once both are granted.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
        } else {
            Log.i(TAG, "Si tengo permisos!");
            moreOptionsIcon.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadMemory(shareAfterDownload);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 20: {
                // An empty result array, as after a cancelled request, counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Read was granted, so the write request follows with code 21, or the download
                    // starts if write is already held.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
                    } else {
                        moreOptionsIcon.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadMemory(shareAfterDownload);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.permiso_denegado, Toast.LENGTH_SHORT).show();
                    // On denial the options icon is restored and the spinner hidden, matching the
                    // end of a finished download.
                    moreOptionsIcon.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.GONE);
                }
                break;
            }
            case 21: {
                // Write was granted; read was already settled by code 20 or by verifyPermissions,
                // so the download can start.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    moreOptionsIcon.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadMemory(shareAfterDownload);
                }else{
                    Toast.makeText(getApplicationContext(), R.string.permiso_denegado, Toast.LENGTH_SHORT).show();
                    moreOptionsIcon.setVisibility(View.VISIBLE);
                    downloadProgress.setVisibility(View.GONE);
                }
            }
        }
    }
}
