package profes.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * Network and storage checks done before a refresh or a download.
 */
public class Connectivity {

    /** Free space a data reload needs on the internal storage. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    /** Assumed speed, in kB/s, when the system does not report a bandwidth. */
    private static final int UNKNOWN_SPEED_KBYTES = 250;

    private static ConnectivityManager manager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when the device has a connected network. */
    @SuppressWarnings("deprecation")
    public static boolean checkConnectivity(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = manager(context);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the internal storage has room for the data a reload writes (50 MB). */
    public static boolean hasEnoughtMemoryAvailable() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() >= MIN_FREE_BYTES;
    }

    /**
     * The download speed of the active network in kilobytes per second, from the bandwidth the
     * system estimates for it; 0 without a network.
     */
    public static int getNetworkSpeed(Context context) {
        if (!checkConnectivity(context)) return 0;
        ConnectivityManager cm = manager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
            if (capabilities != null && capabilities.getLinkDownstreamBandwidthKbps() > 0) {
                return Math.max(1, capabilities.getLinkDownstreamBandwidthKbps() / 8);
            }
        }
        return UNKNOWN_SPEED_KBYTES;
    }
}
