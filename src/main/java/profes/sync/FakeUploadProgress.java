/*
 * Runs a background thread that moves a synchronization's progress toward a cap once per second.
 * Each value is written to sync.actualProgress and pushed to a progress listener. While no
 * listener is held, the thread asks the SyncListener to redraw the list and to supply one for
 * sync.pos. Calling finish() clears a volatile flag, so the loop stops after its current sleep.
 */
package profes.sync;

/**
 * Thread que incrementa hasta el porcentaje dado el valor de actualProgress
 */
public class FakeUploadProgress extends Thread {
    private volatile boolean faking = true;
    private Synchronization sync;
    private SyncManager.SyncListener listener;
    private SyncManager.SyncProgressListener progress;
    private double maxPercent;
    private double current;
    private double increase;

    /**
     * @param progress view to put the progress
     * @param intial starting percent
     * @param maxPercent percent to reach
     * @param duration time in seconds to get there
     */
    public FakeUploadProgress(Synchronization sync, SyncManager.SyncListener listener, SyncManager.SyncProgressListener progress, double intial, double maxPercent, double duration) {
        this.sync = sync;
        this.listener = listener;
        this.progress = progress;
        this.current = intial;
        this.maxPercent = maxPercent;
        // One step runs per second, so the step is the gap divided by the duration in seconds. For
        // example, start 0.2, max 0.8 and duration 6 gives 0.1 per second.
        this.increase = (maxPercent - intial) / duration;
        // A start above the cap would give a negative step. In that case the loop condition
        // already fails, so the thread exits at once.
        if (this.increase < 0){
            this.increase = 0;
        }
    }

    private SyncManager.SyncProgressListener progressValue(Synchronization sync, SyncManager.SyncListener listener, SyncManager.SyncProgressListener progress, final double progressPercent, String title) {
        sync.actualProgress = progressPercent;
        if (progress != null) {
            if (progressPercent == -1) {
                progress.setIndeterminate(true);
            } else {
                progress.setIndeterminate(false);
                progress.setProgress(progressPercent, title);
            }
        } else {
            listener.onReloadView();
            progress = listener.onLoadingProgress(sync.pos);
        }
        return progress;
    }

    @Override
    public void run() {
        super.run();
        // The last step can pass the cap. For example, 0.75 plus 0.1 gives 0.85 before the loop
        // ends.
        while (faking && (current < maxPercent)) {
            try {
                FakeUploadProgress.sleep(1000);
            } catch (InterruptedException ie) {
            }
            // Checking the flag again after the sleep stops one extra update if finish() was
            // called while the thread slept.
            if (faking) {
                current += increase;
                sync.actualProgress = current;
                if (progress != null) {
                    progress.setProgress(current, null);
                } else {
                    listener.onReloadView();
                    progress = listener.onLoadingProgress(sync.pos);
                }
            }
        }
    }

    public void finish() {
        // The field is volatile, so the running thread sees this write without extra locking.
        faking = false;
    }
}
