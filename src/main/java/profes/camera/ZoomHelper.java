/*
 * Turns touch movement into one-step camera zoom changes and returns a text label for the new
 * level. Each handler reads the current zoom from the given parameters and compares a measure from
 * the event with mDist from the previous event. It then moves the zoom one step, stores the
 * measure in mDist and applies the zoom to the camera. handleZoom measures the distance between
 * two pointers, while handleZoomOneFinger uses one coordinate and flips direction with
 * orientation. mDist is public and carries over between events, so a gesture's first event
 * compares against whatever it already holds.
 */
package profes.camera;

import android.hardware.Camera;
import android.view.MotionEvent;

public class ZoomHelper {
    private KidzOrientationListener mOrientationListener;
    /**
     * Holds a pointer coordinate after handleZoomOneFinger but a pointer distance after
     * handleZoom, so mixing the two within one gesture compares unlike values.
     */
    public float mDist;


    private Camera camera;

    public ZoomHelper(Camera camera, KidzOrientationListener mOrientationListener) {
        this.mOrientationListener = mOrientationListener;
        this.camera = camera;
    }


    /**
     * Returns the first pointer's X in landscape and its Y in portrait, not a spacing between
     * fingers.
     */
    public float getFingerSpacing(MotionEvent event) {
        return mOrientationListener.isLandscape() ? event.getX() : event.getY();
    }


    /**
     * Straight-line distance between pointers 0 and 1, e.g. (100,100) and (400,500) give 500; the
     * event must carry two pointers.
     */
    public float getOneFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Zooms in one step when the coordinate falls in portrait or in landscape without
     * orientation_validate_left, and when it rises in landscape with that flag. The opposite move
     * zooms out, and an unchanged coordinate leaves zoom and label as they were.
     */
    public String handleZoomOneFinger(MotionEvent event, Camera.Parameters params) {

        String txt_zoom = null;
        // Cameras reporting at least 10 zoom steps may go up to step 20, others up to step 2; e.g.
        // getMaxZoom 30 stops at 20.
        int limit_zoom = params.getMaxZoom() >= 10 ? 20 : 2;


        int zoom = params.getZoom();
        float newDist = getFingerSpacing(event);


        if (mOrientationListener.isPortrait()) {
            if (newDist < mDist) {
                if (zoom < limit_zoom) zoom++;
                if (zoom != 0) {
                    if (limit_zoom > 2) {
                        // Step 15 is labelled "1.5X" and step 5 "0.5X"; a camera capped at 2 steps
                        // shows the step itself. Step 0 or an unchanged distance leaves it null.
                        txt_zoom = (zoom / 10f) + "X";

                    } else if (zoom <= 2) {
                        txt_zoom = zoom + "X";
                    }
                }
            } else if (newDist > mDist) {

                if (zoom > 0) {
                    zoom--;
                    if (zoom != 0) {
                        if (limit_zoom > 2) {
                            txt_zoom = (zoom / 10f) + "X";

                        } else if (zoom <= 2) {
                            txt_zoom = zoom + "X";
                        }
                    }
                }
            }
        } else {
            // This listener flag reverses which movement direction zooms in.
            if (mOrientationListener.orientation_validate_left) {
                if (newDist > mDist) {

                    if (zoom < limit_zoom) zoom++;
                    if (zoom != 0) {
                        if (limit_zoom > 2) {
                            txt_zoom = (zoom / 10f) + "X";

                        } else if (zoom <= 2) {
                            txt_zoom = zoom + "X";
                        }
                    }
                } else if (newDist < mDist) {

                    if (zoom > 0) {
                        zoom--;
                        if (zoom != 0) {
                            if (limit_zoom > 2) {
                                txt_zoom = (zoom / 10f) + "X";

                            } else if (zoom <= 2) {
                                txt_zoom = zoom + "X";
                            }
                        }
                    }

                }
            } else {
                if (newDist < mDist) {
                    if (zoom < limit_zoom) zoom++;
                    if (zoom != 0) {
                        if (limit_zoom > 2) {
                            txt_zoom = (zoom / 10f) + "X";

                        } else if (zoom <= 2) {
                            txt_zoom = zoom + "X";
                        }
                    }
                } else if (newDist > mDist) {

                    if (zoom > 0) {
                        zoom--;
                        if (zoom != 0) {
                            if (limit_zoom > 2) {
                                txt_zoom = (zoom / 10f) + "X";

                            } else if (zoom <= 2) {
                                txt_zoom = zoom + "X";
                            }
                        }
                    }
                }
            }
        }
        // mDist is updated even when zoom did not change, so each step compares with the previous
        // event rather than the gesture start. The zoom is sent only while it is below getMaxZoom.
        // For example, with getMaxZoom 2, step 2 is returned as "2X" but not applied.
        mDist = newDist;
        if ((zoom >= 0) && (zoom < params.getMaxZoom())) {
            params.setZoom(zoom);
            try {

                // Failures are printed and swallowed, but params keeps the new zoom value.
                camera.setParameters(params);
            } catch (Exception ex) {
                ex.printStackTrace();


            }
        }
        return txt_zoom;

    }


    /**
     * Spreading the two pointers zooms in one step per event and pinching zooms out one step. An
     * unchanged distance or a resulting step 0 returns a null label.
     */
    public String handleZoom(MotionEvent event, Camera.Parameters params) {

        String txt_zoom = null;
        int limit_zoom = params.getMaxZoom() >= 10 ? 20 : 2;


        int zoom = params.getZoom();
        float newDist = getOneFingerSpacing(event);

        if (newDist > mDist) {
            if (zoom < limit_zoom) zoom++;
            if (zoom != 0) {
                if (limit_zoom > 2) {
                    txt_zoom = (zoom / 10f) + "X";

                } else if (zoom <= 2) {
                    txt_zoom = zoom + "X";
                }
            }
        } else if (newDist < mDist) {

            if (zoom > 0) {
                zoom--;
                if (zoom != 0) {
                    if (limit_zoom > 2) {
                        txt_zoom = (zoom / 10f) + "X";

                    } else if (zoom <= 2) {
                        txt_zoom = zoom + "X";
                    }
                }
            }
        }
        mDist = newDist;
        if ((zoom >= 0) && (zoom < params.getMaxZoom())) {
            params.setZoom(zoom);
            try {

                camera.setParameters(params);
            } catch (Exception ex) {
                ex.printStackTrace();


            }
        }
        return txt_zoom;
    }


}
