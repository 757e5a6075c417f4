package profes.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import pencil.logger.Logger;
import profes.database.LocalDatabase;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.tools.NetConstants;
import profes.util.DefaultCallback;

/**
 * Publishes memory videos. The live path: SyncManager puts the file in the videos bucket of the
 * storage, then notifyServerAboutNewVideo2 tells the memories server about it (the same form as a
 * photo memory, with type V and the video's storage address as url). The streaming path
 * (getTicket, uploadVideo, verifyUpload, completeUpload, patchVideo, updateLimitVimeo,
 * notifyServerAboutNewVideo) uploads to a video host through an upload ticket.
 */
public class VideoUploader implements Serializable {

    private static final String TAG = "VideoUploader";
    private static final String PREFS = "userprefs";

    private final Context context;
    private final LoggedUser me;
    private final LocalDatabase db;
    private final Logger logger;

    public VideoUploader(Context context, LoggedUser me, LocalDatabase db, Logger logger) {
        this.context = context;
        this.me = me;
        this.db = db;
        this.logger = logger;
    }

    private OkHttpClient client(int minutes) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(minutes, TimeUnit.MINUTES);
        client.setReadTimeout(minutes, TimeUnit.MINUTES);
        client.setWriteTimeout(minutes, TimeUnit.MINUTES);
        return client;
    }

    /* ---------------------------------------------------------------- memories server */

    /**
     * Sends the memory (taker, daycare, location, kids, date, caption, title, orientation) with
     * its published address memory.url to the memories server. True on 2xx.
     */
    public boolean notifyServerAboutNewVideo(Memory memory) throws IOException, UploaderUtility.DisconnectException {
        String caption = memory.caption == null ? "" : URLDecoder.decode(memory.caption, "UTF-8");
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("taker", memory.taker + "")
                .addFormDataPart("daycare", me.daycare + "")
                .addFormDataPart("location", me.location + "")
                .addFormDataPart("kidsArray", memory.kids == null ? "" : memory.kids)
                .addFormDataPart("date", memory.date == null ? "" : memory.date)
                .addFormDataPart("type", "V")
                .addFormDataPart("active", "1")
                .addFormDataPart("folder", "memoryMaker")
                .addFormDataPart("orientation", memory.orientation == null ? "" : memory.orientation)
                .addFormDataPart("caption", caption)
                .addFormDataPart("title", memory.title == null ? "" : memory.title)
                .addFormDataPart("url", memory.url)
                .build();

        String url = NetConstants.MEMORIES_SAVE_URL;
        logger.logRequest(url, "video memory " + memory.toString());
        long start = System.currentTimeMillis();
        Response response = client(2).newCall(new Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer " + me.token)
                .build()).execute();
        String responseString = response.body().string();
        logger.logResponse(url, response.code(), responseString.length(), System.currentTimeMillis() - start);
        Log.i(TAG, "notifyServerAboutNewVideo -> " + response.code() + " " + responseString);

        if (response.code() == 401 || response.code() == 403) {
            throw new UploaderUtility.DisconnectException();
        }
        return response.isSuccessful();
    }

    /**
     * After the file of memory.path is in the videos bucket: sets memory.url to its storage
     * address and tells the memories server, off the calling thread. The callback gets
     * (true, memory) when the server took it, (false, reason) otherwise.
     */
    public void notifyServerAboutNewVideo2(final Memory memory, final DefaultCallback callback) throws UploaderUtility.DisconnectException {
        memory.url = Util.getObjectUrl(NetConstants.BUCKET_VIDEOS,
                NetConstants.UPLOAD_FOLDER + new File(memory.path).getName());
        new Thread(() -> {
            try {
                boolean ok = notifyServerAboutNewVideo(memory);
                callback.onFinishProcess(ok, ok ? memory : "rejected");
            } catch (UploaderUtility.DisconnectException e) {
                logger.logError("VideoUploader.notifyServerAboutNewVideo2(): session not valid");
                callback.onFinishProcess(false, "disconnected");
            } catch (Exception e) {
                logger.log(e, "VideoUploader.notifyServerAboutNewVideo2()");
                callback.onFinishProcess(false, e.getMessage());
            }
        }).start();
    }

    /* ---------------------------------------------------------------- streaming upload */

    /**
     * Asks for an upload ticket for a video of this user: the server's JSON answer, holding
     * upload_link_secure (where the bytes go) and complete_uri (what ends the upload). Refused
     * locally while the last known rate limit is used up and not yet reset.
     */
    public String getTicket() throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int remaining = prefs.getInt("video_rate_remaining", -1);
        long resetAt = prefs.getLong("video_rate_reset", 0);
        if (remaining == 0 && System.currentTimeMillis() < resetAt) {
            throw new IOException("Video upload limit reached until " + prefs.getString("video_rate_reset_text", ""));
        }
        String url = NetConstants.VIDEO_TICKET_URL;
        JSONObject request = new JSONObject();
        try {
            request.put("user_id", me.id);
            request.put("location", me.location);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        logger.logRequest(url, request.toString());
        long start = System.currentTimeMillis();
        Response response = client(1).newCall(new Request.Builder()
                .url(url)
                .post(RequestBody.create(NetConstants.JSON_SQUAREUP, request.toString()))
                .header("Authorization", "Bearer " + me.token)
                .build()).execute();
        String body = response.body().string();
        logger.logResponse(url, response.code(), body.length(), System.currentTimeMillis() - start);
        if (!response.isSuccessful()) throw new IOException("Ticket refused: HTTP " + response.code());
        return body;
    }

    /** Sends the whole file to the ticket's upload link. True on 2xx. */
    public boolean uploadVideo(String url, File file) throws IOException {
        Response response = client(30).newCall(new Request.Builder()
                .url(url)
                .put(RequestBody.create(MediaType.parse("video/mp4"), file))
                .build()).execute();
        response.body().close();
        Log.i(TAG, "uploadVideo -> " + response.code());
        return response.isSuccessful();
    }

    /**
     * Asks the upload link how many bytes it holds (Content-Range: bytes * / *); true when it
     * reports the whole file (Range: bytes=0-(length-1)).
     */
    public boolean verifyUpload(String url, File file) throws IOException {
        Response response = client(1).newCall(new Request.Builder()
                .url(url)
                .put(RequestBody.create(MediaType.parse("video/mp4"), new byte[0]))
                .header("Content-Range", "bytes */*")
                .build()).execute();
        response.body().close();
        String range = response.header("Range");
        Log.i(TAG, "verifyUpload -> " + response.code() + " Range: " + range);
        if (range == null || !range.startsWith("bytes=")) return false;
        String[] bounds = range.substring("bytes=".length()).split("-");
        try {
            long last = Long.parseLong(bounds[bounds.length - 1].trim());
            return last + 1 >= file.length();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Ends the upload at completeUri (relative to the ticket server); returns the new video's
     * path ("/videos/<id>") from the Location header, or null.
     */
    public String completeUpload(String completeUri) throws IOException {
        String url = new URL(new URL(NetConstants.VIDEO_TICKET_URL), completeUri).toString();
        Response response = client(1).newCall(new Request.Builder()
                .url(url)
                .delete()
                .header("Authorization", "Bearer " + me.token)
                .build()).execute();
        response.body().close();
        Log.i(TAG, "completeUpload -> " + response.code());
        return response.isSuccessful() ? response.header("Location") : null;
    }

    /**
     * Names the uploaded video (title) and describes it (caption). Returns {success, RateLimit,
     * Remaining, Reset}: whether the video took the change and the rate limit it reported.
     */
    public JSONObject patchVideo(String uri, String title, String caption) throws IOException, JSONException {
        JSONObject change = new JSONObject();
        change.put("name", title == null ? "" : title);
        change.put("description", caption == null ? "" : URLDecoder.decode(caption, "UTF-8"));
        Response response = client(1).newCall(new Request.Builder()
                .url(uri)
                .patch(RequestBody.create(NetConstants.JSON_SQUAREUP, change.toString()))
                .build()).execute();
        response.body().close();
        JSONObject result = new JSONObject();
        result.put("success", response.isSuccessful());
        result.put("RateLimit", parseInt(response.header("X-RateLimit-Limit")));
        result.put("Remaining", parseInt(response.header("X-RateLimit-Remaining")));
        result.put("Reset", response.header("X-RateLimit-Reset") == null ? "" : response.header("X-RateLimit-Reset"));
        return result;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Keeps the video host's rate limit: getTicket refuses while remaining is 0 and reset (an
     * ISO-8601 time or epoch seconds) has not passed.
     */
    public void updateLimitVimeo(int rateLimit, int remaining, String reset) {
        long resetAt = 0;
        if (reset != null && !reset.isEmpty()) {
            try {
                resetAt = Long.parseLong(reset.trim()) * 1000L;
            } catch (NumberFormatException e) {
                try {
                    java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
                    resetAt = iso.parse(reset.trim()).getTime();
                } catch (Exception ignored) {
                    resetAt = 0;
                }
            }
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("video_rate_limit", rateLimit)
                .putInt("video_rate_remaining", remaining)
                .putLong("video_rate_reset", resetAt)
                .putString("video_rate_reset_text", reset)
                .apply();
    }
}
