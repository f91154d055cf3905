/*
 * Checks both torch classes against Robolectric's camera shadows. CameraMTorch uses the camera2
 * CameraManager and must pick the back camera that has a flash, and init() throws when there is
 * none. CameraTorch uses the old Camera API and throws on both init() and toggle() for a back
 * camera that cannot give torch mode.
 */
package flashlight.led.flashlight.core;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraTorchTest {

    private static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        return characteristics;
    }

    @Test
    public void cameraMTorchUsesTheBackFlashAndFailsWithoutOne() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = context.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("2", camera(CameraCharacteristics.LENS_FACING_BACK, false));
        // The only camera so far faces back but has no flash, so init() throws.
        assertThrows(IllegalStateException.class, () -> new CameraMTorch(context).init());

        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, true));
        // The front camera also has a flash, but the torch must use the back one, "0".
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        CameraMTorch torch = new CameraMTorch(context);
        torch.init();
        torch.toggle(true);
        assertTrue(shadowOf(manager).getTorchMode("0"));
        assertTrue(torch.isOn());
    }

    @Test
    public void cameraTorchRefusesABackCameraWithoutTorchMode() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraTorch torch = new CameraTorch();
        assertThrows(IllegalStateException.class, torch::init);
        // toggle() also throws after a failed init, so the torch is never used half set up.
        assertThrows(IllegalStateException.class, () -> torch.toggle(true));
    }
}
