// Stand-in for life.knowledge4:k4l-video-trimmer OnTrimVideoListener (not served by the
// registry): what K4LVideoTrimmer reports about a trim.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    /** The user asked to save; the trimmed file is being written. */
    void onTrimStarted();

    /** The trimmed video was written to this file Uri. */
    void getResult(Uri uri);

    /** The user cancelled the trim. */
    void cancelAction();

    /** The trim failed. */
    void onError(String message);
}
