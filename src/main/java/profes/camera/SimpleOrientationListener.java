package profes.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Reduces the device's rotation in degrees to portrait or landscape: subclasses get every
 * reading in onOrientationChanged (call super) and, when the simple orientation changes,
 * onSimpleOrientationChanged with Configuration.ORIENTATION_PORTRAIT (1) or
 * Configuration.ORIENTATION_LANDSCAPE (2). Readings within 45 degrees of upright or upside down
 * count as portrait; flat-on-the-table readings are ignored.
 */
public abstract class SimpleOrientationListener extends OrientationEventListener {

    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    public SimpleOrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        int simple = (orientation < 45 || orientation >= 315 || (orientation >= 135 && orientation < 225))
                ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;
        if (simple != lastOrientation) {
            lastOrientation = simple;
            onSimpleOrientationChanged(simple);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
