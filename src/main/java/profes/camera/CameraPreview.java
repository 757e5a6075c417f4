/*
 * Shows a live camera preview on a SurfaceView and sets the camera up to match the surface it
 * draws on. The constructor caches the camera's supported preview sizes and registers itself for
 * surface callbacks. onMeasure then picks mPreviewSize from those sizes. surfaceCreated attaches
 * the preview and pushes flash, focus, picture format and that preview size into the camera.
 * surfaceChanged restarts the preview on the new surface and surfaceDestroyed stops it. setCamera
 * reads mPreviewSize, so it relies on a measure pass having run before the surface is created.
 */
package profes.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import pencil.logger.Logger;

import profes.tools.Utility;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private List<Camera.Size> mSupportedPreviewSizes;
    private List<String> mSupportedFlashModes,mSupportedfocusmode;
    private Camera.Size mPreviewSize;
    private Activity context;
    private Logger logger;
    private boolean entro=false;

    /**
     * The camera must already be open. If reading its parameters fails, the error is logged with a
     * hint about which part was null, and the view is still built but without a list of preview
     * sizes.
     */
    public CameraPreview(Activity context, Camera camera, Logger logger) {
        super(context);
        this.mCamera = camera;
        this.context = context;
        this.logger = logger;

        mHolder = getHolder();
        try {
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        }  catch (Exception e) {
            String details = "";
            if( mCamera == null ) details = "mCamera is NULL";
            else if( mCamera.getParameters() == null ) details = "mCamera.getParameters() is NULL";
            else if( mSupportedPreviewSizes == null ) details = "mSupportedPreviewSizes is NULL";
            e.printStackTrace();
            logger.log(e, "CameraPreview() "+details);
        }
        mHolder.addCallback(this);
        // Legacy camera previews draw into push-buffer surfaces; newer platform levels ignore this
        // setter.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                // A fixed 90-degree turn shows the sensor's landscape frames upright in a portrait
                // layout.
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewDisplay(holder);
                Log.e("camera_front", "no null");

                setCamera();
            }

        } catch (Exception e) {
            Log.d("error", "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Returns the largest width in the list and throws on an empty list, because the first entry
     * seeds the maximum. Widths and heights are maximised separately, so the two results can come
     * from different entries.
     */
    public int maxNum_Width(List<Camera.Size> sizes_tamaño) {
        int maximo = sizes_tamaño.get(0).width;
        for (Camera.Size t : sizes_tamaño) {
            if (t.width > maximo) {
                maximo = t.width;
            }
        }
        return maximo;
    }

    public int maxNum_Height(List<Camera.Size> sizes_tamaño) {
        int maximo = sizes_tamaño.get(0).height;
        for (Camera.Size t : sizes_tamaño) {
            if (t.height > maximo) {
                maximo = t.height;
            }
        }
        return maximo;
    }

    /**
     * Flash and focus are set to auto only when the camera lists those modes, and the preview size
     * is whatever onMeasure chose. When the camera reports no flash modes at all, none of these
     * parameters are applied. Failures are logged, not thrown, so the surface callback still
     * completes.
     */
    private void setCamera() {
        try {
            mSupportedFlashModes = mCamera.getParameters().getSupportedFlashModes();
            mSupportedfocusmode = mCamera.getParameters().getSupportedFocusModes();
            // Set the camera to Auto Flash mode.
            if (mSupportedFlashModes != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                if (mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
                if (mSupportedfocusmode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                mCamera.setParameters(parameters);
            }
            // A new measure pass recomputes mPreviewSize from the current bounds.
            requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(e, "CameraPreview.setCamera()");
        }
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mHolder.getSurface() == null) {
            Log.e("holder", "is null");
            return;
        }
        // stop preview before making changes
        try {
            mCamera.stopPreview();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(e, "CameraPreview.surfaceChanged() -> mCamera.setPreviewDisplay(mHolder)");
        }
        try {
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(e, "CameraPreview.surfaceChanged() -> mCamera.startPreview()");
        }


    }



    /**
     * The view takes the size its parent allows, then asks Utility.getOptimalPreviewSize for a
     * supported size for that area. With no cached list or no result, it falls back to a Size
     * equal to the view itself, e.g. 1080x1920, so setCamera always has a value to read.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);

            if (mSupportedPreviewSizes != null) {
                mPreviewSize = Utility.getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
            }
            if (mPreviewSize == null) {
                mPreviewSize = mCamera.new Size(width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(e, "CameraPreview.onMeasure("+widthMeasureSpec+","+heightMeasureSpec+")");
        }
    }


    /**
     * Only the preview is stopped; the camera object is not released here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            entro=false;
            if (mCamera != null) {
                mCamera.stopPreview();
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(e, "CameraPreview.surfaceDestroyed()");
        }
    }


}
