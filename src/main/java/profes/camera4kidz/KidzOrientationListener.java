/*
 * Keeps the camera and the on-screen views in step with how the device is held. Raw angle
 * callbacks handle the two sideways bands. The simplified callback handles the upright pose. Each
 * handled reading sets the camera's JPEG rotation, stores an orientation code and degree value,
 * and rotates every registered view. PicturesHelper, VideoHelper and ZoomHelper read these fields,
 * so their behaviour follows whichever callback matched last.
 */
package profes.camera4kidz;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import java.util.ArrayList;

import profes.camera.SimpleOrientationListener;

public class KidzOrientationListener extends SimpleOrientationListener {


    private static final String TAG = "debug_tag";
    /**
     * Dereferenced in the constructor, so it must not be null there; later callbacks reconfigure
     * it through get/setParameters.
     */
    private Camera camera;

    public boolean is_front;
    private int orientationDegrees;
    /**
     * 1 upright, 2 for angles 60–119, -2 for angles 240–299; it stays 0 until a matching callback,
     * so before then neither isPortrait nor isLandscape is true.
     */
    private int orientationCode;
    /**
     * Every view added here receives the same rotation on each handled orientation change.
     */
    private ArrayList<View> rotationViews = new ArrayList<>();
    public boolean orientation_validate_left = false;
    public boolean horizontal_mal = false;

    public KidzOrientationListener(Activity context, Camera camera, boolean is_front) {
        super(context);
        this.camera = camera;
        // The preview rotation is set once here; later orientation changes only touch capture
        // rotation and the registered views.
        camera.setDisplayOrientation(90);
        this.is_front = is_front;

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

    public void addRotationView(View v) {
        rotationViews.add(v);
    }

    private void setRotationToViews(float rotation) {

        for (View v : rotationViews) {

            v.setRotation(rotation);

        }

    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);

        // Landscape handling: only the two sideways ranges are acted on here

        try {

            Camera.Parameters parameters = camera.getParameters();
            // Angles in 120–239 and 300–59 match neither branch, so the previous state is kept;
            // e.g. 150 arriving after 90 leaves code 2.
            if (orientation >= 60 && orientation < 120) {

                parameters.set("orientation", "landscape");
                parameters.setRotation(0);
                camera.setParameters(parameters);
                orientationCode = 2;
                // Later used to rotate saved photos and as the video orientation hint: 180 for
                // this side, 0 for the opposite side.
                orientationDegrees = 180;
                orientation_validate_left = false;
                horizontal_mal = true;

                setRotationToViews(270f);

            } else if (orientation >= 240 && orientation < 300) {

                parameters.set("orientation", "landscape");
                parameters.setRotation(0);
                camera.setParameters(parameters);
                orientationCode = -2;
                orientationDegrees = 0;
                orientation_validate_left = true;
                horizontal_mal = false;
                setRotationToViews(90f);

            }

        } catch (Exception ig) {

            // The fields are assigned only after setParameters succeeds, so a failure here is
            // logged and the previous orientation state remains.
            ig.printStackTrace();

        }

    }

    @Override
    public void onSimpleOrientationChanged(int orientation) {

        // 1 = device held upright (portrait)
        if (orientation == 1) {

            // Any simplified code other than 1 is ignored here; sideways poses come only from
            // onOrientationChanged.
            try {

                if (is_front) {

                    Camera.Parameters parameters = camera.getParameters();
                    parameters.set("orientation", "portrait");
                    // The front camera gets 270 as its upright JPEG rotation, while the back
                    // camera branch below uses 90.
                    parameters.setRotation(270);
                    camera.setParameters(parameters);
                    orientationCode = 1;
                    orientationDegrees = 270;
                    orientation_validate_left = false;
                    horizontal_mal = false;

                    setRotationToViews(0f);

                } else {

                    if (camera != null) {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.set("orientation", "portrait");
                        parameters.setRotation(90);
                        camera.setParameters(parameters);
                        orientationCode = 1;
                        orientationDegrees = 90;
                        orientation_validate_left = false;
                        horizontal_mal = false;
                        setRotationToViews( 0f);

                    }

                }

            } catch (Exception ig) {


                ig.printStackTrace();

            }

        }


    }


}
