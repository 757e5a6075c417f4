/*
 * Keeps the signed-in user's folder and document lists, fills each one from the local database and
 * then from the files web service, and opens or downloads the documents. Each load runs on a new
 * thread. It clears the list, reports the cached rows through a callback whose second argument is
 * true, then fetches the server list, swaps it in, reports again with false and rewrites the
 * cache. The position-based methods read whichever list is current, so a folder must be loaded
 * before its documents are indexed. Downloads run under a lock on the manager, with a timed
 * progress estimate running beside the transfer, and save the file under the Downloads folder.
 * Opening hands that file to another app through a content URI.
 */
package profes.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pekiz.gsk.pekizprofes.R;
import com.squareup.okhttp.RequestBody;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.Document;
import profes.model.Folder;
import profes.model.LoggedUser;
import profes.statistics.StatisticsAgent;
import profes.tools.KSONObject;
import profes.tools.NetConstants;
import profes.tools.ProgressListener;
import profes.util.Connectivity;
import profes.util.DefaultCallback;
import profes.util.FileCallback;

/**
 * Loads, downloads and the seen request each start their own thread, and every callback is invoked
 * on that thread, not on the caller's.
 */
public class FilesManager {
    public static final String GOOGLE_CALENDAR = "com.google.android.calendar";
    /**
     * Package names of viewer apps. The store dialog offers the one that matches the extension
     * when no installed activity can show the document.
     */
    private static final String GOOGLE_DOCUMENTS = "com.google.android.apps.docs.editors.docs";
    private static final String GOOGLE_PHOTOS = "com.google.android.apps.photos";
    private static final String GOOGLE_PDF = "com.google.android.apps.pdfviewer";
    private static final String GOOGLE_SLIDES = "com.google.android.apps.docs.editors.slides";
    private static final String GOOGLE_SHEETS = "com.google.android.apps.docs.editors.sheets";
    private static final String TAG = "FilesManager";
    /**
     * Read buffer size in downloadFile: 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * Destination for downloads, and the folder where cached documents are checked for local
     * copies. It is fixed at construction.
     */
    private final File LOCAL_FOLDER;
    private Context context;
    private LocalDatabase db;
    /**
     * Read only in the constructor. Its id, location and token feed every request this manager
     * sends.
     */
    private LoggedUser me;
    public Logger logger;
    /**
     * Status of the last downloadDocument call: 1 file ready, 2 exception during download, 3 file
     * missing afterwards. It is written by the download thread and read right after it. Downloads
     * share this field and isDownloading, so they run one at a time under a lock on this manager.
     */
    private int hasSucceeded;
    /**
     * True while a transfer is in progress. The progress loops poll it and stop once the download
     * thread sets it back to false.
     */
    private boolean isDownloading;
    /**
     * Both lists are cleared at the start of each load and replaced by a new sorted list after a
     * successful online read, so an index taken before a reload may point at a different entry
     * after it.
     */
    private ArrayList<Folder> folders = new ArrayList<>();
    private ArrayList<Document> documents = new ArrayList<>();
    private boolean isOnline;

    public FilesManager(Context context) {
        this.context = context;
        // The database must exist before getMe, and the user must exist before the logger, which
        // is built with it.
        db = new LocalDatabase(context);
        me = db.getMe();
        logger = new pencil.logger.Logger(context, me, 9);
        String folder = Environment.getExternalStorageDirectory().toString();
        Log.i(TAG, "External storage directory: " + folder);
        // For example, a storage root of /storage/emulated/0 gives /storage/emulated/0/Download.
        LOCAL_FOLDER = new File(folder, Environment.DIRECTORY_DOWNLOADS);
        Log.i(TAG, "Downloads folder: " + LOCAL_FOLDER.getAbsolutePath());
    }

    /*
     * Folders
     */

    public int countFolders() {
        return folders.size();
    }

