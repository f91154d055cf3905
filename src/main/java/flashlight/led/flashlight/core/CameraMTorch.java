/*
 * Switches the flash through CameraManager.setTorchMode once init has chosen a camera id. toggle
 * throws until that happens, and tearDown clears the id, so init must run again before the next
 * toggle. The on flag mirrors the last request setTorchMode accepted, not the device's real torch
 * state. Camera access and runtime failures come back as IllegalStateException that carries the
 * cause.
 */
package flashlight.led.flashlight.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Torch through CameraManager.setTorchMode, available from API 23. Camera errors become
 * IllegalStateException.
 */
@TargetApi(23)
public class CameraMTorch implements Torch {

    private final CameraManager cameraManager;
    private String cameraId;
    private boolean on;

    public CameraMTorch(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Picks a camera that has a flash, the back one first.
     */
    @Override
    public void init() {
        try {
            // Every id is checked. The first one with a flash is taken, and any back-facing one
            // with a flash replaces it. With front then back, the back one wins; with only a front
            // one, it is kept.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                // A null availability value counts as no flash.
                if (!Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    continue;
                }
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING may be null, so it is checked before unboxing.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            throw new IllegalStateException("Camera not reachable", e);
        }
        // Reached when no id reported a flash, which includes an empty id list.
        if (cameraId == null) {
            throw new IllegalStateException("No camera with a flash");
        }
    }

    @Override
    public void toggle(boolean requestedState) {
        if (cameraId == null) {
            throw new IllegalStateException("Torch not initialised");
        }
        try {
            cameraManager.setTorchMode(cameraId, requestedState);
            // Set only after setTorchMode returns, so a failed call leaves the previous value.
            on = requestedState;
        } catch (CameraAccessException | RuntimeException e) {
            throw new IllegalStateException("Torch mode not set", e);
        }
    }

    @Override
    public boolean isOn() {
        return on;
    }

    @Override
    public void tearDown() {
        // Only local state is reset here; setTorchMode is not called.
        cameraId = null;
        on = false;
    }
}
