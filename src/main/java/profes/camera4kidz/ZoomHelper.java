/*
 * Converts touch movement into camera zoom steps and returns a text label for the new step.
 * handleZoom compares the distance between two fingers with the previous event.
 * handleZoomOneFinger compares one finger's coordinate along an axis chosen from the device pose.
 * Both move by one step per event, store the new measurement in mDist, and write the step to the
 * camera when it is within range.
 */
package profes.camera4kidz;

import android.hardware.Camera;
import android.view.MotionEvent;

public class ZoomHelper {

    /**
     * The previous event's measurement, starting at 0. Each handle call overwrites it, so a
     * gesture's first move compares against whatever the last gesture left, unless the caller
     * resets this public field.
     */
    public float mDist;
    private KidzOrientationListener mOrientationListener;
    private Camera camera;

    public ZoomHelper(Camera camera, KidzOrientationListener mOrientationListener) {

        this.mOrientationListener = mOrientationListener;
        this.camera = camera;
    }

    /**
     * Position of the touch along the axis used for one-finger zoom
     */
    public float getFingerSpacing(MotionEvent event) {

        // Landscape reads the first pointer's horizontal coordinate and every other state its
        // vertical one.
        if (mOrientationListener.isLandscape()) {

            return event.getX();

        } else {

            return event.getY();

        }


    }

    public float getOneFingerSpacing(MotionEvent event) {
        // Straight-line distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; the
        // event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public String handleZoomOneFinger(MotionEvent event, Camera.Parameters params) {

        String zoom_string = null;
        int maxZoom;

        // Cameras reporting 10 or more steps allow up to 20 here, labelled in tenths. Smaller ones
        // allow up to 2, labelled as whole steps.
        if (params.getMaxZoom() >= 10) {

            maxZoom = 20;

        } else {
            maxZoom = 2;
        }

        int zoom = params.getZoom();
        float newDist = getFingerSpacing(event);

        // Upright, a smaller coordinate zooms in. The -2 side reverses that, and code 2 or the
        // initial 0 behave like upright.
        if (mOrientationListener.isPortrait()) {
            if (newDist < mDist) {
                if (zoom < maxZoom) {
                    zoom++;
                }
                if (zoom != 0) {
                    if (maxZoom > 2) {
                        // Zoom 15 is labelled "1.5X" and zoom 5 "0.5X"; zoom 0
                        // leaves the label null.
                        zoom_string = (zoom / 10f) + "X";
                    } else if (zoom <= 2) {
                        // Whole-step labels, e.g. 2 gives 2X; a current zoom above 2 on such a
                        // camera gets no label.
                        zoom_string = zoom + "X";
                    }
                }
            } else if (newDist > mDist) {
                // Zoom never goes below 0, and reaching 0 leaves the label null.
                if (zoom > 0) {
                    zoom--;
                    if (zoom != 0) {
                        if (maxZoom > 2) {
                            zoom_string = (zoom / 10f) + "X";
                        } else if (zoom <= 2) {
                            zoom_string = zoom + "X";
                        }
                    }
                }
            }
        } else if (mOrientationListener.orientation_validate_left) {
            if (newDist > mDist) {
                if (zoom < maxZoom) {
                    zoom++;
                }
                if (zoom != 0) {
                    if (maxZoom > 2) {
                        zoom_string = (zoom / 10f) + "X";
                    } else if (zoom <= 2) {
                        zoom_string = zoom + "X";
                    }
                }
            } else if (newDist < mDist) {
                if (zoom > 0) {
                    zoom--;
                    if (zoom != 0) {
                        if (maxZoom > 2) {
                            zoom_string = (zoom / 10f) + "X";
                        } else if (zoom <= 2) {
                            zoom_string = zoom + "X";
                        }
                    }
                }
            }
        } else {
            if (newDist < mDist) {
                if (zoom < maxZoom) {
                    zoom++;
                }
                if (zoom != 0) {
                    if (maxZoom > 2) {
                        zoom_string = (zoom / 10f) + "X";
                    } else if (zoom <= 2) {
                        zoom_string = zoom + "X";
                    }
                }
            } else if (newDist > mDist) {
                if (zoom > 0) {
                    zoom--;
                    if (zoom != 0) {
                        if (maxZoom > 2) {
                            zoom_string = (zoom / 10f) + "X";
                        } else if (zoom <= 2) {
                            zoom_string = zoom + "X";
                        }
                    }
                }
            }
        }

        // Stored even when no step changed, so the next event compares against this one.
        mDist = newDist;
        // Only steps from 0 up to one below the camera's reported maximum are written; the label
        // is returned either way.
        if (zoom >= 0 && zoom < params.getMaxZoom()) {
            params.setZoom(zoom);

            try {
                camera.setParameters(params);
            } catch (Exception ig) {

                // A rejected setParameters is only logged, and the computed label is still
                // returned.
                ig.printStackTrace();

            }
        }

        return zoom_string;
    }

    public String handleZoom(MotionEvent event, Camera.Parameters params) {

        String zoom_string = null;
        int maxZoom;

        if (params.getMaxZoom() >= 10) {

            maxZoom = 20;

        } else {

            maxZoom = 2;

        }

        int zoom = params.getZoom();
        float newDist = getOneFingerSpacing(event);

        // Fingers spreading zoom in and closing zoom out by one step per event; an unchanged
        // distance keeps zoom and returns null.
        if (newDist > mDist) {
            if (zoom < maxZoom) {
                zoom++;
            }
            if (zoom != 0) {
                if (maxZoom > 2) {
                    zoom_string = (zoom / 10f) + "X";
                } else if (zoom <= 2) {
                    zoom_string = zoom + "X";
                }
            }
        } else if (newDist < mDist) {
            // The step stops at 0, and reaching 0 returns a null label.
            if (zoom > 0) {
                zoom--;
                if (zoom != 0) {
                    if (maxZoom > 2) {
                        zoom_string = (zoom / 10f) + "X";
                    } else if (zoom <= 2) {
                        zoom_string = zoom + "X";
                    }
                }
            }
        }
        mDist = newDist;
        // Same range rule as the one-finger version: a step at or above the camera's reported
        // maximum is not written.
        if (zoom >= 0 && zoom < params.getMaxZoom()) {
            params.setZoom(zoom);
            try {
                camera.setParameters(params);
            } catch (Exception ig) {
                ig.printStackTrace();
            }
        }
        return zoom_string;
    }

}
