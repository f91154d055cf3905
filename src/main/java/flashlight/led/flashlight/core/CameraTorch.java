/*
 * Drives the flash of the camera that Camera.open returns, switching its flash mode between torch
 * and off. init holds that camera until tearDown releases it, and toggle throws without it. on
 * tracks the last mode that was set successfully, and failures come back as IllegalStateException.
 */
package flashlight.led.flashlight.core;

import android.hardware.Camera;

import java.util.List;

/**
 * Torch through the flash mode of an opened android.hardware.Camera, for devices below API 23.
 * Camera errors become IllegalStateException.
 */
@SuppressWarnings("deprecation")
public class CameraTorch implements Torch {

    private Camera camera;
    private boolean on;

    /**
     * Opens the back camera and checks that its flash supports torch mode.
     */
    @Override
    public void init() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Camera not reachable", e);
        }
        // Camera.open returns null when the device has no back-facing camera.
        if (camera == null) {
            throw new IllegalStateException("No back camera");
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        // getSupportedFlashModes can return null. tearDown releases the camera before throwing, so
        // a failed init holds nothing.
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            tearDown();
            throw new IllegalStateException("No flash with torch mode");
        }
    }

    @Override
    public void toggle(boolean requestedState) {
        if (camera == null) {
            throw new IllegalStateException("Torch not initialised");
        }
        try {
            // Parameters are fetched fresh each time, and only the flash mode changes before they
            // are written back.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(requestedState ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            on = requestedState;
        } catch (RuntimeException e) {
            throw new IllegalStateException("Flash mode not set", e);
        }
    }

    @Override
    public boolean isOn() {
        return on;
    }

    @Override
    public void tearDown() {
        if (camera != null) {
            camera.release();
            // Clearing the reference makes toggle throw until init opens a camera again.
            camera = null;
        }
        on = false;
    }
}
