/*
 * Keeps TimeTrack objects keyed by tag: trackStart logs the tag and stores the object, and
 * trackStop removes it.
 */
package profes.sync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TimeElapseUtils {

    /**
     * Created lazily by getIntance with double-checked locking; once it exists, later calls ignore
     * their context argument.
     */
    private static TimeElapseUtils intance;
    private static Context mContext;

    private Map<String, TimeTrack> trackTrackMap = new HashMap<>();

    public TimeElapseUtils(Context mContext) {
        this.mContext = mContext;
    }

    public static TimeElapseUtils getIntance(Context mContext) {
        if (intance == null) {
            synchronized (TimeElapseUtils.class) {
                if (intance == null) {
                    intance = new TimeElapseUtils(mContext);
                }
            }
        }
        return intance;
    }

    public void trackStart(String tag, TimeTrack timeObj) {
        Log.e("Track", "" + tag);
        // Starting the same tag again replaces the earlier object in the map.
        trackTrackMap.put(tag, timeObj);
    }

    public void trackStop(String tag) {
        TimeTrack timeObj = trackTrackMap.get(tag);
        if (timeObj == null) {
            return;
        }
        trackTrackMap.remove(tag);
    }
}
