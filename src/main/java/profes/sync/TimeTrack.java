package profes.sync;

import java.util.concurrent.TimeUnit;

/**
 * The start of a timed operation: the clock reading when it began and the unit of that clock
 * (TimeUnit.MILLISECONDS for System.currentTimeMillis, TimeUnit.NANOSECONDS for
 * System.nanoTime), so the elapsed time can be read later from the same clock.
 */
public class TimeTrack {

    private final long startTime;
    private final TimeUnit timeUnit;

    /** Starts now on the given clock. */
    public TimeTrack(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        this.startTime = timeUnit == TimeUnit.NANOSECONDS ? System.nanoTime() : System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }
}
