/*
 * Drives a sectioned RecyclerView of memories: a SectioningAdapter asks this helper for counts,
 * header and photo cells, and bindings, which it answers from a MemoriesManager grouped into
 * albums. Tapping a photo raises low music volume and reports the section and row to an
 * OnItemSelectedListener. Tapping a row's options button stores that row's memory, spinner and
 * button in shared fields, checks storage permissions and then downloads the photo on a background
 * thread. When the download finishes, the UI thread restores the button, shows a toast and opens
 * the saved file through the media scanner.
 */
package pencil.memories;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.directory.OpenMemoryActivity;
import profes.model.MemoriesAlbum;
import profes.model.Memory2;
import profes.tools.ImagesUtility;
import profes.util.DefaultCallback;
import profes.util.OnItemSelectedListener;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.DataSourceListener;

public class MemoriesListHelper implements DataSourceListener, AdapterListener {

    /**
     * Header cell for one album section; its content layout is hidden when the helper was built
     * with showHeaders false.
     */
    public class MonthHeaderRow extends SectioningAdapter.HeaderViewHolder {

        public TextView title;
        public View background;

        public MonthHeaderRow(View itemView) {
            super(itemView);
            background = itemView;
            title = itemView.findViewById(R.id.title);
            itemView.findViewById(R.id.contentLayout).setVisibility(showHeaders ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Photo cell that remembers which memory, section and row it last showed, so its click handler
     * can act on them.
     */
    public class PhotoRow extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {

        private ImageView photo, moreOptions;
        public TextView title, date;
        private int section, row;
        private ProgressBar loading;

        private Memory2 memory;

        public PhotoRow(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            title = itemView.findViewById(R.id.title);
            photo = itemView.findViewById(R.id.photo);
            moreOptions = itemView.findViewById(R.id.moreOptions);
            loading = itemView.findViewById(R.id.loading);
            photo.setOnClickListener(this);
            moreOptions.setOnClickListener(this);
        }

        /**
         * Called on every rebind, so the stored memory, section and row always match what the cell
         * currently shows.
         */
        private void bind(Memory2 memory, int section, int row) {
            this.memory = memory;
            this.section = section;
            this.row = row;
            title.setText(memory.caption);
            date.setText(memory.getDateFormatted(DATE_FORMAT));
            // If Picasso throws while the load is being set up, the cell falls back to the
            // placeholder drawable.
            try {
                Picasso.with(context).load(memory.thumbnail).into(photo);
            } catch (Exception e) {
                photo.setImageResource(R.drawable.placeholder);
            }
            // The options button keeps its space when hidden, because INVISIBLE is used rather
            // than GONE.
            moreOptions.setVisibility(memory.onlyMyKids ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.moreOptions:
                    // Copies this row's memory, spinner and button into the outer fields that
                    // verifyPermissions and downloadMemory read; a later tap on another row
                    // replaces them.
                    memory2 = memory;
                    if(memory != null){
                        loadingBar = loading;
                        moreOptionsView = moreOptions;
                        verifyPermissions();
                    }
                    break;
                case R.id.photo:
                    // Music volume below 3 is raised to exactly 3 with no flags, so no volume UI
                    // is shown; higher volumes are left alone.
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if(volume < 3) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                    listener.onItemSelected(section, row);
                    break;
            }
        }
    }

    private static final String TAG = "MemoriesListHelper";
    /**
     * Formats full Spanish month names, a two-digit day and a four-digit year; it is static, so
     * every instance shares it.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", new Locale("es"));

    AudioManager audioManager;
    Activity context;
    private MemoriesManager manager;
    private OnItemSelectedListener listener;
    private boolean showHeaders;
    private int headerHeight;
    private int photoHeight;
    /**
     * Set on each options tap and read later by the download thread and the UI callback.
     */
    Memory2 memory2;
    ProgressBar loadingBar;
    ImageView moreOptionsView;

    public MemoriesListHelper(Activity context, MemoriesManager manager, OnItemSelectedListener listener, boolean showHeaders) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
        this.showHeaders = showHeaders;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns null instead of throwing when the manager cannot map section and row to a position
     * or the intent cannot be built.
     */
    public Intent openMemory(int section, int row) {
        try {
            return OpenMemoryActivity.init(context, manager, manager.getPositionOfMemory(section, row));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int countSections() {
        return manager.countSections();
    }

    @Override
    public int countItemsInSection(int section) {
        return manager.countItemsInSection(section);
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder vh, int section) {
        MonthHeaderRow ht = (MonthHeaderRow) vh;
        MemoriesAlbum album = manager.getAlbum(section);
        ht.title.setText(album.title);
        // Measures with UNSPECIFIED specs so the cell reports its natural height; headerHeight
        // keeps the height of whichever header was bound last.
        vh.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        headerHeight = vh.itemView.getMeasuredHeight();
    }

    @Override
    public void onBindRow(RecyclerView.ViewHolder vh, int section, int row) {
        PhotoRow pr = (PhotoRow) vh;
        pr.bind(manager.getMemory(section, row), section, row);
        // Same measuring as for headers; photoHeight reflects the most recently bound photo cell.
        vh.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        photoHeight = vh.itemView.getMeasuredHeight();
        // Reapplies the rule already set in bind, so the button shows only for onlyMyKids
        // memories.
        pr.moreOptions.setVisibility(pr.memory.onlyMyKids ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeader() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the adapter attaches the view itself.
        View cell = inflater.inflate(R.layout.cell_title_header_simple, null);
        return new MonthHeaderRow(cell);
    }

    @Override
    public RecyclerView.ViewHolder onCreateRow() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.cell_memories_photo, null);
        return new PhotoRow(cell);
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getPhotoHeight() {
        return photoHeight;
    }

    /**
     * Returns true exactly when loadMemories(true) returns false.
     */
    public boolean onRefresh() {
        return !manager.loadMemories(true);
    }




    /**
     * Runs on a new thread and reports through callback from whatever thread downloadPhoto
     * finishes on, so callers must move to the UI thread before touching views.
     */
    private void download(final DefaultCallback callback) {
        new Thread(() -> {
            // Videos are never fetched: the callback gets false and null, which leads to the video
            // error toast.
            if (!memory2.isVideo) {
                // For example, a memory with id 42 is saved as memory_42.jpg inside ppFolder.
                File file = new File(ppFolder + "memory_" + memory2.id + ".jpg");
                ImagesUtility.downloadPhoto(memory2.source, file, 10000L, Bitmap.CompressFormat.JPEG, new DefaultCallback() {
                    @Override
                    public void onFinishProcess(boolean hasSucceeded, Object result) {
                        // Success needs both the download flag and a result of true; the target
                        // file is passed on whatever the outcome.
                        callback.onFinishProcess(hasSucceeded && (boolean) result, file);
                    }
                });
            } else {
                callback.onFinishProcess(false, null);
            }
        }).start();
    }

    /**
     * Built once when the helper is constructed, from the external storage root plus the Downloads
     * folder and a fixed subfolder.
     */
    private String ppFolder = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS + "/Fotos Pencil/";

    private void downloadMemory(final boolean share) {
        // Switches to the UI thread because the toasts and view visibility changes below must run
        // there.
        download((hasSucceeded, result) -> context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasSucceeded) {
                    // A share value of true leads to the share sheet and false to the image
                    // viewer; verifyPermissions passes false.
                    if (share) {
                        openPhoto((File) result, false);
                    } else {
                        openPhoto((File) result, true);
                    }
                    if(!memory2.isVideo)
                        Toast.makeText(context, context.getString(R.string.foto_guardada_con_exito), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, context.getString(R.string.video_guardado_con_exito), Toast.LENGTH_SHORT).show();
                } else {
                    if(!memory2.isVideo)
                        Toast.makeText(context, context.getString(R.string.error_al_descargar_la_foto), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, context.getString(R.string.error_al_descargar_el_video), Toast.LENGTH_SHORT).show();
                }
                // Runs on success and on failure, so the spinner started in verifyPermissions is
                // always cleared.
                moreOptionsView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * Has the media scanner index the file first, because the content Uri handed to the callback
     * is what the outgoing intent carries.
     */
    final void openPhoto(File file, final boolean gallery) {

        MediaScannerConnection.scanFile(context, new String[]{file.toString()},
                null, (path, uri) -> {
                    Intent shareIntent = new Intent();
                    // The viewer intent gets NEW_TASK, while the share intent gets a read grant so
                    // the receiving app can open the Uri.
                    if (gallery) {
                        shareIntent.setAction(Intent.ACTION_VIEW);
                        shareIntent.setDataAndType(uri, "image/*");
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("image/jpeg");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    context.startActivity(shareIntent);
                });
    }

    /**
     * Request codes handed to requestPermissions; they come back with the permission result
     * delivered to the activity.
     */
    private static final int READ_EXTERNAL_STORAGE = 20;
    private static final int WRITE_EXTERNAL_STORAGE = 21;

    /**
     * Checks if the app has permission to read and write device storage.
     * If a permission is missing the user is prompted to grant it, otherwise the selected memory is downloaded.
     */
    private void verifyPermissions() {
        // Check if we have read permission
        int readPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read permission is checked before write, so one tap asks for at most one permission, and
        // neither asks triggers a download.
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            // No tengo permisos para leer
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, READ_EXTERNAL_STORAGE);
        } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No tengo permisos para escribir
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, WRITE_EXTERNAL_STORAGE);
        } else {
            Log.i(TAG, "Si tengo permisos!");
            // Hides the options button and shows the spinner until the download callback reverses
            // them.
            moreOptionsView.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            downloadMemory(false);
        }
    }
}
