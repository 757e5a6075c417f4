package profes.tools;

/**
 * Shared network constants: the JSON body type for both HTTP stacks the app uses (OkHttp 3+ and
 * OkHttp 2), and the hosts of the uploads and media that no caller spells out itself.
 */
public class NetConstants {

    /** Body type of every JSON request sent with okhttp3. */
    public static final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

    /** The same body type for the OkHttp 2 calls (uploads, mark-doc-as-seen). */
    public static final com.squareup.okhttp.MediaType JSON_SQUAREUP = com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");

    /**
     * S3-compatible storage that receives videos, message attachments and voice notes
     * (path-style: STORAGE_URL/bucket/key).
     */
    public static final String STORAGE_URL = "https://storage.example";

    /** Bucket of the videos taken for memories (SyncManager uploads them here). */
    public static final String BUCKET_VIDEOS = "pencil-videos";

    /** Bucket of the files attached to messages and of voice notes. */
    public static final String BUCKET_MESSAGES = "pencil-messages";

    /** Folder (key prefix) the Android app uploads to in every bucket. */
    public static final String UPLOAD_FOLDER = "FolderAndroid/";

    /** Where a memory video is told to the server once it is in storage (same as photo memories). */
    public static final String MEMORIES_SAVE_URL = "https://media.daycare.example:8990/memories/save/";

    /** Upload tickets for the streaming video upload (VideoUploader.getTicket). */
    public static final String VIDEO_TICKET_URL = "https://media.daycare.example/videos/ticket";

    /** A published memory video is downloaded from here by its video id. */
    public static final String MEMORY_VIDEOS_URL = "https://media.daycare.example/videos/";
}
