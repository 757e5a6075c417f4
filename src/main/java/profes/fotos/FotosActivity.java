/*
 * Pages through the untagged memories and keeps each page's kid tags and caption draft in memory,
 * keyed by file path, until the teacher marks the page ready or deletes it. The pager calls
 * onPageSelected, which stores the caption of the page being left and then lets showPage clamp the
 * index and redraw the counter, buttons, caption box and tag line. The kid grid reads the shared
 * groupKids list, which the KidViewModel observer refills, and grid taps, the kid searcher and the
 * photo and video editors all change the maps for the current path. Results from the editors carry
 * a new file path, so moveState re-keys both maps before the page is redrawn.
 */
package profes.fotos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;

import net.pelravio.pencilprofes.AppCore;
import net.pelravio.pencilprofes.domain.clazz.Kid;
import net.pelravio.pencilprofes.viewmodel.KidViewModel;

import profes.database.LocalDatabase;
import profes.model.Memory;
import profes.tools.Utility;

/**
 * The photos and videos taken and not yet tagged (Memories with status 0), one page each. The
 * teacher tags kids (tap in the group grid, the group cell tags the whole group, or search any
 * kid of the location with KidsSearcherActivity), writes a caption, edits a photo (EditPictures)
 * or trims a video (CutVideosGallery), deletes it, or marks it ready: PhotosManager sets status 1
 * with the kids and caption, and SyncManager uploads it.
 */
