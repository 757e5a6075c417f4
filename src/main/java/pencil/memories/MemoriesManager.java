/*
 * Loads one child's memories (photos and videos) or monthly album summaries from a remote API on a
 * background thread, parses the JSON into in-memory lists, and serves counts and items to a
 * sectioned list through getters. In list mode, loadMemories pages through results LIMIT at a time
 * and keeps each memory in a flat list, in a per-month album and in an id map. With an album given
 * to the constructor, it fetches that month's photos instead. loadAlbums fills albums and year
 * groups. Each load reports to MemoriesListener from the loader thread, and a new load starts only
 * while isLoading is false.
 */
package pencil.memories;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.Kid;
import profes.model.LoggedUser;
import profes.model.MemoriesAlbum;
import profes.model.Memory2;

public class MemoriesManager {
    private static final String TAG = "MemoriesManager";
    /**
     * Gives the full Spanish month name and the year with a lowercase first letter, e.g. "marzo
     * 2023", which add() capitalizes to "Marzo 2023" for album titles.
     */
    private final SimpleDateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMMM yyyy", new Locale("es", "ES"));
    private LocalDatabase db;
    private MemoriesListener listener;
    private MemoriesAlbum album;
    /**
     * Becomes true when a load starts; loadLatestMemories reads it first to know whether the
     * current request is the very first.
     */
    private boolean hasRequestedLoad;
    /**
     * Set only when a load fails while nothing is held (first request or empty lists), so a later
     * failure keeps the content already shown; a successful response clears it.
     */
    private boolean hasFailed;
    /**
     * Volatile because the loader thread clears it while the caller's thread reads it in
     * loadMemories and loadAlbums.
     */
    private volatile boolean isLoading;
    private LoggedUser me;
    private Kid kid;
    private ArrayList<Kid> myKids;
    /**
     * Month groups in list mode, or album summaries in album mode.
     */
    private ArrayList<MemoriesAlbum> albums = new ArrayList<>();
    private ArrayList<Memory2> memories = new ArrayList<>();
    /**
     * Index the list-mode data by id so that add() can merge a memory that arrives again.
     */
    private HashMap<Integer, MemoriesAlbum> albumsMap = new HashMap<>();
    private HashMap<Long, Memory2> memoriesMap = new HashMap<>();
    /**
     * Album mode only: albums grouped by year, in the order each year first appears.
     */
    private ArrayList<YearOfAlbums> yearsOfAlbums = new ArrayList<>();
    /**
     * Offset of the next page in list mode, advanced in LIMIT steps by the loader.
     */
    private int skip;
    private static final int LIMIT = 25;
    public static final int TYPE_LIST = 1;
    public static final int TYPE_ALBUM = 2;
    private Logger logger;

    /**
     * With no album set, loads go to the child's paged memory list.
     */
    public MemoriesManager(Context context, MemoriesListener listener, String kidId, String kidCC) {
        init(context, listener, kidId, kidCC);
    }

    /**
     * Setting album before init makes every load fetch that album's year and month; the logger is
     * created again after init, outside the catch that can end init early.
     */
    public MemoriesManager(Context context, MemoriesListener listener, MemoriesAlbum album, String kidId, String kidCC) {
        this.album = album;
        init(context, listener, kidId, kidCC);
        logger = new Logger(context, me, 4);
    }

    /**
     * Clears paging, flags and every collection, then re-runs init with kid id "0" and an empty
     * cc, keeping the current listener; album is kept, so an album-mode manager stays in that
     * mode.
     */
    public void reset(Context context) {
        skip = 0;
        isLoading = false;
        hasRequestedLoad = false;
        hasFailed = false;
        albums.clear();
        memories.clear();
        albumsMap.clear();
        memoriesMap.clear();
        yearsOfAlbums.clear();
        init(context, listener, "0", "");
        Log.i(TAG, "Finish reset");
    }

    /**
     * Reads the signed-in user and their kids from the local database and builds a Kid holding
     * only id and cc. A NullPointerException is swallowed, leaving every field after the failing
     * step, such as listener and logger, as it was.
     */
    private void init(Context context, MemoriesListener listener, String kidId, String kidCC) {
        try {
            db = new LocalDatabase(context);
            me = db.getMe();
            myKids = db.getKids(0);
            kid = new Kid();
            // kidId is typed String, so String.valueOf takes the Object overload and a null id
            // becomes the text "null".
            kid.id = String.valueOf(kidId);
            kid.cc = kidCC;
            Log.i(TAG, "Actual Kid: " + kid.toString());
            this.listener = listener;
            logger = new Logger(context, me, 4);
        } catch (NullPointerException e){

        }
    }

