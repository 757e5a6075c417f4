/*
 * Gathers pending local records (reports, notes, attendance, photo and video memories, profile
 * pictures) into a list of Synchronization items and uploads them one at a time on a background
 * thread, reporting progress to a SyncListener. fetchSyncData must run first to fill data.
 * syncData(listener) then walks that list, dispatches each item by its type, and moves items that
 * succeeded into done so that finalCount can total uploaded versus expected counts per type.
 * Reports, notes, attendance, photos and profile pictures upload inline through UploaderUtility.
 * Video uploads run on further threads, and the sync thread blocks on this object's monitor until
 * notifyUploadHasFinished clears needsToWait. stopSync only clears isSynchronizing, which the
 * loops check between items, so a run ends after the item in progress.
 */
package profes.sync;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.pekiz.gsk.pekizprofes.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.Attendance;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.model.NotesData;
import profes.model.ProfilePic;
import profes.model.ReportData;
import profes.util.DefaultCallback;
import profes.util.ImageProcessor;

/**
 * Serializable, but the context, lists, helpers, database and logger fields are transient, so a
 * deserialized instance keeps only isSynchronizing, the counters, util and transferUtility.
 */
public class SyncManager implements Serializable {

    private static final String TAG = "SyncManager";
    private transient Context context;
    /**
     * Set at the start of a run and cleared by stopSync. syncData and syncData2 refuse to start
     * while it is true, and the item loops recheck it before each item.
     */
    private boolean isSynchronizing;

    /**
     * Items shown as pending. During a run, succeeded items are removed from here into done, while
     * failed ones stay with hasFinished true so that the next run resets and retries them.
     */
    private transient ArrayList<Synchronization> data;
    /**
     * Items that succeeded in the current run. restartSyncItems clears it at the start of the next
     * run, and finalCount counts it together with data.
     */
    private transient ArrayList<Synchronization> done;
    private transient VideoUtility videoUtility;
    private transient VideoUploader videoUploader;

    private transient UploaderUtility uploaderUtility;

    public transient LocalDatabase db;

    private transient LoggedUser me;

    /**
     * These type codes are stored in Synchronization.type and drive the switches in syncData(sync,
     * listener) and finalCountFor. Any other value is routed to genericUpload and is left out of
     * the totals.
     */
    public static final int MEMORY_VIDEO_TYPE = 1;

    public static final int MEMORY_PHOTO_TYPE = 2;

    public static final int REPORTS_TYPE = 3;

    public static final int NOTES_TYPE = 4;

    public static final int ATTENDANCE_TYPE = 5;

    public static final int PP_TYPE = 6;

    private transient Logger logger;

    /**
     * finalCount fills these per-type counters: each uploaded field sums getSucceededCount and
     * each total field sums getTotalCount over both data and done.
     */
    public int uploadedReports;
    public int uploadedObservations;
    public int uploadedAttendance;
    public int uploadedPhotos;
    public int uploadedVideos;
    public int uploadedProfilePictures;

    public int totalReports;
    public int totalObservations;
    public int totalAttendance;
    public int totalPhotos;
    public int totalVideos;
    public int totalProfilePictures;
    /**
     * util supplies the TransferUtility used by the S3 video paths, and fills the progress map
     * read in their transfer listeners.
     */
    private Util util;
    private TransferUtility transferUtility;

    /**
     * The result of db.getMe() is read once here and passed to VideoUploader, UploaderUtility and
     * the Logger, so those helpers keep the user that was read at construction.
     */
    public SyncManager(Context context)  {
        this.context = context;
        db = new LocalDatabase(context);

        me = db.getMe();

        logger = new Logger(context, me, 12);

        data = new ArrayList<>();
        done = new ArrayList<>();
        videoUtility = new VideoUtility(context);


        videoUploader = new VideoUploader(context, me, db, logger);
        uploaderUtility = new UploaderUtility(context, me, db, logger);

        // finalCount resets all twelve counters to zero and refills them at the end of every run
        // of syncData(listener), so these starting values only last until the first run completes.
        uploadedReports = 1;
        uploadedObservations = 2;
        uploadedAttendance = 3;
        uploadedPhotos = 4;
        uploadedVideos = 5;
        uploadedProfilePictures = 1;

        totalReports = 5;
        totalObservations = 5;
        totalAttendance = 5;
        totalPhotos = 5;
        totalVideos = 5;
        totalProfilePictures = 5;

        util = new Util();
        this.transferUtility = util.getTransferUtility(context);
    }

    /**
     * Returns the live list, which the sync thread shrinks during a run as succeeded items move to
     * done.
     */
    public ArrayList<Synchronization> getData() {
        return data;
    }

    public boolean isSynchronizing() {
        return isSynchronizing;
    }

    /**
     * True when data is null or empty. After a run it stays false while any failed item, or any
     * item passed over because statusS is false, remains.
     */
    public boolean hasFinishAll() {
        return (data == null) || data.size() == 0;
    }

    /**
     * A summary is offered only when no run is active and something has finished: either an item
     * still in data with hasFinished set, which after a run means it failed, or at least one item
     * moved to done.
     */
    public boolean canShowSummary() {
        if(isSynchronizing) {
            return false;
        } else {
            boolean flag = false;

            for(int i = 0; i < data.size(); i++) {
                Synchronization sync = data.get(i);
                if(sync.hasFinished) {
                    flag = true;
                    break;
                }
            }

            if(flag || done.size() > 0) {
                return true;
            }

            return false;
        }
    }

    /**
     * Loads every kind of pending record. The returned total uses the same mixed units as
     * fetchSyncData.
     */
    public int fetchAllSyncData() {
        return fetchSyncData(true, true, true, true, true);
    }

    /**
     * Each enabled loader appends to data and nothing here clears it. The result mixes units:
     * reports count distinct kids, notes and attendance count rows, and memories and profile
     * pictures count files. For example, 3 reports for 2 kids plus 4 notes returns 6, while data
     * gains only 2 entries.
     */
    public int fetchSyncData(boolean reports, boolean notes, boolean attendance, boolean memories, boolean profilePictures) {
        int count = 0;

        if(reports) {
            count = count + loadReports();
        }

        if(notes) {
            count = count + loadNotes();
        }

        if(attendance) {
            count = count + loadAttendances();
        }

        if(memories) {
            count = count + loadMemories();
        }

        if(profilePictures) {
            count = count + loadProfilePictures();
        }

        return count;
    }

    private int loadReports() {
        // The rows returned for me.id with argument 0 all go into one Synchronization. Its data
        // holds the whole list, but its count holds only the number of kids.
        ArrayList<ReportData> reports = db.getReportData(me.id, 0);
        HashSet<Object> hsKids = new HashSet<>();
        String title;

        if(reports.size() > 0) {
            // The count shown is the number of distinct kids with pending reports
            for (ReportData report : reports) {
                if (!hsKids.contains(report.kid_id)) {
                    hsKids.add(report.kid_id);
                }
            }

            // Example: reports whose kid_id values are 7, 7 and 9 give hsKids {7, 9}, so count is
            // 2 and the title below becomes "Reportes".
            int count = hsKids.size();

            Synchronization synchronization = new Synchronization();
            synchronization.data = reports;

            if (count == 1) {
                title = "Reporte";
            } else {
                title = "Reportes";
            }

            synchronization.name = title;
            synchronization.type = REPORTS_TYPE;
            synchronization.count = count;

            data.add(synchronization);

            return synchronization.count;
        }

        return 0;
    }