    public Folder getFolderAt(int position) {
        // Throws IndexOutOfBoundsException for a position outside the current list.
        return folders.get(position);
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * The callback may fire twice: once with (true, true) when the cache holds folders, then once
     * with the online outcome and false.
     */
    public void loadFolders(final DefaultCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first so the cached rows are not appended to the previous folder
                    // list.
                    folders.clear();

                    /* Read from local first */
                    try {
                        // A cache failure is logged and ignored, and the online read below still
                        // runs.
                        loadCacheFolders();
                    } catch (Exception e) {
                        logger.log(e, "FilesManager.loadFolders()");
                        Log.i(TAG, "Fail to load cache folders");
                        e.printStackTrace();
                    }
                    // Reported only when the cache gave rows. With an empty cache the caller hears
                    // just the online result.
                    if (folders.size() > 0) {
                        Collections.sort(folders);
                        callback.onFinishProcess(true, true);
                    }

                    /* Read online */
                    ArrayList<Folder> new_folders = new ArrayList<>();
                    OkHttpClient client = new OkHttpClient();

                    // Both ids go in the query string. For example, location 4 and user 17 give
                    // ?location-id=4&user-id=17. The token goes in the Authorization header
                    // instead.
                    String getQuery = "?location-id=" + me.location + "&user-id=" + me.id;
                    logger.logRequest("https://api.files-service.example/get-folders", getQuery);
                    String s = "https://api.files-service.example/get-folders" + getQuery;
                    Log.i(TAG, "folders url: " + s);

                    long requestInit = System.currentTimeMillis();
                    // The monitoring wrapper executes the call synchronously on this worker
                    // thread. A network error throws and reaches the outer catch.
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
                            .url(s)
                            .get()
                            .header("Authorization", "Bearer " + me.token)
                            .build()));

                    String strResponse;
                    KSONObject json_folder;
                    Folder folder;
                    // The body is read whole before the status check, so its length is logged for
                    // failed responses too.
                    strResponse = response.body().string();
                    logger.logResponse(s, response.code(),
                            strResponse.length(),
                            System.currentTimeMillis() - requestInit);

