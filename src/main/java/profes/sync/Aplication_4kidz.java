/*
 * Provides one shared instance, created when the class loads and returned by a synchronized
 * getter, plus a private helper that measures how long a TimeTrack has run in that track's own
 * time unit.
 */
package profes.sync;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class Aplication_4kidz {

	private static final boolean ACCESS_TOKEN = false;
	private static final boolean IS_BUILD = false;
	private static final String SCOPE = "public private purchased create edit delete interact upload";
	public static final String TAG = "Aplication_4kidz";

	private static Context mContext;
	private static Aplication_4kidz mInstance = new Aplication_4kidz();

	public static synchronized Aplication_4kidz getInstance() {
		return mInstance;
	}

	public void trackScreenView(String screenName) {
	}

	public void trackEvent(String category, String action, String label) {
	}

	public void trackException(Exception e) {
	}

	public void sendAnalyticsTiming(TimeTrack obj) {
	}

	private long timeElapse(TimeTrack obj) {
		// The start time must come from the same clock and unit as getCurrentTime. For example, a
		// start of 1000 ms read at 1250 ms gives 250.
		return getCurrentTime(obj.getTimeUnit()) - obj.getStartTime();
	}

	/**
	 * @param tu
	 *            <code>TIMEUNIT.NANOSECONDS</code>,<code>TIMEUNIT.MILLISECONDS</code>
	 * @return nanoseconds or milliseconds
	 */
	private static long getCurrentTime(TimeUnit tu) {
		// A null unit throws here. Any unit other than the two handled falls through to wall-clock
		// milliseconds.
		switch (tu) {
		case MILLISECONDS:
			return System.currentTimeMillis();

		// nanoTime has an arbitrary origin, so its value only means something as a difference
		// between two reads.
		case NANOSECONDS:
			return System.nanoTime();
		}
		return System.currentTimeMillis();
	}

}