    private int loadNotes() {
        // All note rows go into one entry whose count is the row count. For example, 1 row gives
        // the title "Observación" and 3 rows give "Observaciones".
        ArrayList<NotesData> notes = db.getNotesForStatus(me.id, 1);

        int count = notes.size();

        if(count > 0) {
            Synchronization synchronization = new Synchronization();
            synchronization.data = notes;
            synchronization.name = (count == 1) ? "Observación" : "Observaciones";
            synchronization.type = NOTES_TYPE;
            synchronization.count = count;
            data.add(synchronization);

            return synchronization.count;
        }

        return 0;
    }

    private int loadAttendances() {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // All attendance rows form a single entry, named in the singular only when exactly one row
        // is pending.
        ArrayList<Attendance> attendances = db.getAttendanceoufate(db.getMe().id, 0);

        int count = attendances.size();

        if(count > 0) {
            Synchronization synchronization = new Synchronization();
            synchronization.data = attendances;
            synchronization.name = (count == 1) ? "Asistencia" : "Asistencias";
            synchronization.type = ATTENDANCE_TYPE;
            synchronization.count = count;
            data.add(synchronization);

            return synchronization.count;
        }

        return 0;
    }

    private int loadProfilePictures() {
        // Each profile picture gets its own entry, with no count set. The picture file serves as
        // its own thumbnail, and its size fills weightString and weight.
        ArrayList<ProfilePic> pps = db.getPendingProfilePictures();

        for(ProfilePic pp : pps) {
            Synchronization synchronization = new Synchronization();
            synchronization.data = pp;

            File image = new File(pp.photo);

            synchronization.name = image.getName();
            synchronization.type = PP_TYPE;

            synchronization.weightString = getFileSizeTitle(image);
            synchronization.weight = getFileSizeInMB(image);

            synchronization.image = image.getAbsolutePath();

            data.add(synchronization);
        }

        return pps.size();
    }

    private int loadMemories() {
        // Each memory becomes its own entry. The value returned is the number of memories, not a
        // sum of counts.
        ArrayList<Memory> memories = db.getMemories(me.id, 1);

        for(Memory memory : memories) {
            Synchronization sync = new Synchronization();
            Log.i(TAG, "loadMemories() -> " + memory.kids);
            sync.data = memory;
            // Only memory entries set statusS here. The loop in syncData(listener) passes over any
            // item whose statusS is false, so a memory whose statussync is not 1 stays pending and
            // is never uploaded.
            sync.statusS = memory.statussync == 1;
            File file = new File(memory.path);
            sync.name = file.getName();

            sync.weightString = getFileSizeTitle(file);
            sync.weight = getFileSizeInMB(file);

            // Type 1 is a video. A MINI_KIND frame is grabbed from the file and written out
            // through ImageProcessor under memory.UID, so the row shows a still image. Every other
            // type is treated as a photo and shows the file itself.
            if (memory.type == 1) {
                File image = new ImageProcessor(context).sdToFile(ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND), memory.UID);
                sync.image = image.getAbsolutePath();
                sync.type = MEMORY_VIDEO_TYPE;
            } else {
                sync.image = file.getAbsolutePath();
                sync.type = MEMORY_PHOTO_TYPE;
            }

            sync.id = memory.UID;

            data.add(sync);
        }