                    // A non-2xx status keeps whatever the cache put into folders and reports
                    // failure.
                    if(response.isSuccessful()) {
                        JSONObject json = new JSONObject(strResponse);
                        JSONArray json_folders = json.getJSONArray("folders");

                        for (int i = 0; i < json_folders.length(); i++) {
                            // Any exception while reading an entry reaches the outer catch.
                            // Because folders is assigned only after the loop, the cached folders
                            // then stay in place.
                            json_folder = new KSONObject(json_folders.getJSONObject(i).toString());
                            folder = new Folder();
                            folder.id = json_folder.getLong("id");
                            folder.name = json_folder.getString("name");
                            folder.created_at = json_folder.getString("created_at");
                            folder.updated_at = json_folder.getString("updated_at");
                            folder.location = json_folder.getInt("location");
                            folder.visible = json_folder.getInt("visible");
                            // The server's count of unseen documents is stored in the resources
                            // field.
                            folder.resources = json_folder.getInt("unseenDocs");
                            new_folders.add(folder);
                        }
                        Log.i(TAG, "There are " + new_folders.size() + " folders");
                        Collections.sort(new_folders);
                        // The list is replaced as a whole, only after it is fully built and
                        // sorted.
                        folders = new_folders;
                        callback.onFinishProcess(true, false);

                        /* DB */
                        try {
                            // Deleting and then inserting keeps the cache equal to the server
                            // list, which drops folders removed on the server. A failure here is
                            // only logged, since success has already been reported.
                            db.deleteAllFolders();
                            for (Folder folder1 : folders) {
                                db.insert(folder1);
                            }
                        } catch (Exception e) {
                            logger.log(e, "FilesManager.loadFolders()");
                            Log.i(TAG, "Fail to save cache folders");
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.i(TAG, "Fail to load online folders");
                        callback.onFinishProcess(false, false);
                    }
                }
                catch (Exception e) {
                    // Network, body and JSON errors land here and report (false, false). If the
                    // cache pass already called back, the caller gets a second, failing call.
                    e.printStackTrace();
                    callback.onFinishProcess(false, false);
                }
            }
        });
        task.start();
    }

    private void loadCacheFolders() {
        // Rows from the database are appended to folders. A null or empty result adds nothing.
        ArrayList<Folder> flds = db.getFolders();
        if(flds != null)
            if(flds.size() > 0)
                folders.addAll(flds);
        Log.i(TAG, "Folders in cache: " + folders.size());
    }

    /*
     * Documents (Files)
     */

    public int countDocuments() {
        return documents.size();
    }

    public Document getDocumentAt(int position) {
        return documents.get(position);
    }

    /**
     * Follows the same cache-then-online pattern as loadFolders, limited to one folder id.
     */
    public void loadFilesFromFolder(final Folder folder, final DefaultCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    documents.clear();

                    /* Read from local first */
                    try {
                        // Cached rows also have their local-copy state checked against the
                        // Downloads folder inside this call.
                        loadCacheFilesFrom(folder.id);
                    } catch (Exception e) {
                        logger.log(e, "FilesManager.loadFilesFromFolder()");
                        Log.i(TAG, "Fail to load cache files");
                        e.printStackTrace();
                    }
                    if (documents.size() > 0) {
                        Collections.sort(documents);
                        callback.onFinishProcess(true, true);
                    }

                    /* Read online */
                    ArrayList<Document> new_files = new ArrayList<>();
                    OkHttpClient client = new OkHttpClient();

                    // For example, user 17 and folder 3 give ?user-id=17&folder-id=3.
                    String getQuery = "?user-id=" + me.id + "&folder-id=" + folder.id;
                    logger.logRequest("https://api.files-service.example/user-documents", getQuery);
                    String s = "https://api.files-service.example/user-documents" + getQuery;
                    Log.i(TAG, "files url: " + s);

                    long requestInit = System.currentTimeMillis();
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
                            .url(s)
                            .get()
                            .header("Authorization", "Bearer " + me.token)
                            .build()));

                    String strResponse;
                    KSONObject json_document;
                    Document document;
                    strResponse = response.body().string();
                    logger.logResponse(s, response.code(),
                            strResponse.length(),
                            System.currentTimeMillis() - requestInit);

                    if(response.isSuccessful()) {
                        JSONObject json = new JSONObject(strResponse);
                        JSONArray json_docs = json.getJSONArray("docs");

                        for (int i = 0; i < json_docs.length(); i++) {
                            json_document = new KSONObject(json_docs.getJSONObject(i).toString());
                            document = new Document();
                            document.id = json_document.getLong("id");
                            // The folder id comes from the argument, not from the response.
                            document.folder_id = folder.id;
                            document.title = json_document.getString("title");
                            document.description = json_document.getString("description");
                            String doc = json_document.getString("document");
                            // A path on the storage host named in this check is already a full URL
                            // and is kept as sent. Any other value is treated as relative and gets
                            // the service base prepended, so docs/a.pdf becomes the base URL
                            // followed by docs/a.pdf.
                            if (doc.contains("s3.amazonaws.com"))
                                document.setPath(json_document.getString("document"));
                            else
                                document.setPath("https://api.files-service.example/" + json_document.getString("document"));
                            document.size = json_document.getInt("document_size");
                            document.date = json_document.getString("date");
                            document.created_at = json_document.getString("created_at");
                            document.updated_at = json_document.getString("updated_at");
                            // Any nonzero value counts as seen, and 0 counts as unseen.
                            document.seen = json_document.getInt("seen") != 0;

                            /* A file may have a local copy */
                            for (Document d1 : documents) {
                                if (document.id == d1.id) {
                                    document.validateIfHasLocalCopyByDate(d1);
                                }
                            }

                            new_files.add(document);
                        }
                        Log.i(TAG, new_files.size() + " documents in this folder");
                        Collections.sort(new_files);
                        documents = new_files;
                        callback.onFinishProcess(true, false);

                        /* DB */
                        try {
                            // Only this folder's rows are replaced. Cached documents of other
                            // folders stay.
                            db.deleteAllDocumentsInFolder(folder.id);
                            for (Document document1 : documents) {
                                db.insert(document1);
                            }
                        } catch (Exception e) {
                            logger.log(e, "FilesManager.loadFilesFromFolder()");
                            Log.i(TAG, "Fail to save cache documents");
                            e.printStackTrace();
                        }
                    }
                    else {
                        callback.onFinishProcess(false, false);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    callback.onFinishProcess(false, false);
                }
            }
        });
        task.start();
    }

    private void loadCacheFilesFrom(long folderId) {
        // A null or empty result leaves documents untouched. Otherwise every row is checked for a
        // file in the Downloads folder before it is added.
        ArrayList<Document> docs = db.getDocuments(folderId);
        if(docs != null) {
            if (docs.size() > 0) {
                for (Document d : docs)
                    d.validateIfHasLocalCopyInFolder(LOCAL_FOLDER);
                documents.addAll(docs);
            }
        }
        Log.i(TAG, "Files in cache for folder (" +  folderId + "): " +  documents.size());
    }

    /**
     * The document is read on the worker thread, so position refers to the list that is current
     * when the thread runs. The callback gets the StatisticsAgent itself as its object, not the
     * object the agent reported. An exception before the agent reports, such as a bad position,
     * gives (false, null).
     */
    public void loadDocumentStatistics(final int position, final DefaultCallback callback) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Document document = documents.get(position);
                    final StatisticsAgent stats = new StatisticsAgent(logger);
                    stats.loadDocumentStatistics(document, me, db, new DefaultCallback() {
                        @Override
                        public void onFinishProcess(boolean success, Object object) {
                            callback.onFinishProcess(success, stats);
                        }
                    });
                }
                catch (Exception e) {
                    logger.log(e, "FilesManager.loadDocumentStatistics()");
                    callback.onFinishProcess(false, null);
                }
            }
        });
        task.start();
    }

    /**
     * Sends a PUT and reports nothing back: the status is only logged, and any error is logged and
     * dropped. The download that triggers it never waits for it.
     */
    private void markDocumentAsSeen(final Document doc) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The older OkHttp API is used here, and its timeouts are set on the client
                    // with setters.
                    com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
                    Log.i(TAG, "Mark as read: " + "https://api.files-service.example/mark-doc-as-seen");

                    JSONObject json = new JSONObject();
                    // The user id is sent as a string and the document id as a JSON number, for
                    // example {"user-id":"17","doc-id":42}.
                    json.put("user-id", "" + me.id);
                    json.put("doc-id", doc.id);

                    logger.logRequest("https://api.files-service.example/mark-doc-as-seen", json.toString());
                    String s = "https://api.files-service.example/mark-doc-as-seen";
                    Log.i(TAG, "mark-as-seen url: " + s);

                    long requestInit = System.currentTimeMillis();
                    RequestBody body = RequestBody.create(NetConstants.JSON_SQUAREUP, json.toString());
                    com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                            .url(s)
                            .put(body)
                            .header("Authorization", "Bearer " + me.token)
                            .build();
                    // Both limits are 10 seconds. Exceeding either throws into the catch below.
                    client.setConnectTimeout(10, TimeUnit.SECONDS); // connect timeout
                    client.setReadTimeout(10, TimeUnit.SECONDS); // socket timeout
                    com.squareup.okhttp.Response response = client.newCall(request).execute();

                    /* Response */
                    String strResponse = response.body().string();
                    logger.logResponse(s,
                            response.code(), strResponse.length(),
                            System.currentTimeMillis() - requestInit);

                    if(response.isSuccessful()) {
                        Log.i(TAG, "Response of mark as seen: " + strResponse);
                    }
                }
                catch (Exception e) {
                    logger.log(e, "FilesManager.markDocumentAsSeen()");
                    e.printStackTrace();
                }
            }
        });
        task.start();
    }

    /*
     * Intents
     */

    private boolean isPackageInstalled(Intent intent) {
        // True when at least one installed activity can handle this intent, whichever app it
        // belongs to.
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    private void alertNoAppForThisDocumentType(final String pack) {
        // The dialog cannot be dismissed by back or outside taps. The user picks cancel, or the
        // store button, which opens the listing for pack.
        AlertDialog.Builder error = new AlertDialog.Builder(context);
        error.setMessage(R.string.no_app_available).setCancelable(false)
                .setNegativeButton(context.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                })
                .setPositiveButton(context.getResources().getString(R.string.open_play_store), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PlayStore_App(pack);
                    }
                });
        error.create().show();
    }

    private void PlayStore_App(String pack){
        try {
            // Tries the store app's market: scheme first and falls back to the web listing when no
            // activity handles it. A failure of the fallback is not caught.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack)));
        }
    }

    private String getApplicationName(String fileExtension){
        // Switch matching is case-sensitive, so PDF falls through to the empty default.
        switch (fileExtension){
            case "png":
            case "jpeg":
            case "jpg":
                return "image/jpeg";
            case "doc":
            case "docx":
                return "application/msword";
            case "pdf":
                return "application/pdf";
            case "ppt":
            case "pptx":
                return "application/vnd.ms-powerpoint";
            case "xls":
            case "xlsx":
                return "application/vnd.ms-excel";
            default:
                return "";
        }
    }

    private String getPackageForDocumentType(String fileExtension){
        // Extensions are grouped as in getApplicationName. Unknown or upper-case extensions return
        // an empty string.
        switch (fileExtension){
            case "png":
            case "jpeg":
            case "jpg":
                return GOOGLE_PHOTOS;
            case "doc":
            case "docx":
                return GOOGLE_DOCUMENTS;
            case "pdf":
                return GOOGLE_PDF;
            case "ppt":
            case "pptx":
                return GOOGLE_SLIDES;
            case "xls":
            case "xlsx":
                return GOOGLE_SHEETS;
            default:
                return "";
        }
    }

    /**
     * Archives are offered to other apps through a share chooser. Every other type goes to a view
     * intent, which is checked for a handler first.
     */
    public void openFile(Document document, File file) {
        if(document.getExtension().equals("zip") || document.getExtension().equals("rar")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The content URI comes from the provider whose authority is the package name plus
            // .provider. The read grant lets the receiving app open it, which a plain file path
            // does not allow on recent Android versions.
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file));
            sendIntent.setType(getMimeType(document));
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(sendIntent,  "Compartir Zip"));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            Log.i(TAG, "File: " + file.getAbsolutePath());
            // When the file is absent the intent carries no data or type, so the handler check
            // below runs against a bare view action.
            if (file.exists()) {
                Uri uri_file_image = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider",
                        file);
                Log.i(TAG, "Uri: " + uri_file_image.getPath());
                intent.setDataAndType(uri_file_image, getMimeType(document));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // With no handler, the store dialog opens for the viewer package matched to the
            // extension.
            if (isPackageInstalled(intent)) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    logger.log(e, "FilesManager.openFile() -> Could not open doc=" + (document==null?"null":document.id));
                    logger.logVerbose("The file " + file.getName() + " could not be open");
                    e.printStackTrace();
                    Toast.makeText(context, R.string.el_archivo_fue_descargado_pero_no_pudo_ser_abierto, Toast.LENGTH_LONG).show();
                }
            } else alertNoAppForThisDocumentType(getPackageForDocumentType(document.getExtension()));
        }catch (Exception e){
            logger.log(e, "FilesManager.openFile() -> Could create intent for doc=" + (document!=null?document.id:"null"));
            e.printStackTrace();
        }
    }

    public void openFile(final int index, File file) {
        // Same flow as the Document overload, applied to the document at index. An out-of-range
        // index, like any error in the archive branch, throws to the caller because it comes
        // before the try block.
        final Document document = getDocumentAt(index);
        if(document.getExtension().equals("zip") || document.getExtension().equals("rar")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file));
            sendIntent.setType(getMimeType(document));
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(sendIntent,  "Compartir Zip"));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            Log.i(TAG, "File: " + file.getAbsolutePath());
            if (file.exists()) {
                Uri uri_file_image = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider",
                        file);
                Log.i(TAG, "Uri: " + uri_file_image.getPath());
                intent.setDataAndType(uri_file_image, getMimeType(document));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (isPackageInstalled(intent)) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    logger.log(e, "FilesManager.openFile()");
                    logger.logVerbose("The file " + file.getName() + " could not be open");
                    e.printStackTrace();
                    Toast.makeText(context, R.string.el_archivo_fue_descargado_pero_no_pudo_ser_abierto, Toast.LENGTH_LONG).show();
                }
            } else alertNoAppForThisDocumentType(getPackageForDocumentType(document.getExtension()));
        }catch (Exception e){
            logger.log(e, "FilesManager.openFile()");
            e.printStackTrace();
        }
    }

    /**
     * Marks the document as seen before the transfer starts, whatever the transfer's outcome. The
     * thread holds the manager's lock, so a second download waits for the first. The callback gets
     * hasSucceeded (1, 2 or 3) and the file, which is null unless the status is 1.
     */
    public void downloadFile(final int index, final ProgressListener progress, final FileCallback callback) throws Exception {
        final Document doc = getDocumentAt(index);

        markDocumentAsSeen(doc);

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (FilesManager.this) {
                    // The estimate starts before the transfer, and its loop ends when
                    // isDownloading is cleared below.
                    startUpdateProgress(progress, doc.size);
                    File file = downloadDocument(doc);
                    isDownloading = false;
                    try {
                        // The pause equals one updater tick, giving the updater time to see
                        // isDownloading as false before the final state and callback.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    progress.setIndeterminate(true);
                    callback.onFinishProcess(hasSucceeded, file);
                }
            }
        });
        task.start();
    }

    /**
     * Convert filename to MimeType
     */
    public String getMimeType(Document document) {
        String ext = document.getExtension();

        if(ext.length() > 0) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(ext);
            if(type != null)
                return type;
        }
        return "*/*";
    }

    /**
     * Called under the manager's lock by both callback download overloads. Returns the local file
     * with status 1, and null with status 2 or 3, setting hasSucceeded to match.
     */
    private File downloadDocument(Document doc) {
        // mkdir creates only the last folder level and returns false when the folder already
        // exists, so the second log line also appears in that ordinary case.
        if (LOCAL_FOLDER.mkdir())
            Log.i(TAG, "Folder created!");
        else
            Log.i(TAG, "Could not create folder");

        // The destination is resolved before the check, so both the existing-copy path and the
        // download path write to or return this location.
        File toFile = doc.getLocalFile(LOCAL_FOLDER);
        Log.i(TAG, "Destination file: " + toFile.getAbsolutePath());

        // The document is passed as its own argument. The hasLocalCopy result below then decides
        // whether the transfer is skipped.
        doc.validateIfHasLocalCopyByDate(doc);

        if(doc.hasLocalCopy()){
            Log.i(TAG, "This file has been downloaded before");
            hasSucceeded = 1; // file ready
            return toFile;
        }
        else {
            Log.i(TAG, "Will download the file");
            try {
                // An empty file is created first, and the stream then writes over it from the
                // start.
                if (!toFile.exists())
                    toFile.createNewFile();

                // The overload below logs and rethrows its own FileNotFoundException,
                // MalformedURLException and IOException, so those errors reach the catch here
                // and set status 2.
                downloadFile(doc.getPath(), toFile);
                // The flag is set as soon as the transfer returns, ahead of the existence check.
                doc.setHasLocalCopy(true);

                if (toFile.exists()) {
                    hasSucceeded = 1; // file ready
                    return doc.getLocalFile(LOCAL_FOLDER);
                }
                else {
                    hasSucceeded = 3; // downloaded file is missing
                }
            } catch (Exception e) {
                logger.log(e, "FilesManager.downloadDocument()");
                Log.i(TAG, "Error downloading file: " + e.getClass().getName() + " -> " + e.getMessage());
                e.printStackTrace();
                // A later folder load must not take the partial file for a local copy.
                toFile.delete();
                hasSucceeded = 2; // download failed
            }
        }
        return null;
    }

    private void startUpdateProgress(final ProgressListener progress, final int size) {
        // The flag is set before the thread starts, so the loop cannot read it as false and exit
        // at once.
        isDownloading = true;
        progress.setIndeterminate(true);
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first second stays indeterminate. After that the bar starts from 15 and
                    // advances by a fixed step every 500 ms.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                int percent = 15;
                int s = Connectivity.getNetworkSpeed(context);
                // The estimate is size divided by speed times 1000, raised to at least 1, plus 1,
                // and capped at 30, so it lies between 2 and 30. For size 2,000,000 and speed 500:
                // 2,000,000 / 500,000 = 4, plus 1 gives 5, so adv = 50 / 5 = 10 and the bar reads
                // 25, 35 and so on. A speed of 0 makes the quotient infinite, giving 30 and a step
                // of 1. If size is also 0 the result is NaN and adv becomes 0.
                double seconds = Math.min(30d, Math.max(1d, (double) size / (s * 1000)) + 1d);
                int adv = (int) (50d / seconds);
                Log.i(TAG, "This file weight=" + size + " will be downloaded in: " + seconds + " seconds.... advance: " + adv + " for a network speed of: " + s);
                // Stops once percent reaches 100 or the download ends, whichever comes first.
                while (percent < 100 && isDownloading) {
                    percent += adv;

                    // setProgress takes a fraction, so 25 is sent as 0.25.
                    progress.setProgress(percent / 100d, null);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        task.start();
    }

    private void startUpdateProgress(final int size) {
        // Same timing as the listener variant, but it reports nothing. It only logs the estimate
        // and counts until the download ends or percent reaches 100.
        isDownloading = true;
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                int percent = 15;
                int s = Connectivity.getNetworkSpeed(context);
                double seconds = Math.min(30d, Math.max(1d, (double) size / (s * 1000)) + 1d);
                int adv = (int) (50d / seconds);
                Log.i(TAG, "This file weight=" + size + " will be downloaded in: " + seconds + " seconds.... advance: " + adv + " for a network speed of: " + s);
                while (percent < 100 && isDownloading) {
                    percent += adv;

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        task.start();
    }

    /**
     * Takes the document directly, so it works without a loaded list and sends no seen request.
     * Success here simply means a file came back.
     */
    public void downloadFile(final Document doc, final DefaultCallback callback) throws Exception {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (FilesManager.this) {
                    startUpdateProgress(doc.size);
                    File file = downloadDocument(doc);
                    isDownloading = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    callback.onFinishProcess(file != null, file);
                }
            }
        });
        task.start();
    }

    /**
     * Downloads the content at the given URL into the given local file.
     */
    public void downloadFile(String url, File toFile) throws Exception{
        Log.i(TAG, "downloadFile(" + url + "," + toFile.getAbsolutePath() + ")");
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            Log.i(TAG, "Opening connection...");
            // This call blocks the current thread, and the connection is wrapped for performance
            // monitoring.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.connect();

            Log.i(TAG, "Opening input stream...");
            // HttpURLConnection throws FileNotFoundException here for a 404 response, which lands
            // in the first catch.
            input = connection.getInputStream();

            Log.i(TAG, "Opening output stream...");
            // false means truncate: an existing file is overwritten, not appended to.
            output = new FileOutputStream(toFile, false);
            // The length is only logged. It is -1 when the server sends none.
            int fileLength = connection.getContentLength();
            Log.i(TAG, "Total file size: " + fileLength);

            byte data[] = new byte[MEGABYTE];
            int count;

            // With a non-empty buffer, read blocks until at least one byte arrives and returns -1
            // at end of stream, so the loop ends only at the end of the body.
            while((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }

            // Closing here lets a failed final write surface through the IOException branch. The
            // second close in finally then does nothing.
            output.close();
            Log.i(TAG, "File downloaded!");

        } catch (FileNotFoundException ffe) {
            logger.log(ffe, "FilesManager.downloadFile()");
            Log.i(TAG, "FileNotFoundException");
            ffe.printStackTrace();
            throw ffe;
        } catch (MalformedURLException mue) {
            logger.log(mue, "FilesManager.downloadFile()");
            Log.i(TAG, "MalformedURLException");
            mue.printStackTrace();
            throw mue;
        } catch (IOException ioe) {
            logger.log(ioe, "FilesManager.downloadFile()");
            Log.i(TAG, "IOException");
            ioe.printStackTrace();
            throw ioe;
        } finally {
            // Runs on success and failure alike. Streams that were never opened are null and are
            // skipped.
            closeQuietly(output);
            closeQuietly(input);
            if (connection != null)
                connection.disconnect();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        // A null is skipped, and a failing close is only printed, so cleanup never replaces the
        // exception already being thrown.
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
