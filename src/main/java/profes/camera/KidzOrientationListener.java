/*
 * Keeps a camera's picture rotation, preview size and a set of registered views in step with how
 * the device is held. Raw angles arrive in onOrientationChanged, which handles the two landscape
 * bands. onSimpleOrientationChanged handles portrait (code 1) and picks the JPEG rotation by
 * whether the camera faces front. Each branch reads the camera parameters, sets orientation and
 * rotation, and recomputes the preview size from the screen size. It writes the parameters back,
 * then records orientationCode, orientationDegrees and the public flags, and turns the registered
 * views to match.
 */
package profes.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pencil.logger.Logger;

import profes.tools.Utility;

public class KidzOrientationListener extends SimpleOrientationListener {
    private ArrayList<View> rotationViews = new ArrayList<>();
    private static final String TAG = "KidzOrientationListener";
    /**
     * orientation_validate_left is true only after the 240–299 band and horizontal_mal only after
     * the 60–119 band; portrait clears both.
     */
    public boolean is_front, orientation_validate_left = false, horizontal_mal = false;

    /**
     * 2 and -2 mark the two landscape bands and 1 marks portrait. It starts at 0, so before the
     * first event neither isLandscape nor isPortrait returns true.
     */
    private int orientationCode;
    private int orientationDegrees;
    private Camera camera;
    private Activity context;
    private Logger logger;

    private List<Camera.Size> mSupportedPreviewSizes;
    private Camera.Size mPreviewSize;

    /**
     * The camera must be open and non-null, because its display orientation is fixed at 90 degrees
     * and its supported preview sizes are cached right away.
     */
    public KidzOrientationListener(Activity context, Camera camera, final boolean is_front, Logger logger) {
        super(context);

        this.camera = camera;
        this.is_front = is_front;
        this.context = context;
        this.logger = logger;
        camera.setDisplayOrientation(90);
        mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
    }

    public int getOrientationDegrees() {
        return orientationDegrees;
    }

    public boolean isLandscape() {
        return orientationCode == 2 || orientationCode == -2;
    }

    public boolean isPortrait() {
        return orientationCode == 1;
    }

    /**
     * Registered views are the ones setRotationToViews turns on every orientation change.
     */
    public void addRotationView(View v) {
        try {
            rotationViews.add(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setRotationToViews(float rotation) {
        for (View view : rotationViews) {
            view.setRotation(rotation);
        }
    }


    /**
     * Angles from 60 to 119 and from 240 to 299 switch to landscape; any other angle leaves the
     * state unchanged here. Both bands set picture rotation 0 and recompute the preview size. They
     * differ in code (2 vs -2), recorded degrees (180 vs 0) and view rotation (270 vs 90). Errors
     * are printed and leave the earlier state in place.
     */
    @Override
    public void onOrientationChanged(final int orientation) {
        super.onOrientationChanged(orientation);
        try {
            Camera.Parameters parameters = camera.getParameters();


            if (orientation >= 60 && orientation < 120) {
                parameters.set("orientation", "landscape");
                parameters.setRotation(0);


                if (mSupportedPreviewSizes != null) {
                    mPreviewSize = Utility.getOptimalPreviewSize(mSupportedPreviewSizes, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
                    Log.i(TAG, "mSupportedPreviewSizes NO ES NULL " + mPreviewSize.width + " " + mPreviewSize.height);
                }


                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                camera.setParameters(parameters);
                orientationCode = 2;
                orientationDegrees = 180;
                orientation_validate_left = false;
                horizontal_mal = true;
                setRotationToViews(270);

            } else if (orientation >= 240 && orientation < 300) {
                parameters.set("orientation", "landscape");
                parameters.setRotation(0);

                if (mSupportedPreviewSizes != null) {
                    mPreviewSize = Utility.getOptimalPreviewSize(mSupportedPreviewSizes, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
                }

                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

                camera.setParameters(parameters);
                orientationCode = -2;
                orientationDegrees = 0;
                orientation_validate_left = true;
                horizontal_mal = false;
                setRotationToViews(90);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only code 1 is acted on. The saved JPEG rotation is 270 for a front camera and 90 for a back
     * one, matching orientationDegrees, and views return to 0.
     */
    @Override
    public void onSimpleOrientationChanged(int orientation) {
        if (orientation == 1) {
            try {
                if (is_front) {


                    Camera.Parameters parameters = camera.getParameters();
                    parameters.set("orientation", "portrait");
                    parameters.setRotation(270);

                    if (mSupportedPreviewSizes != null) {
                        mPreviewSize = Utility.getOptimalPreviewSize(mSupportedPreviewSizes, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
                    }

                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    camera.setParameters(parameters);
                    orientationCode = orientation;
                    orientationDegrees = 270;
                    orientation_validate_left = false;
                    horizontal_mal = false;
                    setRotationToViews(0);


                } else {

                    Camera.Parameters parameters = camera.getParameters();
                    parameters.set("orientation", "portrait");
                    parameters.setRotation(90);

                    if (mSupportedPreviewSizes != null) {
                        mPreviewSize = Utility.getOptimalPreviewSize(mSupportedPreviewSizes, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
                    }


                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    camera.setParameters(parameters);
                    orientationCode = orientation;
                    orientationDegrees = 90;
                    orientation_validate_left = false;
                    horizontal_mal = false;
                    setRotationToViews(0);

                }


            } catch (Exception e) {
                // If the camera rejects the change, the listener still records the back-camera
                // portrait state (90 degrees), so callers read portrait rather than a stale
                // landscape state.
                e.printStackTrace();
                logger.log(e, "KidzOrientationListener.onSimpleOrientationChanged() is_front=" + is_front);
                orientationCode = 1;
                orientationDegrees = 90;
                orientation_validate_left = false;
                horizontal_mal = false;
                setRotationToViews(0);
            }
        }
    }
}
