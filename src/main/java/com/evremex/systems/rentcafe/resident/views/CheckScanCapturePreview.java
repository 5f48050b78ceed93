/*
 * Shows a camera preview on a SurfaceView and manages the Camera it is given through the surface
 * callbacks. surfaceCreated sets continuous picture focus, attaches the surface and starts the
 * preview. surfaceChanged restarts the preview and allows pictures. surfaceDestroyed or
 * releaseCamera stop and release the camera. The capture activity reads mSafeToTakePicture before
 * shooting and sets it around each picture.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** A basic Camera preview class */
public class CheckScanCapturePreview extends SurfaceView implements SurfaceHolder.Callback {
    SurfaceHolder mSurfaceHolder;
    /**
     * Static, so one Camera reference is shared by every preview; each new preview overwrites it,
     * and a release sets it to null for all of them.
     */
    static Camera mCamera;
    private boolean mSafeToTakePicture = false;

    public CheckScanCapturePreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        // deprecated setting
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public boolean isSafeToTakePicture(){
        return mSafeToTakePicture;
    }

    public void setSafeToTakePicture(boolean value){
        mSafeToTakePicture = value;
    }

    // Re-apply the camera parameters and restart the preview
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.getSupportedPreviewSizes();
        mCamera.setParameters(parameters);
        mCamera.startPreview();
        // Pictures are only allowed once the preview has been started here.
        mSafeToTakePicture = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Use continuous autofocus mode
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
            mCamera.startPreview();

            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks captures at once, even when the camera was already released through
        // releaseCamera.
        mSafeToTakePicture = false;
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void releaseCamera(){
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }
}
