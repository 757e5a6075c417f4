// Stand-in for life.knowledge4:k4l-video-trimmer OnK4LVideoListener (not served by the
// registry): told when the trimmer's video is ready to play.
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {
    void onVideoPrepared();
}
