package profes.tools;

/**
 * Receives the progress of a long task (login data reload, location change, file download).
 * progress is a fraction from 0 to 1; title may be null. SyncManager.SyncProgressListener is
 * the same contract for the sync screens and extends this one.
 */
public interface ProgressListener {
    void setProgress(double progress, String title);

    void setIndeterminate(boolean indeterminate);
}