public class FotosActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "FotosActivity";
    private static final String USER_PREFERENCES = "userprefs";
    static final int REQUEST_SEARCH_KID = 1;
    static final int REQUEST_EDIT_PICTURE = 2;
    static final int REQUEST_CUT_VIDEO = 3;

    /**
     * Set by the app component's inject call in onCreate, which has to run before the KidViewModel
     * is built from this factory.
     */
    @Inject
    ViewModelProvider.Factory viewModelFactory;
    private KidViewModel kidViewModel;

    private PhotosManager manager;
    private PhotosAdapter photosAdapter;
    private KidsManager kidsManager;
    private KidsAdapter kidsAdapter;
    /**
     * KidsAdapter is handed this same list object, so the observer clears and refills it in place
     * instead of replacing it; a new list would leave the grid showing stale kids.
     */
    private final ArrayList<Kid> groupKids = new ArrayList<>();

    private ViewPager pager;
    private EditText captionText;
    private TextView taggedText;
    private Button readyButton;
    private View cutVideoButton;

    /**
     * Kids tagged (id to display name) and caption typed, per memory path, so moving between
     * pages keeps what was set on each.
     */
    private final HashMap<String, LinkedHashMap<String, String>> tags = new HashMap<>();
    /**
     * Holds a caption only after saveCaption ran for that page; the text box itself is the live
     * value for the page on screen.
     */
    private final HashMap<String, String> captions = new HashMap<>();
    /**
     * Index into manager.getMemories(). It is kept in range by showPage, and stays 0 when the list
     * is empty, so currentMemory() then returns null.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos);
        ((AppCore) getApplication()).getAppComponent().inject(this);
        kidViewModel = ViewModelProviders.of(this, viewModelFactory).get(KidViewModel.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.fotos_title);
        toolbar.setBackgroundResource(R.drawable.navigation_header);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_status_bar));
        }

        pager = findViewById(R.id.photos_pager);
        captionText = findViewById(R.id.caption_text);
        taggedText = findViewById(R.id.fotos_tagged_kids);
        readyButton = findViewById(R.id.fotos_ready);
        cutVideoButton = findViewById(R.id.fotos_cut_video);
        findViewById(R.id.edit_button).setOnClickListener(this);
        findViewById(R.id.delete_memories_button).setOnClickListener(this);
        findViewById(R.id.fotos_search_kid).setOnClickListener(this);
        cutVideoButton.setOnClickListener(this);
        readyButton.setOnClickListener(this);

        // The manager reads the untagged memories and sets the toolbar views of this layout.
        manager = new PhotosManager(this);
        photosAdapter = new PhotosAdapter(manager, this);
        pager.setAdapter(photosAdapter);
        pager.addOnPageChangeListener(this);

        // Only the database and the user are needed here; the kids come from the view model.
        kidsManager = new KidsManager(this, true);
        // week[0] is the Monday start and week[1] the Sunday end, passed to KidsAdapter in
        // end-then-start order.
        Date[] week = currentWeek();
        kidsAdapter = new KidsAdapter(kidsManager, this, this, week[1], week[0], groupKids);
        SharedPreferences sharedPreferences = getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
        // The selected group's name, or "" when none was saved.
        kidsAdapter.group = sharedPreferences.getString("group_name_select", "");
        GridView kidsGrid = findViewById(R.id.fotos_kids_grid);
        kidsGrid.setAdapter(kidsAdapter);

        // Fires on every change of the group's kids; a null list empties the grid instead of
        // failing.
        kidViewModel.getModels().observe(this, kids -> {
            groupKids.clear();
            if (kids != null) {
                groupKids.addAll(kids);
            }
            kidsAdapter.notifyDataSetChanged();
        });

        // The first page is drawn before the kids arrive, so the grid starts empty and fills when
        // the observer runs.
        showPage(0);
        // Loads the saved group id, "" when none; the result reaches the grid through the observer
        // above.
        kidViewModel.findKids(sharedPreferences.getString("group_select", ""));
    }

    /**
     * Monday 00:00 and Sunday 23:59:59 of this week, the range KidsAdapter counts memories in.
     */
    private Date[] currentWeek() {
        Calendar monday = Calendar.getInstance();
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        // getMemoriesOfThisWeek compares strictly, so the range starts a moment before Monday.
        monday.add(Calendar.MILLISECOND, -1);
        // Because Monday was moved back by 1 ms, adding 7 days lands on Sunday 23:59:59.999. For
        // example, Monday 00:00:00.000 minus 1 ms is Sunday 23:59:59.999 of the previous week, and
        // one week later is the end of this Sunday.
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DAY_OF_YEAR, 7);
        return new Date[]{monday.getTime(), sunday.getTime()};
    }

    private List<Memory> memories() {
        return manager.getMemories();
    }

    private Memory currentMemory() {
        // Guards against an empty list and against a position left over from a removal.
        if (currentPosition >= 0 && currentPosition < memories().size()) {
            return memories().get(currentPosition);
        }
        return null;
    }

    /**
     * The map is created and stored on first use, so edits to the returned map persist for that
     * path. With no memory, it returns a throwaway map that is never stored, so edits to it are
     * lost.
     */
    private LinkedHashMap<String, String> currentTags() {
        Memory memory = currentMemory();
        if (memory == null) {
            return new LinkedHashMap<>();
        }
        LinkedHashMap<String, String> set = tags.get(memory.path);
        if (set == null) {
            set = new LinkedHashMap<>();
            tags.put(memory.path, set);
        }
        return set;
    }

    /**
     * Shows the page's counter, edit/trim buttons, caption and tagged kids.
     */
    private void showPage(int position) {
        // Clamp to [0, size-1]. With 3 memories, position 5 gives 2. With an empty list,
        // min(position, -1) gives -1 and max(0, -1) gives 0, and currentMemory() returns null.
        currentPosition = Math.max(0, Math.min(position, memories().size() - 1));
        Memory memory = currentMemory();
        // Runs before the null check, so the toolbar is refreshed even when no memory is left.
        manager.reloadToolbar();
        if (memory == null) {
            cutVideoButton.setVisibility(View.GONE);
            readyButton.setEnabled(false);
            taggedText.setText("");
            return;
        }
        manager.labelCounterUpdate(currentPosition);
        manager.checkEditBtn(currentPosition);
        // The trim button only makes sense for videos; onClick checks the type again.
        cutVideoButton.setVisibility(memory.type == Memory.TYPE_VIDEO ? View.VISIBLE : View.GONE);
        String caption = captions.get(memory.path);
        // Pages with no saved caption clear the box, so text typed on another page does not carry
        // over.
        captionText.setText(caption == null ? "" : caption);
        refreshTags();
    }

    private void refreshTags() {
        LinkedHashMap<String, String> set = currentTags();
        // Names are joined in tag order, because the map is a LinkedHashMap. For example, {"7":"A
        // B","9":"C"} shows as "A B, C".
        if (set.isEmpty()) {
            taggedText.setText(R.string.fotos_no_kids_tagged);
        } else {
            StringBuilder names = new StringBuilder();
            for (String name : set.values()) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(name);
            }
            taggedText.setText(getString(R.string.fotos_kids_tagged, names.toString()));
        }
        // Ready needs both a memory and at least one tagged kid; markReady repeats the empty
        // check.
        readyButton.setEnabled(currentMemory() != null && !set.isEmpty());
    }

    /**
     * Needs currentPosition to still point at the page the text belongs to, so it must run before
     * any change of page or reload of the box.
     */
    private void saveCaption() {
        Memory memory = currentMemory();
        if (memory != null) {
            captions.put(memory.path, captionText.getText().toString());
        }
    }

    private static String fullName(String name, String lastname) {
        // An empty or null last name adds no trailing space. For example, ("N", "L") gives "N L",
        // ("N", null) gives "N", and (null, "L") gives " L".
        return (name == null ? "" : name) + (lastname == null || lastname.isEmpty() ? "" : " " + lastname);
    }

    /**
     * KidsAdapter: cell 0 is the whole group (tags every kid of it), the other cells toggle one
     * kid on the memory shown.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentMemory() == null) {
            return;
        }
        LinkedHashMap<String, String> set = currentTags();
        // put replaces an entry that is already there, so tapping the group cell twice adds no
        // duplicates and never removes a tag.
        if (position == 0) {
            for (Kid kid : groupKids) {
                set.put(kid.getId(), fullName(kid.getName(), kid.getLastName()));
            }
        } else if (position - 1 < groupKids.size()) {
            Kid kid = groupKids.get(position - 1);
            // Toggle: a second tap on the same kid untags it.
            if (set.containsKey(kid.getId())) {
                set.remove(kid.getId());
            } else {
                set.put(kid.getId(), fullName(kid.getName(), kid.getLastName()));
            }
        }
        refreshTags();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Memory memory = currentMemory();
        // The result comes back through onActivityResult as REQUEST_SEARCH_KID and is added to the
        // page on screen at that moment.
        if (id == R.id.fotos_search_kid) {
            if (memory == null) {
                return;
            }
            Intent intent = new Intent(this, KidsSearcherActivity.class);
            intent.putExtra("isSearchPhotos", true);
            startActivityForResult(intent, REQUEST_SEARCH_KID);
        } else if (id == R.id.edit_button) {
            // Only photos can be edited. The caption is saved first because the return redraws the
            // box from the captions map after moveState.
            if (memory != null && memory.type == Memory.TYPE_PHOTO) {
                saveCaption();
                Intent intent = new Intent(this, EditPictures.class);
                intent.putExtra("memories_path", memory.path);
                startActivityForResult(intent, REQUEST_EDIT_PICTURE);
            }
        } else if (id == R.id.fotos_cut_video) {
            // Only videos can be trimmed. The caption is saved for the same reason as for editing,
            // and moveState carries it to the trimmed clip's path.
            if (memory != null && memory.type == Memory.TYPE_VIDEO) {
                saveCaption();
                Intent intent = new Intent(this, CutVideosGallery.class);
                intent.putExtra("file_noti", memory.path);
                startActivityForResult(intent, REQUEST_CUT_VIDEO);
            }
        } else if (id == R.id.delete_memories_button) {
            if (memory != null) {
                confirmDelete(memory);
            }
        } else if (id == R.id.fotos_ready) {
            if (memory != null) {
                markReady(memory);
            }
        }
    }

    private void confirmDelete(final Memory memory) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.fotos_sure_to_delete)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.accept, (dialog, which) -> {
                    // Tags and caption for the path are dropped only when the manager reports
                    // success. showPage then clamps the index, so if the list shrank, removing the
                    // last page shows the new last one.
                    if (manager.deleteMemory(memory, currentPosition)) {
                        tags.remove(memory.path);
                        captions.remove(memory.path);
                        photosAdapter.notifyDataSetChanged();
                        showPage(currentPosition);
                    } else {
                        Toast.makeText(this, R.string.fotos_not_deleted, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Kids go as a JSON array of ids and the caption URL-encoded (the uploader decodes it).
     */
    private void markReady(Memory memory) {
        // Reads the live tag map of the current path, so kids tagged from the grid and from the
        // searcher are both included.
        LinkedHashMap<String, String> set = currentTags();
        if (set.isEmpty()) {
            Toast.makeText(this, R.string.fotos_tag_a_kid, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray kidIds = new JSONArray();
        // The ids keep the order in which the kids were tagged.
        for (String kidId : set.keySet()) {
            kidIds.put(kidId);
        }
        // The caption comes straight from the box, trimmed, not from the captions map, so unsaved
        // typing is included.
        String caption = captionText.getText().toString().trim();
        String encodedCaption;
        try {
            // For example, "Day out & fun" becomes "Day+out+%26+fun". UTF-8 is a charset every
            // Java runtime supports, so the raw-text fallback is not expected to run.
            encodedCaption = URLEncoder.encode(caption, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedCaption = caption;
        }
        String path = memory.path;
        // The in-memory Memory is updated only when the manager reports success. This keeps the
        // pager's copy in line with the status it stored, and the draft state for the path is then
        // dropped.
        if (manager.submitMemory(kidIds.toString(), encodedCaption, path, currentPosition)) {
            memory.kids = kidIds.toString();
            memory.caption = encodedCaption;
            memory.status = Memory.READY_FOR_SYNC;
            tags.remove(path);
            captions.remove(path);
            photosAdapter.notifyDataSetChanged();
            // The badges count the week's tagged memories.
            kidsAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.fotos_ready_to_sync, Toast.LENGTH_SHORT).show();
            showPage(currentPosition);
        } else {
            Toast.makeText(this, R.string.fotos_not_saved, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Memory memory = currentMemory();
        if (requestCode == REQUEST_SEARCH_KID) {
            String json = data.getStringExtra("kid_to_bundle");
            if (json != null && memory != null) {
                // The searcher returns a profes.model.Kid as JSON, a different type from the
                // domain Kid used by the grid. A kid who is already tagged only gets their name
                // overwritten.
                profes.model.Kid kid = new Gson().fromJson(json, profes.model.Kid.class);
                if (kid != null && kid.id != null) {
                    currentTags().put(kid.id, fullName(kid.name, kid.lastname));
                    refreshTags();
                }
            }
        } else if (requestCode == REQUEST_EDIT_PICTURE) {
            String path = data.getStringExtra("path");
            if (path != null && memory != null) {
                // EditPictures already moved the database row to the new file.
                moveState(memory.path, path);
                // Uses the new path; the caption and tags were moved to it on the line before.
                manager.updatePhoto(path, currentPosition);
                photosAdapter.notifyDataSetChanged();
                showPage(currentPosition);
            }
        } else if (requestCode == REQUEST_CUT_VIDEO) {
            String path = data.getStringExtra("video");
            if (path != null && memory != null) {
                // CutVideosGallery stored the trimmed clip as a new memory; the untrimmed one goes.
                String oldPath = memory.path;
                // When the trimmer returns the same path, the row is kept, since deleting it would
                // remove the clip that is going to be shown.
                if (!oldPath.equals(path)) {
                    new LocalDatabase(this).delete(memory);
                }
                moveState(oldPath, path);
                // Drops the old entry from the manager's list before insertVideo adds the trimmed
                // clip.
                memories().remove(currentPosition);
                // Falls back to the original memory's date text when the trimmer sends no Date.
                Object date = data.getSerializableExtra("date");
                String dateString = date instanceof Date
                        ? Utility.getStringFromDate((Date) date, Utility.COMPLETE_DATE_FORMAT)
                        : memory.date;
                manager.insertVideo(path, dateString);
                photosAdapter.notifyDataSetChanged();
                // The trimmed clip is now page 0, and the box still shows its caption.
                currentPosition = 0;
                pager.setCurrentItem(0, false);
                showPage(0);
            }
        }
    }

    /**
     * Re-keys both maps from the old file path to the new one. A path with nothing stored leaves
     * the maps unchanged.
     */
    private void moveState(String oldPath, String newPath) {
        LinkedHashMap<String, String> set = tags.remove(oldPath);
        if (set != null) {
            tags.put(newPath, set);
        }
        String caption = captions.remove(oldPath);
        if (caption != null) {
            captions.put(newPath, caption);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // currentPosition still holds the page being left at this point, so the caption is stored
        // under that page's path before showPage moves the index.
        saveCaption();
        showPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes the screen; unsent tags and captions exist only in this
        // activity and are dropped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
