/*
 * Keeps the current user's memories, photos and videos, in a list loaded from the local database
 * with the newest first, and keeps the activity's toolbar widgets in step with it. The constructor
 * loads and sorts the list, drops entries whose files are gone, then refreshes the toolbar.
 * savePhoto and insertVideo push new entries to the front; submitMemory and deleteMemory remove
 * entries by pager position. Each of these list changes is followed by reloadToolbar posted to the
 * UI thread, since it touches the activity's views. PhotosAdapter reads this same list object, so
 * the pager needs notifying after each change.
 */
package profes.fotos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pekiz.gsk.pekizprofes.R;
import com.yanzhenjie.album.task.DefaultAlbumLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import profes.database.LocalDatabase;
import profes.model.Memory;
import profes.tools.Utility;

public class PhotosManager {

    private static final String TAG = "PhotosManager";
    private ArrayList<Memory> memories = new ArrayList<>();
    private LocalDatabase db;
    private Activity context;

    public PhotosManager(Activity context) {
        this.db = new LocalDatabase(context);
        this.context = context;
        this.memories = this.db.getMemories(db.getMe().id, 0);
        // Sorts by date text, descending and ignoring case; this is newest first only when the
        // stored date format sorts as text in time order. Entries added later go to index 0
        // without re-sorting.
        Collections.sort(this.memories, new Comparator<Memory>() {
            public int compare(Memory m1, Memory m2) {
                return m2.date.compareToIgnoreCase(m1.date);
            }
        });
        // Runs after loading so the positions the pager later sees refer only to entries whose
        // files are on disk.
        validateEmptyMemories();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadToolbar();
            }
        });
    }

    /**
     * Deletes from both the database and the list each memory whose file no longer exists. After a
     * removal, i is stepped back so the entry shifted into slot i is checked too: with A, B, C and
     * B missing, B goes at i = 1, i drops to 0, and the loop moves on to check C at 1. An
     * exception stops the scan partway and is only printed.
     */
    private void validateEmptyMemories() {
        int cant = 0;
        int no_exists = 0;
        try {
            for (int i = 0; i < this.memories.size(); i++) {
                String path = this.memories.get(i).path;
                File file = new File(path);
                cant += 1;
                if (!file.exists()) {
                    no_exists += 1;
                    this.db.delete(this.memories.get(i));
                    this.memories.remove(i);
                    i--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Memory> getMemories() {
        return this.memories;
    }


    /**
     * Guesses the MIME type from the file name's extension alone, not the content; a name with no
     * known extension gives null and so false.
     */
    public static boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    /**
     * Same name-based guess as isImageFile, with both the path and the guessed type logged.
     */
    public static boolean isVideoFile(String path) {
        Log.i(TAG, "PATH: " + path);
        String mimeType = URLConnection.guessContentTypeFromName(path);
        Log.i(TAG, "mimeType: " + mimeType);
        return mimeType != null && mimeType.startsWith("video");
    }

    /**
     * Decodes the whole image at full size, then asks the library's sample-size calculation about
     * the pager's current width and height. When that factor is above 1, it overwrites the file in
     * place with a copy halved on each side at JPEG quality 70, so 4000x3000 becomes 2000x1500
     * whatever the factor.
     */
    public void getResizedBitmap(File file, ViewPager view) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth != 0 && options.outHeight != 0) {
            options.inSampleSize = DefaultAlbumLoader.calculateInSampleSize(options, view.getWidth(), view.getHeight());
            if (DefaultAlbumLoader.calculateInSampleSize(options, view.getWidth(), view.getHeight()) > 1) {
                Bitmap photo = Bitmap.createScaledBitmap(bitmap, options.outWidth / 2, options.outHeight / 2, true);
                // try-with-resources closes the stream even when compressing throws; the exception
                // then leaves the method.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.flush();
                }
                photo.recycle();
            } else {
                Log.e("rezize_no", "no_hay_necesidad");
            }

        }
    }

    public void savePhoto(String path) {
        Log.i(TAG, "SAVE PHOTO PATH---->>>"+path);
        Date date = new Date(System.currentTimeMillis());
        Memory memo = new Memory();
        memo.taker = this.db.getMe().id;
        memo.group = this.db.getMe().group;
        memo.orientation = "L";
        // The date is stored as a string in the same format the constructor sorts on.
        memo.date = Utility.getStringFromDate(date, Utility.COMPLETE_DATE_FORMAT);
        memo.type = 0; // 0: Photo
        memo.path = path;
        memo.status = 0;
        memo.kids = "";
        memo.caption = "";
        this.db.insert(memo);
        // Index 0 matches the newest-first order and shifts every existing position up by one.
        this.memories.add(0, memo);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadToolbar();
            }
        });
    }

    /**
     * Marks the memory that source names as status 1 in the database and, only if that update
     * succeeds, drops the entry at position from the list. Nothing checks that position and source
     * refer to the same memory, so the caller must keep them matched.
     */
    public boolean submitMemory(String kidsString, String desc, String source, final int position) {
        if (this.db.updateMemoryWithStatus(kidsString, desc, source, 1)) {
            Log.i(TAG, "PUDO ACTUALIZAR EL MEMORY");
            memories.remove(position);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadToolbar();
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Changes the path on the list entry at position in place; position must be within the list,
     * or get throws IndexOutOfBoundsException.
     */
    public void updatePhoto(String path, Integer position) {
        Log.i(TAG, "UPDATE PHOTO PATH---->>>"+path);
        Memory memory = this.memories.get(position);
        memory.path = path;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadToolbar();
            }
        });
    }

    /**
     * Builds a pending video memory (type 1) with the caller's date string and puts it at the list
     * front, as savePhoto does for photos.
     */
    public void insertVideo(String path, String fecha_video) {
        Log.i(TAG, "SAVE VIDEO PATH---->>>"+path);
        Memory memo = new Memory();
        memo.taker = db.getMe().id;
        memo.group = db.getMe().group;
        memo.orientation = "L";
        memo.date = fecha_video;
        memo.type = 1;
        memo.path = path;
        // 0: pending, 1: submitted
        memo.status = 0;
        memo.kids = "";
        memo.caption = "";
        this.memories.add(0, memo);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadToolbar();
            }
        });
    }

    /**
     * Shows the empty placeholder and hides the counter, caption, delete and edit controls when
     * the list is empty, and does the reverse otherwise. The edit button is never shown here;
     * checkEditBtn decides it per page. A view missing from the layout raises an exception that is
     * printed and skips the rest of the updates.
     */
    public void reloadToolbar() {
        try {
            if (this.memories.size() > 0) {
                context.findViewById(R.id.empty_pager).setVisibility(View.GONE);
                context.findViewById(R.id.delete_memories_button).setVisibility(View.VISIBLE);
                context.findViewById(R.id.caption_text).setVisibility(View.VISIBLE);
                context.findViewById(R.id.memories_counter).setVisibility(View.VISIBLE);
            } else {
                context.findViewById(R.id.empty_pager).setVisibility(View.VISIBLE);
                context.findViewById(R.id.memories_counter).setVisibility(View.GONE);
                context.findViewById(R.id.edit_button).setVisibility(View.GONE);
                context.findViewById(R.id.delete_memories_button).setVisibility(View.GONE);
                context.findViewById(R.id.caption_text).setVisibility(View.GONE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Hides the edit button for videos (type 1) and shows it for any other type; curr_position
     * must be a valid index.
     */
    public void checkEditBtn(int curr_position) {
        if (this.memories.get(curr_position).type == 1) {
            context.findViewById(R.id.edit_button).setVisibility(View.GONE);
        } else {
            context.findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * counter is the zero-based page index, shown one-based: counter 2 in a list of 5 reads "3 de
     * 5". Nothing changes for an empty list.
     */
    public void labelCounterUpdate(int counter) {
        // My memories
        // Label counter
        if (!memories.isEmpty()) {
            ((TextView) context.findViewById(R.id.memories_counter)).
                    setText(
                            ((counter + 1) + " de " + memories.size())
                    );
        }
    }

    /**
     * Removes the database record and file for memorie, then the list entry at position, by index
     * rather than by object, so position must be memorie's index. An empty list returns false at
     * once, and a failed database delete leaves the file and the list untouched.
     */
    public boolean deleteMemory(Memory memorie, int position) {

        if (this.memories != null && !this.memories.isEmpty()) {
            File file = new File(memorie.path);

            // The list entry is removed only when the database delete succeeds.
            if (this.db.delete(memorie)) {
                file.delete();
                this.memories.remove(position);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadToolbar();
                    }
                });
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
