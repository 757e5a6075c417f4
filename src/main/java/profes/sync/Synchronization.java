/*
 * Serializable record of one item to sync, holding its identity, size, paths, progress state and
 * success and failure counts.
 */
package profes.sync;

import java.io.Serializable;

public class Synchronization implements Serializable {

    public int id,type,pos;
    public long weight;
    public int isHD;
    public String name, weightString, path,image;
    public int uploaded;
    public int failed;
    public boolean statusS= true;
    /**
     * Marked transient, so it is dropped when the record is serialized and is null after
     * deserialization.
     */
    public transient Object data;
    public boolean hasFinished;
    public double actualProgress;
    public int count;

    /**
     * A fresh record, with both counts at 0, is not successful, and any failure makes it false
     * even when uploads happened.
     */
    public boolean hasSucceeded() {
        return uploaded > 0 && this.failed == 0;
    }

    public void setSucceeded(boolean success) {
        this.uploaded = success ? 1 : 0;
        this.failed = success ? 0 : 1;
    }

    public void succeededPartially(int uploaded, int failed) {
        this.uploaded = uploaded;
        this.failed = failed;
    }

    public int getFailedCount() {
        return this.failed;
    }

    public int getSucceededCount() {
        return this.uploaded;
    }

    public int getTotalCount() {
        return this.uploaded + this.failed;
    }
}