    public void setListener(MemoriesListener listener) {
        this.listener = listener;
    }

    public boolean hasRequestedLoad() {
        return hasRequestedLoad;
    }

    public boolean hasFailed() {
        return hasFailed;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * List mode fills memories and album mode fills albums, so the larger size is the item count
     * of whichever mode has loaded.
     */
    public int countAllMemoriesOrAlbums() {
        return Math.max(memories.size(), albums.size());
    }

    /**
     * List mode: one section per month album, whose rows countItemsInSection counts.
     */
    public int countSections() {
        return albums.size();
    }

    public int countItemsInSection(int section) {
        return albums.get(section).memories.size();
    }

    // Methods for 'Album' mode (grouped in a collection of albums)
    public int countYears() {
        return yearsOfAlbums.size();
    }

    public int countAlbumsAtSection(int section) {
        return yearsOfAlbums.get(section).albums.size();
    }

    public MemoriesAlbum getAlbum(int section) {
        return albums.get(section);
    }

    public Memory2 getMemory(int section, int index) {
        return albums.get(section).memories.get(index);
    }

    public String getNameForCollectionAtSection(int section) {
        return yearsOfAlbums.get(section).id + "";
    }

    public MemoriesAlbum getAlbumCollection(int section, int row) {
        return yearsOfAlbums.get(section).albums.get(row);
    }

    /**
     * Returns false without making a request while a load is running; firstLoad requests from
     * offset 0 instead of skip.
     */
    public boolean loadMemories(boolean firstLoad) {
        if (!isLoading) {
            isLoading = true;
            loadLatestMemories(firstLoad);
            return true;
        }
        return false;
    }

    // Memory methods
    private void loadLatestMemories(boolean firstLoad) {
        // Captured before the flag is set, so the loader knows whether this was the first request
        // ever made.
        boolean isFirstRequest = !hasRequestedLoad;
        hasRequestedLoad = true;

        int s;
        if (firstLoad) {
            s = 0;
        } else {
            s = skip;
        }
        // Local copy of the offset, since the lambda needs an effectively final value; it shadows
        // the field, which the thread reaches as MemoriesManager.this.skip.
        final int skip = s;

        Log.i(TAG, "Loading memories... skip=" + skip);
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                String url;
                // The album URL passes skip but no take, while the list URL asks for LIMIT items
                // starting at skip.
                if (MemoriesManager.this.album == null) {
                    url = "https://api.school-memories.example/memory-maker/mykid?skip=" + skip + "&take=" + LIMIT + "&kid-id=" + kid.id + "&location-id=" + me.location;
                } else {
                    url = "https://api.school-memories.example/get-photos-by-date?year=" + album.year + "&month=" + album.month + "&cc=" + kid.cc +
                            "&d=" + me.daycare + "&l=" + me.location + "&skip=" + skip + "&web=1";
                }
                Log.i(TAG, "loadLatestMemories url: " + url);
                long start = System.currentTimeMillis();

                logger.logRequest(url, "");

                Request request = new Request.Builder().url(url).get()
                        .header("Authorization", "Bearer " + me.token)
                        .build();
                Call call = client.newCall(request);
                // Runs the request synchronously with Firebase Performance tracing, blocking this
                // thread, which is why the load runs off the caller's thread.
                Response response = FirebasePerfOkHttpClient.execute(call);
                Log.i(TAG, "loadMemories response code: " + response.code());
                String responseContent = response.body().string();
                Log.i(TAG, "loadMemories response: " + responseContent);

                long duration = System.currentTimeMillis() - start;
                logger.logResponse(url, response.code(), responseContent.length(), duration);

                // Size before parsing; the difference after parsing is the added count given to
                // the listener. Here memories is still the field, as the local of the same name is
                // declared below.
                int oldMem = memories.size();
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(responseContent);
                    JSONArray memories = json.getJSONArray("memories");
                    readMemories(memories);
                    hasFailed = false;

                    // A first load leaves the offset at least one page in; a later load moves it on
                    // by 25 only if it grew the list, so a page that added nothing is requested again.
                    if (firstLoad) {
                        // Example: a first load with skip 0 sets it to 25, while a refresh after
                        // paging to 75 keeps 75. Memories already held are replaced by id, so a
                        // re-fetched page does not grow the list.
                        MemoriesManager.this.skip = Math.max(MemoriesManager.this.skip, LIMIT);
                    } else if (MemoriesManager.this.memories.size() > oldMem) {
                        MemoriesManager.this.skip += LIMIT;
                    }
                } else {
                    // An HTTP error leaves skip and the held items unchanged; hasFailed is set
                    // only when there is nothing to show.
                    if (isFirstRequest || countAllMemoriesOrAlbums() == 0) {
                        hasFailed = true;
                    }
                }
                // Example: a response in 120 ms sleeps another 380 ms.
                if (duration < 500) {
                    try {
                        Thread.sleep(500 - duration); // keep the load at least 500 ms long
                    } catch (Exception e) {
                    }
                }
                // Called on the loader thread, not the main thread. When an exception reaches the
                // outer catch, it is called there as a failure instead.
                listener.onMemoriesLoaded(TYPE_LIST, response.isSuccessful(), MemoriesManager.this.memories.size(), MemoriesManager.this.memories.size() - oldMem);
            } catch (Exception e) {
                // Catches network errors, a body without a memories array and exceptions that
                // escape readMemories; the listener then gets success false and zero added.
                e.printStackTrace();
                if (isFirstRequest || countAllMemoriesOrAlbums() == 0) {
                    hasFailed = true;
                }
                listener.onMemoriesLoaded(TYPE_LIST, false, MemoriesManager.this.memories.size(), 0);
            }
            // Cleared only after the listener returns, so a loadMemories call made inside the
            // callback returns false.
            isLoading = false;
        }).start();
    }

    private boolean isMyKid(String otherKidId) {
        for (Kid kid : myKids) {
            if (kid.id.equals(otherKidId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses each entry into a Memory2 and merges it through add(). A JSONException on one entry
     * logs it and skips only that entry; an empty photos array is one such case, since index 0 is
     * missing. Only the first photo of an entry is used.
     */
    private void readMemories(JSONArray memories) {
        long start = System.currentTimeMillis();

        Log.i(TAG, "Memories to read: " + memories.length());
        for (int i = 0; i < memories.length(); i++) {
            try {
                JSONObject memory = memories.getJSONObject(i);
                JSONArray photos = memory.getJSONArray("photos");
                JSONObject media = photos.getJSONObject(0);

                Memory2 geme = new Memory2();
                geme.id = memory.getLong("id");
                geme.isVideo = memory.getString("type").equals("V");
                geme.caption = memory.getString("caption");
                geme.source = media.getString("photo");
                geme.thumbnail = media.getString("thumbnail");
                geme.parseDate(memory.getString("date"));

                boolean add = true;
                if (geme.isVideo) {
                    // A video source holds two parts joined by "~": the second becomes the
                    // playable source, and the fifth "/" segment of the first becomes videoID,
                    // e.g. "p0/p1/p2/p3/p4" gives "p4". With no "~" the video is dropped. A first
                    // part with fewer than five segments throws ArrayIndexOutOfBoundsException,
                    // which the per-entry catch does not handle, so the loader's outer catch ends
                    // the load.
                    String[] videos = geme.source.split("~");
                    if (videos.length > 1) {
                        geme.source = videos[1];
                        String[] idSplit = videos[0].split("/");
                        geme.videoID = idSplit[4];
                    } else {
                        add = false;
                    }
                }

                try {
                    // Failures here, including a missing kids array, are caught on their own, so
                    // the memory is still added with whichever of kidsCount and onlyMyKids was not
                    // yet set left at its default.
                    JSONArray kids = memory.getJSONArray("kids");
                    geme.kidsCount = kids.length();

                    // Stays true only when every tagged kid is one of the user's own; an empty
                    // kids array leaves it true.
                    boolean onlyMyKids = true;
                    for (int j = 0; j < kids.length(); j++) {
                        JSONObject kid = kids.getJSONObject(j);
                        if (!isMyKid(kid.getString("id"))) {
                            onlyMyKids = false;
                            break;
                        }
                    }
                    geme.onlyMyKids = onlyMyKids;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (add) {
                    add(geme);
                }
            } catch (JSONException e) {
                logger.log(e, "MemoriesManager.readMemories()");
                e.printStackTrace();
            }
        }
        Log.i(TAG, "Memories read: " + this.memories.size());
        Log.i(TAG, "Time to read memories: " + (System.currentTimeMillis() - start));
        sortAll();
    }

    /**
     * Merges one memory into the flat list, its month album and the id map, creating the album the
     * first time its id appears. A memory whose id is already held replaces the held copy instead
     * of being added twice, so a reloaded page leaves the counts unchanged.
     */
    private void add(Memory2 memory) {
        if (memoriesMap.get(memory.id) != null) { // Add or update
            MemoriesAlbum album = albumsMap.get(memory.getAlbumId());
            if (album == null) {
                album = new MemoriesAlbum(memory.getAlbumId());
                try {
                    // Example: a date in March 2023 gives "Marzo 2023". Any Exception or Error
                    // from formatting leaves an empty title instead of failing the add.
                    StringBuilder sb = new StringBuilder(MONTH_YEAR_FORMAT.format(memory.getDate()));
                    sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                    album.title = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    album.title = "";
                } catch (Error e) {
                    e.printStackTrace();
                    album.title = "";
                }
                albums.add(album);
                albumsMap.put(album.id, album);
            }

            // The held copy is removed from the album the new copy belongs to, then the new copy
            // is appended; sortAll puts it back in order afterwards.
            album.memories.remove(memoriesMap.get(memory.id));
            // Removal by object, so earlier removals in the same batch do not shift the target.
            this.memories.remove(memoriesMap.get(memory.id));
            album.memories.add(memory);
            memoriesMap.remove(memory.id);
            memoriesMap.put(memory.id, memory);
            this.memories.add(memory);
        } else {
            MemoriesAlbum album = albumsMap.get(memory.getAlbumId());
            if (album == null) {
                album = new MemoriesAlbum(memory.getAlbumId());
                try {
                    StringBuilder sb = new StringBuilder(MONTH_YEAR_FORMAT.format(memory.getDate()));
                    sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                    album.title = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    album.title = "";
                } catch (Error e) {
                    e.printStackTrace();
                    album.title = "";
                }
                albums.add(album);
                albumsMap.put(album.id, album);
            }
            album.memories.add(memory);
            memoriesMap.put(memory.id, memory);
            this.memories.add(memory);
        }
    }

    /**
     * Sorts each album's memories, the flat list and the albums by their own compareTo, then
     * stores each memory's flat position in index. yearsOfAlbums and each year's list keep arrival
     * order, since only albums is sorted.
     */
    private void sortAll() {
        long start = System.currentTimeMillis();
        for (MemoriesAlbum album : albums) {
            Collections.sort(album.memories);
        }
        Collections.sort(memories);
        Collections.sort(albums);
        for (int i = 0; i < memories.size(); i++) {
            memories.get(i).index = i;
        }
        Log.i(TAG, "Time to sort: " + (System.currentTimeMillis() - start));
    }

    /**
     * Maps a section and row to the memory's position in the flat list, through the index set by
     * sortAll.
     */
    public int getPositionOfMemory(int section, int index) {
        return albums.get(section).memories.get(index).index;
    }
    /**
     * Finds the memory's id in the albums and returns {section, row}; e.g. row 2 of the third
     * album gives {2, 2}. When no album holds it the result is {0, 0}, the same as the first row
     * of the first section.
     */
    public int[] getPositionOfMemory(int memoryIndex) {
        long id = memories.get(memoryIndex).id;
        int[] position = new int[2];
        for(int i = 0; i<albums.size(); i++) {
            MemoriesAlbum album = albums.get(i);
            for (int j = 0; j < album.memories.size(); j++) {
                Memory2 mem = album.memories.get(j);
                if (mem.id == id) {
                    position[0] = i;
                    position[1] = j;
                    return position;
                }
            }
        }

        return position;
    }

    public int countMemories() {
        return memories.size();
    }

    public Memory2 getMemory(int position) {
        return memories.get(position);
    }

    // Albums mode
    public boolean loadAlbums() {
        if (!isLoading) {
            isLoading = true;
            loadAllAlbums();
            return true;
        }
        return false;
    }

    private void loadCacheAlbums() {
        albums.clear();
        yearsOfAlbums.clear();
    }

    /**
     * Fetches every album of the child in one request, with no paging.
     */
    private void loadAllAlbums() {
        hasRequestedLoad = true;

        Log.i(TAG, "Loading albums...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    String url = "https://api.school-memories.example/kid/albums/" + kid.id + "?location-id=" + me.location + "&web=1";
                    Log.i(TAG, "loadLatestAlbums url: " + url);
                    long start = System.currentTimeMillis();

                    logger.logRequest(url, "");

                    Request request = new Request.Builder().url(url)
                            .get()
                            .header("Authorization", "Bearer " + me.token)
                            .build();
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    Log.i(TAG, "loadAlbums response code: " + response.code());
                    String responseContent = response.body().string();

                    long duration = System.currentTimeMillis() - start;
                    logger.logResponse(url, response.code(), responseContent.length(), duration);

                    // A successful response replaces the previous albums and year groups, since
                    // both are cleared before parsing; a failed one keeps them and leaves
                    // hasFailed untouched.
                    if (response.isSuccessful()) {
                        albums.clear();
                        yearsOfAlbums.clear();
                        JSONObject json = new JSONObject(responseContent);
                        JSONArray memories = json.getJSONArray("albums");
                        readAlbums(memories);
                        hasFailed = false;

                        saveAlbumsInCache();
                    }
                    if (duration < 500) {
                        try {
                            Thread.sleep(500 - duration); // keep the load at least 500 ms long
                        } catch (Exception e) {
                        }
                    }
                    // total and added are both the album count, as each success rebuilds the whole
                    // list; after an HTTP error the old count is passed for both.
                    listener.onMemoriesLoaded(TYPE_ALBUM, response.isSuccessful(), albums.size(), albums.size());
                } catch (Exception e) {
                    logger.log(e, "MemoriesManager.loadAllAlbums()");
                    e.printStackTrace();
                    // hasFailed is set only when no albums are held from an earlier load.
                    if (albums.isEmpty()) {
                        hasFailed = true;
                    }
                    listener.onMemoriesLoaded(TYPE_ALBUM, false, albums.size(), 0);
                }
                isLoading = false;
            }
        }).start();
    }

    /**
     * Builds each MemoriesAlbum from year, month and the current kid id, plus counter and
     * albumCover; a JSONException on one entry logs it and skips that album.
     */
    private void readAlbums(JSONArray albums) {
        long start = System.currentTimeMillis();
        for (int i = 0; i < albums.length(); i++) {
            try {
                JSONObject albumObject = albums.getJSONObject(i);
                MemoriesAlbum album = new MemoriesAlbum(albumObject.getInt("year"), albumObject.getInt("month"), kid.id);
                album.count = albumObject.getInt("counter");
                album.cover = albumObject.getString("albumCover");

                // Resolves to add(MemoriesAlbum) by the argument type, not the memory overload.
                add(album);
            } catch (JSONException e) {
                logger.log(e, "MemoriesManager.readAlbums()");
                e.printStackTrace();
            }
        }
        Log.i(TAG, "Time to read albums: " + (System.currentTimeMillis() - start));
        sortAll();
    }

    /**
     * Files the album under its year group, creating the group the first time the year appears,
     * and appends it to the flat list. Example: May 2023, April 2023 and December 2022 give two
     * groups, 2023 with two albums and 2022 with one. albumsMap is not used here, so the same
     * album sent twice is held twice.
     */
    private void add(MemoriesAlbum album) {
        YearOfAlbums year = null;
        for (int i = 0; i < yearsOfAlbums.size(); i++) {
            YearOfAlbums yearOfAlbums = yearsOfAlbums.get(i);
            if (yearOfAlbums.id == album.year) {
                year = yearOfAlbums;
            }
        }
        if (year == null) {
            year = new YearOfAlbums(album.year);
            yearsOfAlbums.add(year);
        }
        year.albums.add(album);
        this.albums.add(album);
    }

    private void saveAlbumsInCache() {
    }

    /**
     * type is TYPE_LIST or TYPE_ALBUM; total is the size held after the load, and added is the
     * growth in list mode, the whole album count in album mode, and 0 after an exception.
     */
    public interface MemoriesListener {
        void onMemoriesLoaded(int type, boolean success, int total, int added);
    }
}
