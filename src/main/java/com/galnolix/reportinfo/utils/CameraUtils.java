/*
 * Manages one shared camera held in a static field: openCamera must succeed before startPreview
 * does anything, and releaseCamera stops the preview, frees the device and clears the field so it
 * can be opened again.
 */
package com.galnolix.reportinfo.utils;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

public class CameraUtils {
    private static final String TAG = "CameraUtils";
    private static Camera camera;

    public static void openCamera() {
        if (camera != null) {
            Log.w(TAG, "Camera already opened");
            return;
        }
        try {
            // Opens the camera with id 0; on failure the exception is only logged and the field
            // stays null, so isCameraOpen reports false.
            camera = Camera.open(0);
            Log.i(TAG, "Camera opened successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open camera: " + e.getMessage(), e);
        }
    }

    public static void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            Log.e(TAG, "Camera not opened yet");
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            Log.i(TAG, "Camera preview started");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start preview: " + e.getMessage(), e);
        }
    }

    public static void releaseCamera() {
        if (camera != null) {
            try {
                // stopPreview may throw if the preview never started; the exception is swallowed
                // so that release still runs.
                camera.stopPreview();
            } catch (Exception e) {
                Log.w(TAG, "Preview wasn't running");
            }
            camera.release();
            camera = null;
            Log.i(TAG, "Camera released");
            return;
        }
        Log.w(TAG, "Camera already null");
    }

    public static boolean isCameraOpen() {
        return camera != null;
    }
}
