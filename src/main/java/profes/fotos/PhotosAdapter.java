/*
 * Feeds a ViewPager with one page per Memory from the list held by PhotosManager, which is the
 * same list object the manager changes, so adds and removals show up once the pager is notified.
 * Each page is inflated fresh in instantiateItem and filled by memory type. Photos are decoded at
 * a reduced sample size to fit the screen and shown in a zoomable PhotoView. Videos get a
 * thumbnail background, a duration label and controls: tap the video to pause, tap the play icon
 * to start. getItemPosition makes the pager rebuild every page on each data change.
 */
package profes.fotos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.pekiz.gsk.pekizprofes.R;

import java.io.File;
import java.util.ArrayList;

import profes.model.Memory;
import profes.tools.ImagesUtility;

import uk.co.senab.photoview.PhotoView;

public class PhotosAdapter extends PagerAdapter {

    private static final String TAG = "PhotosAdapter";
    private Activity context;
    /**
     * Same list object that PhotosManager.getMemories returns, so entries added or removed there
     * are seen here, and getCount reads its size directly.
     */
    private ArrayList<Memory> memories;
    private PhotosManager manager;
    LayoutInflater mLayoutInflater;
    int size = 0;
    int playPosition = 0;
    ImagesUtility imageProcessor;

    public PhotosAdapter(PhotosManager manager, Activity context) {
        this.manager = manager;
        this.context = context;
        this.memories = manager.getMemories();
        this.imageProcessor = new ImagesUtility();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds the page for one position, inflating a new layout each time with no view reuse. Any
     * exception while filling it is printed, and the partly filled page is still added and
     * returned, so an out-of-range position gives a bare page instead of a crash.
     */
    public Object instantiateItem(final ViewGroup collection, final int position) {

        // Inflate an item layout and set the data
        View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.adapter_memories_pager, null);

        final PhotosAdapter.memoryHolder holder = new PhotosAdapter.memoryHolder(view);


        try {
            this.size = this.memories.size();

            // Type 1 is a video; every other value is handled as a photo.
            if (this.memories.get(position).type == 1) {
                holder.fragment.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                holder.image_media.setVisibility(View.VISIBLE);

                holder.videoView.setVideoPath(this.memories.get(position).path);
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(this.memories.get(position).path,
                        MediaStore.Video.Thumbnails.MINI_KIND);
                // Create media controller
                MediaController mediaController = new MediaController(context);
                // Anchor the media controller to the video view
                mediaController.setAnchorView(holder.videoView);
                // The video view itself uses no media controller
                holder.videoView.setMediaController(null);

                BitmapDrawable background = new BitmapDrawable(null, bitmap);
                // The thumbnail is set as the view's background so a still frame shows before
                // playback; the play-icon click clears it.
                holder.videoView.setBackground(background);

                holder.videoView.requestFocus();
                holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                    }
                });

                // When playback ends, the play icon is shown again so the video can be restarted.
                holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        holder.image_media.setVisibility(View.VISIBLE);
                    }
                });

                // This is the listener in effect, since a VideoView keeps only the last one set.
                // Example: 3725000 ms gives 3725 s, hours 1, minutes 62 - 60 = 2, seconds 5, shown
                // as 02:05; hours are left out of the label.
                holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        int duration = mp.getDuration();
                        duration = duration / 1000;
                        int hours = duration / 3600;
                        int minutes = (duration / 60) - (hours * 60);
                        int seconds = duration - (hours * 3600) - (minutes * 60);
                        String durationString = String.format("%02d:%02d", minutes, seconds);
                        holder.minutes.setText(durationString);
                    }
                });

                // A touch while playing pauses and brings back the play icon; returning false lets
                // the touch go on to the view's other handlers.
                holder.videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (holder.videoView.isPlaying()) {
                            holder.image_media.setVisibility(View.VISIBLE);
                            Log.e("play", "isplaying");
                            holder.videoView.pause();
                        }
                        return false;
                    }
                });

                // Starting hides the icon and removes the thumbnail background so the playing
                // frames are seen in its place.
                holder.image_media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPosition = 0;
                        holder.image_media.setVisibility(View.GONE);
                        holder.videoView.setBackground(null);
                        holder.videoView.start();
                    }
                });

            } else {

                holder.fragment.setVisibility(View.GONE);
                holder.minutes.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);

                // A photo whose file is gone leaves the PhotoView as the layout gives it; only a
                // file that exists but fails to decode gets the blank drawable.
                if (new File(this.memories.get(position).path).exists()) {
                    Bitmap bitmap = decodeSampledBitmap(this.memories.get(position).path);
                    if (bitmap != null) {
                        holder.image.setImageBitmap(bitmap);
                    } else {
                        holder.image.setImageResource(R.drawable.blank);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The page is attached even if something above threw, so the pager never holds an
        // unattached view.
        collection.addView(view);
        return view;
    }

    /**
     * Decodes in two passes: bounds first, then pixels at a power-of-two sample size chosen so the
     * longest image side fits the longest screen side.
     */
    private Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int target = Math.max(metrics.widthPixels, metrics.heightPixels);
        int longest = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Example: a 1080x2340 screen gives target 2340; a 4000x3000 photo has 4000 > 2340 at
        // sample 1, then 2000 fits at sample 2, so it decodes near 2000x1500. An unreadable file
        // reports -1 sizes and keeps sample 1, and the target > 0 check stops the loop when
        // metrics are zero.
        while (target > 0 && longest / sample > target) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Could not decode image", e);
            return null;
        }
    }

    @Override
    public int getCount() {
        return this.memories.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page itself as the key, so a key matches only its
        // own view; the cast expects the layout's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned for this key.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no page keeps its place, so notifyDataSetChanged
        // destroys and recreates all of them; this is what lets inserts at index 0 and removals
        // appear.
        return POSITION_NONE;
    }

    // References to the views
    public class memoryHolder {
        PhotoView image;
        VideoView videoView;
        ImageView image_media;
        FrameLayout fragment;
        TextView minutes;

        /**
         * Looks up each child of one inflated page once; the holder lives as long as its page and
         * is captured by that page's listeners.
         */
        public memoryHolder(View v) {
            image = (PhotoView) v.findViewById(R.id.image_photo_viewer);
            videoView = (VideoView) v.findViewById(R.id.video_view);
            image_media = (ImageView) v.findViewById(R.id.image_media);
            fragment = (FrameLayout) v.findViewById(R.id.fragment_media);
            minutes = (TextView) v.findViewById(R.id.cant_video);
        }
    }
}