        return memories.size();
    }

    /**
     * Uses integer division by 1024 twice, so results are truncated. Example: 1,572,864 bytes →
     * 1536 → 1, shown as "1 MB".
     * 500,000 bytes → 488 → 0, shown as "488 KB". Anything under 1024 bytes shows "0 KB".
     */
    private String getFileSizeTitle(File file) {
        long kb = file.length()/1024;
        long mb = kb/1024;
        if(mb > 0) {
            return String.valueOf(mb) + " MB";
        }
        return String.valueOf(kb) + " KB";
    }

    /**
     * Truncates in two integer divisions. Example: 157,286,400 bytes gives 153,600 KB and then 150
     * MB, which exceeds the 100 MB threshold that triggers the large-video warning during
     * compression.
     */
    private long getFileSizeInMB(File file) {
        long kb = file.length()/1024;
        long mb = kb/1024;
        return mb;
    }

    /**
     * Stores the value in sync.actualProgress and returns the SyncProgressListener that callers
     * should pass on their next call. When none is given yet, the view is reloaded and a listener
     * is requested for sync.pos. On that first call the value reaches the row only through
     * actualProgress, and the new listener is not told the value.
     */
    private SyncProgressListener progressValue(Synchronization sync, SyncListener l, SyncProgressListener lv, double value, String message) {
        sync.actualProgress = value;

        if(lv == null) {
            l.onReloadView();
            lv = l.onLoadingProgress(sync.pos);
        } else {
            // A value of -1 means the progress is indeterminate
            if(value == -1) {
                // setIndeterminate is called before setProgress in both branches, so the row's
                // mode is set before the new value and message arrive.
                lv.setIndeterminate(true);
                lv.setProgress(value, message);
            } else {
                lv.setIndeterminate(false);
                lv.setProgress(value, message);
            }
        }

        return lv;
    }

    /**
     * All counters are zeroed first so that repeated runs do not accumulate. Afterwards, only the
     * categories with uploads are logged.
     */
    private void finalCount() {
        uploadedReports = 0;
        uploadedObservations = 0;
        uploadedAttendance = 0;
        uploadedPhotos = 0;
        uploadedVideos = 0;
        uploadedProfilePictures = 0;

        totalReports = 0;
        totalObservations = 0;
        totalAttendance = 0;
        totalPhotos = 0;
        totalVideos = 0;
        totalProfilePictures = 0;

        // Both lists are needed, because succeeded items were moved from data into done while
        // failed ones stayed in data.
        finalCountFor(data);
        finalCountFor(done);

        if(uploadedReports > 0) {
            logger.logVerbose("Uploaded reports: " + uploadedReports);
        }

        if(uploadedObservations > 0) {
            logger.logVerbose("Uploaded notes: " + uploadedObservations);
        }

        if(uploadedAttendance > 0) {
            logger.logVerbose("Uploaded attendances: " + uploadedAttendance);
        }

        if(uploadedPhotos > 0) {
            logger.logVerbose("Uploaded photos: " + uploadedPhotos);
        }

        if(uploadedVideos > 0) {
            logger.logVerbose("Uploaded videos: " + uploadedVideos);
        }

        if(uploadedProfilePictures > 0) {
            logger.logVerbose("Uploaded pp: " + uploadedProfilePictures);
        }
    }

    /**
     * Adds each item's succeeded and total counts to the counters for its type. Items whose type
     * has no case here, including those sent to genericUpload, are ignored.
     */
    private void finalCountFor(ArrayList<Synchronization> list) {
        for(Synchronization sync : list) {
            switch (sync.type) {
                case NOTES_TYPE: {
                    uploadedObservations = uploadedObservations + sync.getSucceededCount();
                    totalObservations = totalObservations + sync.getTotalCount();
                    break;
                }

                case REPORTS_TYPE: {
                    uploadedReports = uploadedReports + sync.getSucceededCount();
                    totalReports = totalReports + sync.getTotalCount();
                    break;
                }

                case MEMORY_VIDEO_TYPE: {
                    uploadedVideos = uploadedVideos + sync.getSucceededCount();
                    totalVideos = totalVideos + sync.getTotalCount();
                    break;
                }

                case MEMORY_PHOTO_TYPE: {
                    uploadedPhotos = uploadedPhotos + sync.getSucceededCount();
                    totalPhotos = totalPhotos + sync.getTotalCount();
                    break;
                }

                case ATTENDANCE_TYPE: {
                    uploadedAttendance = uploadedAttendance + sync.getSucceededCount();
                    totalAttendance = totalAttendance + sync.getTotalCount();
                    break;
                }

                case PP_TYPE: {
                    uploadedProfilePictures = uploadedProfilePictures + sync.getSucceededCount();
                    totalProfilePictures = totalProfilePictures + sync.getTotalCount();
                    break;
                }
            }
        }
    }

    /**
     * Clears done and resets hasFinished and actualProgress, so items that failed in an earlier
     * run are attempted again and start from an empty bar.
     */
    private void restartSyncItems() {
        done.clear();
        for(Synchronization sync : data) {
            sync.hasFinished = false;
            sync.actualProgress = 0;
        }
    }

    /**
     * Does not cancel an upload in progress. The loops see the cleared flag at their next check,
     * and the S3 paths see it only before a transfer begins.
     */
    public void stopSync() {
        Log.i(TAG, "stopSync()");
        isSynchronizing = false;
    }

    /**
     * Returns false without doing anything if a run is already active or data is empty. Otherwise
     * the flag is set before the thread starts, so a second call made immediately also returns
     * false.
     */
    public boolean syncData(final SyncListener listener) {
        if(!isSynchronizing) {
            if(data.size() > 0) {
                isSynchronizing = true;
                restartSyncItems();
                listener.onReloadView();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Positions are written before any item is touched, so that
                        // onLoadingProgress(sync.pos) addresses the matching row.
                        setPositions();

                        try {
                            Log.i(TAG, "Uploading logs...");
                            // Failures while pushing logs are caught here, including Errors, so
                            // they cannot stop the uploads that follow.
                            try {
                                logger.pushLogs();
                            } catch (Exception logEx) {
                                logEx.printStackTrace();
                            } catch (Error logErr) {
                                logErr.printStackTrace();
                            }

                            int i = 0;
                            // Walks data by index. If an item succeeds, removePrevious drops it
                            // and the next item shifts into the same index. If it fails, it keeps
                            // hasFinished, and the next pass of the loop advances past it. Items
                            // with statusS false are skipped. The loop also ends as soon as
                            // stopSync clears the flag.
                            while(i < data.size() && isSynchronizing) {
                                Synchronization sync = data.get(i);
                                if(sync.statusS) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ex) {
                                        // ignored
                                    }

                                    if(sync.hasFinished) {
                                        i++;
                                    } else {
                                        int pos = i;

                                        setPositions();

                                        // Runs the item on this thread and returns only once it
                                        // has finished, including the wait for asynchronous video
                                        // callbacks.
                                        syncData(sync, listener);

                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException ex) {
                                            // ignored
                                        }
                                        listener.onReloadView();
                                        setPositions();
                                        // A succeeded item is moved to done, so the same index is checked again
                                        removePrevious(pos);
                                        // Positions are rewritten after a removal. Example: with
                                        // data [A, B, C], when A succeeds at 0, B becomes pos 0
                                        // and C becomes pos 1.
                                        setPositions();
                                    }

                                    listener.onReloadView();
                                } else {
                                    i++;
                                }
                            }

                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException ex) {
                                // ignored
                            }

                            // Totals are computed only after the loop has ended, whether every
                            // item ran or stopSync cut the run short.
                            finalCount();

                            Log.i(TAG, "Push sync logs...");
                            try {
                                logger.pushLogs();
                            } catch (Exception logEx) {
                                logEx.printStackTrace();
                            } catch (Error logErr) {
                                logErr.printStackTrace();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Placed after the outer catch, so the listener is told the run finished
                        // and the flag is cleared even when the loop throws an Exception.
                        listener.onSyncFinished();
                        stopSync();
                    }
                }).start();

                return true;
            }
        }

        return false;
    }

    /**
     * Runs a single item through syncVideo2 whatever its type. It does not reset items, set
     * positions, push logs or call finalCount. It returns false while another run is active.
     */
    public boolean syncData2(final Synchronization sync, final SyncListener listener) {
        if(!isSynchronizing) {
            isSynchronizing = true;
            listener.onReloadView();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int i = 0;
                        // With i below 1, the body repeats for this one item until it reports
                        // hasFinished or the run is stopped.
                        while(i < 1 && isSynchronizing) {
                            if (sync.hasFinished) {
                                i++;
                            } else {
                                SyncProgressListener lp = listener.onLoadingProgress(sync.pos);
                                lp = progressValue(sync, listener, lp, -1, null);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ex) {
                                    // ignored
                                }

                                syncVideo2(sync, listener, lp);

                                // This wait is the same monitor handshake as in syncData(sync,
                                // listener). syncVideo2 sets needsToWait, and the upload callbacks
                                // clear it through notifyUploadHasFinished.
                                if(needsToWait) {
                                    while (needsToWait) {
                                        Log.i(TAG, "Waiting for upload...");
                                        try {
                                            synchronized (SyncManager.this) {
                                                if (needsToWait) {
                                                    SyncManager.this.wait();
                                                }
                                            }
                                        } catch (InterruptedException iex) {
                                            // ignored
                                        }

                                        sync.hasFinished = true;
                                        listener.onReloadView();
                                    }
                                } else {
                                    Log.i(TAG, "No need to wait for upload!");
                                    if(sync.hasFinished) {
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException ex) {
                                            // ignored
                                        }
                                        progressValue(sync, listener, lp, 1, null);
                                    }
                                }

                                // Cleared here so that the next pass does not wait on a flag left
                                // over from this one.
                                needsToWait = false;
                            }

                            listener.onReloadView();
                        }

                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException ex) {
                            // ignored
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    listener.onSyncFinished();
                    stopSync();
                }
            }).start();

            return true;
        }

        return false;
    }

    /**
     * Moves the item at pos from data to done only when it has finished and succeeded, returning
     * true in that case. Unfinished or failed items stay in place. The item remains visible in
     * data for 800 ms before it is moved.
     */
    private boolean removePrevious(int pos) {
        if(pos >= 0 && pos < data.size()) {
            Synchronization sync = data.get(pos);
            if(sync.hasFinished) {
                if(sync.hasSucceeded()) {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException ex) {
                        // ignored
                    }

                    done.add(sync);
                    data.remove(pos);

                    return true;

                }
            }
        } else {
            // An out-of-range position only pauses for 200 ms and reports that nothing was
            // removed.
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                // ignored
            }
        }

        return false;
    }

    /**
     * Keeps each item's pos equal to its index in data, which is the value passed to
     * onLoadingProgress.
     */
    private void setPositions() {
        for(int i = 0; i < data.size(); i++) {
            data.get(i).pos = i;
        }
    }

    /**
     * Processes one item on the calling thread. The row is first shown as indeterminate, then the
     * item goes to its type handler. Inline handlers set hasFinished themselves. Video and generic
     * handlers set needsToWait and finish on other threads, and this method then blocks until they
     * call notifyUploadHasFinished.
     */
    public void syncData(Synchronization sync, SyncListener listener) {
        SyncProgressListener lp = listener.onLoadingProgress(sync.pos);
        lp = progressValue(sync, listener, lp, -1, null);
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            // ignored
        }
        switch (sync.type) {
            case MEMORY_VIDEO_TYPE: {
                Log.i(TAG, "Sync of type memory");
                syncVideo(sync, listener, lp);
                break;
            }
            case MEMORY_PHOTO_TYPE: {
                Log.i(TAG, "Sync of photo memory");
                syncPhoto(sync, listener, lp);
                break;
            }
            case REPORTS_TYPE: {
                Log.i(TAG, "Sync of reports");
                syncReport(sync, listener, lp);
                break;
            }
            case NOTES_TYPE: {
                Log.i(TAG, "Sync of observations");
                syncNote(sync, listener, lp);
                break;
            }

            case ATTENDANCE_TYPE: {
                Log.i(TAG, "Sync of attendance");
                syncAttendance(sync, listener, lp);
                break;
            }

            case PP_TYPE: {
                Log.i(TAG, "Sync of profile picture");
                syncProfilePicture(sync, listener, lp);
                break;
            }
            default: {
                genericUpload(sync, listener, lp);
                break;
            }
        }

        // Asynchronous uploads set needsToWait and wake this thread through notifyUploadHasFinished()
        if(needsToWait) {
            while (needsToWait) {
                Log.i(TAG, "Waiting for upload...");
                try {
                    // The flag is tested again under the lock because notifyUploadHasFinished
                    // clears it under the same lock. If the upload ends between the while test and
                    // this block, wait is skipped rather than left blocking with no later notify.
                    synchronized (SyncManager.this) {
                        if (needsToWait) {
                            SyncManager.this.wait();
                        }
                    }
                } catch (InterruptedException iex) {
                    // ignored
                }

                // Once woken, the item is marked finished here as well. The loop goes round again
                // only if needsToWait is still true, for example after a wakeup that no notify
                // caused.
                sync.hasFinished = true;
                listener.onReloadView();
            }
        } else {
            Log.i(TAG, "No need to wait for upload!");
            // The inline handlers always set hasFinished before returning, so every inline item
            // gets a 200 ms pause and then full progress at this point, whether its upload
            // succeeded or not.
            if(sync.hasFinished) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    // ignored
                }
                progressValue(sync, listener, lp, 1, null);
            }
        }

        // Reset for the next item, including when the wait loop has already ended.
        needsToWait = false;
    }

    /**
     * Written by upload threads and transfer callbacks, and read by the sync thread. volatile
     * makes the while test see a clear made on another thread.
     */
    private volatile boolean needsToWait = false;
    /**
     * Clears the flag and wakes one thread blocked in the wait loop of syncData(sync, listener) or
     * syncData2.
     */
    private void notifyUploadHasFinished() {
        Log.i(TAG, "notifyUploadHasFinished()");
        synchronized (SyncManager.this) {
            needsToWait = false;
            SyncManager.this.notify();
        }
    }

    /**
     * Simulates an upload for types with no handler. It marks the item as waiting, advances the
     * bar on its own thread, then marks success and releases the waiting sync thread.
     */
    private void genericUpload(final Synchronization sync, final SyncListener listener, final SyncProgressListener lv) {
        needsToWait = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncProgressListener lt = lv;
                // The loop takes i = 0, 2, …, 98, giving 50 updates from 0.00 to 0.98 about 20 ms
                // apart, roughly one second in all, before the final update to 1.
                for(int i = 0; i < 100; i = i+2) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        // ignored
                    }

                    lt = progressValue(sync, listener, lt, i/100.0, "Uploading...");
                }

                progressValue(sync, listener, lt, 1, "Example finished!");

                sync.setSucceeded(true);

                notifyUploadHasFinished();
            }
        }).start();
    }

    /**
     * If UploaderUtility signals a disconnection, the run is stopped after this item and its
     * success flag is left as it was. Any other exception marks it failed. hasFinished is set on
     * every path, so the caller draws the final bar without waiting.
     */
    private void syncAttendance(Synchronization sync, SyncListener listener, SyncProgressListener lp) {
        try {
            uploaderUtility.uploadAttendances(sync);
        } catch (UploaderUtility.DisconnectException cex) {
            cex.printStackTrace();
            logger.log(cex, "SyncManager.syncAttendance()");
            stopSync();
        } catch (Exception ex) {
            logger.log(ex, "SyncManager.syncAttendance()");
            ex.printStackTrace();
            sync.setSucceeded(false);
        }

        sync.hasFinished = true;
    }

    /**
     * Follows the same pattern as syncAttendance. Only the exception paths set a result here, and
     * the item is always marked finished.
     */
    private void syncReport(Synchronization sync, SyncListener listener, SyncProgressListener lp) {
        try {
            uploaderUtility.uploadReports(sync);
        } catch (UploaderUtility.DisconnectException cex) {
            cex.printStackTrace();
            logger.log(cex, "SyncManager.syncReport()");
            stopSync();
        } catch (Exception ex) {
            logger.log(ex, "SyncManager.syncReport()");
            ex.printStackTrace();
            sync.setSucceeded(false);
        }

        sync.hasFinished = true;
    }

    /**
     * Unlike the attendance and report paths, this one passes the progress listener and
     * SyncListener so that uploadNotes can drive the row's bar itself.
     */
    private void syncNote(Synchronization sync, SyncListener listener, SyncProgressListener lp) {
        try {
            uploaderUtility.uploadNotes(sync, lp, listener);
        } catch (UploaderUtility.DisconnectException cex) {
            cex.printStackTrace();
            logger.log(cex, "SyncManager.syncNote()");
            stopSync();
        } catch (Exception ex) {
            logger.log(ex, "SyncManager.syncNote()");
            ex.printStackTrace();
            sync.setSucceeded(false);
        }

        sync.hasFinished = true;
    }

    /**
     * The boolean returned by uploadProfilePicture becomes the item's result. On a disconnection
     * the flag is left untouched and the run is stopped.
     */
    private void syncProfilePicture(Synchronization sync, SyncListener listener, SyncProgressListener lp) {
        try {
            sync.setSucceeded(uploaderUtility.uploadProfilePicture(sync, lp, listener));
        } catch (UploaderUtility.DisconnectException cex) {
            cex.printStackTrace();
            logger.log(cex, "SyncManager.syncProfilePicture()");
            stopSync();
        } catch (Exception ex) {
            logger.log(ex, "SyncManager.syncProfilePicture()");
            ex.printStackTrace();
            sync.setSucceeded(false);
        }

        sync.hasFinished = true;
    }

    /**
     * The item's data must be a Memory, since it is cast before the upload. A true result shows
     * "Publicada!" at 1 and a false one shows "Error!" at 0. These calls reuse the listener
     * obtained in syncData(sync, listener).
     */
    private void syncPhoto(Synchronization sync, SyncListener listener, SyncProgressListener lp) {
        try {
            Memory memory = (Memory) sync.data;

            if(uploaderUtility.uploadPhoto(sync, lp, listener, memory)) {
                sync.setSucceeded(true);
                progressValue(sync, listener, lp, 1, "Publicada!");
            } else {
                sync.setSucceeded(false);
                progressValue(sync, listener, lp, 0, "Error!");
            }

        } catch (UploaderUtility.DisconnectException cex) {
            cex.printStackTrace();
            logger.log(cex, "SyncManager.syncPhoto()");
            stopSync();
        } catch (Exception ex) {
            logger.log(ex, "SyncManager.syncPhoto()");
            ex.printStackTrace();
            sync.setSucceeded(false);
        }

        sync.hasFinished = true;
    }

    /**
     * Sets needsToWait before any work, so the caller blocks until one of the paths below calls
     * notifyUploadHasFinished. Those paths are a missing file, an upload callback, or
     * uploadVideoProcess2 refusing to start.
     */
    private void syncVideo(final Synchronization sync, final SyncListener listener, final SyncProgressListener lp) {
        needsToWait = true;

        String defaultTitle;
        Calendar calendar = Calendar.getInstance();
        // The pattern gives weekday, day, short month, year, 12-hour time and an AM/PM marker,
        // with a trailing space, in the default locale. The result is appended to the group name.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd MMM yyyy hh:mm aa ");

        defaultTitle = me.groupName + " " + formatter.format(calendar.getTime());

        final String defaultTitlef = defaultTitle;

        final Memory memory = (Memory) sync.data;

        // The title is overwritten every time the video is synced, before compression and upload.
        memory.title = defaultTitlef;

        Log.i(TAG, "syncVideo() -> " + memory.toString());

        final File file = new File(memory.path);

        if(file.exists()) {
            // Compression runs only when memory.isHd is 1 and VideoUtility reports support.
            // Otherwise the original file is uploaded as it is.
            if(memory.isHd == 1 && videoUtility.isSupported()) {
                Log.i(TAG, "Video compression is supported!");

                String root = file.getParent();
                File f = new File(root + "/compress");

                // mkdir also returns false when the folder already exists, so a later compression
                // writes next to the original rather than into an existing compress folder.
                boolean dirCreated = f.mkdir();

                // The compressed video goes into the new "compress" folder, or next to the original
                if(dirCreated) {
                    root = root + "/compress";
                } else {
                    root = file.getParent();
                }


                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());


                String extension = Uri.fromFile(file).toString();

                // The extension is taken from the file's URI. For example, a file named clip.mp4
                // gives "mp4", which the compressed copy reuses.
                extension = MimeTypeMap.getFileExtensionFromUrl(extension);

                // The output name is me.id, an underscore, a 14-digit timestamp from the pattern
                // and then the extension. Files made in the same second by the same user would
                // share a name.
                final File dest = new File(root + "/" + me.id +  "_" + sdf.format(new Date(System.currentTimeMillis())) + "." + extension);

                try {
                    videoUtility.compressVideo(memory, file, dest, new VideoUtility.VideoProcessProgressListener() {
                        @Override
                        public void onVideoProcessProgress(double progress) {
                            // When the file is over 100 MB, a first report of 0 is replaced by an
                            // indeterminate bar with a warning naming the size, followed by a
                            // 5-second pause on the callback's thread.
                            if(sync.weight > 100 && progress == 0) {
                                progressValue(sync, listener, lp, -1, "Tu video pesa " + sync.weightString + ", es posible que el proceso de publicación tarde un poco!");
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                progressValue(sync, listener, lp, progress, "Comprimiendo...");
                            }
                        }

                        @Override
                        public void onFinishProcessingVideo() {
                            progressValue(sync, listener, lp, -1, "Subiendo...");

                            // memory.path is switched to the compressed file and isHd to 0. The
                            // original is deleted only if db.update stores that change, so a
                            // failed update keeps the original on disk while this Memory object
                            // already points to dest.
                            File videoNotCompressed = null;
                            try {
                                videoNotCompressed = new File(memory.path);
                                memory.path = dest.getAbsolutePath();
                                memory.isHd = 0;
                                if(!db.update(memory)) {
                                    Log.i(TAG, "Failed to update memory path!");
                                    videoNotCompressed = null;
                                }
                            } catch (Exception ex) {
                                logger.log(ex, "SyncManager.syncVideo() -> Replace in memory to avoid future compression if upload fails");
                                ex.printStackTrace();
                            }

                            if (videoNotCompressed != null) {
                                try {
                                    // The return value of delete is not checked. Only an exception
                                    // is logged.
                                    videoNotCompressed.delete();
                                } catch (Exception ex) {
                                    logger.log(ex, "SyncManager.syncVideo() -> Remove original not compressed video");
                                    ex.printStackTrace();
                                }
                            }

                            try {
                                // uploadVideo starts its own thread, so this returns at once and
                                // the sync thread stays blocked until that thread's callbacks call
                                // notifyUploadHasFinished.
                                uploadVideo(sync, memory, listener, lp);
                            } catch (Exception ex) {
                                logger.log(ex, "SyncManager.syncVideo() -> uploadVideo()");
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    logger.log(ex, "SyncManager.syncVideo() -> videoUtility.compressVideo()");
                    ex.printStackTrace();

                    // If compressVideo throws, the original, uncompressed file is uploaded
                    // instead.
                    try {
                        uploadVideo(sync, memory, listener, lp);
                    } catch (Exception exx) {
                        logger.log(exx, "SyncManager.syncVideo() -> videoUtility.compressVideo()");
                    }
                }

            } else {
                Log.i(TAG, "Video compression is NOT supported or not required!");
                try {
                    uploadVideo(sync, memory, listener, lp);
                } catch (Exception ex) {
                    logger.log(ex, "SyncManager.syncVideo() -> uploadVideo()");
                }
            }
        } else {
            // When the file is missing, its database record is deleted, the item is marked failed
            // and finished, and the waiting sync thread is released directly.
            db.delete(memory);
            sync.setSucceeded(false);
            sync.hasFinished = true;
            notifyUploadHasFinished();
        }
    }

    /**
     * A variant of syncVideo that reads the path and HD flag from the Synchronization itself. It
     * passes no Memory to the compressor, persists nothing, and uploads through uploadVideo3 to a
     * different bucket.
     */
    private void syncVideo2(final Synchronization sync, final SyncListener listener, final SyncProgressListener lp) {
        needsToWait = true;

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd MMM yyyy hh:mm aa ");

        final File file = new File(sync.path);

        if(file.exists()) {
            if(sync.isHD == 1 && videoUtility.isSupported()) {
                Log.i(TAG, "Video compression is supported!");

                String root = file.getParent();
                File f = new File(root + "/compress");

                boolean dirCreated = f.mkdir();

                // The compressed video goes into the new "compress" folder, or next to the original
                if(dirCreated) {
                    root = root + "/compress";
                } else {
                    root = file.getParent();
                }

                Date now = new Date(System.currentTimeMillis());
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());

                String extension = Uri.fromFile(file).toString();

                extension = MimeTypeMap.getFileExtensionFromUrl(extension);

                // The output name is date, time and me.id joined by underscores, plus the original
                // extension.
                final File dest = new File(root + "/" + sdfDate.format(now) + "_" + sdfTime.format(now) + "_" + me.id +  "." + extension);

                try {
                    videoUtility.compressVideo(null, file, dest, new VideoUtility.VideoProcessProgressListener() {
                        @Override
                        public void onVideoProcessProgress(double progress) {
                            if(sync.weight > 100 && progress == 0) {
                                progressValue(sync, listener, lp, -1, "Tu video pesa " + sync.weightString + ", es posible que el proceso de publicación tarde un poco!");
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                progressValue(sync, listener, lp, progress, "Comprimiendo...");
                            }
                        }

                        @Override
                        public void onFinishProcessingVideo() {
                            progressValue(sync, listener, lp, -1, "Subiendo...");

                            File videoNotCompressed = null;
                            try {
                                // Only the Synchronization fields change here. Nothing is written
                                // to the database before the original file is deleted.
                                videoNotCompressed = new File(sync.path);
                                sync.path = dest.getAbsolutePath();
                                sync.isHD = 0;
                            } catch (Exception ex) {
                                logger.log(ex, "SyncManager.syncVideo() -> Replace in memory to avoid future compression if upload fails");
                                ex.printStackTrace();
                            }

                            if (videoNotCompressed != null) {
                                try {
                                    videoNotCompressed.delete();
                                } catch (Exception ex) {
                                    logger.log(ex, "SyncManager.syncVideo() -> Remove original not compressed video");
                                    ex.printStackTrace();
                                }
                            }

                            try {
                                uploadVideo3(sync, listener, lp);
                            } catch (Exception ex) {
                                logger.log(ex, "SyncManager.syncVideo() -> uploadVideo()");
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    logger.log(ex, "SyncManager.syncVideo() -> videoUtility.compressVideo()");
                    ex.printStackTrace();

                    try {
                        uploadVideo3(sync, listener, lp);
                    } catch (Exception exx) {
                        logger.log(exx, "SyncManager.syncVideo() -> videoUtility.compressVideo()");
                    }
                }

            } else {
                Log.i(TAG, "Video compression is NOT supported or not required!");
                try {
                    uploadVideo3(sync, listener, lp);
                } catch (Exception ex) {
                    logger.log(ex, "SyncManager.syncVideo() -> uploadVideo()");
                }
            }
        } else {
            sync.setSucceeded(false);
            sync.hasFinished = true;
            notifyUploadHasFinished();
        }
    }

    /**
     * Runs on a new thread: a 150 ms pause, a "connecting" message, starting TransferService if it
     * is not running, then uploadVideoProcess2 on that same thread.
     */
    private void uploadVideo(final Synchronization sync, final Memory memory, final SyncListener listener, final SyncProgressListener lp) {
        Log.i(TAG, "uploadVideo()");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                progressValue(sync, listener, lp, -1, "Estableciendo conexión...");

                if (!isServiceRunning(TransferService.class)) {
                    // From Android O, a background start is made as a foreground service. This
                    // needs a notification on a channel, which is created here before the service
                    // intent is sent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Notification channels only exist on Oreo and higher.
                        NotificationChannel notificationChannel = new NotificationChannel("PencilS3TransferId", "PencilS3TransferName", NotificationManager.IMPORTANCE_LOW);
                        // Objects.requireNonNull throws NullPointerException if the system returns
                        // no NotificationManager, which would end this upload thread before the
                        // transfer starts.
                        Objects.requireNonNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                        Notification notification = new Notification.Builder(context, "PencilS3TransferId")
                                .setContentTitle("Subiendo video...")
                                .setSmallIcon(R.drawable.notification_icon2)
                                .setAutoCancel(true)
                                .build();
                        Intent serviceIntent = new Intent(context, TransferService.class);
                        // The notification, its id and the removal flag go to TransferService as
                        // intent extras.
                        serviceIntent.putExtra("notification", notification);
                        serviceIntent.putExtra("ongoing-notification-id", 113);
                        serviceIntent.putExtra("remove-notification", true);
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(new Intent(context, TransferService.class));
                    }
                }

                uploadVideoProcess2(sync, memory, listener, lp);
            }
        }).start();
    }

    /**
     * Uploads through UploaderUtility.uploadVideo on a new thread. The result and hasFinished are
     * set on that thread, and a disconnection stops the run.
     */
    private void uploadVideo2(final Synchronization sync, final Memory memory, final SyncListener listener, final SyncProgressListener lp) {
        Log.i(TAG, "uploadVideo()");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(uploaderUtility.uploadVideo(sync, lp, listener, memory)) {
                        sync.setSucceeded(true);
                        progressValue(sync, listener, lp, 1, "Publicado!");
                    } else {
                        sync.setSucceeded(false);
                        progressValue(sync, listener, lp, 0, "Error!");
                    }
                } catch (UploaderUtility.DisconnectException cex) {
                    cex.printStackTrace();
                    logger.log(cex, "SyncManager.uploadVideo2()");
                    stopSync();
                } catch (Exception ex) {
                    logger.log(ex, "SyncManager.uploadVideo2()");
                    ex.printStackTrace();
                    sync.setSucceeded(false);
                }

                sync.hasFinished = true;
            }
        }).start();
    }

    /**
     * Same service start-up as uploadVideo, then hands the item to uploadVideoProcess3.
     */
    private void uploadVideo3(final Synchronization sync, final SyncListener listener, final SyncProgressListener lp) {
        Log.i(TAG, "uploadVideo()");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                progressValue(sync, listener, lp, -1, "Estableciendo conexión...");

                if (!isServiceRunning(TransferService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Notification channels only exist on Oreo and higher.
                        NotificationChannel notificationChannel = new NotificationChannel("PencilS3TransferId", "PencilS3TransferName", NotificationManager.IMPORTANCE_LOW);
                        Objects.requireNonNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                        Notification notification = new Notification.Builder(context, "PencilS3TransferId")
                                .setContentTitle("Subiendo video...")
                                .setSmallIcon(R.drawable.notification_icon2)
                                .setAutoCancel(true)
                                .build();
                        Intent serviceIntent = new Intent(context, TransferService.class);
                        serviceIntent.putExtra("notification", notification);
                        serviceIntent.putExtra("ongoing-notification-id", 113);
                        serviceIntent.putExtra("remove-notification", true);
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(new Intent(context, TransferService.class));
                    }
                }

                uploadVideoProcess3(sync, listener, lp);
            }
        }).start();
    }

    /**
     * Uploads through a ticket-based API in eight logged steps, moving the bar in sixteenths: get
     * a ticket, upload the file, verify it, complete it, patch title and caption, record rate
     * limits, then notify the server. Success needs both the service's success flag and a positive
     * server notification. The item is then marked with status 2 and saved.
     */
    private void uploadVideoProcess(final Synchronization sync, final Memory memory, final SyncListener listener, SyncProgressListener lp) {
        Log.i(TAG, "uploadVideo()");

        FakeUploadProgress fakeProgress = null;
        SyncProgressListener lt = lp;
        try {
            if(!isSynchronizing) {
                return;
            }

            Log.i(TAG, "Step 1 -> Get ticket");
            long start = System.currentTimeMillis();
            // The ticket's "upload_link_secure" value is the upload and verify target, and its
            // "complete_uri" value finishes the upload. A missing key throws and lands in the
            // outer catch as a failure.
            JSONObject ticket = new JSONObject(videoUploader.getTicket());
            Log.i(TAG, "Ticket: " + ticket.toString());
            Log.i(TAG, "Step 1 -> " + (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // 1/16 is 0.0625. FakeUploadProgress then moves the bar toward 9/16, which is 0.5625,
            // while the blocking upload call runs, and it is stopped once that call returns.
            lt = progressValue(sync, listener, lp, 1/16f, "Subiendo...");
            fakeProgress = new FakeUploadProgress(sync, listener, lt, 1/16f, 9/16f, 30);
            fakeProgress.start();

            Log.i(TAG, "Step 2 -> Upload type");
            if(!isSynchronizing) {
                return;
            }
            String url = ticket.getString("upload_link_secure");
            if(videoUploader.uploadVideo(url, new File(memory.path))) {
                Log.i(TAG, "Step 2 -> " + (System.currentTimeMillis() - start));
                start = System.currentTimeMillis();
                fakeProgress.finish();
                lt = progressValue(sync, listener, lt, 9/16f, "Subiendo...");

                Log.i(TAG, "Step 3 -> Update memory ticket");
                Log.i(TAG, "Vimeo.upload_link_secure: " + url);
                logger.logVerbose("Vimeo ticket");
                Log.i(TAG, "Step 3 -> " + (System.currentTimeMillis() - start));

                start = System.currentTimeMillis();
                // The later steps set fixed fractions: 11/16 is about 0.69, 12/16 is 0.75, 13/16
                // about 0.81, 14/16 0.875, 15/16 about 0.94, and 16/16 is 1.
                lt = progressValue(sync, listener, lt, 11/16f, "Subiendo...");

                Log.i(TAG, "Step 4 -> Verify memory");
                if (videoUploader.verifyUpload(url, new File(memory.path))) {
                    Log.i(TAG, "Step 4 -> " + (System.currentTimeMillis() - start));

                    start = System.currentTimeMillis();
                    lt = progressValue(sync, listener, lt, 12/16f, "Verificando...");

                    Log.i(TAG, "Step 5 -> Complete upload");
                    String completeUpload = ticket.getString("complete_uri");
                    logger.logVerbose("Vimeo.complete_uri: " + completeUpload);
                    String vimeoUrl = videoUploader.completeUpload(completeUpload);

                    if(vimeoUrl != null) {
                        // Index 2 of the split path is used as the player id. Example:
                        // "/videos/12345" splits into "", "videos" and "12345", which gives a
                        // player URL ending in "/video/12345".
                        String[] ids = vimeoUrl.split("/");
                        String vimeoURI = "https://api.vimeo.com" + vimeoUrl;
                        String vimeoURIPlayer = "https://player.vimeo.com/video/" + ids[2];
                        Log.i(TAG, "Step 5 -> " + (System.currentTimeMillis() - start));

                        start = System.currentTimeMillis();
                        lt = progressValue(sync, listener, lt, 13/16f, "Verificando...");

                        Log.i(TAG, "Step 6 -> Patch video");
                        JSONObject vimeo = videoUploader.patchVideo(vimeoURI, memory.title, memory.caption);
                        Log.i(TAG, "Vimeo object: " + vimeo.toString());
                        Log.i(TAG, "Step 6 -> " + (System.currentTimeMillis() - start));

                        start = System.currentTimeMillis();
                        lt = progressValue(sync, listener, lt, 14/16f, "Publicando...");

                        Log.i(TAG, "Step 7 -> Update limit vimeo");
                        try {
                            // A failure to read or store the rate-limit fields is only logged and
                            // does not fail the upload.
                            videoUploader.updateLimitVimeo(vimeo.getInt("RateLimit"), vimeo.getInt("Remaining"), vimeo.getString("Reset"));
                        } catch (Exception ex) {
                            logger.log(ex, "SyncManager.uploadVideoProcess() -> Step 7 -> Update limit vimeo");
                            ex.printStackTrace();
                            Log.e(TAG, "updateLimitVimeo error: " + ex.getMessage());
                        }
                        Log.i(TAG, "Step 7 -> " + (System.currentTimeMillis() - start));

                        start = System.currentTimeMillis();
                        lt = progressValue(sync, listener, lt, 15/16f, "Publicando...");

                        Log.i(TAG, "vimeo: " + vimeo.toString());
                        Log.i(TAG, "Step 8 -> Upload video to 4Kidz");
                        lt = progressValue(sync, listener, lt, 16/16f, "Publicado!");

                        // The player URL and the API URI are stored together, separated by "~".
                        memory.url = vimeoURIPlayer + "~" + vimeoURI;

                        boolean vimeo_success = vimeo.getBoolean("success");

                        boolean notifyNewVideo = false;

                        if (vimeo_success) {
                            Log.i(TAG, "Vimeo has succeeded uploading video!");

                            try {
                                // A disconnection while notifying the server stops the run.
                                // notifyNewVideo then stays false, so the item is marked failed
                                // below.
                                notifyNewVideo = videoUploader.notifyServerAboutNewVideo(memory);
                            } catch (UploaderUtility.DisconnectException cex) {
                                cex.printStackTrace();
                                logger.log(cex, "SyncManager.uploadVideoProcess() -> Step 8 -> Upload video to 4Kidz");
                                stopSync();
                            } catch (Exception ex) {
                                logger.log(ex, "SyncManager.uploadVideoProcess() -> Step 8 -> Upload video to 4Kidz");
                                ex.printStackTrace();
                            }
                        } else {
                            Log.i(TAG, "Fail to upload to vimeo");
                        }

                        Log.i(TAG, "Step 8 -> " + (System.currentTimeMillis() - start));

                        Log.i(TAG, "vimeoSuccess: " + vimeo_success);
                        Log.i(TAG, "notifyNewVideo: " + notifyNewVideo);

                        if (vimeo_success && notifyNewVideo) {
                            Log.i(TAG, "Mark memory as ALREADY_SYNCED");
                            memory.status = 2;
                            db.update(memory);
                            sync.setSucceeded(true);
                        } else {
                            sync.setSucceeded(false);
                        }
                    } else {
                        sync.setSucceeded(false);
                    }
                }
                else {
                    sync.setSucceeded(false);
                }
            } else {
                sync.setSucceeded(false);
            }
        } catch (Exception ex) {
            logger.log(ex, "SyncManager.uploadVideoProcess() Mayor problem");
            ex.printStackTrace();
            sync.setSucceeded(false);
        }

        // On every path that reaches here, the fake progress is stopped, the bar is set to 1 or 0
        // according to the result, and the waiting sync thread is released.
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            // ignored
        }
        if(fakeProgress != null) {
            fakeProgress.finish();
        }
        if(sync.hasSucceeded()) {
            progressValue(sync, listener, lt, 1, "Publicado!");
        } else {
            progressValue(sync, listener, lt, 0, "Error!");
        }
        sync.hasFinished = true;
        notifyUploadHasFinished();
    }

    /**
     * Uploads memory.path to the "pencil-videos" bucket under the key "FolderAndroid/" plus the
     * file name. Returns without uploading when the run has been stopped. Progress, errors and
     * completion arrive through the TransferListener. The waiting sync thread is released from
     * onError, from the server callback after COMPLETED, or when the upload cannot go ahead.
     */
    private void uploadVideoProcess2(final Synchronization sync, final Memory memory, final SyncListener listener, final SyncProgressListener lp) {
        Log.i(TAG, "uploadVideo()");

        // A stopped run ends the item as failed and releases the waiting thread, so syncData does
        // not block for a transfer that never starts.
        if(!isSynchronizing) {
            sync.setSucceeded(false);
            sync.hasFinished = true;
            notifyUploadHasFinished();
            return;
        }
        // This map is shared by every progress callback of this transfer. util.fillMap refills it
        // from observer2 before "progress" is read.
        final HashMap map = new HashMap<>();

        final File file = new File(memory.path);

        if(file.exists()) {
            // TransferUtility queues the upload and returns at once. The outcome arrives only
            // through the listener set below.
            TransferObserver observer = transferUtility.upload("pencil-videos", "FolderAndroid/" + file.getName(), file);

            final TransferObserver observer2 = observer;

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onError(int id, Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Error during upload: " + id, ex);
                    logger.log(ex, "SyncManager.uploadVideoProcess() Mayor problem");

                    sync.setSucceeded(false);
                    progressValue(sync, listener, lp, 0, "Error!");
                    sync.hasFinished = true;
                    notifyUploadHasFinished();
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
                    util.fillMap(map, observer2, false);

                    // The "progress" entry is divided by 100. For example, 45 becomes 0.45. If the
                    // entry is missing, requireNonNull throws inside the callback.
                    double progress = Double.parseDouble(Objects.requireNonNull(map.get("progress")).toString()) / 100;

                    progressValue(sync, listener, lp, progress, "Subiendo...");
                }

                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.d(TAG, "onStateChanged: " + id + ", " + state);

                    // On completion the item is not yet marked finished. The server notification's
                    // callback decides the result and releases the waiting thread.
                    if(state == TransferState.COMPLETED) {
                        try {
                            progressValue(sync, listener, lp, -1, "Finalizando...");
                            videoUploader.notifyServerAboutNewVideo2(memory, new DefaultCallback() {
                                @Override
                                public void onFinishProcess(boolean hasSucceeded, Object data) {
                                    if(hasSucceeded) {
                                        // The service is stopped only after a successful server
                                        // notification. A failed notification leaves it running.
                                        context.stopService(new Intent(context, TransferService.class));

                                        memory.status = 2;
                                        db.update(memory);
                                        sync.setSucceeded(true);
                                        progressValue(sync, listener, lp, 1, "Vídeo subido con éxito!");
                                    } else {
                                        sync.setSucceeded(false);
                                    }

                                    sync.hasFinished = true;
                                    notifyUploadHasFinished();
                                }
                            });
                        } catch (UploaderUtility.DisconnectException cex) {
                            // If notifyServerAboutNewVideo2 throws, the item fails and the wait is
                            // released here, because its callback will not run.
                            cex.printStackTrace();
                            stopSync();
                            sync.setSucceeded(false);
                            sync.hasFinished = true;
                            notifyUploadHasFinished();
                        } catch (Exception e) {
                            e.printStackTrace();
                            sync.setSucceeded(false);
                            sync.hasFinished = true;
                            notifyUploadHasFinished();
                        }
                    } else if(state == TransferState.WAITING_FOR_NETWORK) {
                        progressValue(sync, listener, lp, -1, "Verifica tu conexión a internet!");
                    }
                }
            });
        } else {
            // The file at memory.path is missing, for example after compression or a deletion, so
            // the item fails without a transfer.
            progressValue(sync, listener, lp, 0, "Video no comprimido!");
            sync.setSucceeded(false);
            sync.hasFinished = true;
            notifyUploadHasFinished();
        }
    }

    /**
     * Same flow as uploadVideoProcess2, but for a different bucket and with no server
     * notification. Completion alone marks success.
     */
    private void uploadVideoProcess3(final Synchronization sync, final SyncListener listener, final SyncProgressListener lp) {
        Log.i(TAG, "uploadVideo()");

        if(!isSynchronizing) {
            sync.setSucceeded(false);
            sync.hasFinished = true;
            notifyUploadHasFinished();
            return;
        }
        final HashMap map = new HashMap<>();

        final File file = new File(sync.path);

        if(file.exists()) {
            TransferObserver observer = transferUtility.upload("pencil-activities", "FolderAndroid/" + file.getName(), file);

            final TransferObserver observer2 = observer;

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onError(int id, Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Error during upload: " + id, ex);
                    logger.log(ex, "SyncManager.uploadVideoProcess() Mayor problem");

                    // A long Toast shows the failure text before the row switches to the error
                    // message at 0.
                    Toast.makeText(context,
                            R.string.ups_parece_que_algo_salio_mal_no_hemos_logrado_subir_tu_video,
                            Toast.LENGTH_LONG).show();

                    sync.setSucceeded(false);
                    progressValue(sync, listener, lp, 0, context.getString(R.string.error));
                    sync.hasFinished = true;
                    notifyUploadHasFinished();
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
                    util.fillMap(map, observer2, false);

                    double progress = Double.parseDouble(Objects.requireNonNull(map.get("progress")).toString()) / 100;

                    progressValue(sync, listener, lp, progress, "Subiendo...");
                }

                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.d(TAG, "onStateChanged: " + id + ", " + state);

                    // The waiting thread is released before the final "Finalizado!" update, so the
                    // sync loop may already be moving on when the bar reaches 1.
                    if(state == TransferState.COMPLETED) {
                        context.stopService(new Intent(context, TransferService.class));
                        sync.setSucceeded(true);
                        sync.hasFinished = true;
                        notifyUploadHasFinished();
                        progressValue(sync, listener, lp, 1, "Finalizado!");
                    } else if(state == TransferState.WAITING_FOR_NETWORK) {
                        progressValue(sync, listener, lp, -1, "Verifica tu conexión a internet!");
                    }
                }
            });
        } else {
            progressValue(sync, listener, lp, 0, "Video no comprimido!");
            sync.setSucceeded(false);
            sync.hasFinished = true;
            notifyUploadHasFinished();
        }
    }

    /**
     * Compares class names against ActivityManager.getRunningServices. If no ActivityManager is
     * returned, an empty list is scanned and the result is false.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager != null ? manager.getRunningServices(Integer.MAX_VALUE) : new ArrayList<ActivityManager.RunningServiceInfo>()) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * onLoadingProgress may return null for a row. progressValue handles that case by reloading
     * the view and asking again on its next call.
     */
    public interface SyncListener {
        void onReloadView();

        void onSyncFinished();

        SyncProgressListener onLoadingProgress(int pos);
    }

    /**
     * setIndeterminate is always called before setProgress by progressValue. A progress of -1
     * marks an indeterminate bar, and other values run from 0 to 1.
     */
    public interface SyncProgressListener extends profes.tools.ProgressListener {
        void setProgress(double progress, String info);

        void setIndeterminate(boolean b);
    }
}
